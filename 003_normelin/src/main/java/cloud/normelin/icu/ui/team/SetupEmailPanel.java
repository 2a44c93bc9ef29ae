package cloud.normelin.icu.ui.team;

import cloud.normelin.icu.ui.EveryPanel;

/**
 * Adds nothing to EveryPanel; serves as the email-setup panels' base type.
 */
@SuppressWarnings("all")
public class SetupEmailPanel extends EveryPanel {

}
