/*
 * Holds a group of multi-list items, pairing each item prop with an MLItem content object that
 * creates or fills it. A default item prop stored under Atom.DEFAULT is found or created on first
 * use. It then serves as the template for new item props and as the lookup for a field's VS column
 * index. The content provider comes from a class reference under Atom.CLASS, or a default one. The
 * group's TYPE value picks the content class for new rows and the row of two static column tables.
 */
package com.galvedor.prop.ui.mlist;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.content.AbstractContentUIContainer;
import com.galvedor.prop.content.IContentProviderAPI;
import com.galvedor.prop.content.IContentProviderPropCnrAPI;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.text.IUIHTMLTextComponent;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.text.KString;

public class MLGroup extends AbstractContentUIContainer<MLItemProp, MLItem>
		implements IClassReferenceOwner, IContentProviderPropCnrAPI<MLItemProp, MLItem>, IUIHTMLTextComponent {

	/**
	 * Cached default item prop, filled by getDefaultItemProp and cleared by clone.
	 */
	private MLDefaultItemProp defaultItemProp;
	/**
	 * Separates "not looked up yet" from "looked up and found nothing", so a missing iconProvider
	 * reference is searched for only once.
	 */
	private boolean iconProviderResolved;
	private IMListIconProvider iconProvider;
	/**
	 * Null until isContentProviderEnabled first evaluates it; the result is then reused.
	 */
	private Boolean virtualFlag;

	public MLGroup() {
	}

	public MLGroup(Atom name) {
		super(name);
	}

	@Override
	public MLGroup clone() {
		MLGroup result;

		result = (MLGroup) super.clone();
		// The cached fields are reset so the clone resolves them again on first use.
		result.defaultItemProp = null;
		result.iconProviderResolved = false;
		result.iconProvider = null;
		result.virtualFlag = null;
		return result;
	}

	@Override
	public final int getDeviceType() {
		return -1;
	}

	@Override
	public boolean isEmptyContainerAllowed() {
		// A group with text but no children, such as a heading-only group, may stay empty; in
		// other cases the parent's rule applies.
		if (getText() != null && getComponentCount() == 0) {
			return true;
		} else {
			return super.isEmptyContainerAllowed();
		}
	}

	/**
	 * Creates a {@link Styles} object for the group items.
	 * <p>
	 * Here we return styles caption for group items.
	 */
	protected Styles createDefaultItemsStyles() {
		return new Styles(Atom.get("$itemStyles"));
	}

	/**
	 * Creates a {@link Styles} object for the group description.
	 * <p>
	 * Here we return styles caption for group description.
	 */
	protected Styles createDefaultDescriptionStyles() {
		return new Styles(Atom.get("$descrStyles"));
	}

	protected MLDefaultItemProp createDefaultItemProp() {
		return new MLDefaultItemProp(Atom.DEFAULT);
	}

	protected MLDefaultItemProp getDefaultItemProp() {
		// Lookup order is the cache, then an existing MLDefaultItemProp named Atom.DEFAULT, then a
		// newly created and added one. If addProp throws, the field already holds the new prop, so
		// it is returned and never re-added. If getProp throws, null is returned and the next call
		// tries again.
		if (defaultItemProp == null) {
			try {
				defaultItemProp = getProp(Atom.DEFAULT, MLDefaultItemProp.class);
				if (defaultItemProp == null) {
					defaultItemProp = createDefaultItemProp();
					addProp(defaultItemProp);
				}
			} catch (PropException e) {
				ILog.SEVERE(getClass(), "Failed adding default item", e);
			}
		}
		return defaultItemProp;
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createStyles());
		maybeAddProp(createDefaultItemsStyles());
		maybeAddProp(createDefaultDescriptionStyles());
		// Called only for its side effect of finding or adding the default item prop once the
		// style props are in place.
		getDefaultItemProp();
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Ensures the default item prop is resolved and cached.
		getDefaultItemProp();
	}

	@Override
	public Class<MLItemProp> getItemClass() {
		return MLItemProp.class;
	}

	@Override
	public Class<MLItem> getItemContentClass() {
		return MLItem.class;
	}

	protected MLItemProp createListItemProp(Atom name) {
		return new MLItemProp(name);
	}

	@Override
	protected MLItemProp createItem(Atom name, MLItem content) {
		MLItemProp item = null;
		MLDefaultItemProp template = getDefaultItemProp();

		// Template values and custom fields are applied only when the content already has an item
		// prop. Otherwise the new prop is only linked to its content below.
		item = createListItemProp(name);
		if (content.getItemProp() != null) {
			// - Template properties are created, let's apply them
			if (template != null) {
				content.applyTo(template, item);
			} else {
				// A null template is logged, but initialize still runs on the item.
				ILog.SEVERE(getClass(),
						"Failed tranferring template properties to newly created item: " + "template is \"null\"");
			}
			// - Apply custom fields (if any)
			content.initialize(item);
		}
		// Links the content in every case, including when no template was applied.
		item.setContentItem(content);
		return item;
	}

	@SuppressWarnings("resource")
	@Override
	protected IMListContentProvider createContentProvider() {
		ClassReference classRef;
		IMListContentProvider contentProvider = null;

		// A runtime instance from the Atom.CLASS reference is preferred; if there is no reference,
		// or it yields no instance, the default provider is built with the group's selection type.
		classRef = getProp(Atom.CLASS, ClassReference.class);
		if (classRef != null) {
			contentProvider = classRef.getRuntimeInstance(IMListContentProvider.class);
		}
		if (contentProvider == null) {
			contentProvider = createDefaultContentProvider();
		}
		return contentProvider;
	}

	@Override
	public MLContentProvider createDefaultContentProvider() {
		return new MLContentProvider(getSelectionType());
	}

	boolean isContentProviderEnabled() {
		Boolean virtual;
		UIPanelBase panel;

		if ((virtual = this.virtualFlag) != null) {
			return virtual.booleanValue();
		}
		// - Evaluated once, then cached
		virtual = (!useContentProvider() && RunMode.isAnyServerRunMode() && (panel = getUIPanel()) != null
				&& panel.isPropVirtualized()) || (RunMode.isDesignerRunMode() && !isProxied());
		this.virtualFlag = virtual;
		return virtual.booleanValue();
	}

	@Override
	public Object[] getContentTableColumnReferenceNames() {
		// Uses getDefaultType().type as the row; both tables have 11 rows, so a type value outside
		// 0..10 throws ArrayIndexOutOfBoundsException.
		return tableColumnReferenceNames[getDefaultType().type];
	}

	@Override
	public Value.Type[] getBestVSColumnHeaderValueTypes() {
		return tableColumnValueTypes[getDefaultType().type];
	}

	/**
	 * @return This is a mobile-enabled element therefore mobile context menu
	 *         is generated for it.
	 */
	@Override
	public boolean isMobileContextMenuSupported() {
		return true;
	}

	@Override
	public IMListContentProvider getContentProvider() {
		return (IMListContentProvider) super.getContentProvider();
	}

	@Override
	protected int getVSColumnIndex(Object fieldNameOrAtom) {
		MLDefaultItemProp itemProp;
		VSTableColumnReference copyRef;
		VSColumnHeader colHdr;

		itemProp = getDefaultItemProp();
		// Atom keys and String keys use different getProp overloads, and any non-Atom key is cast
		// to String. The result is -1 when the default item has no such column reference, or the
		// reference has no header.
		copyRef = (fieldNameOrAtom instanceof Atom ? itemProp.getProp((Atom) fieldNameOrAtom, VSTableColumnReference.class)
				: itemProp.getProp((String) fieldNameOrAtom, VSTableColumnReference.class));
		if (copyRef != null) {
			if ((colHdr = copyRef.getVSColumnHeader()) != null) {
				return colHdr.getColumnIndex();
			}
		}
		return -1;
	}

	public IMListIconProvider getIconProvider() {
		ClassReference classRef;

		if (!iconProviderResolved) {
			// Looked up by the literal name "iconProvider", the same name a null annotation name
			// maps to in getClassReferenceAtom.
			classRef = getProp("iconProvider", ClassReference.class);
			if (classRef != null) {
				iconProvider = classRef.getRuntimeInstance(IMListIconProvider.class);
			}
			iconProviderResolved = true;
		}
		return iconProvider;
	}

	@Override
	public Atom getClassReferenceAtom(String annotationName) {
		// A null annotation name means the icon provider reference.
		if (annotationName == null) {
			annotationName = "iconProvider";
		}
		return Atom.get(annotationName);
	}

	@Override
	public ClassReference getClassReference(String annotationName, boolean createNewIfNULL) {
		Atom annotationNameDef;
		ClassReference classRef;

		annotationNameDef = getClassReferenceAtom(annotationName);
		classRef = getProp(annotationNameDef, ClassReference.class);
		// For example, getClassReference(null, true) on a group without one adds a new
		// ClassReference named iconProvider through addProp2 and returns it.
		if (classRef == null && createNewIfNULL) {
			classRef = new ClassReference(annotationNameDef);
			addProp2(classRef);
		}
		return classRef;
	}

	@Override
	public boolean isClassReferenceAnnotationBackReferenceRequired(String annotationName) {
		return false;
	}

	@Override
	public String getClassReferenceImplementsInterface(String annotationName) {
		// Only "iconProvider" and "contentProvider" name a required interface; any other name, or
		// null, gives null.
		if (annotationName == null) {
			return null;
		}
		switch (annotationName) {
		case "iconProvider":
			return IMListIconProvider.class.getName();
		case "contentProvider":
			return IContentProviderAPI.class.getName();
		default:
			return null;
		}
	}

	@Override
	public String getClassReferenceRequiredAnnotation(String annotationName) {
		return null;
	}

	/**
	 * Package-level bridge so item content can raise the group's onSelectionChanged.
	 */
	void notifySelectionChanged(MLItem item, boolean selected) {
		onSelectionChanged(item, selected);
	}

	/**
	 * When added to group, visible item needs to initiate value resolution if
	 * field is set.
	 */
	@Override
	protected void onItemAdded(MLItemProp item) {
		super.onItemAdded(item);
		// The item resolves its content against this group and its own VS field, so a field set
		// before adding takes effect here.
		item.resolveContentItem(this, item.getVSField());
	}

	@Override
	protected void onItemRemoved(MLItemProp item) {
		super.onItemRemoved(item);
		// Unlinks the content so a removed item no longer refers to it.
		item.setContentItem(null);
	}

	/**
	 * @return Group header (when visible)
	 */
	public KString getHeadingText() {
		return getPropValue(Atom.TEXT, KString.class);
	}

	/**
	 * @return Default/preselected type for items in this group.
	 */
	public MLItemType getDefaultType() {
		// The group's integer TYPE prop is turned into an item type by MLItemType.from.
		return MLItemType.from(getInt(Atom.TYPE));
	}

	/**
	 * Creates list item content of this group's default type.
	 */
	MLItem createItemForRow(IMListContentProvider prov, VSRow row) {
		MLItemType typeToCreate;

		typeToCreate = getDefaultType();
		return createItemOfType(typeToCreate, prov, row);
	}

	/**
	 * Creates list item content of the given type.
	 */
	MLItem createItemOfType(MLItemType type, IMListContentProvider prov, VSRow row) {
		MLItem listItem = null;
		MLDefaultItemProp defaultItem;

		defaultItem = getDefaultItemProp();
		// Checked only when assertions are enabled.
		assert defaultItem != null : "Default item is null (not set)";
		// - Create item content of the requested type
		switch (type) {
			case SIMPLE:
				listItem = new MLSimple(prov, row);
				break;
			case COMBOBOX:
				listItem = new MLComboBox(prov, row);
				break;
			case CHECKBOX:
				listItem = new MLCheckBox(prov, row);
				break;
			case TEXT_ENTRY:
				listItem = new MLText(prov, row);
				break;
			case DATE_TIME:
				listItem = new MLDateTime(prov, row);
				break;
			case NUMERIC_SPINNER:
				listItem = new MLSpinner(prov, row);
				break;
			case RADIO_BUTTON:
				listItem = new MLRadioButton(prov, row);
				break;
			case SLIDER:
				listItem = new MLSlider(prov, row);
				break;
			case SWITCH:
				listItem = new MLSwitch(prov, row);
				break;
			// Any type without its own case gets simple item content.
			default:
				listItem = new MLSimple(prov, row);
				break;
		}
		return listItem;
	}

	// - Indexed by the item type value
	private static Object tableColumnReferenceNames[][] = { MLSimple.TABLE_COLUMN_NAME_OR_ATOMS,
			MLCheckBox.columnNameOrAtoms,
			MLSwitch.tableColumnNameOrAtoms,
			MLRadioButton.columnPropNames,
			MLSimple.TABLE_COLUMN_NAME_OR_ATOMS,
			MLText.TABLE_COLUMN_NAME_OR_ATOMS,
			MLSpinner.TABLE_COLUMN_NAME_OR_ATOMS,
			MLDateTime.TABLE_COLUMN_NAME_OR_ATOMS,
			MLSimple.TABLE_COLUMN_NAME_OR_ATOMS,
			MLSimple.TABLE_COLUMN_NAME_OR_ATOMS,
			MLSimple.TABLE_COLUMN_NAME_OR_ATOMS,
	};

	// - Indexed by the item type value
	private static Value.Type[][] tableColumnValueTypes = { MLSimple.TABLE_COLUMN_VALUE_TYPES,
			MLCheckBox.columnValueTypes,
			MLSwitch.tableColumnValueTypes,
			MLRadioButton.columnValueTypes,
			MLSimple.TABLE_COLUMN_VALUE_TYPES,
			MLText.TABLE_COLUMN_VALUE_TYPES,
			MLSpinner.TABLE_COLUMN_VALUE_TYPES,
			MLDateTime.TABLE_COLUMN_VALUE_TYPES,
			MLSimple.TABLE_COLUMN_VALUE_TYPES,
			MLSimple.TABLE_COLUMN_VALUE_TYPES,
			MLSimple.TABLE_COLUMN_VALUE_TYPES,
	};

}
