package com.galvedor.prop;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * {@link PropErrorItem} is used to describe a problem around a property.
*/
public class PropErrorItem  implements IPropErrorItem {
    /** Which element (e.g. property) is at fault? */
    private String location;

    /** Severity of the problem */
    private int severity;

    /** ID of the problem */
    private String id;

    /** Description of the problem */
    private String message;

    /** When the problem relates to the value,
     * it's the index in the array where the problem is located */
    private int index = -1;

    /** What corrections can be accepted? */
    private String[] quickFixes;

    /** Helper for the corresponding messages */
    private final static String[] severityNames = {"INFO", "WARNING", "ERROR"};

    public PropErrorItem() {
    }
    @Override
    public void load(Element e) throws Exception {
        // A missing, unparsable or out-of-range "level" falls back to 2 (ERROR). This keeps
        // severity a valid index into severityNames, and it is why save can omit level 2.
        int l = 2;
        try {
            String s = e.getAttribute("level");
            // getAttribute returns "" for an absent attribute, so throughout load an empty string
            // means not set.
            if (!s.isEmpty()) {
                l = Integer.parseInt(s);
                if (l < 0 || l > 2) {
                    l = 2;
                }
            }
        } catch (NumberFormatException x) {
        }
        severity = l;
        id = e.getAttribute("id");
        message = e.getAttribute("message");
        // An empty message is still accepted; the stack trace on System.err only records where it
        // was created.
        if ("".equals(message)) { new Exception().printStackTrace(System.err); }
        String s = e.getAttribute("location");
        if (!s.isEmpty()) {
            // location stays null when the attribute is absent, which matches save skipping null
            // or empty locations.
            location = s;
        }
        s = e.getAttribute("index");
        if (!s.isEmpty()) {
            // Unlike level, a non-numeric index is not caught here, and the NumberFormatException
            // propagates out of load.
            index = Integer.parseInt(s);
        }
        s = e.getAttribute("quickFixes");
        if (!s.isEmpty()) {
            // StringTokenizer drops empty tokens: "a,,b" gives {"a","b"}, and ",," gives no
            // tokens, so quickFixes stays null.
            StringTokenizer tk = new StringTokenizer(s, ",");
            int n = tk.countTokens();
            if (n > 0) {
                quickFixes = new String[n];
                for (int i = 0; i < n; ++i) {
                    quickFixes[i] = tk.nextToken();
                }
            }
        }
    }

    /** Constructs an instance of the error item
     * @param id - ID of the problem
     * @param message - Description of the problem
     * @param level - Severity of the problem */
    public PropErrorItem(String id, String message, int level) {
        // The range 0..2 is enforced because severity indexes severityNames in paramString and
        // getText.
        if (level < 0 || level > 2) {
            throw new IllegalArgumentException("level=" + level);
        }
        if (id == null) {
            throw new NullPointerException("id=null");
        }
        if (message == null) {
            throw new NullPointerException("message=null");
        }
        if ("".equals(message)) { new Exception().printStackTrace(System.err); }
        this.id = id;
        this.message = message;
        this.severity = level;
    }

    /** Constructs an instance of the error item
     * @param id - ID of the problem
     * @param message - Description of the problem
     * @param level - Severity of the problem
     * @param quickFixes - Array of possible quick fixes */
    public PropErrorItem(String id, String message, int level, String... quickFixes) {
        if (level < 0 || level > 2) {
            throw new IllegalArgumentException("level=" + level);
        }
        if (id == null) {
            throw new NullPointerException("id=null");
        }
        if (message == null) {
            throw new NullPointerException("message=null");
        }
        if ("".equals(message)) { new Exception().printStackTrace(System.err); }
        this.id = id;
        this.message = message;
        this.severity = level;
        // An empty array is stored as null, so equals, hashCode and save treat it the same as no
        // fixes. A non-empty array is kept by reference, not copied.
        this.quickFixes = quickFixes == null || quickFixes.length <= 0 ? null : quickFixes;
    }

        /** Constructs an instance of the error item
     * @param id - ID of the problem
     * @param message - Description of the problem
     * @param location - Which element is at fault
     * @param level - Severity of the problem
     * @param quickFixes - Array of possible quick fixes */
    public PropErrorItem(String id, String message, String location, int level, String... quickFixes) {
        if (level < 0 || level > 2) {
            throw new IllegalArgumentException("level=" + level);
        }
        if (id == null) {
            throw new NullPointerException("id=null");
        }
        if (message == null) {
            throw new NullPointerException("message=null");
        }
        if ("".equals(message)) { new Exception().printStackTrace(System.err); }
        this.id = id;
        this.message = message;
        // location is not checked; null means no location.
        this.location=location;
        this.severity = level;
        this.quickFixes = quickFixes == null || quickFixes.length <= 0 ? null : quickFixes;
    }

    @Override
    public void setIndex(int idx) {
        index = idx;
    }
    @Override
    public String getID() {
        return id;
    }
    @Override
    public String getMessage() {
        return message;
    }
    @Override
    public int getIndex() {
        return index;
    }
    @Override
    public String getLocation() {
        return location;
    }
    @Override
    public String getLocationOrName() {
        // Fallback order is the explicit location, then getChildPropName(), then id.
        String n= location;
        if(n==null) {
            n=getChildPropName();
            if(n==null) {
                n=id;
            }
        }
        return n;
    }
    @Override
    public String[] getQuickFixes() {
        return quickFixes;
    }
    @Override
    public int getSeverity() {
        return severity;
    }
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PropErrorItem)) {
            return false;
        }
        PropErrorItem d = (PropErrorItem)o;
        // id and message are dereferenced without null checks; the constructors reject null and
        // load always assigns both.
        if (severity != d.severity || index != d.index
            || !id.equals(d.id) || !message.equals(d.message)
            || !Arrays.equals(quickFixes, d.quickFixes)) {
            return false;
        }
        return location != null ? location.equals(d.location) : d.location == null;
    }

    @Override
    public int hashCode() {
        int h = severity;
        h = 31 * h + index;
        h = 31 * h + (id != null ? id.hashCode() : 0);
        h = 31 * h + (message != null ? message.hashCode() : 0);
        // Arrays.hashCode(null) is 0, so a null quickFixes array hashes without error.
        h = 31 * h + Arrays.hashCode(quickFixes);
        h = 31 * h + (location != null ? location.hashCode() : 0);
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: "@com.galvedor.prop.PropErrorItem[level=ERROR,id=a,message=[m]]"; location,
        // index and quickFixes appear only when set.
        sb.append('@').append(getClass().getName()).append('[');
        sb.append(paramString()).append(']');
        return sb.toString();
    }

    /** Returns a string containing the parameters of this object. */
    protected String paramString() {
        StringBuilder sb = new StringBuilder();
        sb.append("level=").append(severityNames[severity]);
        sb.append(",id=").append(id);
        sb.append(",message=[").append(message).append(']');
        if (location != null) {
            sb.append(",location=").append(location);
        }
        if (index >= 0) {
            sb.append(",index=").append(index);
        }
        if (quickFixes != null) {
            sb.append(",quickFixes=").append(Arrays.toString(quickFixes));
        }
        return sb.toString();
    }

    @Override
    public String getText(boolean b) {
        StringBuilder sb = new StringBuilder();
        // Example: severity 1, id "x" and message "m" give "WARNING\tx\tm" when b is true and
        // "WARNING\tm" when b is false.
        sb.append(severityNames[severity]).append('\t');
        if(b) {
            /*Renvoie la description de l'erreur avec l'ID*/
            sb.append(id).append('\t').append(message);
        }else {
            /*Renvoie la description de l'erreur sans l'ID*/
            sb.append(message);
        }
        return sb.toString();
    }

    @Override
    public void save(Element e) {
        // Level 2 is load's default, so it is not written.
        if (severity != 2) {
            e.setAttribute("level", Integer.toString(severity));
        }
        // An empty id is omitted and reads back as "" through getAttribute.
        if (!id.isEmpty()) {
            e.setAttribute("id", id);
        }
        e.setAttribute("message", message);
        if ("".equals(message)) { new Exception().printStackTrace(System.err); }
        if (location != null && !location.isEmpty()) {
            e.setAttribute("location", location);
        }
        if (index >= 0) {
            e.setAttribute("index", Integer.toString(index));
        }
        // Entries are joined with commas, so an entry that contains a comma or is empty does not
        // come back unchanged from load.
        if (quickFixes != null) {
            StringBuilder sb = new StringBuilder();
            for (String s : quickFixes) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(s);
            }
            e.setAttribute("quickFixes", sb.toString());
        }
    }

    @Override
    public synchronized PropErrorItem clone() {
        try {
            // This is a shallow copy; the clone shares the quickFixes array with this item.
            return (PropErrorItem) super.clone();
        } catch (CloneNotSupportedException ex) {
            // this shouldn't happen
            throw new InternalError("Shouldn't be", ex);
        }
    }
}
