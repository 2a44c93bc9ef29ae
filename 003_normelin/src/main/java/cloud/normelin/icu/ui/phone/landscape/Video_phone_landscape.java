/*
 * Extends Video_phone for the large-or-landscape layout, binding five tab components to the
 * inherited name-to-index lookup that picks the video.
 */
package cloud.normelin.icu.ui.phone.landscape;

import cloud.normelin.icu.ui.phone.Video_phone;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUIActions;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/Large-or-Landscape/video-phone-landscape")
public class Video_phone_landscape extends Video_phone {
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }

    /**
     * All five tabs route to this one handler, which widens onAction from protected to public. The
     * tab names follow Video_phone's list in order, so intro2024 resolves to index 2 when the
     * source's property name equals the tab name.
     */
    @Override
    @OnUIActions({
            @OnUIAction(name = "$components/tabs/$components/island"),
            @OnUIAction(name = "$components/tabs/$components/exp2019"),
            @OnUIAction(name = "$components/tabs/$components/intro2024"),
            @OnUIAction(name = "$components/tabs/$components/exp2024"),
            @OnUIAction(name = "$components/tabs/$components/normelin")
    })
    public void onAction(UIActionEvent e) {
        super.onAction(e);
    }
}
