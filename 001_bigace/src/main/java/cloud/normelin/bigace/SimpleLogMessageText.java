/*
 * Holds one plain-text log message together with its list of media file names, building the plain
 * KString once in the constructor; equality and hashing use only the message and the asset list.
 */
package cloud.normelin.bigace;

import com.galvedor.text.KString;

import java.util.List;
import java.util.Objects;

public class SimpleLogMessageText implements ILogMessage {
    private final String message;
    private final List<String> assets;
    private final KString logMessageKString;

    public SimpleLogMessageText(final String message, final List<String> assets) {
        this.message = message;
        // The list is stored as given, not copied, so changes the caller makes to it later show
        // through getSupportedMediaFiles.
        this.assets = assets;
        this.logMessageKString = KString.newPlainKString(message);
    }

    @Override
    public KString getLogMessageKString() {
        return this.logMessageKString;
    }


    @Override
    public List<String> getSupportedMediaFiles() {
        return this.assets;
    }

    @Override
    public boolean equals(final Object o) {
        // Needs a non-null message and asset list; the KString is left out because it is derived
        // from the message.
        if (o instanceof final SimpleLogMessageText that) return this.message.equals(that.message) && this.assets.equals(that.assets);
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.message, this.assets);
    }

    @Override
    public String toString() {
        return "SimpleLogMessageText[" + //
                "message='" + this.message + '\'' + //
                ",KString=" + this.logMessageKString + //
                ",assets=" + this.assets + //
                ']';
    }
}
