/*
 * Binds the small-and-portrait phone video layout to Video_phone. Creation goes to the parent. The
 * clicks of five named tabs are sent through one handler to the parent's onAction.
 */
package cloud.normelin.icu.ui.phone.portrait;

import cloud.normelin.icu.ui.phone.Video_phone;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUIActions;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/Small-and-Portrait/video-phone-portrait")
public class Video_phone_portrait extends Video_phone  {

    // ------------------------------------------------------------------------------------
    // Panel Callbacks
    // ------------------------------------------------------------------------------------

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(final UICreateEvent evt)
        throws ValueConversionException {

        super.onPanelCreated(evt);
    } // onPanelCreated

    /**
     * All five tab actions land here and are passed on with their event unchanged. This method
     * never tells the tabs apart, so any per-tab choice must come from Video_phone.onAction
     * reading the event.
     */
    @Override
    @OnUIActions({@OnUIAction(name = "$components/tabs/$components/island"),
        @OnUIAction(name = "$components/tabs/$components/exp2019"),
        @OnUIAction(name = "$components/tabs/$components/intro2024"),
        @OnUIAction(name = "$components/tabs/$components/exp2024"),
        @OnUIAction(name = "$components/tabs/$components/normelin")})
    public void onAction(final UIActionEvent evt) {

        super.onAction(evt);
    }
}
