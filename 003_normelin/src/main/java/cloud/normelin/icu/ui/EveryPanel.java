/*
 * Base for the UI panels. On creation it fetches the session's MainVS from the app session's
 * private data, finds the panel's optional language image and profile icon, and applies the
 * current language. onLanguageChanged runs after mainVS, panel and lang are set but before
 * profileImageIcon is looked up, so subclass overrides run at that point with only those base
 * fields ready. The profile icon methods hand the icon to MainVS and do nothing when the panel has
 * no such component.
 */
package cloud.normelin.icu.ui;

import cloud.normelin.icu.MainVS;
import cloud.normelin.icu.team.TeamMember;

import com.galvedor.ILog;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UIPanelBase;

/**
* Default class for each Panel, ensures translations work as expected.
*/

public class EveryPanel
  {
  public MainVS         mainVS;
  public UIPanelBase    panel;
  /**
   * The image offering a switch to the other language; it is null when the panel has no "lang"
   * component.
   */
  public UIImage        lang;
  
  private UIImage       profileImageIcon;

  protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException 
    {
    this.mainVS = event.getAppSessionGyro().getPrivateData("MainVS", MainVS.class);
    this.panel = event.getSource().getUIPanel();
    this.lang = this.panel.getFirstUIComponentNull("lang", UIImage.class);
    // This dispatches to any subclass override, which runs before that subclass's own
    // onPanelCreated code after super.
    this.onLanguageChanged(this.mainVS, this.mainVS.langCode);
    // It is looked up only after the language pass, so overrides must not rely on the profile icon
    // yet.
    this.profileImageIcon = this.panel.getFirstUIComponentNull("profileIcon", UIImage.class);
    this. updateProfileImageIcon();
    }
  
  public void updateProfileImageIcon()
    {
    if( this.profileImageIcon != null )
      {
      this.mainVS.updateProfileImage(this.profileImageIcon);
      }
    }

  public void updateProfileImageIcon(final TeamMember teamMember)
    {
    if( this.profileImageIcon != null )
      {
      this.mainVS.updateProfileImage(this.profileImageIcon, teamMember);
      }
    }
  
  public void updateProfileImageIcon(final RuntimeImageDefinition imageIcon)
    {
    if( this.profileImageIcon != null )
      {
      this.mainVS.updateProfileImage(this.profileImageIcon, imageIcon);
      }
    }
  
  public void onLanguageChanged(final MainVS mainVS, final String langCode)
    {
    if( MainVS.useTraceMode )
      {
      ILog.INFO(this.getClass(), "onLanguageChanged(" + langCode +")");
      }
    // Change all <img id="lang" ...
    if( this.lang != null )
      {
      final IImageTarget img;
      final String title;
      // Only an exact "en" offers French; any other code, including "en-US", offers English. The
      // image therefore always points to the language not currently in use.
      if( langCode.equals("en") )
        {
        img = mainVS.fr_Lang;
        title = "Changer la langue en Français";
        }
      else
        {
        img = mainVS.en_Lang;
        title = "Change language to English";
        }
      this.lang.setImage(img);
      this.lang.setTitle(title);
      if( MainVS.useTraceMode )
        {
        ILog.INFO(this.getClass(), "Language image changed for component " + this.lang.getReferencePropName() + " to " +
                  img.getReferencePropName() + ", " + title);
        }
      }
    else
      {
      // A panel without a "lang" image is allowed; it is only traced.
      if( MainVS.useTraceMode )
        {
        ILog.INFO(this.getClass(), "Just FYI: Image ID 'lang' not found in panel " + this.panel.getPropName());
        }
      }
    }
  }
