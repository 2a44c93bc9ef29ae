/*
 * Lets a gallery panel stop and restart its swap container's automatic image transitions, showing
 * whichever of the pause and play buttons applies. The isPaused flag turns repeated pause or play
 * calls into no-ops, and play restores the transition time captured at creation.
 */
package cloud.normelin.icu.ui;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UIButton;
import com.galvedor.prop.ui.UISwapContainer;

/**
* Panel associated with multi-image galleries, will add usual pause/play features
*/

public class GalleryPanel extends EveryPanel
  {
  private UISwapContainer swapCnr;
  private UIButton        pause;
  private UIButton        play;
  private int             autoSwapTime;
  private boolean         isPaused;

  @Override
  protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException 
    {
    super.onPanelCreated(event);
    this.swapCnr = this.panel.getFirstUIComponent("swap", UISwapContainer.class);
    this.pause = this.panel.getFirstUIComponent("pause", UIButton.class);
    this.play = this.panel.getFirstUIComponent("play", UIButton.class);
    // The gallery starts out playing, so only pause is offered.
    this.play.setVisible(false);
    // The time is capped at 3000. A container set to 5000 resumes at 3000, and one set to 2000
    // keeps 2000.
    this.autoSwapTime = Math.min(3000, this.swapCnr.getAutoTransitionTime());
    }

  protected void pause()
    {
    if( this.isPaused == false )
      {
      this.isPaused = true;
      // While paused, auto swapping is off (time 0) and the user can move between images; play
      // reverses both.
      this.swapCnr.setUserInteractionEnabled(true);
      this.swapCnr.setAutoSwapTime(0);
      this.pause.setVisible(false);
      this.play.setVisible(true);
      }
    }

  protected void play()
    {
    if( this.isPaused == true )
      {
      this.isPaused = false;
      this.swapCnr.setUserInteractionEnabled(false);
      this.swapCnr.setAutoSwapTime(this.autoSwapTime);
      this.play.setVisible(false);
      this.pause.setVisible(true);
      }
    }
  }
