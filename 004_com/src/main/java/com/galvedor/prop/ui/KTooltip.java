package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.PropMgr;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

/**
 * Instances of this class represent tooltips.<br><br>
 * <b>NOTE</b>: KTooltips are <b>immutable</b>.
 */
public class KTooltip implements Cloneable {

    /**
     * Location codes are even numbers from 2 to 8. They are packed as code / 2, giving 1 to 4 in 3
     * bits, so a zero group always marks the end of the list.
     */
    public static final int
            ABOVE = 8,
            BELOW = 2,
            BEFORE = 4,
            AFTER = 6;
    /**
     * Returned by getLocations() when the packed locations value is negative.
     */
    public static final int[] EMPTY = new int[0];

    private KString text;

    public final int
            category,
            showDelay;
    public final int locations;

    /**
     * Directly deserializes a KTooltip from the given {@link ReadTransaction}.
     * @param in the ReadTransaction to deserialize from
     */
    KTooltip(final ReadTransaction in) {
        // Deserialization order must match serialize()

        KString tmpString;

        try {
            tmpString = new KString(KString.Type.HTML, in.readString());
        }
        catch (KStringException exc) {
            ILog.SEVERE(getClass(), "Failed creating KString from Transaction", exc);
            tmpString = KString.EMPTY;
        }
        this.text = tmpString;

        // The wire byte holds category + 1, so the "no category" value -1 travels as 0.
        category = in.readByte() - 1;

        // The wire value 0 stands for the default delay of 400. Any other delay is sent as delay +
        // 1; for example, 250 is sent as 251 and read back as 250.
        int tmp = in.readUnsigned() - 1;
        showDelay = tmp < 0 ? 400 : tmp;

        // Already in packed form, so it is not validated against the location codes.
        locations = in.readUnsigned();
    }

    /**
     * Creates a KToolpit from the given XML element.
     * @param e the XML element representation to create a KTooltip instance from
     */
    KTooltip(final org.w3c.dom.Element e) {
        KString tmpString;

        try {
            // On failure the tooltip keeps KString.EMPTY and the node is logged; the exception is
            // not rethrown.
            tmpString = KString.createKString(e);
        }
        catch (KStringException seExc) {
            String tmpInfo;

            try {
                tmpInfo = ": " + XMLUtilities.getNodeString(e);
            }
            catch (Exception logExc) {
                tmpInfo = "";
            }
            ILog.SEVERE(getClass(), "Failed creating KString from Element" + tmpInfo, seExc);
            tmpString = KString.EMPTY;
        }
        this.text = tmpString;


        int tmp;
        try {
            // A missing or non-numeric attribute falls back to the same defaults the public
            // constructors use: category -1, showDelay 400, locations 0.
            tmp = Integer.parseInt(e.getAttribute("category"));
        }
        catch (NumberFormatException nfe) {
            tmp = -1;
        }
        this.category = tmp;

        try {
            tmp = Integer.parseInt(e.getAttribute("showDelay"));
        }
        catch (NumberFormatException nfe) {
            tmp = 400;
        }
        this.showDelay = tmp;

        try {
            // Read as the packed int written by saveToElement(), not as a list of location codes.
            tmp = Integer.parseInt(e.getAttribute("locations"));
        }
        catch (NumberFormatException nfe) {
            tmp = 0;
        }
        this.locations = tmp;
    }

    /**
     * Serializes this KTooltip to the given SendTransaction.
     */
    void serialize(final PropMgr pm, final SendTransaction out) {
        // Serialization order must match the ReadTransaction constructor

        out.appendString(text.getHTMLString(pm.getProvider()));
        // The +1 here and the +1 offsets below must stay in step with the ReadTransaction
        // constructor.
        out.appendByte(category + 1);
        // 400 is written as 0, and every other delay as delay + 1.
        out.appendUnsigned(showDelay == 400 ? 0 : showDelay + 1);
        out.appendUnsigned(locations);
    }

    /**
     * Persists this KTooltips values to the given Element.
     * @param e the Element to persist to
     */
    void saveToElement(final org.w3c.dom.Element e) {
        text.toElement(e);
        // The category is always written, while locations and showDelay are written only when they
        // differ from the defaults that the Element constructor restores.
        e.setAttribute("category", Integer.toString(category));
        if (locations != 0)
            e.setAttribute("locations", Integer.toString(locations));
        if (showDelay != 400)
            e.setAttribute("showDelay", Integer.toString(showDelay));
    }

    /**
     * Creates a KTooltip instance associated with the given KString representing the
     * tooltips text and not associated to any category.
     * @param text the tooltip text object
     * @throws NullPointerException if <code>text</code> is <code>null</code>
     */
    public KTooltip(final KString text) {
        if (text == null)
            throw new NullPointerException("text==null");

        this.text = text;
        this.locations = 0;
        this.category = -1;
        this.showDelay = 400;
    }

    /**
     * Creates a KTooltip instance associated with the given KString representing the tooltips text
     * and the settings of the given tooltip.
     * @param text the tooltip text object
     * @param settings the tooltip to copy locations, category and show delay from
     * @throws NullPointerException if <code>text</code> is <code>null</code>
     */
    public KTooltip(final KString text, final KTooltip settings) {
        if (text == null)
            throw new NullPointerException("text==null");

        this.text = text;
        this.locations = settings.locations;
        this.category = settings.category;
        this.showDelay = settings.showDelay;
    }

    /**
     * Creates a KTooltip instance associated with the given KString representing the
     * tooltips text, the given tooltip show delay and the specified display locations and
     * not associated to any category.
     * @param text the tooltip text object
     * @param showDelay the delay time to show this tooltip
     * @param locations the display locations for which the tooltip is associated:
     * <ul><li><code>null</code> or length == 0 means no specific location</li>
     *     <li><code>length</code> &gt; 4 causes a warning and no specific location</li>
     *     <li>invalid location codes cause a warning and no specific location</li></ul>
     * @throws NullPointerException if <code>text</code> is <code>null</code>
     */
    public KTooltip(final KString text, final int showDelay, final int... locations) {
        this(text, showDelay, -1, locations);
    }

    /**
     * Creates a KTooltip instance associated with the given KString representing the
     * tooltips text and the given category.
     * @param text the tooltip text object
     * @param category the tooltips category
     * @throws NullPointerException if <code>text</code> is <code>null</code>
     */
    public KTooltip(final KString text, final int category) {
        if (text == null)
            throw new NullPointerException("text==null");

        this.text = text;
        this.category = category;
        this.locations = 0;
        this.showDelay = 400;
    }

    /**
     * Creates a KTooltip instance associated with the given KString representing the
     * tooltips text, the given tooltip show delay, the specified display locations and
     * a category at which this tooltip may be associated.
     * @param text the tooltip text object
     * @param showDelay the delay time to show this tooltip
     * @param category the tooltips category
     * @param locations the display locations for which the tooltip is associated:
     * <ul><li><code>null</code> or length == 0 means no specific location</li>
     *     <li><code>length</code> &gt; 4 causes a warning and no specific location</li>
     *     <li>invalid location codes cause a warning and no specific location</li></ul>
     * @throws NullPointerException if <code>text</code> is <code>null</code>
     */
    public KTooltip(final KString text, final int showDelay, final int category, int... locations) {
        if (text == null)
            throw new NullPointerException("text==null");

        this.text = text;
        this.showDelay = showDelay;
        this.category = category;

        // Null or empty locations, more than four entries, or any invalid code all leave the
        // packed value at 0, meaning the default location.
        int l = 0;

        if (locations != null && locations.length > 4)
            ILog.WARNING(getClass(), "Tooltip locations length invalid (=" + locations.length + "), assuming none");
        else if (locations != null) {
            for (int loc : locations) {
                if (loc != BELOW && loc != ABOVE && loc != BEFORE && loc != AFTER) {
                    ILog.WARNING(getClass(), "Tooltip location '" + loc + "' invalid, assuming none");
                    // One invalid code discards the whole list, including the valid codes before
                    // it.
                    locations = null;
                    break;
                }
            }
            // Pack each location into 3 bits, the first location in the lowest bits
            int length;
            // Packing runs from the last entry down. For example, {BELOW, AFTER} becomes 3, then
            // (3 << 3) | 1 = 25, and four entries use at most 12 bits.
            if (locations != null && (length = locations.length) > 0)
                while (--length >= 0)
                    l = (l << 3) | locations[length] / 2;
        }
        this.locations = l;
    }

    /**
     * Returns the tooltips text representation object.
     * @return the tooltips text object
     */
    public KString getText() {
        return text;
    }

    @Override
    public KTooltip clone() {
        try {
            KTooltip t = (KTooltip)super.clone();

            // text is the only non-final field. It is reassigned here so the clone holds
            // text.clone() rather than the same KString reference, because dispose() acts on text.
            t.text = t.text.clone();

            return t;
        }
        catch (CloneNotSupportedException cnse) {
            throw new InternalError("Shouldn't be", cnse);
        }
    }

    /**
     * finalize() calls text.dispose() again, so after an explicit dispose() the text is disposed a
     * second time when the tooltip is finalized.
     */
    public void dispose() {
        text.dispose();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            text.dispose();
        }
        catch (Throwable t) {
            // Errors are logged and swallowed so that super.finalize() still runs.
            ILog.SEVERE(getClass(), "Failed finalize", t);
        }
        super.finalize();
    }

    /**
     * Returns a copy of the list of Locations this tooltip should be displayed for.
     * @see #KTooltip(KString, int, int...)
     * @return a copy of the list of Locations this tooltip should be displayed for
     */
    public int[] getLocations() {
        // A negative value can only come from the XML or transaction paths, since the packing
        // constructor never produces one.
        if (locations < 0)
            return EMPTY;

        int loc = locations;
        int len = 0;

        // Counts the 3-bit groups until nothing is left; for example, 25 gives 2 groups.
        for (; loc != 0; loc >>>= 3)
            ++len;

        loc = locations;

        int[] result = new int[len];

        // Decodes the lowest group first, which restores the original order: 25 becomes {2, 6},
        // that is BELOW then AFTER.
        for (int i = 0; i < result.length; loc >>>= 3)
            result[i++] = (loc & 7) * 2;

        return result;
    }

    /**
     * Checks for equality with the given object. This method will return <code>true</code> only if the
     * given object is also a KTooltip and do have the same text KString, category, locations and showDelay
     * @param o the object to check for equality
     * @return <code>true</code> only if the objects are equal, <code>false</code> otherwise
     * @see KString#equals(Object)
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;

        if (o instanceof KTooltip) {
            KTooltip tooltip = (KTooltip)o;

            return category == tooltip.category && locations == tooltip.locations
                    && showDelay == tooltip.showDelay && text.equals(tooltip.text);
        }

        return false;
    }

    /**
     * Checks for equality like {@link #equals(Object)}, but compares the texts omitting the reference
     * refresh check.
     * @param o the object to check for equality
     * @return <code>true</code> only if the objects are <i>equal</i>, <code>false</code> otherwise
     * @see KString#equalsOmitReferenceRefreshCheck(KString)
     */
    public boolean equalsOmitReferenceRefreshCheck(final KTooltip o) {
        // A null argument gives false. The comparison is done from o.text against this text.
        return o != null && category == o.category && locations == o.locations
                && showDelay == o.showDelay && o.text.equalsOmitReferenceRefreshCheck(text);
    }

    /**
     * Returns a string representation of this tooltip.
     * @return a string representation of this tooltip
     */
    @Override
    public String toString() {
        StringBuilder rs = new StringBuilder();

        rs.append("tooltip[").append(text)
                .append(",category=").append(category)
                .append(",showDelay=").append(showDelay);

        if (locations == 0)
            rs.append(",defaultLocation");
        else {
            boolean first = true;

            rs.append(",locations=");

            for (int loc = locations; loc != 0; loc >>>= 3) {
                if (!first)
                    rs.append(',');
                else
                    first = false;

                // Groups that do not map to a known code, possible through the XML or transaction
                // paths, print as unknown together with the remaining packed value.
                switch ((loc & 7) * 2) {
                    case BELOW: rs.append("below");   break;
                    case ABOVE: rs.append("above");   break;
                    case BEFORE: rs.append("before"); break;
                    case AFTER: rs.append("after");   break;
                    default: rs.append("unknown[").append(loc).append(']');
                }
            }
        }

        return rs.append(']').toString();
    }
}
