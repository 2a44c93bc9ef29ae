/*
 * Base for UI panels. On creation it takes the session's MainVS from private data, the panel
 * itself and its optional profileIcon image, then refreshes that image. Each update overload
 * delegates to MainVS and does nothing when the panel has no profileIcon.
 */
package cloud.normelin.bigace.ui;

import cloud.normelin.bigace.MainVS;
import cloud.normelin.bigace.TeamMember;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UIPanelBase;

public abstract class EveryPanel {

  public MainVS mainVS;

  public UIPanelBase panel;

  public UIImage profileImageIcon;

  protected void onPanelCreated (UICreateEvent event) throws ValueConversionException {
    this.mainVS = event.getAppSessionGyro().getPrivateData ("MainVS", MainVS.class);
    this.panel = event.getSource().getUIPanel();
    this.profileImageIcon = this.panel.getFirstUIComponentNull ("profileIcon", UIImage.class);
    // Must come after mainVS is assigned, because the update dereferences it.
    updateProfileImageIcon();
  }

  public void updateProfileImageIcon () {
    if (this.profileImageIcon != null)
      this.mainVS.updateProfileImage (this.profileImageIcon);
  }

  public void updateProfileImageIcon (TeamMember teamMember) {
    if (this.profileImageIcon != null)
      this.mainVS.updateProfileImage (this.profileImageIcon, teamMember);
  }

  public void updateProfileImageIcon (RuntimeImageDefinition imageIcon) {
    if (this.profileImageIcon != null)
      this.mainVS.updateProfileImage (this.profileImageIcon, imageIcon);
  }

  protected void openExternalLink (String url) {
    this.mainVS.openExternalLink (url, false);
  }

}
