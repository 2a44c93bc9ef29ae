/*
 * Gives VS components shared default behaviour built on their own boolean props and on the
 * VirtualSpace that contains them. Enabled and visible default to true and are stored only as
 * false; readOnly and selected default to false and are stored only as true. Each setter therefore
 * removes the prop when returning to the default, and returns false when nothing changes. The
 * "InParent" checks walk parent IVSComponents up to the VirtualSpace. Lookups forward to
 * getVirtualSpace(): plain forms take a path and throw NotFoundException without a VirtualSpace,
 * "Null" forms return null, and "2" forms take a full reference. Message boxes and focus
 * virtualization go through the AppSessionGyro.
 */
package com.galvedor.prop.vs;

import com.galvedor.NotFoundException;
import com.galvedor.api.vs.FullVSRef;
import com.galvedor.api.vs.VSRef;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ICustomDataProvider;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

public interface IVSComponent extends IFocusComp, IMessageBox, ICustomDataProvider, IVSComponentListener {
   int NONE = -1;
   int INFORMATION = 0;
   int WARNING = 1;
   int ERROR = 2;
   /**
    * Prop name behind shouldIgnoreFocusFromUI and setIgnoreFocusFromUI.
    */
   Atom ATOM_IGNORE_UI_FOCUS = Atom.get("$ignoreUIFocus");

   default String getDescription() {
      return this.getString(Atom.DESCR);
   }

   VirtualSpace getVirtualSpace();

   IVSComponent getNonVirtualized();

   default boolean isEnabled() {
      return this.getBool(Atom.ENABLED, true);
   }

   /**
    * True only when this component and every IVSComponent above it, up to and including the
    * VirtualSpace, are enabled. A chain that ends at a parent that is not an IVSComponent, or at a
    * null parent, yields false. For a field in an enabled group under an enabled VirtualSpace the
    * result is true; disabling the group makes it false.
    */
   default boolean isEnabledInParent() {
      if (this.getBool(Atom.ENABLED, true)) {
         if (this instanceof VirtualSpace) {
            return true;
         }

         PropCnr parent = this.getParent();
         if (parent instanceof IVSComponent) {
            IVSComponent component = (IVSComponent)parent;
            return component.isEnabledInParent();
         }
      }

      return false;
   }

   default boolean setEnabled(boolean enabled) {
      return this.setEnabled(enabled, null);
   }

   /**
    * Enabling removes the prop, because a missing prop reads as true. Disabling stores an explicit
    * false. The requester is passed through to the prop change.
    */
   default boolean setEnabled(boolean enabled, IGProp<?> requester) {
      if (enabled == this.getBool(Atom.ENABLED, true)) {
         return false;
      } else {
         if (enabled) {
            this.removeProp2(Atom.ENABLED, requester);
         } else {
            this.setBool(Atom.ENABLED, false, true, requester);
         }

         return true;
      }
   }

   default boolean isReadOnly() {
      return this.getBool(Atom.READONLY, false);
   }

   /**
    * The mirror of isEnabledInParent: false only when no component up to the VirtualSpace is
    * read-only. A chain broken by a non-IVSComponent or null parent reports read-only.
    */
   default boolean isReadOnlyInParent() {
      if (!this.getBool(Atom.READONLY, false)) {
         if (this instanceof VirtualSpace) {
            return false;
         }

         PropCnr parent = this.getParent();
         if (parent instanceof IVSComponent) {
            IVSComponent component = (IVSComponent)parent;
            return component.isReadOnlyInParent();
         }
      }

      return true;
   }

   default boolean setReadOnly(boolean readOnly) {
      return this.setReadOnly(readOnly, null);
   }

   /**
    * Storage is inverted compared with setEnabled: true is stored, and false removes the prop.
    */
   default boolean setReadOnly(boolean readOnly, IGProp<?> requester) {
      if (readOnly == this.getBool(Atom.READONLY, false)) {
         return false;
      } else {
         if (readOnly) {
            this.setBool(Atom.READONLY, true, true, requester);
         } else {
            this.removeProp2(Atom.READONLY, requester);
         }

         return true;
      }
   }

   default boolean isVisible() {
      return this.getBool(Atom.VISIBLE, true);
   }

   /**
    * Same walk as isEnabledInParent, applied to the visible flag.
    */
   default boolean isVisibleInParent() {
      if (this.getBool(Atom.VISIBLE, true)) {
         if (this instanceof VirtualSpace) {
            return true;
         }

         PropCnr parent = this.getParent();
         if (parent instanceof IVSComponent) {
            IVSComponent component = (IVSComponent)parent;
            return component.isVisibleInParent();
         }
      }

      return false;
   }

   default boolean setVisible(boolean visible) {
      return this.setVisible(visible, null);
   }

   default boolean setVisible(boolean visible, IGProp<?> requester) {
      if (visible == this.getBool(Atom.VISIBLE, true)) {
         return false;
      } else {
         if (visible) {
            this.removeProp2(Atom.VISIBLE, requester);
         } else {
            this.setBool(Atom.VISIBLE, false, true, requester);
         }

         return true;
      }
   }

   default boolean isSelected() {
      return this.getBool(Atom.SELECTED, false);
   }

   default boolean setSelected(boolean selected) {
      return this.setSelected(selected, null);
   }

   /**
    * Selected is stored only while true, and clearing it removes the prop.
    */
   default boolean setSelected(boolean selected, IGProp<?> requester) {
      if (selected == this.getBool(Atom.SELECTED, false)) {
         return false;
      } else {
         if (selected) {
            this.setBool(Atom.SELECTED, true, true, requester);
         } else {
            this.removeProp2(Atom.SELECTED, requester);
         }

         return true;
      }
   }

   default boolean shouldIgnoreFocusFromUI() {
      return this.getBool(ATOM_IGNORE_UI_FOCUS);
   }

   default boolean setIgnoreFocusFromUI(boolean ignore) {
      return this.setBool(ATOM_IGNORE_UI_FOCUS, ignore);
   }

   /**
    * The plain form throws NotFoundException with the path in the message when there is no
    * VirtualSpace. Otherwise the lookup and any failure are left to VirtualSpace.getField.
    */
   default VSField getField(@VSRef String path) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSField path: " + path);
      } else {
         return virtualSpace.getField(path);
      }
   }

   /**
    * Returns null both when there is no VirtualSpace and when the VirtualSpace finds nothing.
    */
   default VSField getFieldNull(@VSRef String path) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getFieldNull(path) : null;
   }

   /**
    * Takes a full reference rather than a path. Apart from that it behaves like getField.
    */
   default VSField getField2(@FullVSRef String reference) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSField reference: " + reference);
      } else {
         return virtualSpace.getField2(reference);
      }
   }

   default VSField getFieldNull2(@FullVSRef String reference) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getFieldNull2(reference) : null;
   }

   default VSTable getTable(@VSRef String path) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSTable path: " + path);
      } else {
         return virtualSpace.getTable(path);
      }
   }

   default VSTable getTableNull(@VSRef String path) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getTableNull(path) : null;
   }

   default VSTable getTable2(@FullVSRef String reference) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSTable reference: " + reference);
      } else {
         return virtualSpace.getTable2(reference);
      }
   }

   default VSTable getTableNull2(@FullVSRef String reference) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getTableNull2(reference) : null;
   }

   default VSAction getAction(@VSRef String path) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSAction path: " + path);
      } else {
         return virtualSpace.getAction(path);
      }
   }

   default VSAction getActionNull(@VSRef String path) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getActionNull(path) : null;
   }

   default VSAction getAction2(@FullVSRef String reference) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSAction reference: " + reference);
      } else {
         return virtualSpace.getAction2(reference);
      }
   }

   default VSAction getActionNull2(@FullVSRef String reference) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getActionNull2(reference) : null;
   }

   default VSGroup getGroup(@VSRef String path) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSGroup path: " + path);
      } else {
         return virtualSpace.getGroup(path);
      }
   }

   default VSGroup getGroupNull(@VSRef String path) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getGroupNull(path) : null;
   }

   default VSGroup getGroup2(@FullVSRef String reference) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSGroup reference: " + reference);
      } else {
         return virtualSpace.getGroup2(reference);
      }
   }

   default VSGroup getGroupNull2(@FullVSRef String reference) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getGroupNull2(reference) : null;
   }

   /**
    * type only selects the expected component class for the VirtualSpace lookup; here it is used
    * just for its name in the error message.
    */
   default <COMP extends IVSComponent> COMP getVSComponent(@VSRef String path, Class<COMP> type) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSComponent " + type.getName() + " path: " + path);
      } else {
         return virtualSpace.getVSComponent(path, type);
      }
   }

   default <COMP extends IVSComponent> COMP getVSComponentNull(@VSRef String path, Class<COMP> type) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getVSComponentNull(path, type) : null;
   }

   default <COMP extends IVSComponent> COMP getVSComponent2(@FullVSRef String reference, Class<COMP> type) throws NotFoundException {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found, VSComponent " + type.getName() + " reference: " + reference);
      } else {
         return virtualSpace.getVSComponent2(reference, type);
      }
   }

   default <COMP extends IVSComponent> COMP getVSComponentNull2(@FullVSRef String reference, Class<COMP> type) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      return virtualSpace != null ? virtualSpace.getVSComponentNull2(reference, type) : null;
   }

   /**
    * NotFoundException is thrown here without a throws clause, so it is unchecked. There is no
    * null-returning form of this lookup.
    */
   default VirtualSpace getVirtualizedVirtualSpace(@FullVSRef String reference) {
      VirtualSpace virtualSpace = this.getVirtualSpace();
      if (virtualSpace == null) {
         throw new NotFoundException("VirtualSpace is not found");
      } else {
         return virtualSpace.getVirtualizedVirtualSpace(reference);
      }
   }

   /**
    * Walks up from this component, putting each prop name in front, and stops at the VirtualSpace,
    * whose own name is left out. A component "name" in group "address" directly under the
    * VirtualSpace gives "address/name", and calling this on a VirtualSpace gives an empty string.
    * The implementer must be a PropCnr because of the cast.
    */
   default @VSRef String getVSRef() {
      String ref = "";

      PropCnr cnr = (PropCnr)this;
      while (!(cnr instanceof VirtualSpace)) {
         if (!(cnr instanceof IVSComponent)) {
            throw new IllegalStateException("VS Component tree is invalid, not VS component: " + cnr);
         }

         ref = ref.isEmpty() ? cnr.getPropName() : cnr.getPropName() + "/" + ref;
         cnr = cnr.getParent();
         if (cnr == null) {
            throw new IllegalStateException("VS Component tree is invalid, no parent: " + cnr);
         }

         // This check runs before the loop condition, so a parent that reports isPropFile() fails
         // here even if it is a VirtualSpace.
         if (cnr.isPropFile()) {
            throw new IllegalStateException("VS Component tree is invalid, top-level component is not VirtualSpace: " + cnr);
         }
      }

      return ref;
   }

   default String setVirtualizeSupportFocus() {
      return this.setVirtualizeSupportFocus(null);
   }

   /**
    * Reports a missing AppSessionGyro as a returned message string; otherwise it returns whatever
    * string the gyro returns.
    */
   default String setVirtualizeSupportFocus(IGProp<?> requester) {
      IAppSessionGyro appSessionGyro = this.getAppSessionGyro();
      if (appSessionGyro == null) {
         return "AppSessionGyro cannot be found";
      } else {
         return appSessionGyro.setVirtualizeSupportFocus(this, requester);
      }
   }

   /**
    * Unlike setVirtualizeSupportFocus, a missing AppSessionGyro throws IllegalStateException here
    * instead of returning a message.
    */
   default void messageBox(IMessageBoxReply reply, Icon icon, KString title, KString message, KString... buttons) {
      IAppSessionGyro appSessionGyro = this.getAppSessionGyro();
      if (appSessionGyro == null) {
         throw new IllegalStateException("AppSessionGyro not found");
      } else {
         appSessionGyro.messageBox(reply, icon, title, message, buttons);
      }
   }
}
