/*
 * Binds the desktop video panel to VideoPanel. It adds a handler that plays the video of the first
 * selected tab, which VideoPanel ignores while it is preselecting a tab during creation.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.VideoPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUISelection;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/video-desktop")
public class Video_desktop extends VideoPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }

    @OnUISelection(name = "$components/tabs")
    public void onSelected(UISelectionEvent event) {
        showVideo(event.getFirstSelectedIndex());
    }

}
