/*
 * Switches the map panel between a plain map image and a "bags" overlay image, showing a note
 * while the overlay is on. Both images are fetched from MainVS at creation, and the note starts
 * hidden.
 */
package cloud.normelin.icu.ui;

import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UIOutput;

/**
* Panel associated with the map, toggling the bags overlay
*/

public class MapPanel extends EveryPanel
  {
  private boolean          bags;
  private IImageTarget     orgImage;
  private IImageTarget     bagsImage;
  private UIImage          img;
  private UIOutput         msg;
 
  @Override
  protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException 
    {
    super.onPanelCreated(event);
    this.msg = this.panel.getFirstUIComponentNull("bag-msg", UIOutput.class);
    this.img = this.panel.getFirstUIComponentNull("map-img", UIImage.class);
    if( this.msg != null )
      {
      this.msg.setVisible(false);
      }
    this.orgImage = this.mainVS.getImage("map");
    this.bagsImage= this.mainVS.getImage("map-bags");
    }
  
  protected void onToggleBags(final UIActionEvent event)
    {
    // Without the map image the toggle does nothing and the state does not change.
    if( this.img != null )
      {
      // The flag flips even when the image for the new state is missing. In that case the old
      // image stays on screen while the note follows the flag.
      this.bags = !this.bags;
      if( this.msg != null )
        {
        this.msg.setVisible(this.bags);
        }
      final IImageTarget image = this.bags ? this.bagsImage  : this.orgImage;
      if( image != null )
        {
    	  this.img.setImage(image);
        }
      }
    }
  }
