package cloud.normelin.icu.ui;

/**
* Panel associated with Google map creation
*/

public class GoogleMapPanel extends EveryPanel
  {
  }
