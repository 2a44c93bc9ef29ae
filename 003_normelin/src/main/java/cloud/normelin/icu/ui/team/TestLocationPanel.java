/*
 * Connects a location-test panel to TestGeolocation. On creation, it runs the EveryPanel setup
 * first, then fetches the TestGeolocation instance from the event's virtual space. It stores that
 * instance in a protected field and passes it the panel.
 */
package cloud.normelin.icu.ui.team;

import cloud.normelin.icu.TestGeolocation;
import cloud.normelin.icu.ui.EveryPanel;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@SuppressWarnings("all")
public class TestLocationPanel extends EveryPanel {

    // ------------------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------------------

    // protected
    protected TestGeolocation testGeolocation;

    // Methods
    // -------

    // protected
    @Override
    protected void onPanelCreated(UICreateEvent evt) throws ValueConversionException {
        super.onPanelCreated(evt);

        // Until creation has run, testGeolocation is null, so any use of the field must come after
        // this method.
        testGeolocation = evt.getVirtualSpace().
                getRuntimeClassInstance(TestGeolocation.class);

        // The super call comes first so the inherited panel is ready before it is handed over
        // here.
        testGeolocation.onPanelCreated(panel);
    }
}
