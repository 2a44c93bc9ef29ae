package cloud.normelin.bigace;

import com.galvedor.text.KString;

import java.util.List;
import java.util.Objects;

/**
 * Simple HTML log message that holds the message content and a list of media files.
 */
public class LogMessageHTML implements ILogMessage {
	
	/**
	 * Simple HTML formatted or just plain text
	 */
	private KString message;
	
	/**
	 * list of supported media files
	 */
	private List<String> mediaFiles;
	
	public LogMessageHTML(KString message, List<String> mediaFiles) {
		super();
		this.message = Objects.requireNonNull(message, "message");
		this.mediaFiles = Objects.requireNonNull(mediaFiles, "mediaFiles");
	}

	@Override
	public KString getLogMessageKString() {
		return message;
	}

	@Override
	public List<String> getSupportedMediaFiles() {
		return mediaFiles;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof LogMessageHTML that) {
			if(message.equals(that.message) && Objects.equals(mediaFiles, that.mediaFiles)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(message, mediaFiles);
	}

	@Override
	public String toString() {
		return "SimpleLogMessageText[message='"+message+",mediaFiles="+mediaFiles+ "]";
	}

}
