package cloud.normelin.icu.ui;

import cloud.normelin.icu.data.LogEntry;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

/**
* Panel associated with the details of a log entry
*/

public class LogDetailsPanel extends EveryPanel
  {
  @Override
  protected void onPanelCreated(final UICreateEvent event) throws ValueConversionException 
    {
    // super must run first because it assigns mainVS, which is read on the next line.
    super.onPanelCreated(event);
    LogEntry.getLogEntry(this.mainVS.vsfLogDetailsID.get_Long());
    }
  }
