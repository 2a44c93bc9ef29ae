/*
 * Fills the mobile team-member panel from the member held in mainVS.currentTeamMember at creation
 * and opens that member's external links. The member is copied into a field on first
 * initialization, and the click handlers read their links from it. Labels and social icons without
 * data are hidden. The Instagram handler asks which link to open when a second one exists, and the
 * YouTube handler checks a markdown-style link before opening the bare URL inside it.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.TeamMember;
import cloud.normelin.bigace.ui.EveryPanel;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UILabel;

import java.util.Locale;

@UI(ref = "BIGACE:/panel/Mobile/team-member-mobile")
public class TeamMemberPanel extends EveryPanel
{
	private TeamMember teamMember;

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated( final UICreateEvent event ) throws ValueConversionException
	{
		super.onPanelCreated(event);
		initValues();
	}

	private void initValues()
	{
		// Runs only while no member is stored; if mainVS holds none either, the panel keeps its
		// default content.
		if (teamMember == null)
		{
			teamMember = mainVS.currentTeamMember;
			if ( teamMember == null )
				return;
			// Locale.ENGLISH keeps upper-casing independent of the default locale, whose rules can
			// change letters such as 'i'.
			panel.setText(teamMember.name.toUpperCase(Locale.ENGLISH));
			UIImage image = panel.getFirstUIComponent("image", UIImage.class);
			image.setImage(teamMember.getImage());
			UILabel label = panel.getFirstUIComponent("jobTitle", UILabel.class);
			if ( teamMember.jobTitle != null )
				label.setText(teamMember.jobTitle);
			else
				label.setVisible(false);
			label = panel.getFirstUIComponent("descr", UILabel.class);
			if ( teamMember.descr != null )
				label.setText(teamMember.descr);
			else
				label.setVisible(false);
			initSocialMedia("fb", teamMember.facebook);
			initSocialMedia("in", teamMember.instagram1);
			initSocialMedia("li", teamMember.linkedin);
			initSocialMedia("yt", teamMember.youtube);
		}
	}

	private void initSocialMedia( final String imageName, final String url )
	{
		UIImage image = panel.getFirstUIComponent(imageName, UIImage.class);
		// Only hides: an icon with a link keeps its default visibility, and a missing icon
		// component is skipped.
		if ( image != null && url == null )
			image.setVisible(false);
	}

	@OnUIAction(name = "$components/buttons2/$components/fb")
	public void onFacebook( final UIActionEvent event ) { openExternalLink(teamMember.facebook); }

	@OnUIAction(name = "$components/buttons2/$components/in")
	public void onInstagram( final UIActionEvent event )
	{
		if ( teamMember.instagram2 != null )
		{
			mainVS.appGyro.messageBox(response ->
			{
				// Button indexes follow the array order: 0 is First, 1 is Second, and Cancel or
				// any other response opens nothing.
				if ( response == 0 )
					openExternalLink(teamMember.instagram1);
				else if ( response == 1 )
					openExternalLink(teamMember.instagram2);
			},
					2, "Multiple Instagram links", teamMember.name+" has two Instagram links:\n\n 1. "+teamMember.instagram1+"\n 2. "+teamMember.instagram2
					+"\n\nSelect which one you would like to open.",
					new String[] { "First", "Second", "Cancel" });
		}
		else
			openExternalLink(teamMember.instagram1);
	}

	@OnUIAction(name = "$components/buttons1/$components/li")
	public void onLinkedIn( final UIActionEvent event ) { openExternalLink(teamMember.linkedin); }


	@OnUIAction(name = "$components/buttons1/$components/yt")
	public void onYouTube( final UIActionEvent event )
	{
		String url = teamMember.youtube, extra = "URL is blank";
		// The do-while(false) runs once so each failed check can break to the error path, with
		// extra holding the reason of the check that failed; an empty url skips it, leaving "URL
		// is blank".
		if ( !url.isEmpty() ) do
		{
			// Expected form: [text](https://...you.../videoId)
			extra = "URL doesn't start with '['";
			if ( !url.startsWith("[") ) break;
			extra = "URL doesn't contain ']('";
			int d = url.indexOf("](");
			if ( d <= 0 ) break;
			extra = "Missing ending ')' of URL";
			int e = url.indexOf(')', d);
			if ( e <= 0 ) break;
			extra = "URL does not start with 'https://'";
			String u = url.substring(d+2,e);
			if ( !u.startsWith("https://") ) break;
			extra = "URL does not contain a '/', or contain the text 'you' after 'htts://'";
			d = u.indexOf('/',8); e = u.indexOf("you");
			if ( e <= 0 || d <= e ) break;
			String id = u.substring(d+1);
			// The trailing slash is dropped before the length check, so seven characters plus '/'
			// still fail.
			if ( id.endsWith("/") ) id = id.substring(0,id.length()-1);
			extra = "The Video ID should be at least 8 characters long";
			if ( id.length() >= 8 )
			{
				openExternalLink(u);
				return;
			}
		} while(false);
		String err = "Cannot show the YouTube video because the link or handle \""+url+"\" is invalid";
		ILog.WARNING(getClass(), "Team member name '"+teamMember.name+"': "+err+" ("+extra+")");
		mainVS.appGyro.messageBox(null, 3, "Invalid YouTube handle", err+".\n\n"+extra);
	}
}
