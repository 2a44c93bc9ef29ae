/*
 * Contract for log message bodies: a KString text plus attached media assets.
 */
package cloud.normelin.bigace;

import com.galvedor.text.KString;

import java.util.List;

public interface ILogMessage
{
    KString getLogMessageKString();

    List<LogAsset> getSupportedMediaFiles();
}
