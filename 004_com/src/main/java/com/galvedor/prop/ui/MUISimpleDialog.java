/*
 * A panel type that reports itself as a mobile, non-desktop popup, and decides whether it has an
 * explicit size from its own "cx" and "cy" unit properties rather than from layout.
 */
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;

public class MUISimpleDialog extends UIPanelBase implements IUIHTMLTextComponent {

    public MUISimpleDialog() {
    }

    public MUISimpleDialog(final Atom referencePropName) {
        super(referencePropName);
    }

    @Override
    public String getParticipantType() {
        return "Mobile dialog";
    }

    @Override
    public final int getDeviceType() {
        return -1;
    }

    @Override
    public boolean isDesktopType() {
        return false;
    }

    @Override
    public boolean isMobileType() {
        return true;
    }

    @Override
    public boolean isPopupPanel() {
        return true;
    }

    @Override
    public int getOnCreateExistingPanelProcessing() {
        return 1;
    }
    
    @Override
    public boolean hasExplicitWidth() {
        // Width counts as explicit only when a "cx" value exists and is non-zero, so both a
        // missing prop and a zero unit give false; height below follows the same rule with "cy".
        GUnit tmp = getPropValue("cx", GUnit.class);
        return tmp != null && !tmp.isZero();
    }

    @Override
    public boolean hasExplicitHeight() {
        GUnit tmp = getPropValue("cy", GUnit.class);
        return tmp != null && !tmp.isZero();
    }
}
