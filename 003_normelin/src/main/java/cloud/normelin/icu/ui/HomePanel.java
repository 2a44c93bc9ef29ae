/*
 * Adds a language-specific portrait image to the home panel on top of the base class's language
 * toggle.
 */
package cloud.normelin.icu.ui;

import cloud.normelin.icu.MainVS;

import com.galvedor.ILog;
import com.galvedor.prop.ui.UIImage;

/**
* Panel associated with the Home panel
*/

public class HomePanel extends EveryPanel
  {
  @Override
  public void onLanguageChanged(final MainVS mainVS, final String langCode)
    {
    super.onLanguageChanged(mainVS, langCode);
    final UIImage image = this.panel.getFirstUIComponent("image", UIImage.class); 
    // This also runs during creation, because the base class calls it once panel is set. Any code
    // starting with "en" picks the English portrait.
    if( image != null )
      {
      // Set the correct language image
      image.setImage(langCode.startsWith("en") ? mainVS.en_FrontHomePortrait : mainVS.fr_FrontHomePortrait);
      if( MainVS.useTraceMode )
        { 
        ILog.INFO(this.getClass(), "Assigned new SVG logo for home page: language = " + langCode);
        }
      }
    }
  }
