package com.galvedor.prop;

/**
 * An error found when verifying a property tree, see {@link PropVerification}.
 */
public class PropVerificationError {

    /** Severity of a verification error */
    public enum Severity {
        /** Information */
        INFO,
        /** Warning */
        WARNING,
        /** Error */
        ERROR
    }

    /** The property at fault */
    public final GProp<?> property;
    /** The ID of the error, unique for the property: a String or an {@link Atom} */
    public final Object id;
    /** The severity */
    public final Severity severity;
    /** The element at fault, e.g. the name of the setting */
    public final String location;
    /** The description of the error */
    public final String errorText;
    /** The IDs of the possible quick fixes, e.g. <code>"DeleteProperty"</code>; empty if none */
    public final String[] quickFixes;

    /**
     * @param property   the property at fault
     * @param id         the error ID
     * @param severity   the severity
     * @param location   the element at fault
     * @param errorText  the description
     * @param quickFixes the possible quick fixes
     */
    public PropVerificationError(final GProp<?> property, final Object id, final Severity severity, final String location, final String errorText, final String... quickFixes) {
        if (severity == null) {
            throw new NullPointerException("severity==null");
        }
        this.property = property;
        this.id = id;
        this.severity = severity;
        this.location = location;
        this.errorText = errorText;
        this.quickFixes = quickFixes != null ? quickFixes : new String[0];
    }

    /**
     * @param id         the error ID
     * @param severity   the severity
     * @param location   the element at fault
     * @param property   the property at fault
     * @param errorText  the description
     * @param quickFixes the possible quick fixes
     */
    public PropVerificationError(final Object id, final Severity severity, final String location, final GProp<?> property, final String errorText, final String... quickFixes) {
        this(property, id, severity, location, errorText, quickFixes);
    }

    @Override
    public String toString() {
        return severity + " " + location + ": " + errorText + " [id=" + id + ", property=" + GProp.toString(property) + ']';
    }
}
