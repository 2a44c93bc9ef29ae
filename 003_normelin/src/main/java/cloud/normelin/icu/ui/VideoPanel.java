/*
 * Plays one of five fixed video files in the panel's "media" component, chosen by tab position,
 * and stores the choice in mainVS.lastVideoIndex so that a panel created later starts on the same
 * video. On creation, if a previous index is stored, the matching tab is selected, through the
 * buttons of a tab bar or else through a tab container. While this happens,
 * skipSelectionAtCreation makes showVideo return at once. The video is then played directly.
 * Subclasses pass tab selection events on to showVideo.
 */
package cloud.normelin.icu.ui;

import com.galvedor.ILog;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.MUITabBar;
import com.galvedor.prop.ui.UIButton;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIMedia;
import com.galvedor.prop.ui.UITabContainer;

public class VideoPanel extends EveryPanel {

    /**
     * The position in this array is the tab index, so tab order must follow this order and an
     * index of 5 or more would go past its end.
     */
    private static final String[] videos = {
            "1-Henderson-zoomout.mp4", "2-Henderson-STUFF.mp4", "3-intro-2024-720p.mp4", "4-exp-2024-540p.mp4",
            "5-normelin-720p.mp4"
    };

    private UIMedia media;
    // Set while the tabs are preselected so that the resulting selection events don't start a video
    protected boolean skipSelectionAtCreation;


    @Override
    protected void onPanelCreated(@SuppressWarnings("unused") UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
        media = panel.getFirstUIComponent("media", UIMedia.class);
        // A negative stored index means nothing has been played yet, so no tab is preselected and
        // no video starts.
        int lastIndex = mainVS.lastVideoIndex;
        if (lastIndex >= 0) {
            skipSelectionAtCreation = true;
            MUITabBar tabBar = panel.getFirstUIComponentNull("tabs", MUITabBar.class);
            if (tabBar != null) {
                int index = 0;
                for (UIComp comp : tabBar.getComponents()) {
                    if (comp instanceof UIButton button) {
                        // The counter only advances on buttons, so other components in the bar do
                        // not shift the positions; with lastIndex 2, the third button is selected
                        // and all others are cleared.
                        button.setSelected(index++ == lastIndex);
                    }
                }
            } else {
                panel.getFirstUIComponent("tabs", UITabContainer.class).setSelection(lastIndex);
            }
            // The flag is cleared before the call below, otherwise showVideo would return without
            // playing the restored video.
            skipSelectionAtCreation = false;
            showVideo(lastIndex);
        }
    }

    protected void showVideo(int index) {
        if (skipSelectionAtCreation) {
            return;
        }
        // A negative index, such as one from a selection with nothing selected, is ignored.
        if (index >= 0) {
            String video = videos[index];
            ILog.INFO(getClass(), "Playing video '" + video + "' of index = " + index);
            try {
                media.setAssetReference("icu:/assets/videos/" + video);
                // The index is stored only after the asset reference was set without an exception.
                mainVS.lastVideoIndex = index;
            } catch (PropException e) {
                ILog.SEVERE(getClass(), "This should not be", e);
            }
        }
    }
}
