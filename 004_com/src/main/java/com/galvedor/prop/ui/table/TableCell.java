package com.galvedor.prop.ui.table;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

/**
 * A cell of a row ({@link TableRow}) of a table component: its value is the shown content ({@link TCell}); it also
 * holds the row cell of the content provider it shows (e.g. a VS field), which is not sent to the client.
 * <p>
 * Sent to the client as the selection state, then the text (HTML flag and string). From the client only the
 * selection state is taken: the text of a cell is not edited in the table.
 */
public class TableCell extends GProp<TCell> {

	private static final Class<?>[] valueClasses = { TCell.class };

	/** the row cell of the content provider, e.g. a VS field; may be <code>null</code> */
	private final Object cellValue;

	/** public no-arg constructor */
	public TableCell() {
		this.cellValue = null;
		setPropVolatile();
		setPropValueIncognito(TCell.EMPTY.bind(this));
	}

	/**
	 * @param atom      the name of the cell, its column index
	 * @param cell      the shown content, <code>null</code> for an empty cell
	 * @param cellValue the row cell of the content provider shown, may be <code>null</code>
	 */
	public TableCell(Atom atom, TCell cell, Object cellValue) {
		super(atom);
		this.cellValue = cellValue;
		setPropVolatile();
		setPropValueIncognito((cell != null ? cell : TCell.EMPTY).bind(this));
	}

	/**
	 * @return the shown content, never <code>null</code>
	 */
	public TCell getCell() {
		return getPropValue();
	}

	/**
	 * @return the row cell of the content provider shown by this cell, e.g. a VS field, or <code>null</code>
	 */
	public Object getCellValue() {
		return cellValue;
	}

	/**
	 * @return <code>true</code> if the cell is selected
	 */
	public boolean isCellSelected() {
		return getCell().isCellSelected();
	}

	/**
	 * Selects or deselects the cell.
	 *
	 * @param selected the selection state
	 * @param source   the property setting the selection, may be <code>null</code>
	 * @return <code>true</code> if the selection state changed
	 */
	public boolean setCellSelected(boolean selected, IGProp<?> source) {
		TCell cell = getCell();
		TCell newCell = cell.withSelection(selected, source);
		if (newCell == cell) {
			return false;
		}
		try {
			return setPropValue(newCell, source);
		}
		catch (PropException e) {
			warning("Failed setting cell selection", e);
			return false;
		}
	}

	@Override
	public Class<?>[] getValueClasses() {
		return valueClasses;
	}

	@Override
	protected boolean shouldSerializeToXML(int programType) {
		return false;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue) {
		TCell cell = (TCell)nativeValue;
		sendTransaction.appendBoolean(cell.isCellSelected());
		Comparable<?> value = cell.getValue();
		if (value instanceof KString kstring) {
			IKStringInfoProvider provider = (propMgr != null) ? propMgr.getProvider() : null;
			if (provider == null) {
				provider = IKStringInfoProvider.getKStringInfoProviderInstance();
			}
			boolean isHTML = kstring.isHTML();
			sendTransaction.appendBoolean(isHTML);
			sendTransaction.appendString(isHTML ? kstring.getHTMLString(provider) : kstring.getPLAINString(provider));
		}
		else {
			sendTransaction.appendBoolean(false);
			sendTransaction.appendString(value.toString());
		}
	}

	/**
	 * Reads a cell from the client: only its selection state is taken, the source of the selection is this cell.
	 */
	@Override
	protected boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction) throws PropException {
		boolean selected = readTransaction.readBoolean();
		readTransaction.readBoolean(); // HTML flag of the text, not edited
		readTransaction.readString(); // text, not edited
		TCell cell = getCell();
		TCell newCell = cell.withSelection(selected, this);
		return (newCell != cell) && setPropValue(newCell, propMgr);
	}
}
