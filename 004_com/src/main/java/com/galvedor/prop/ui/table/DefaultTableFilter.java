/*
 * Decides which rows a table shows by matching a filter text against the flagged filter columns.
 * onInitialize stores the table, and initializeFilter must run before select, because it snapshots
 * the column flags, text, operation and case setting from the table. Later table changes take
 * effect only on the next initializeFilter call.
 */
package com.galvedor.prop.ui.table;

import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.util.WindowsLikeFilenameFilter;

public class DefaultTableFilter implements ITableFilter<VSRow,VSField> {

	/** table must not be <code>null</code> */
	private UITable table;

	/** size = column count */
	private boolean[] columnFilter;

	/** @see ITableFilter.Op */
	private Op operation;

	/** filter case sezitiv? */
	private boolean caseSensitive;

	/** filter-text if filter is active .... */
	private String filterText;

	/** lower case filter-text */
	private String lowerCaseText;

	/** upper case filter-text */
	private String upperCaseText;


	public DefaultTableFilter() {
	}

	public void onInitialize(UITable table) {
		this.table = table;
	}

	public void initializeFilter() {
		UITableColumn[] columns = table.getColumns();
		columnFilter = new boolean[columns.length];
		for(int i = columnFilter.length;--i>=0;) {
			columnFilter[i] = columns[i].isFilterColumn();
		}
		filterText = table.getFilterText();
		operation = table.getFilterOperation();
		caseSensitive = table.isFilterCaseSensitive();
		// The case variants are needed only for case-insensitive matching; they stay null
		// otherwise and are read only when caseSensitive is false.
		if(!caseSensitive && (filterText!=null)) {
			lowerCaseText = filterText.toLowerCase();
			upperCaseText = filterText.toUpperCase();
		} else {
			upperCaseText = lowerCaseText = null;
		}
	}

	public void onReinitialized() {
	}

	public void dispose(){
	}

	/**
	 * A row passes if any flagged column matches. With no filter text every row passes, and with
	 * filter text but no flagged column none does. Columns are tested from last to first, and the
	 * loop stops at the first match.
	 */
	public boolean select(VSRow row, VSField[] fields) {
		boolean selected = true;
		if(filterText!=null) {
			selected = false;
			for(int i = columnFilter.length;--i>=0;) {
				if(columnFilter[i]) {
					String text = null;
					if((i<fields.length) && (fields[i]!=null)) {
						text = fields[i].get_String();
					}
					// A missing field or null text is matched as an empty string rather than
					// skipped.
					if(text==null) {
						text = "";
					}
					switch(operation) {
					case EXACT:
						selected = caseSensitive ? text.equals(filterText):text.equalsIgnoreCase(filterText);
						break;
					case STARTS_WITH:
						selected = text.startsWith(filterText);
						// The plain test runs first; only without case sensitivity does it retry
						// on lower- and upper-cased copies.
						if(!selected && !caseSensitive) {
							selected = text.toLowerCase().startsWith(lowerCaseText) || text.toUpperCase().startsWith(upperCaseText);
						}
						break;
					case CONTAINS:
						selected = text.contains(filterText);
						// Example: text "xAB" with filter "ab" fails the plain test, but "xab"
						// contains "ab", so the row passes.
						if(!selected && !caseSensitive) {
							selected = text.toLowerCase().contains(lowerCaseText) || text.toUpperCase().contains(upperCaseText);
						}
						break;
					case WILDCARD:
						// Wildcard matching starts at offset 0 of both strings and passes the case
						// setting through.
						selected = WindowsLikeFilenameFilter.isMatching(text, 0, filterText, 0, caseSensitive);
						break;
					default:
					}
					if(selected) {
						break;
					}
				}
			}
		}
		return selected;
	}

}
