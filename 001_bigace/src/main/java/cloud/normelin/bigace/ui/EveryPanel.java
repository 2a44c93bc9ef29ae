/*
 * Base for the app's panels. onPanelCreated must run first: it takes the session's MainVS stored
 * under "MainVS", keeps the panel, finds an optional "profileIcon" image and draws it. The three
 * update overloads and openExternalLink all delegate to mainVS, so they rely on that setup.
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
	private UIImage profileImageIcon;

	protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException {
		mainVS = event.getAppSessionGyro().getPrivateData("MainVS", MainVS.class);
		panel = event.getSource().getUIPanel();
		profileImageIcon = panel.getFirstUIComponentNull("profileIcon", UIImage.class);
		updateProfileImageIcon();
	}

	/**
	 * Every overload does nothing when the panel had no profile icon, so panels without one can
	 * call them freely.
	 */
	public void updateProfileImageIcon() {
		if (profileImageIcon != null)
			mainVS.updateProfileImage(profileImageIcon);
	}

	public void updateProfileImageIcon(final TeamMember teamMember) {
		if (profileImageIcon != null)
			mainVS.updateProfileImage(profileImageIcon, teamMember);
	}

	public void updateProfileImageIcon(final RuntimeImageDefinition imageIcon) {
		if (profileImageIcon != null)
			mainVS.updateProfileImage(profileImageIcon, imageIcon);
	}

	protected void openExternalLink(final String url) {
		mainVS.openExternalLink(url);
	}

}
