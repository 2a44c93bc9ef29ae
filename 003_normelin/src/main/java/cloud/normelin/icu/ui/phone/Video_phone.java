/*
 * Shows the video whose index is the clicked tab's position in a fixed list of names.
 */
package cloud.normelin.icu.ui.phone;

import cloud.normelin.icu.ui.VideoPanel;

import com.galvedor.api.ui.UIActionEvent;

import java.util.List;

public class Video_phone extends VideoPanel {
    /**
     * The order sets the indexes: "exp2024" is 3, and a name not in the list yields -1.
     */
    private static List<String> tabNames = List.of("island", "exp2019", "intro2024", "exp2024", "normelin");

    protected void onAction(UIActionEvent e) {
        showVideo(tabNames.indexOf(e.getSource().getPropName()));

    }
}
