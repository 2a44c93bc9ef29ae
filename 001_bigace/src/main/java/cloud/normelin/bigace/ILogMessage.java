package cloud.normelin.bigace;

import com.galvedor.text.KString;

import java.util.List;

/**
 * Log message interface that is used to encapsulate a log message in different types of media and formats.
 */
public interface ILogMessage {
	
	/**
	 * Returns the log message content as a KString.
	 * @return the message content
	 */
	KString getLogMessageKString();
	
	/**
	 * Returns the list of supported media files for this log message.
	 * @return the supported media files
	 */
	List<String> getSupportedMediaFiles();
}
