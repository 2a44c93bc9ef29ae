package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.event.RemoteEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Instances of this class hold implementation of the {@link IProxyProp} to the target
 * <code>PropCnr</code>.  It listen to the source to keep it in sync.
 *
 *
 */
public class ProxyImpl implements EventListener {
  /** The source <code>Property</code> being proxied. */
  public final PropCnr source;
  /** The target proxy */
  public final PropCnr target;

  private IProxyRemovedListener removedListener;
  // Flag indicating if disposed already
  private boolean disposed;

  private final IProxyImplementor implementor;
  
  // Debugging flag
  private boolean debug;

  private GProp<?> suppressedProp;

  private IProxyEditController editController;
  private ProxyImpl oppositeProxy;

  public ProxyImpl(PropCnr source, PropCnr target, IProxyRemovedListener removedListener,
      IProxyImplementor implementor) {
    this.source = source;
    this.target = target;
    this.removedListener = removedListener;
    this.implementor = implementor;

    // Listen to the source events
    this.source.addPropListener(this);
  }

  public void assignOppositeProxy(ProxyImpl oppositeProxy) {
    this.oppositeProxy = oppositeProxy;
  }

  /**
   * Traverses the proxied children of the specified <code>PropCnr</code>, printing private
   * proxied properties when debugging.
   *
   * @param cnr The <code>PropCnr</code>, must NOT be <code>null</code>.
   */
  private void proxyContainer(PropCnr cnr) {
    // Just in case
    if (cnr != this.source) {
      if (!isProxied(cnr)) {
        return;
      }
      
      if (this.debug && (cnr.isPropPrivate() || cnr.isPropPrivateAtCreation())) {
        System.err.println("PRIVATE PROXIED --> "+cnr);
      }
    }

    // Now traverse into each child
    for (GProp<?> prop : cnr.getProps()) {
      if (!isProxied(prop)) {
        continue;
      }      
      proxyProp(prop);
    } // for each child
  } // private void proxyContainer(PropCnr cnr)

  private void proxyProp(GProp<?> prop) {
    if (this.debug && (prop.isPropPrivate() || prop.isPropPrivateAtCreation())) {
      System.err.println("PRIVATE PROXIED --> "+prop);
    }

    if (prop instanceof PropCnr) {
      // Cross containment boundary
      for (GProp<?> child : ((PropCnr)prop).getProps()) {
        proxyProp(child);
      }
    }
  }
  
  private void setSuppressedProp(GProp<?> prop) {
    this.suppressedProp = prop;
  }
  private void clearSuppressedProp(GProp<?> prop) {
    if (this.suppressedProp == prop) {
      this.suppressedProp = null;
    }
  }
  
  /**
   * Sets the debugging flag for this.
   * <p>
   * The flag enables/disables dumping of certain state information to the console while running. By
   * default this flag is <code>false</code> (disabled).
   *
   * @param on <code>boolean</code> value, <code>true</code> to enabled and <code>false</code> to
   *          disable.
   */
  public void setDebug(boolean on) {
    this.debug = on;
  }
    
  /**
   * Disposes of this (unlisten to source events).
   *
   */
  public void dispose() {
    // Just in case
    synchronized(this) {
      if (this.disposed) {
        return;
      }
      this.disposed = true;
    }
    this.source.removePropListener(this);
  } // public void dispose()

  /**
   * Invoked when this proxy's source has been removed (disposed).
   *
   */
  private void notifySourceRemoved() {
    IProxyRemovedListener removedListener = this.removedListener;
    // Don't do again!
    this.removedListener = null;
    if (removedListener != null) {
      // Let the user know
      removedListener.onProxySourceRemoved(this.target);
    }
  } // private void notifySourceRemoved()

  /**
   * Suppresses the specified property in the opposite proxy (if any).
   *
   * @param prop The property to suppress, can be <code>null</code>.
   */
  private void suppressInOpposite(GProp<?> prop) {
    ProxyImpl opposite = this.oppositeProxy;
    if (opposite != null) {
      opposite.setSuppressedProp(prop);
    }
  }
  
  /**
   *Unsuppressed the specified property in the opposite proxy (if any).
   *
   * @param prop The property to unsuppress, can be <code>null</code>.
   */
  private void unsuppressInOpposite(GProp<?> prop) {
    ProxyImpl opposite = this.oppositeProxy;
    if (opposite != null) {
      opposite.clearSuppressedProp(prop);
    }
  }

  private IComplexOperation currentOperation() {
    IProxyEditController editController = this.editController;
    return editController != null ? editController.getCurrentComplexOperation() : null;
  }

  /**
   * Synchronizes the proxied source properties into the target.
   */
  public void syncSourceToTarget() {
    // Insert any source properties missing in target...
    //XXX hmm, should also remove any non-matching target props!
    for (GProp<?> prop : this.source.getProps()) {
      if (!isProxied(prop)) {
        continue;
      }
      // Remove existing first (may have same atom but different value)
      Atom atom = prop.getPropAtom();
      GProp<?> targetProp = this.target.getProp(atom);
      if (targetProp != null) {
        removeFromTarget(this.target, targetProp);
      }
      // Add/sync now
      insertIntoTarget(this.target, prop);
    }
    // Traverse the target proxied children
    proxyContainer(this.target);
  } // public void syncSourceToTarget()

  private boolean isProxied(GProp<?> prop) {
    Object propInnerValue = prop.getPropValue();
    if (propInnerValue == null) {
      // Properties without a value are not proxied
      return false;
    }
    
    return implementor == null ? !prop.isPropPrivate() : implementor.shouldProxy(prop);
  }
  
  private boolean isFullyProxied(GProp<?> property) {
    for (GProp<?> prop = property; prop != this.source;) {
      if (prop == null) {
        ILog.SEVERE(ProxyImpl.class, "doProxy: property not found in source",
            "Source = " +this.source, "Target = " +this.target, "Property = " +property);
        return false;
      }
      if (!isProxied(prop)) {
        return false;
      }
      // Move to parent property/container
      prop = prop.getParent();
    } // for parent in path

    return true;
  }
  
  private void removeFromTarget(PropCnr targetParent, GProp<?> prop) {
    // To be safe, just in case
    suppressInOpposite(prop);
    
    // To delegate or not to delegate...that is the question!
    IComplexOperation operation = currentOperation();
    try {
      if (operation == null) {
        targetParent.removeProp(prop);
      }
      else {
        // Addd the delegated operation to the complex operation
        operation.removeProp(prop);
      }
    }
    catch (PropException e) {
      ILog.SEVERE(ProxyImpl.class, "Failed removing property",
          "Source = " +this.source, "Target = " +this.target, "Container = " +targetParent, "Property = " +prop, e);
    }
    
    // Unsuppress/unregister in other proxy
    unsuppressInOpposite(prop);
  }
  
  private void insertIntoTarget(PropCnr targetParent, GProp<?> property) {
    if (!isProxied(property)) {
      return;
    }

    // Index for adding, -1 means append to end
    int index = -1;

    try {      
      PropCnr parent = property.getParent();
      if (parent != null && parent.usesPropIndex()) {
        Atom[] propIndexes = parent.getPropIndexes();
        index = property.getPropIndex();
        
        // If indexed then need to adjust for added properties index...
        for (int j = index; index > 0 && --j >= 0; ) {
          // If property not in target then need to adjust index by one
          if (!targetParent.containsProp(propIndexes[j])) {
            --index;
          }
        } // for j
      }

      property = cloneForTarget(property);

      // Suppress in the opposite proxy while changing the target
      suppressInOpposite(property);

      // To delegate or not to delegate...that is the question!
      IComplexOperation operation = currentOperation();
      if (operation == null) {
        if (!targetParent.insertProp(property, index)) {
          ILog.SEVERE(ProxyImpl.class, "Failed adding property", "Source = " +this.source, "Target = " +this.target, "Container = " +targetParent, "Property = " +property +", Index = " +index);
        }
      }
      else {
        // Addd the delegated operation to the complex operation
        operation.insertProp(targetParent, property, index);
      }

      // Finally, tack onto target...
      proxyProp(property);
    }
    catch (PropException | CloneNotSupportedException e) {
System.err.println("\n---AFTER---");
targetParent.list(System.err);

      ILog.SEVERE(ProxyImpl.class, "Failed adding property", "Source = " +this.source, "Target = " +this.target, "Container = " +targetParent, "Property = " +property +", Index = " +index, e);
    }    
    
    // Unsuppress/unregister in other proxy
    unsuppressInOpposite(property);
  }
  
  private GProp<?> cloneForTarget(GProp<?> property) throws CloneNotSupportedException, PropException {
    // Always clone property as we are going to add to target
    property = property.clone();
    // Walk the children of a container property
    if (property instanceof PropCnr) {
      prepareChildren(currentOperation(), (PropCnr) property);
    }
    
    return property;
  }
  
  private void prepareChildren(IComplexOperation operation, PropCnr container) throws PropException {
    for (GProp<?> prop : container.getProps()) {
      if (prop instanceof PropCnr) {
        prepareChildren(operation, (PropCnr) prop);
      }
    }
  }

  private void setInTarget(PropCnr targetParent, GProp<?> property) {
    // Find same target property
    GProp<?> targetProp = targetParent.getProp(property.getPropAtom());
    
    try {
      // Always clone property as we are going to set to target
      property = property.clone();
      if (targetProp == null) {
        targetProp = property;
      }
      // To be safe, just in case
      suppressInOpposite(targetProp);

      IComplexOperation operation = currentOperation();
      if (operation == null) {
        targetParent.setProp(property);
      }
      else {
        // Find same target property
        GProp<?> existingProp = targetParent.getProp(property.getPropAtom());
        if (existingProp != null) {
          operation.setPropValue(existingProp, property.getPropValue());
        }
        else {
          operation.addProp(targetParent, property);
        }
      }
    }
    catch (PropException | CloneNotSupportedException e) {
      ILog.SEVERE(ProxyImpl.class, "Failed PropCnr.setProp", "Source = " +this.source, "Target = " +this.target, "Container = " +targetParent, "Property = " +property, e);
    }

    // Unsuppress/unregister in other proxy
    unsuppressInOpposite(targetProp);
  }
 
  // ------FROM EventListener interface
  @Override
  public void onEvent(GEvent event) {
    int id = event.getEventID();

    // Ignored event ID
    if (id == 17) {
      return;
    }

    // Debug output
    if (this.debug) {
      System.out.println("ProxyPropImpl.onEvent: '" + event.getSource().getRelativePropName(this.source) + "', event = " + event);
    }

    // Now do stuff for each...
    switch (id) {
      case 0:
        // Sync up any attr changes...
        onAttrChanged((PropAttrEvent) event);
        break;

      case 1:
        onAddedOrValueChanged(event, event.getSource(), false);
        break;
        
      case 2:
        onAddedOrValueChanged(event, ((PropCnrEvent) event).getProperty(), true);
        break;

      case 3:
        // Remove cloned items in the proxy...
        onRemoved((PropCnrEvent) event);
        break;

      case 4:
        onRename((PropNameEvent) event);
        break;

      case 5:
        onDisposed(event);
        break;

      case 6:
        onMovedFrom((PropMoveEvent) event);
        break;

      case 7:
        onMovedTo((PropMoveEvent) event);
        break;

      case 8:
        onPropReordered((PropReorderEvent) event);
        break;

      case 99:
        onRemoteEvent((RemoteEvent) event);
        break;

      default:
        // Unhandled event ID
        break;
    } // switch

  } // public void onEvent(GEvent event)

  private void onAttrChanged(PropAttrEvent event) {
    int attrEventID = event.getAttribute();

    // If attribute event we handle only some IDs...
    switch (attrEventID) {
      case 6:
      case 5:
      case 2:
        break;

      default:
        // Unhandled for source
        return;
    }

    // The source property owner of the event
    GProp<?> sourceProp = event.getSource();
    if (sourceProp == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    
    // Need to find target property (container)...
    if (this.source != sourceProp) {
      // If property then get property container...
      PropCnr sourceParent = sourceProp.getParent();
      if (sourceParent == null) {
        return;
      }

      // Get index path of source property RELATIVE to source container we're proxied on..
      Atom[] path = sourceParent.getAtomPath(this.source);
      if (path == null) {
        return;
      }
      // If target index path passes then event is for different proxy
      GProp<?> targetParent = this.target.getProp(path);
      if (targetParent != null && targetParent instanceof PropCnr == false) {
        ILog.SEVERE(ProxyImpl.class, "onAttrChanged: Target parent property is not a container", path, "Source = " +this.source, "Source property = " +sourceProp, "Target container = " +targetParent, "Event = " +event);
        return;
      }

      if (targetParent == null) {
        // Source property could be deeply (not) embedded... check for (isFullyProxy):
        if (!isFullyProxied(sourceProp)) {
          // It's not fully proxied so no change!
          return;
        }
        
        // Don't have to check atoms!
        ILog.SEVERE(ProxyImpl.class, "onAttrChanged: Target parent property is not found", path, "Source = " +this.source, "Source property = " +sourceProp, "Event = " +event);
        return;
      }

      // Well, get the source property in the new target...
      PropCnr targetParentPropCnr = (PropCnr) targetParent;
      GProp<?> targetProp = targetParentPropCnr.getProp(sourceProp.getPropAtom());
      // Source property could be deeply (not) embedded... check for (isFullyProxy):
      if (!isFullyProxied(sourceProp)) {
        // It's not fully proxied so no change!
        return;
      }

      if (targetProp == null) {
        // Okay, add it in the target...
        insertIntoTarget(targetParentPropCnr, sourceProp);
      }
      else {
        // Okay, just set it in the target!
        setInTarget(targetParentPropCnr, sourceProp);
      }
    }
  } // private void onAttrChanged(PropAttrEvent event)

  /**
   * Handles added and value changed messages.
   *
   * @param event The event, cannot be <code>null</code>.
   * @param addedOrChanged The added or changed property (object instance), cannot be
   *            <code>null</code>.
   */
  private void onAddedOrValueChanged(GEvent event, GProp<?> addedOrChanged, boolean valueChanged) {
    if (addedOrChanged == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    
    if (!isProxied(addedOrChanged)) {
      return;
    }
    
    // Now, need to see if this is not a value-change but just an add inside a container...
    Atom[] relativeTargetPath = addedOrChanged.getAtomPath(this.source);
    if (relativeTargetPath == null) {
      return;
    }
    if (addedOrChanged == this.source) {
      // OK, a re-sync is needed because the source property has been changed
      ILog.WARNING(ProxyImpl.class, "onAddedOrValueChanged: Source changed! Re-synchronizing...", "Source = " + this.source, "Target = " + this.target, "Event = " + event);
      syncSourceToTarget();
      return;
    }
    // Grab next-to-last container index so we can get its parent, the target container
    PropCnr targetParentPropCnr;
    {
      GProp<?> targetParent = this.target.getProp(relativeTargetPath, relativeTargetPath.length - 1);
      if (targetParent instanceof PropCnr == false) {
        ILog.SEVERE(ProxyImpl.class, "onAddedOrValueChanged: Target parent property is not a container (next-to-last-atom)", relativeTargetPath, "Source = " + this.source, "Source property = " + addedOrChanged, "Target container = " + targetParent, "Event = " + event);
        return;
      }
      // Convenience
      targetParentPropCnr = (PropCnr) targetParent;
    }

    // Finally, see if the target property exists...
    GProp<?> targetProp = targetParentPropCnr.getProp(addedOrChanged.getPropAtom());
    if (targetProp != null) {
      if (addedOrChanged instanceof PropCnr) {
        ILog.SEVERE(ProxyImpl.class, "onAddedOrValueChanged: Target property is a PropCnr -- CANNOT setProp on PropCnr!", relativeTargetPath, "Source = " + this.source, "Target = " + this.target, "Source property = " + addedOrChanged, "Target property = " + targetProp, "Event = " + event);
        return;
      }

      // Already exists so can set instead...
      setInTarget(targetParentPropCnr, addedOrChanged);
      return;
    }

    // Not found so add to target instead...
    insertIntoTarget(targetParentPropCnr, addedOrChanged);
  } // private void onAddedOrValueChanged(GEvent event, GProp<?> addedOrChanged, boolean valueChanged)

  /**
   * Handles removed messages.
   *
   * @param event The {@link PropCnrEvent} event, cannot be <code>null</code>.
   */
  private void onRemoved(PropCnrEvent event) {
    GProp<?> property = event.getProperty();
    if (property == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    
    if (!isProxied(property)) {
      return;
    }

    // Grab full container index path so we can get its parent, the target container
    PropCnr sourceParent = event.getContainer();

    // Get index path of each property relative to source we're proxied on
    Atom[] relativeTargetPath = sourceParent.getAtomPath(this.source);
    if (relativeTargetPath == null) {
      return;
    }
    PropCnr targetParentPropCnr;
    {
      GProp<?> targetParent = this.target.getProp(relativeTargetPath);
      if (targetParent instanceof PropCnr == false) {
        ILog.SEVERE(ProxyImpl.class, "onRemoved: Target parent property is not a container", relativeTargetPath, "Source = " + this.source, "Source property = " + property, "Target container = " + targetParent, "Event = " + event);
        return;
      }
      // Convenience
      targetParentPropCnr = (PropCnr) targetParent;
    }

    // Finally, try to see if target property exists...if so remove it!
    GProp<?> targetProp = targetParentPropCnr.getProp(property.getPropAtom());
    if (targetProp != null) {
      removeFromTarget(targetParentPropCnr, targetProp);
    }
  } // private void onRemoved(PropCnrEvent event)

  /**
   * Handles renamed messages.
   *
   * @param event The {@link PropNameEvent} event, cannot be <code>null</code>.
   */
  private void onRename(PropNameEvent event) {
    GProp<?> sourceProp = event.getSource();
    if (sourceProp == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    
    if (!isProxied(sourceProp)) {
      return;
    }
    
    PropCnr targetParent;
    GProp<?> targetProp;
    Atom[] relativeTargetPath;
    // Get new name
    Atom newName = sourceProp.getPropAtom();
    // Get old name to figure out the new name in target
    Atom oldName = event.getOldAtom();
    if (sourceProp == this.source) {
      relativeTargetPath = new Atom[0];
      // Now, get container that property is in...
      targetParent = this.source;
      targetProp = this.source;
    }
    else {
      PropCnr sourceParent = sourceProp.getParent();
      if (sourceParent == null) {
        return;
      }

      // Get index path of each property relative to source we're proxied on
      relativeTargetPath = sourceParent.getAtomPath(this.source);
      if (relativeTargetPath == null) {
        return;
      }
      {
        GProp<?> targetParentProp;
        // Now, get container that property is in...
        targetParentProp = this.target.getProp(relativeTargetPath);
        if (targetParentProp instanceof PropCnr == false) {
          ILog.SEVERE(ProxyImpl.class, "onRename: renamed property in target container not PropCnr", relativeTargetPath, "Source = " + this.source, "Target = " + this.target, "Target container = " + targetParentProp, "Event = " + event);
          return;
        }

        // Convenience
        targetParent = (PropCnr) targetParentProp;
      }

      // Okay, finally, find the property to rename in the target using the OLD name
      targetProp = targetParent.getProp(oldName);
      if (targetProp == null) {
        ILog.SEVERE(ProxyImpl.class, "onRename: old target property not found", relativeTargetPath, "Source = " + this.source, "Target = " + this.target, "Target container = " + targetParent, "Source property = " + sourceProp, "Event = " + event);
        return;
      }
    }

    // Register the proxy being handled within this thread...
    suppressInOpposite(targetProp);

    // To delegate or not to delegate...that is the question!
    IComplexOperation operation = currentOperation();
    if (operation == null) {
      try {
        targetProp.renameProp(newName);
      }
      catch (PropException e) {
        ILog.SEVERE(ProxyImpl.class, "onRename: failed renaming property in container from " + oldName + " to " + newName, relativeTargetPath, "Source = " + this.source, "Target = " + this.target, "Target container = " + targetParent, "Old target property to rename = " + targetProp, "Event = " + event, e);
      }
    }
    else {
      operation.renameProp(targetProp, newName);
    }

    // Unregister...
    unsuppressInOpposite(targetProp);
  } // private void onRename(PropNameEvent event)

  /**
   * Handles disposed messages.
   *
   * @param event The event of the disposed {@link GProp}, cannot be <code>null</code>.
   */
  private void onDisposed(GEvent event) {
    GProp<?> sourceProp = event.getSource();
    if (sourceProp == this.source) {
      // Tell the controller we're deleted...
      notifySourceRemoved();
      ILog.FINEST(ProxyImpl.class, "onDisposed: Source property disposed of");
      // Don't listen anymore...
      dispose();
      return;
    }
    if (!isProxied(sourceProp)) {
      return;
    }
      
    // OK, see if we can get target property
    Atom[] targetPath = sourceProp.getAtomPath(this.source);
    if (targetPath == null) {
      return;
    }
    GProp<?> targetParent = this.target.getProp(targetPath);
    if (targetParent == null) {
      return;
    }

    // Remove the found target property...
    removeFromTarget(targetParent.getParent(), targetParent);
  } // private void onDisposed(GEvent event)

  /**
   * Handles moved from messages.
   *
   * @param event The {@link PropMoveEvent} event, cannot be <code>null</code>.
   */
  private void onMovedFrom(PropMoveEvent event) {
    GProp<?> sourceProp = event.getSource();
    GProp<?> sourceOldParent = event.getOldContainer();
    
    if (sourceProp == this.suppressedProp || sourceOldParent == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    
    if (!this.source.isChild(sourceOldParent)) {
      return;
    }
    if (!isProxied(sourceOldParent)) {
      return;
    }
    // Also, needs to be a property being synced too, of course!
    if (!isProxied(sourceProp)) {
      return;
    }
    
    // OK, see if we can get old target property(s)
    Atom[] targetParentPath = sourceOldParent.getAtomPath(this.source);
    if (targetParentPath == null) {
      return;
    }
    GProp targetOldParent = this.target.getProp(targetParentPath);
    if (!(targetOldParent instanceof PropCnr)) {
      ILog.SEVERE(ProxyImpl.class, "onMovedFrom: From Target is not a container", targetParentPath, "Source = " +this.source, "Target = " +this.target, "Source From container = " +sourceOldParent, "Target From container = " +targetOldParent, "Moved property = " +sourceProp, "Event = " +event);
      return;
    }
    
    PropCnr targetOldParentContainer = (PropCnr) targetOldParent;
    Atom oldProp = event.getOldAtom();
    // Get target property by its old atom
    GProp<?> targetProp = targetOldParentContainer.getProp(oldProp);
    if (targetProp == null) {
      ILog.SEVERE(ProxyImpl.class, "onMovedFrom: From Target Move Property " +oldProp+" not found", targetParentPath, "Source = " +this.source, "Target = " +this.target, "Source From container = " +sourceOldParent, "Target From container = " +targetProp, "Moved property = " +sourceProp, "Event = " +event);
      return;
    }
    
    // Okay, remove!
    removeFromTarget(targetOldParentContainer, targetProp);
  } // private void onMovedFrom(PropMoveEvent event)

  /**
   * Handles moved to messages.
   *
   * @param event The {@link PropMoveEvent} event, cannot be <code>null</code>.
   */
  private void onMovedTo(PropMoveEvent event) {
    GProp<?> sourceProp = event.getSource();
    // Also, needs to be a property being synced too, of course!
    if (sourceProp == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    if (!this.source.isChild(sourceProp)) {
      return;
    }
    if (!isProxied(sourceProp)) {
      return;
    }

    // Get the new container of the moved property
    PropCnr sourceParent = sourceProp.getParent();
    if (sourceParent == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    if (!isProxied(sourceParent)) {
      return;
    }

    // Now, need to create a target property that matches new event in index path
    Atom[] targetParentPath = sourceParent.getAtomPath(this.source);
    if (targetParentPath == null) {
      return;
    }
    GProp targetParent = this.target.getProp(targetParentPath);
    if (!(targetParent instanceof PropCnr)) {
      ILog.SEVERE(ProxyImpl.class, "onMovedTo: Dest Target is not a container", targetParentPath, "Source = " +this.source, "Target = " +this.target, "Target Dest container = " +targetParent, "Source Dest container = " +sourceParent, "Target Dest container = " +targetParent, "Event = " +event);
      return;
    }

    // Okay, finally move it!
    PropCnr targetParentPropCnr = (PropCnr) targetParent;
    insertIntoTarget(targetParentPropCnr, sourceProp);
  } // private void onMovedTo(PropMoveEvent event)

  /**
   * Handles reordered messages.
   *
   * @param event The {@link PropReorderEvent} event, cannot be <code>null</code>.
   */
  private void onPropReordered(PropReorderEvent event) {
    GProp<?> sourceProp = event.getSource();
    if (sourceProp == this.suppressedProp) {
      // The source property is set explicitely to be ignored
      return;
    }
    if (!isProxied(sourceProp)) {
      return;
    }    

    //
    // Find target container property...
    //

    // Get index path of each property relative to source we're proxied on
    Atom[] relativeTargetPath = sourceProp.getAtomPath(this.source);
    if (relativeTargetPath == null) {
      return;
    }
    // Now, get container that property is in...
    GProp<?> targetContainerProp = this.target.getProp(relativeTargetPath);
    GProp<?> sourceContainerProp = sourceProp;
    if (sourceContainerProp instanceof PropCnr == false) {
      ILog.SEVERE(ProxyImpl.class, "onPropReordered: source property not container", relativeTargetPath, "Source = " + this.source, "Target = " + this.target, "Source property = " + sourceContainerProp, "Target property = " + targetContainerProp, "Event = " + event);
      return;
    }

    if (targetContainerProp instanceof PropCnr == false) {
      ILog.SEVERE(ProxyImpl.class, "onPropReordered: target property not container", relativeTargetPath, "Source = " + this.source, "Target = " + this.target, "Source property = " + sourceContainerProp, "Target property = " + targetContainerProp, "Event = " + event);
      return;
    }
    PropCnr sourceContainer = (PropCnr) sourceContainerProp;
    PropCnr targetContainer = (PropCnr) targetContainerProp;

    // Build a list of the sub set of source container properties that are being proxied...
    List<Atom> sourceContainerIndexes = new ArrayList<>(Arrays.asList(sourceContainer.getPropIndexes()));
    // Remove the ones that are not proxied...
    for (GProp<?> prop : sourceContainer.getProps()) {
      if (!isProxied(prop)) {
        sourceContainerIndexes.remove(prop.getPropAtom());
      }
    }
    
    suppressInOpposite(targetContainer);

    // Now reorder target container
    if (!sourceContainerIndexes.isEmpty()) {
      IComplexOperation operation = currentOperation();
      if (operation == null) {
        try {
          targetContainer.reorderProps(sourceContainerIndexes.toArray(new Atom[sourceContainerIndexes.size()]));
        }
        catch (PropException e) {
          ILog.SEVERE(ProxyImpl.class, "onPropReordered.reorderProps failed: " +e.getMessage(), relativeTargetPath, "Source = " +this.source, "Target = " +this.target, "Source property = " +sourceContainerProp, "Target property = " +targetContainerProp, sourceContainerIndexes, "Event = " +event, e);
        }
      }
      else {
        operation.reorderProps(targetContainer, sourceContainerIndexes.toArray(new Atom[sourceContainerIndexes.size()]));
      }
    }

    // Unregister...
    unsuppressInOpposite(targetContainer);
  } // private void onPropReordered(PropReorderEvent event)

  /**
   * Handles {@link RemoteEvent} messages that are not remote induced by retargeting them to the
   * matching target property.
   *
   * @param event The {@link RemoteEvent} event, cannot be <code>null</code>.
   */
  private void onRemoteEvent(RemoteEvent event) {
    // Check if wrapped remote event
    if (event.isRemoteInduced()) {
      return;
    }
    // Get the associated PropMgr
    PropMgr mgr = this.target.getPropRootPropMgr();
    if (mgr == null) {
      ILog.WARNING(ProxyImpl.class, "onRemoteEvent: PropMgr is not found for remote event", this);
      return;
    }

    GProp<?> sourceProp = event.getSource();

    // Find the same/matching target property
    Atom[] relativeTargetPath = sourceProp.getAtomPath(this.source);
    if (relativeTargetPath == null) {
      return;
    }
    GProp<?> targetProp = this.target.getProp(relativeTargetPath);
    if (targetProp == null) {
      ILog.SEVERE(ProxyImpl.class, "onRemoteEvent: target not found", relativeTargetPath, "Source = " + this.source, "Target = " + this.target, "Source property = " + sourceProp, "Event = " + event);
      return;
    }

    // OK, update event and add to root manager...
    event.retarget(targetProp, mgr);
  } // private void onRemoteEvent(RemoteEvent event)

}
