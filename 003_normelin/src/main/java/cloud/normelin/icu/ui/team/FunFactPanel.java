/*
 * Connects a fun-fact panel to FunFact. After the EveryPanel setup, it fetches the FunFact
 * instance and hands it both the panel and this object.
 */
package cloud.normelin.icu.ui.team;

import cloud.normelin.icu.FunFact;
import cloud.normelin.icu.ui.EveryPanel;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@SuppressWarnings("all")
public class FunFactPanel extends EveryPanel {

    // Methods
    // -------

    // protected

    @Override
    protected void onPanelCreated(UICreateEvent evt) throws ValueConversionException {
        super.onPanelCreated(evt);

        final FunFact funFact = panel.getVirtualSpace().
            getRuntimeClassInstance(FunFact.class);

        // Unlike the distress and location panels, the instance is kept in a local, not a field.
        // It is taken from panel.getVirtualSpace() instead of the event's.
        funFact.onPanelCreated(panel, this);
    }
}
