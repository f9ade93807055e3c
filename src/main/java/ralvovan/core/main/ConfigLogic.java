package ralvovan.core.main;

import java.io.File;

/**
 * Fetches files from remote cores.
 */
public class ConfigLogic
{
	public static String getRemoteFile(String path, String id, File current, File save) { throw new UnsupportedOperationException("issue 6"); }
	public static String getRemoteFile(String path, String id, Object lineReader) { throw new UnsupportedOperationException("issue 6"); }
}
