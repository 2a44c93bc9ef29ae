/*
 * Connects a distress panel to the program's Distress logic. On creation, it runs the EveryPanel
 * setup first, then fetches the Distress instance from the event's virtual space. It keeps that
 * instance in a protected field and hands it the panel.
 */
package cloud.normelin.icu.ui.team;

import cloud.normelin.icu.Distress;
import cloud.normelin.icu.ui.EveryPanel;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@SuppressWarnings("all")
public class DistressPanel extends EveryPanel {

    // ------------------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------------------

    // protected
    protected Distress distress;

    // Methods
    // -------

    // protected
    @Override
    protected void onPanelCreated(UICreateEvent evt) throws ValueConversionException {
        super.onPanelCreated(evt);

        // The field stays null until this line runs, so subclass code that reads distress must run
        // after creation.
        distress = evt.getVirtualSpace().
                getRuntimeClassInstance(Distress.class);

        // Only the inherited panel is passed; Distress gets no reference to this object.
        distress.onPanelCreated(panel);
    }
}
