package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PatternProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.actor.FieldActors;

import java.util.List;

/**
 * The header of a column of a {@link VSTable}: holds what the cells of the column share, i.e. the pattern and the
 * field actors used to convert their values.
 */
public class VSColumnHeader extends VSComponent {

	private FieldActors actors;

	/**
	 * Constructor
	 */
	public VSColumnHeader() {
		// Empty
	}

	@Override
	public String getComponentIsHidden() {
		return "Column " + getReferencePropName() + " is hidden";
	}

	@Override
	public String getComponentIsDisabled() {
		return "Column " + getReferencePropName() + " is disabled";
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		actors = maybeAddProp(new FieldActors(Atom.ACTORS));
	}

	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();
		actors = getProp(Atom.ACTORS, FieldActors.class);
	}

	/**
	 * @return the field actors of the cells of this column
	 */
	public FieldActors getActors() {
		return actors;
	}

	/**
	 * @return the pattern property of the cells of this column, or null
	 */
	public PatternProp getPatternProp() {
		return getProp(Atom.PATTERN, PatternProp.class);
	}

	/**
	 * @return the table of this column, or null
	 */
	public VSTable getTable() {
		PropCnr parent = getParent();
		return parent instanceof VSTable
				? (VSTable)parent
				: null;
	}

	/**
	 * @return the index of this column in its table, -1 if not in a table
	 */
	public int getColumnIndex() {
		VSTable table = getTable();
		return table != null
				? table.getColumnIndex(this)
				: -1;
	}

	/**
	 * @return the listeners of this column, e.g. the UI table columns referencing it
	 */
	public List<IVSColumnListener> getColumnListeners() {
		return getComponentListeners(IVSColumnListener.class);
	}

	@Override
	protected void notifyStateChanged(IVSComponentState.State state, boolean value) {
		super.notifyStateChanged(state, value);
		for (IVSColumnListener listener : getColumnListeners()) {
			try {
				listener.onStateChanged(this, state, value);
			} catch (Throwable err) {
				ILog.SEVERE(getClass(), "Failed invoking onStateChanged", err);
			}
		}
	}
}
