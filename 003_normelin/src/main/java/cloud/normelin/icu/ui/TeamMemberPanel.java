/*
 * Shows one team member's name, image and language-dependent full description. The member is taken
 * once from MainVS.currentTeamMember, so later language changes keep the same member and only
 * rewrite the text.
 */
package cloud.normelin.icu.ui;

import cloud.normelin.icu.MainVS;
import cloud.normelin.icu.team.TeamMember;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UILabel;

import java.util.Locale;

/**
* Panel associated with a 'member' team. Needs to run all translations.
*/

public class TeamMemberPanel extends EveryPanel
  {
  private UIImage      image;
  private UILabel      label;
  private TeamMember   teamMember;

  @Override
  protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException 
    {
    super.onPanelCreated(event);
    // teamMember is already set here, because super.onPanelCreated calls the onLanguageChanged
    // override below, which runs initValues first.
    this.panel.setText(this.teamMember.name.toUpperCase(Locale.ENGLISH));
    this.initValues();
    }
  
  private void initValues()
    {
    // Runs only once; later calls leave the member, components and image as they are.
    if( this.teamMember == null )
      {
      this.teamMember = this.mainVS.currentTeamMember;
      this.image = this.panel.getFirstUIComponent("image", UIImage.class);
      this.label = this.panel.getFirstUIComponent("text", UILabel.class);
      this.image.setImage(this.teamMember.image);
      }
    }
  
  private void setText()
    {
    // Only an exact "en" selects the English description; every other code selects French.
    this.label.setText("en".equals(this.mainVS.langCode) ? this.teamMember.fullDescr_EN : this.teamMember.fullDescr_FR);
    }

  @Override
  public void onLanguageChanged(final MainVS mainVS, final String langCode)
    {
    // This must come first, because creation reaches this method before initValues has set label
    // and teamMember.
    this.initValues();
    super.onLanguageChanged(mainVS, langCode); // Set image
    this.setText();
    }
  }
