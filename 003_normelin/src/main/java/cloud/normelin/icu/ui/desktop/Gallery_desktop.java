/*
 * Binds the desktop gallery panel to GalleryPanel. Its two handlers forward the pause and play
 * buttons under the "ctl" component to the inherited pause and play methods, ignoring the event.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.GalleryPanel;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/gallery-desktop")
public class Gallery_desktop extends GalleryPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }

    @OnUIAction(name = "$components/ctl/$components/pause")
    public void onPause(@SuppressWarnings("unused") UIActionEvent event) {
        pause();
    }

    @OnUIAction(name = "$components/ctl/$components/play")
    public void onPlay(@SuppressWarnings("unused") UIActionEvent event) {
        play();
    }
}
