/*
 * Binds the phone landscape gallery reference to GalleryPanel and wires the pause and play buttons
 * to its pause() and play() methods.
 */
package cloud.normelin.icu.ui.phone.landscape;

import cloud.normelin.icu.ui.GalleryPanel;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/Large-or-Landscape/gallery-phone-landscape")
public class Gallery_phone_landscape extends GalleryPanel {
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }

    /**
     * Each handler ignores its event and calls the inherited method directly; both buttons sit
     * under the buttons component.
     */
    @OnUIAction(name = "$components/buttons/$components/pause")
    public void onPause(UIActionEvent e) {
        pause();
    }

    @OnUIAction(name = "$components/buttons/$components/play")
    public void onPlay(UIActionEvent e) {
        play();
    }
}
