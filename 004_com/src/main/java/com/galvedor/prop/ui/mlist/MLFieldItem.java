package com.galvedor.prop.ui.mlist;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;

/**
 * The base of the list items whose value is the VS field of the second column of their row (the leading text is
 * in the first column, the description in the third): the value is read from the field when the row or the field
 * changes, and the value entered on the client is written to the field.
 */
public abstract class MLFieldItem extends MLItem {

	/** The VS field of the value, once known. */
	VSField cachedVSField;

	MLFieldItem(IMListContentProvider contentProvider, VSRow vsRow) {
		super(contentProvider, vsRow);
	}

	/**
	 * Sets the value of the VS field to the item.
	 */
	abstract void readFromVSField(VSField field);

	/**
	 * Writes a value to a VS field.
	 */
	interface FieldWriter {
		void write(VSField field) throws ValueConversionException;
	}

	@Override
	protected int getLeadingTextColumn() {
		return 0;
	}

	@Override
	protected int getDescriptionColumn() {
		return 2;
	}

	@Override
	public void refreshFromVS(int[] columns) {
		if (updateFromColumns(columns)) {
			int index = columns[1];
			if (index >= 0) {
				VSField field = vsRow.getField(index);
				if (field != null) {
					cachedVSField = field;
					MLItemProp prop = getItemProp();
					if (prop == null) {
						readFromVSField(field);
					} else if (prop.enterVSProcessing(field)) {
						try {
							readFromVSField(field);
						} finally {
							prop.exitVSProcessing();
						}
					}
				}
			}
		}
	}

	@Override
	void onFieldValueChanged(MLItemProp prop, VSField field, Value value, IPostEventProcessing postProcessing) {
		if (prop.getVSField() == field && prop.enterVSProcessing(field)) {
			try {
				prop.clearErrorMessage();
				readFromVSField(field);
			} finally {
				prop.exitVSProcessing();
			}
		}
	}

	/**
	 * Writes the value entered on the client to the VS field of the item; a conversion error is shown as the error
	 * message of the item.
	 */
	final void writeToVSField(MLItemProp prop, FieldWriter writer) {
		VSField field = cachedVSField;
		if (field == null) {
			field = prop.getVSField();
		}
		if (field != null && prop.enterVSProcessing(field)) {
			try {
				writer.write(field);
				prop.clearErrorMessage();
			} catch (ValueConversionException ex) {
				prop.setErrorMessage(ex);
			} finally {
				prop.exitVSProcessing();
			}
		}
	}
}
