/*
 * Runs the base panel setup and then hands the overview panel to MainVS.
 */
package cloud.normelin.icu.ui;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

/**
* Panel associated with the Overview page
*/

public class OverviewPanel extends EveryPanel
  {
  @Override
  protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException 
    {
    super.onPanelCreated(event);
    this.mainVS.onOverviewPanelCreated(this.panel);
    }
  }
