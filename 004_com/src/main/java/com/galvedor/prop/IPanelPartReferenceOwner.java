package com.galvedor.prop;

import com.galvedor.prop.ui.UIPanelPart;

/**
 * Owner of a reference to a panel part: told when the referenced panel part is found or lost.
 */
public interface IPanelPartReferenceOwner {

    /**
     * @param target the panel part found
     */
    void onResolved(UIPanelPart target);

    /**
     * @param target the panel part that is no longer found
     */
    void onBroken(UIPanelPart target);
}
