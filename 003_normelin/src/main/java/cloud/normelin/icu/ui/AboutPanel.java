/*
 * Fills the MList's team groups with member entries whose descriptions follow the session
 * language, and opens a member's details when an item's arrow is invoked. onListCreated looks up
 * the groups by name, drops the normelin group unless the session's team member qualifies, and
 * then fills every group. onLanguageChanged refills them later. The base class calls
 * onLanguageChanged while the panel is still being created, before the list exists, so a null
 * group3 means filling must wait. fillGroup either rewrites descriptions in place or rebuilds the
 * group, and each built item carries its TeamMember for the arrow handler.
 */
package cloud.normelin.icu.ui;

import cloud.normelin.icu.MainVS;
import cloud.normelin.icu.team.TeamMember;
import cloud.normelin.icu.team.TeamMembers;

import com.galvedor.NotFoundException;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ui.mlist.IMLArrowActionListener;
import com.galvedor.prop.ui.mlist.MLGroup;
import com.galvedor.prop.ui.mlist.MLItem;
import com.galvedor.prop.ui.mlist.MLSimple;
import com.galvedor.prop.ui.mlist.MList;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.KString;

import java.util.Collection;

/**
* Panel to show the About the people
*/

public class AboutPanel extends EveryPanel implements IMLArrowActionListener
  {
  private MLGroup group1;
  private MLGroup group2;
  private MLGroup group3;
  private MLGroup normelin;

  @Override
  public void onLanguageChanged(final MainVS mainVS, final String langCode)
    {
    super.onLanguageChanged(mainVS, langCode);
    // group3 stays null until onListCreated has run, so filling here any earlier would pass null
    // groups to fillGroup.
    if( group3 != null )
      {
      this.initializeGroups(langCode);
      }
    }

  public void onListCreated(final UICreateEvent event) throws NotFoundException 
    {
    final VirtualSpace vs = event.getVirtualSpace();
    if( vs.isPropVirtualized() == false )
      {
      throw new RuntimeException("Shouldn't be: VirtualSpace not virtualized!");
      }
    final MList mlist = (MList)event.getSource();
    // A list that is not virtualized is left alone: no groups are looked up, so later language
    // changes also skip filling.
    if( mlist.isPropVirtualized() == false )
      {
      return;
      }

    this.group1 = mlist.getGroup("leadership");
    this.group2 = mlist.getGroup("mediaScience");
    this.group3 = mlist.getGroup("onboard");
    this.normelin = mlist.getGroup("normelin");
    // The group is kept only when a team member is set and their last name equals the literal
    // below. Otherwise it is detached from its parent and the field is cleared, so
    // initializeGroups skips it from then on.
    if( this.normelin != null )
      {
      final TeamMember tm = this.mainVS.teamMember;
      if( tm == null || !tm.lastName.equals("NORTHWIND") )
        {
        this.normelin.getParent().removeProp2(this.normelin);
        this.normelin = null;
        }
      }
    this.initializeGroups(this.mainVS.langCode);
    }

  private void initializeGroups(final String languageCode)
    {
    // Any code starting with "en" counts as English here, so "en-GB" picks the English
    // descriptions.
    final boolean isEnglish = languageCode.startsWith("en");
    final TeamMembers teamMembers = TeamMembers.getInstance();
    fillGroup(this.group1, teamMembers.leadership.values(), isEnglish);
    fillGroup(this.group2, teamMembers.mediaScience.values(), isEnglish);
    fillGroup(this.group3, teamMembers.onboard.values(), isEnglish);
    if( this.normelin != null )
      {
      fillGroup(this.normelin, teamMembers.normelin.values(), isEnglish);
      }
    }

  private void fillGroup(final MLGroup group, final Collection<TeamMember> members, final boolean isEnglish)
    {
    // May be called multiple times, just update the text in the existing MLSimple
    int cc = members.size();    
    final MLItem[] items = group.getAll();
    // Equal counts are taken to mean the items were built from the same members in the same
    // iteration order. For example, 5 members and 5 items rewrite 5 descriptions and add nothing.
    if( items.length == cc )
      {
      cc = 0;
      for( final TeamMember member : members )
        {
        items[cc++].setDescription(KString.newPlainKString(isEnglish ? member.shortDescr_EN : member.shortDescr_FR));
        }
      return;
      }
    // Otherwise the group is emptied and rebuilt. With 0 members nothing is removed and the loop
    // adds nothing.
    if( cc > 0 )
      {
    	group.removeAll();
      }
    for( final TeamMember member : members )
      {
      final MLSimple item = new MLSimple(member.name, true);
      item.setIcon(member.icon);
      item.setDescription(KString.newPlainKString(isEnglish ? member.shortDescr_EN : member.shortDescr_FR));
      item.addListener(this);
      // Stored under "member" so that onArrowInvoked can read the same object back.
      item.putCustomData("member", member);
      group.add(item);
      }
    }
  
  public void onArrowInvoked(final MLItem item)
    {
    this.mainVS.showTeamMember(item.getCustomData("member", TeamMember.class));
    }
  }
