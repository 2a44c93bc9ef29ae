/*
 * Ties the small-and-portrait phone gallery layout to GalleryPanel. Creation goes straight to the
 * parent. The layout's pause and play component actions are routed to the inherited pause() and
 * play() methods.
 */
package cloud.normelin.icu.ui.phone.portrait;

import cloud.normelin.icu.ui.GalleryPanel;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/Small-and-Portrait/gallery-phone-portait")
public class Gallery_phone_portrait extends GalleryPanel  {

    // ------------------------------------------------------------------------------------
    // Panel Callbacks
    // ------------------------------------------------------------------------------------

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(final UICreateEvent evt)
        throws ValueConversionException {

        // Only defers to GalleryPanel's setup; any ValueConversionException from it passes to the
        // caller unchanged.
        super.onPanelCreated(evt);
    } // onPanelCreated

    /**
     * The event is not read. Every pause action, whatever its payload, ends in the same inherited
     * pause() call, and play below works the same way.
     */
    @OnUIAction(name = "$components/pause")
    public void onPause(final UIActionEvent evt) {

        pause();
    }

    @OnUIAction(name = "$components/play")
    public void onPlay(final UIActionEvent evt) {

        play();
    }
}
