package com.galvedor.prop.vs;

import com.galvedor.NotFoundException;
import com.galvedor.api.vs.FullVSRef;
import com.galvedor.api.vs.VSRef;

/**
 * Access to the components of a VirtualSpace, by their path relative to the VirtualSpace ({@link VSRef}) or by
 * their full reference including the Module ({@link FullVSRef}). The {@code ...Null} methods return null where the
 * others throw a {@link NotFoundException}.
 */
public interface IVSAccessor {
}
