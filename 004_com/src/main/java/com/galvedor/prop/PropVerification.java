package com.galvedor.prop;

import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.IKStringInfoProviderHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for holding verification errors.
 * <p>
 * 
 * @see com.galvedor.prop.PropVerificationError
 * 
 */
public final class PropVerification implements IKStringInfoProviderHolder {
  /** An empty verification error array. */
  public static final PropVerificationError[] EMPTY = new PropVerificationError[0];
  /** The error ID for verification errors. */
  public static final String ERROR_ID = "com.galvedor.prop.verify";

  /**
   * Never null; checked in the constructor.
   */
  private final IKStringInfoProvider provider;
  /**
   * This list is also the lock for every read and write in this class, so a lock on this object
   * does not guard it.
   */
  private final ArrayList<PropVerificationError> errors = new ArrayList<>();

  /**
   * Constructor.
   * <p>
   * 
   * @param keyStringInfoProvider The {@link IKStringInfoProvider} of this, must NOT be
   * <code>null</code>.
   * 
   * @throws NullPointerException If <code>keyStringInfoProvider</code> is <code>null</code>.
   */
  public PropVerification(IKStringInfoProvider keyStringInfoProvider) {
    // Fail here rather than later, when getKStringInfoProvider would hand null to callers.
    if (keyStringInfoProvider == null) {
      throw new NullPointerException("provider is null");
    }
    this.provider = keyStringInfoProvider;
  }

  /**
   * ...from {@link IKStringInfoProviderHolder}.
   */
  @Override
  public IKStringInfoProvider getKStringInfoProvider() {
    return this.provider;
  }

  /**
   * Adds a {@link PropVerificationError} to this.
   * <p>
   * 
   * @param error The {@link PropVerificationError} to add, must NOT be <code>null</code>.
   * 
   * @throws InternalError If an error with the same property and ID is already present.
   */
  public void add(PropVerificationError error) {
    add(error, false);
  }

  /**
   * Adds a {@link PropVerificationError} to this.
   * <p>
   * 
   * @param error The {@link PropVerificationError} to add, must NOT be <code>null</code>.
   * @param ignoreDuplicate If <code>true</code>, an error with the same property and
   * {@link PropVerificationError#id} as an existing one is ignored instead of throwing an
   * {@link InternalError}.
   *
   * @return <code>true</code> if the error was added, <code>false</code> if an error with the same
   * property and ID is already present and <code>ignoreDuplicate</code> is <code>true</code>.
   * 
   * @throws InternalError If an error with the same property and ID is already present and
   * <code>ignoreDuplicate</code> is <code>false</code>.
   */
  public boolean add(PropVerificationError error, boolean ignoreDuplicate) {
    // The duplicate scan and the add run under one lock, so two threads cannot both add the same
    // property and ID pair.
    synchronized (this.errors) {
      for (PropVerificationError verifyError : this.errors) {
        // Properties match by identity and IDs by equals, and two null IDs count as the same. Each
        // add scans the whole list.
        if (error.property == verifyError.property
            && (error.id != null ? error.id.equals(verifyError.id) : verifyError.id == null)) {
          if (!ignoreDuplicate) {
            // InternalError is an Error, so catch blocks written for Exception do not catch it.
            throw new InternalError("Same error ID already present");
          }
          return false;
        }
      }
      this.errors.add(error);
      return true;
    }
  }

  /**
   * Gets the {@link PropVerificationError} errors of this.
   * <p>
   * 
   * @return The {@link PropVerificationError} array, never <code>null</code> but may be empty.
   * 
   * @see #EMPTY
   * @see #getErrors(GProp)
   * @see #hasErrors()
   */
  public PropVerificationError[] getErrors() {
    synchronized (this.errors) {
      // With no errors every caller gets the same shared EMPTY array. Otherwise the result is a
      // new snapshot, and later adds do not show in it.
      return this.errors.isEmpty()
          ? EMPTY
          : this.errors.toArray(new PropVerificationError[this.errors.size()]);
    }
  }

  /**
   * Gets the {@link PropVerificationError} errors of this, with the specified Property
   * <em>object</em> (not just {@link GProp#getPropAtom()}).
   * <p>
   * 
   * @param property The property instance.
   * 
   * @return The {@link PropVerificationError} array, never <code>null</code> but may be empty.
   * 
   * @see #getErrors()
   * @see #hasErrors()
   */
  public PropVerificationError[] getErrors(GProp<?> property) {
    synchronized (this.errors) {
      // Created only on the first match, so a property with no errors allocates nothing and gets
      // EMPTY.
      List<PropVerificationError> filtered = null;
      for (PropVerificationError error : this.errors) {
        // Matches by identity, so an equal but different property instance with the same atom is
        // not matched.
        if (error.property == property) {
          if (filtered == null) {
            filtered = new ArrayList<>();
          }
          filtered.add(error);
        }
      }
      return filtered == null
          ? EMPTY
          : filtered.toArray(new PropVerificationError[filtered.size()]);
    }
  }

  /**
   * Gets the flag indicating if this is non-empty.
   * <p>
   * 
   * @return <code>boolean</code> <code>true</code> if this is NOT empty, <code>false</code> if it
   * is.
   * 
   * @see #getErrors()
   * @see #getErrors(GProp)
   */
  public boolean hasErrors() {
    synchronized (this.errors) {
      return !this.errors.isEmpty();
    }
  }

}
