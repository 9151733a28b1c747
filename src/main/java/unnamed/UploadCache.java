package unnamed;

import java.util.HashMap;

/**
 * The log files started in this run of the app: file name to the link session (EcuConnection.MARKER)
 * they were started in. One map with LogWriter.logFileStatus; readers and writers synchronize on it.
 */
public final class UploadCache {
    public static final HashMap uploadedIds = LogWriter.logFileStatus;
}
