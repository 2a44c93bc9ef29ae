package com.galvedor.prop;

import com.galvedor.prop.ui.UIContextMenu;

/**
 * The owner of a {@link PropMgr}: the party sending its transactions, see {@link PropMgr#setOwner(IPropMgrOwner)}.
 */
public interface IPropMgrOwner {

    /**
     * Gets the reference under which the remote client stores a context menu.
     *
     * @param menu the context menu
     * @return the reference
     */
    String getClientContextMenuReference(UIContextMenu menu);

    /**
     * Called when a remote event or request was queued in the property manager: the owner should send the
     * transaction of the property manager.
     */
    void onRemoteEventQueued();
}
