/*
 * Holds one map marker's state: tooltip, single-character label, latitude, longitude, the visible,
 * enabled and read-only flags, and selection. Values come either from a VSRow, through
 * refreshFromVS and the column indices it is given, or from an attached MapMarkerProp through
 * applyProp. initialize attaches a prop and pushes the local state into it. Afterwards the value
 * setters write to both the field and the prop. getItemProp drops a disposed prop, so later
 * updates stay local. A lock on this object guards each field update, while calls into the prop
 * run outside it.
 */
package com.galvedor.prop.ui.map;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.content.IContentData;
import com.galvedor.prop.ui.VSMappings;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

public class MapMarker implements IContentData<MapMarkerProp> {

    /**
     * Null when built with the public constructor; refreshFromVS and addMappings then do nothing.
     */
    private VSRow row;
    private MapMarkerProp itemProp;

    private PlainKString tooltipText;
    private PlainKString labelChar;
    /**
     * Both start at 0.0 and change only to values within ±90 and ±180.
     */
    private double latitude, longitude;

    private boolean visible = true;
    private boolean enabled = true;
    private boolean readOnly;
    private boolean selected;

    public MapMarker() {
    }

    protected MapMarker( VSRow row ) {
        this.row = row;
    }

    @Override
    public void refreshFromVS( int[] cols ) {
        // Read once into a local so one reference is used throughout the refresh.
        VSRow row = this.row;
        if ( row != null && cols != null ) {
            VSField f;
            String s;
            // Flags and selection are refreshed whenever cols is non-null, even if no column index
            // is valid.
            this.enabled = row.isEnabledInParent();
            this.visible = row.isVisibleInParent();
            this.readOnly = row.isReadOnlyInParent();
            setSelection( row.isSelected() );
            // cols holds four indices, in the order tooltip, label, latitude, longitude, and needs
            // at least four entries. A negative index skips that value.
            if ( (f = cols[0] >= 0 ? row.getField( cols[0] ) : null) != null ) {
                s = f.get_String();
                this.tooltipText = s != null ? KString.newPlainKString( s ) : null;
            }
            if ( (f = cols[1] >= 0 ? row.getField( cols[1] ) : null) != null ) {
                s = f.get_String();
                this.labelChar = s != null ? KString.newPlainKString( s ) : null;
            }
            if ( (f = cols[2] >= 0 ? row.getField( cols[2] ) : null) != null ) {
                try {
                    Double n = f.get_Double();
                    // A null or out-of-range value logs a warning and keeps the previous latitude;
                    // for example, 95.0 is rejected.
                    if ( n == null || n < -90.0 || n > 90.0 ) {
                        ILog.WARNING( this.getClass(), "Marker latiude value " + n + " out of range in VSField", f );
                    } else {
                        this.latitude = n; // Double => pas de perte de précision
                    }
                } catch ( ValueConversionException ex ) {
                    ILog.SEVERE( this.getClass(), "Marker latiude value failed to convert in VSField", f, ex );
                }
            }
            if ( (f = cols[3] >= 0 ? row.getField( cols[3] ) : null) != null ) {
                try {
                    Double n = f.get_Double();
                    if ( n == null || n < -180.0 || n > 180.0 ) {
                        ILog.WARNING( this.getClass(), "Marker longitude value " + n + " out of range in VSField", f );
                    } else {
                        this.longitude = n; // Double => pas de perte de précision
                    }
                } catch ( ValueConversionException ex ) {
                    ILog.SEVERE( this.getClass(), "Marker longitude value failed to convert in VSField", f, ex );
                }
            }
        }
    }

    @Override
    public VSRow getVSRow() {
        return this.row;
    }

    @Override
    public MapMarkerProp getItemProp() {
        // A disposed prop is forgotten here, so every caller that goes through this method sees
        // null instead.
        MapMarkerProp mm = this.itemProp;
        if ( mm != null && mm.isDisposed() ) {
            mm = null;
            this.itemProp = null;
        }
        return mm;
    }

    public MapMarkers getMarkers() {
        MapMarkerProp mm = getItemProp();
        return mm != null ? mm.getMarkers() : null;
    }

    /***
     * Copies the state of the given item property into this marker.
     * @param itemProp
     */
    void applyProp( MapMarkerProp itemProp ) {
        // Selection goes through setSelectionInternal, so the value read from the prop is not
        // pushed back to it.
        this.visible = itemProp.isVisible();
        this.enabled = itemProp.isEnabled();
        this.readOnly = itemProp.isReadOnly();

        this.tooltipText = itemProp.getPropValue( Atom.TEXT, PlainKString.class );
        this.labelChar = itemProp.getPropValue( "ch", PlainKString.class );

        Double v;
        v = itemProp.getPropValue( "lat", Double.class );
        // A missing coordinate becomes 0.0 and does not keep the old value.
        this.latitude = v != null ? v : 0.0;

        v = itemProp.getPropValue( "lng", Double.class );
        this.longitude = v != null ? v : 0.0;

        this.setSelectionInternal( itemProp.isSelected() );
    }

    @Override
    public void initialize( MapMarkerProp itemProp ) {
        PlainKString tooltipText, labelChar;
        double latitude, longitude;
        // The prop is attached and the four values are captured together under the lock; the prop
        // setters then run outside it.
        synchronized (this) {
            this.itemProp = itemProp;
            tooltipText = this.tooltipText;
            labelChar = this.labelChar;
            latitude = this.latitude;
            longitude = this.longitude;
        }
        itemProp.setVisible( this.visible );
        itemProp.setEnabled( this.enabled );
        itemProp.setReadOnly( this.readOnly );
        itemProp.setSelection( this.selected );
        itemProp.setPropValue( Atom.TEXT, tooltipText, PlainKStringProp.class );
        itemProp.setPropValue( "ch", labelChar, PlainKStringProp.class );
        itemProp.setPropValue( "lat", Double.valueOf( latitude ), NumberProp.class );
        itemProp.setPropValue( "lng", Double.valueOf( longitude ), NumberProp.class );
    }

    @Override
    public String toString() {
        return "latitude=" + this.latitude + ",longitude=" + this.longitude
                + ",label=" + this.labelChar + ",tooltip=" + this.tooltipText
                + ",visible=" + this.visible + ",isEnabled=" + this.enabled + ",isReadOnly=" + this.readOnly
                + ",selected=" + this.selected;
    }

    public PlainKString getTooltipText() {
        return this.tooltipText;
    }

    public boolean setTooltipText( PlainKString tooltipText ) {
        boolean changed;
        MapMarkerProp itemProp;
        synchronized (this) {
            itemProp = getItemProp();
            // With a prop attached, changed is true even for an equal value, so the prop is always
            // updated. Without one, it reports whether the value differs, null-safe in both
            // directions.
            changed = (itemProp != null)
                    || (tooltipText != null
                    ? !tooltipText.equals( this.tooltipText )
                    : this.tooltipText != null);
            if ( !changed ) {
                return false;
            }
            this.tooltipText = tooltipText;
        }
        // The prop is checked again because it may be disposed after the lock is released. When it
        // is pushed, the result comes from the prop's own change report.
        if ( itemProp != null && !itemProp.isDisposed() ) {
            changed = itemProp.setPropValue( Atom.TEXT, tooltipText, PlainKStringProp.class );
        }
        return changed;
    }

    public char getLabel() {
        PlainKString kstring = this.labelChar;
        if ( kstring != null ) {
            String s = kstring.getRawString();
            // Gives 0 for both a null and an empty label, so only the first character is returned.
            return s.length() > 0 ? s.charAt( 0 ) : 0;
        }
        return '\0';
    }

    public PlainKString getLabelChar() {
        return this.labelChar;
    }

    public boolean setLabel( char label ) {
        // Character 0 clears the label to null. Any other character becomes a one-character
        // string.
        PlainKString kstring = label != 0 ? KString.newPlainKString( new String( new char[] { label } ) ) : null;
        return setLabelChar( kstring );
    }

    public boolean setLabelChar( PlainKString labelChar ) {
        boolean changed;
        MapMarkerProp itemProp;
        synchronized (this) {
            itemProp = getItemProp();
            changed = (itemProp != null)
                    || (labelChar != null
                    ? !labelChar.equals( this.labelChar )
                    : this.labelChar != null);
            if ( !changed ) {
                return false;
            }
            this.labelChar = labelChar;
        }
        if ( itemProp != null && !itemProp.isDisposed() ) {
            changed = itemProp.setPropValue( "ch", labelChar, PlainKStringProp.class );
        }
        return changed;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public boolean setLatitude( double latitude ) {
        boolean changed;
        MapMarkerProp itemProp;
        // Out-of-range input throws before any state changes.
        if ( latitude < -90.0 || latitude > 90.0 ) {
            throw new IllegalArgumentException( "Invalid latitude: " + latitude );
        }
        synchronized (this) {
            itemProp = getItemProp();
            // Same rule as setTooltipText: with a prop attached the change is always pushed, and
            // without one only a different value counts.
            changed = (itemProp != null) || (latitude != this.latitude);
            if ( !changed ) {
                return false;
            }
            this.latitude = latitude;
        }
        if ( itemProp != null && !itemProp.isDisposed() ) {
            changed = itemProp.setPropValue( "lat", Double.valueOf( latitude ), NumberProp.class );
        }
        return changed;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public boolean setLongitude( double longitude ) {
        boolean changed;
        MapMarkerProp itemProp;
        if ( longitude < -180.0 || longitude > 180.0 ) {
            throw new IllegalArgumentException( "Invalid longitude: " + longitude );
        }
        synchronized (this) {
            itemProp = getItemProp();
            changed = (itemProp != null) || (longitude != this.longitude);
            if ( !changed ) {
                return false;
            }
            this.longitude = longitude;
        }
        if ( itemProp != null && !itemProp.isDisposed() ) {
            changed = itemProp.setPropValue( "lng", Double.valueOf( longitude ), NumberProp.class );
        }
        return changed;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * These three flag setters update only this object's field and report whether it changed.
     */
    public synchronized boolean setVisible( boolean visible ) {
        if ( visible == this.visible ) {
            return false;
        }
        this.visible = visible;
        return true;
    }

    public synchronized boolean setEnabled( boolean enabled ) {
        if ( enabled == this.enabled ) {
            return false;
        }
        this.enabled = enabled;
        return true;
    }

    public synchronized boolean setReadOnly( boolean readOnly ) {
        if ( readOnly == this.readOnly ) {
            return false;
        }
        this.readOnly = readOnly;
        return true;
    }

    @Override
    public String setSelection( boolean selected ) {
        // Returns null both when the value is unchanged and when it changes. The prop is told of
        // the new state outside the lock.
        synchronized (this) {
            if ( this.selected == selected ) {
                return null;
            }
            this.selected = selected;
        }
        MapMarkerProp itemProp = getItemProp();
        if ( itemProp != null ) {
            itemProp.setSelection( selected );
        }
        return null;
    }

    @Override
    public synchronized String setSelectionInternal( boolean selected ) {
        if ( this.selected == selected ) {
            return "";
        }
        this.selected = selected;
        return null;
    }

    public void toggleSelection() {
        // Reads selected without the lock, so two toggles running at the same time can both see
        // the same starting value.
        setSelection( !this.selected );
    }

    @Override
    public void addMappings( VSMappings m, String prefix, MapMarkerProp itemProp ) {
        VSRow row = this.row;
        if ( row != null ) {
            // Maps the row's field for each content-table column, skipping columns without a
            // field, then maps the whole row. itemProp must have markers attached, or getMarkers()
            // yields null and this line throws.
            int[] cols = itemProp.getMarkers().getContentTableColumns();
            if ( cols != null ) {
                for ( int col: cols ) {
                    VSField f = row.getField( col );
                    if ( f != null ) {
                        m.add( prefix, itemProp, f );
                    }
                }
            }
            m.add( prefix, itemProp, row );
        }
    }

}
