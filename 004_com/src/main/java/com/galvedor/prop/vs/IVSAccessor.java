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

	VSField getField(@VSRef String path) throws NotFoundException;

	VSField getFieldNull(@VSRef String path);

	VSField getField2(@FullVSRef String reference) throws NotFoundException;

	VSField getFieldNull2(@FullVSRef String reference);

	VSTable getTable(@VSRef String path) throws NotFoundException;

	VSTable getTableNull(@VSRef String path);

	VSTable getTable2(@FullVSRef String reference) throws NotFoundException;

	VSTable getTableNull2(@FullVSRef String reference);

	VSAction getAction(@VSRef String path) throws NotFoundException;

	VSAction getActionNull(@VSRef String path);

	VSAction getAction2(@FullVSRef String reference) throws NotFoundException;

	VSAction getActionNull2(@FullVSRef String reference);

	VSGroup getGroup(@VSRef String path) throws NotFoundException;

	VSGroup getGroupNull(@VSRef String path);

	VSGroup getGroup2(@FullVSRef String reference) throws NotFoundException;

	VSGroup getGroupNull2(@FullVSRef String reference);

	<COMP extends IVSComponent> COMP getVSComponent(@VSRef String path, Class<COMP> type) throws NotFoundException;

	<COMP extends IVSComponent> COMP getVSComponentNull(@VSRef String path, Class<COMP> type);

	<COMP extends IVSComponent> COMP getVSComponent2(@FullVSRef String reference, Class<COMP> type) throws NotFoundException;

	<COMP extends IVSComponent> COMP getVSComponentNull2(@FullVSRef String reference, Class<COMP> type);

	/**
	 * @param reference
	 *            the reference of another VirtualSpace, full or relative to the location of this one
	 * @return the VirtualSpace virtualized for the same application session
	 */
	VirtualSpace getVirtualizedVirtualSpace(@FullVSRef String reference);
}
