/*
 * Shows the log entries as a rebuilt MList group, refreshed whenever a log entry is added or the
 * language changes. The panel registers itself as a log listener on creation and unregisters on
 * destruction. updateList clears the group and adds one item per visible sorted entry. Each item
 * gets an icon by entry type, a date-time trail and a description in which a recognised message
 * link becomes HTML. Only admins get clickable items, and onArrowInvoked passes editable entries
 * to MainVS for editing.
 */
package cloud.normelin.icu.ui;

import cloud.normelin.icu.MainVS;
import cloud.normelin.icu.data.DBOps;
import cloud.normelin.icu.data.LogEntry;
import cloud.normelin.icu.data.LogEntryAddedListener;
import cloud.normelin.icu.team.TeamMember;
import cloud.normelin.icu.team.TeamMembers;

import com.galvedor.ILog;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.mlist.IMLArrowActionListener;
import com.galvedor.prop.ui.mlist.MLGroup;
import com.galvedor.prop.ui.mlist.MLItem;
import com.galvedor.prop.ui.mlist.MLSimple;
import com.galvedor.prop.ui.mlist.MList;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
* Panel associated with the group (with filters) to show the Log entries
*/

public class LogPanel extends EveryPanel implements LogEntryAddedListener, IMLArrowActionListener
  {
  private AppSessionGyro appGyro;
  private MLGroup group;

  @Override
  protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException 
    {
    super.onPanelCreated(event);
    // This registration is held until onPanelDestroyed removes it.
    LogEntry.addListener(this);  
    this.mainVS.onLogPanelCounterCreation(this.panel);
    }

  protected void onPanelDestroyed(final UIDestroyEvent event)
    {
    LogEntry.removeListener(this);
    }
  
  @Override
  public void onLogEntryAdded(final LogEntry logEntry)
    {
    this.updateList();
    }

  
  @Override
  public void onLanguageChanged(final MainVS mainVS, final String langCode)
    {
    // The base override is not called here.
    mainVS.onLogPanelCounterCreation(this.panel);
    this.updateList();
    }
  
  private void updateList()
    {
    // The group and appGyro are resolved lazily on the first call. That first call already happens
    // during creation, through the base class's onLanguageChanged call.
    if( this.group == null )
      {
      this.appGyro = this.mainVS.appGyro;
      final MList mlist = this.panel.getFirstUIComponent("list", MList.class);
      this.group = mlist.getFirstGroup();
      }
    // A listener call may arrive after the list has been disposed, and nothing is drawn then.
    if( this.group.isDisposed() )
      {
      return;
      }
    final boolean isAdmin = this.mainVS.isAdminUser();
    final boolean isEnglish = this.mainVS.langCode.equals("en");
    // Index 0 selects the English formatters, and index 1 is used for every other language.
    final int index = isEnglish ? 0 : 1;
    final DateTimeFormatter dateFormatter = MainVS.dateFormatters[index];
    final DateTimeFormatter timeFormatter = MainVS.timeFormatters[index];
    final Map<String,TeamMember> teamNames = TeamMembers.getInstance().expedition;
    final RuntimeImageDefinition system = DBOps.systemTeamMember.icon;
    // Holding the tree lock makes the clear and refill one step for other threads that use the
    // same lock. refresh is called after the lock is released.
    synchronized( this.group.getTreeLock() )
      {
      this.group.removeAll();
      for( LogEntry e : LogEntry.getVisibleSortedLogEntries() )
        {
        // Every visible entry is cast to the date-time subtype. An entry of another type would
        // throw ClassCastException and abort the rebuild.
        final LogEntry.LogEntry_DateTime le = (LogEntry.LogEntry_DateTime)e;
        final String name = e.getFullName();
        final RuntimeImageDefinition icon;
        switch( e.type )
          {
          case COLLECTION  : icon = DBOps.collectIcon; break;
          case REMOVE      : 
            final LogEntry.LogEntry_Remove ler = (LogEntry.LogEntry_Remove)e;
            final RuntimeImageDefinition iconPARASAIL;
            switch( ler.method )
              {
              case PARASAIL_EXTRACTION : iconPARASAIL = DBOps.iconPARASAIL; break;
              case FISHING_BUOY_GARLAND: iconPARASAIL = DBOps.iconBUOY;     break;
              case FLOATING_PONTOON    : iconPARASAIL = DBOps.iconPONTOON;  break;
              case PADDLE_CATAMARAN    : iconPARASAIL = DBOps.iconPADDLE;   break;
              case SMALL_BOAT_RIB_LANDING:iconPARASAIL= DBOps.iconRIB;      break;
              default                  : iconPARASAIL = DBOps.removeIcon;   break;
              }
            icon = iconPARASAIL;
            break;
          case RECYCLE     : icon = DBOps.recycleIcon;  break;
          // OTHER entries use the system icon for the literal system name. Otherwise they use the
          // team member found by full name in the expedition map, falling back to the system icon
          // when no member matches.
          default          : // System entry or Team member icon
                             if( name.equals("System ICU") )
                               {
                               icon = system;
                               }
                             else
                               {
                               final TeamMember tm = teamNames.get(name);
                               icon = tm != null ? tm.icon : system;
                               }
                             break;
          }
        final LocalDateTime dateTime = le.getLocalDateTime();
        // The literal "2024 " is removed wherever it occurs in the joined text, including across
        // the space that joins date and time.
        final String trail = (dateFormatter.format(dateTime.toLocalDate()) + ' ' + timeFormatter.format(dateTime.toLocalTime())).replace("2024 ", "");
        String descr = le.getNotes(isEnglish);   
        // Team Member name or text (like system) uppermost
        final String text;
        // For OTHER entries, system entries show their notes as the title with no description, and
        // other OTHER entries show the person's name. Typed entries show the type label, with the
        // method, location and weight line placed above any notes.
        if( e.type == LogEntry.Type.OTHER )
          {
          if( name.equals("System ICU") )
            {
            text = descr;
            descr = null;
            }
          else
            {
            text = name;
            }
          }
        else
          {
          text = e.type.asString(this.appGyro);
          final String s = le.getMethodLocationAndWeight(isEnglish, this.appGyro);
          if( s != null )
            {
            descr = descr != null ? s + '\n' + descr : s;
            }
          }
        KString ksDescr = null;
        if( descr != null )
          {
          // InReach text links start with 'https://', fwiw
          try 
            {
            int link = descr.indexOf("https://");
            if( link > 0 )
              {
              final int end = descr.indexOf(' ', link);
              if( end > 0 )
                {
                final String https = HTMLUtilities.escapeString(descr.substring(link, end), true);
                ksDescr = new KString(KString.Type.HTML,
                                      HTMLUtilities.escapeString(descr.substring(0, link), true) + 
                                      "<a href=\"" + https + "\" title='Garmin message'>" + 
                                      https +
                                      "</a>" +  
                                      HTMLUtilities.escapeString(descr.substring(end), true), false);
                }            
            }
            else
              {
              link = descr.indexOf(" inreachlink.com/");
              if( link > 0 )
                {
                final int end = descr.indexOf(' ', link + 1);
                if( end > 0 )
                  {
                  final String https = HTMLUtilities.escapeString("https://" + descr.substring(link + 1, end), true);
                  ksDescr = new KString(KString.Type.HTML,
                                        HTMLUtilities.escapeString(descr.substring(0, link + 1), true) + 
                                        "<a href=\"" + https + "\" title='Garmin message'>" + 
                                        https +
                                        "</a>" +  
                                        HTMLUtilities.escapeString(descr.substring(end), true), false);
                  }            
                }              
              }
            }
          catch( KStringException ex )
            {
            // On failure ksDescr stays null, so the item falls back to the plain description.
            ILog.WARNING(this.getClass(), "Failure creating Links for Log Entry description: " + descr, ex);
            }
          }
        // Only admins get an item carrying the entry and a listener, so onArrowInvoked only ever
        // sees admin items.
        final MLSimple item = new MLSimple(text, trail, isAdmin);
        item.setIcon(icon);
        if( descr != null )
          {
          item.setDescription(ksDescr != null ? ksDescr : KString.newPlainKString(descr));
          }
        if( isAdmin )
          {
          item.putCustomData("logEntry", le);
          item.addListener(this);
          }
        this.group.add(item);
        }
      }
    this.group.refresh();
    if( MainVS.useTraceMode )
      { 
      // This fetches the entry list a second time just for the count.
      ILog.INFO(this.getClass(), "Displayed " + LogEntry.getVisibleSortedLogEntries().size() + " log entries in English = " + isEnglish);
      }
    }
  
  public void onArrowInvoked(final MLItem item)
    {
    final LogEntry logEntry = item.getCustomData("logEntry", LogEntry.class);
    // Entries that are not editable are ignored, so their arrow does nothing.
    if( logEntry instanceof LogEntry.LogEntry_Editable )
      {
      final LogEntry.LogEntry_Editable editableLogEntry = (LogEntry.LogEntry_Editable)logEntry;
      this.mainVS.onEditLogEntryData(editableLogEntry);
      }
    }
  }
