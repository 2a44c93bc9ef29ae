package com.galvedor.prop;

import org.w3c.dom.Element;

/**
 * {@link PropErrorItemValue} is a derivation from {@link PropErrorItem}
 * that describes a problem that appears in the value of the property.
 */
public class PropErrorItemValue extends PropErrorItem {
    private String input;

    public PropErrorItemValue() {
    }
    @Override
    public void load(Element e) throws Exception {
        super.load(e);
        // An absent "input" attribute yields "", so input is never null after load.
        input = e.getAttribute("input");
    }

    /** Constructs an instance of the error item
     * @param input - What was entered by the user?
     * @param message - Description of the problem
     */
    public PropErrorItemValue(String input, String message) {
        // An empty id means save omits the id attribute; level 2 is ERROR.
        this("", input, message, 2);
    }
    /** Constructs an instance of the error item
     * @param id - ID of the problem
     * @param input - What was entered by the user?
     * @param message - Description of the problem
     */
    public PropErrorItemValue(String id, String input, String message) {
        this(id, input, message, 2);
    }
    /** Constructs an instance of the error item
     * @param id - ID of the problem
     * @param input - What was entered by the user?
     * @param message - Description of the problem
     * @param level - Severity of the problem
     */
    public PropErrorItemValue(String id, String input, String message, int level) {
        super(id, message, level);
        // This check runs after super, so id, message and level problems are reported first.
        if (input == null) {
            throw new NullPointerException("input=null");
        }
        this.input = input;
    }
        /** Constructs an instance of the error item
     * @param id - ID of the problem
     * @param input - What was entered by the user?
     * @param message - Description of the problem
     * @param level - Severity of the problem
     * @param quickFixes - Array of possible quick fixes */
    public PropErrorItemValue(String id, String input, String message, int level, String... quickFixes) {
        super(id, message, level, quickFixes);
        if (input == null) {
            throw new NullPointerException("input=null");
        }
        this.input = input;
    }

    public PropErrorItemValue(String id, String input, String message, String location,int level, String... quickFixes) {
        super(id, message, location, level, quickFixes);
        if (input == null) {
            throw new NullPointerException("input=null");
        }
        this.input = input;
    }

        public String getInput() {
        return input;
    }
    @Override
    public boolean equals(Object o) {
        // hashCode is inherited and ignores input. It stays consistent because objects equal here
        // also have equal base fields.
        return o instanceof PropErrorItemValue && super.equals(o) && input.equals(((PropErrorItemValue) o).input);
    }

    @Override
    protected String paramString() {
        return super.paramString() + ",input=[" + input + ']';
    }

    @Override
    public void save(Element e) {
        super.save(e);
        // input is always written, even when empty, so load reads back the same value.
        e.setAttribute("input", input);
    }
}
