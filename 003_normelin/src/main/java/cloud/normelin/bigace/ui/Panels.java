/*
 * Names the top-level screens; mobile panels pass one to MainVS.setupNavigation when they are
 * created.
 */
package cloud.normelin.bigace.ui;

public enum Panels {
  
  HOME,
  
  ABOUT,
  
  TEAM,
  
  SCIENCE,
  
  MAP,
  
  LOG

}
