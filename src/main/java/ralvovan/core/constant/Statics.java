package ralvovan.core.constant;

import lib.serv.Logger;
import lib.serv.TaskServer;
import lib.util.DataSet;

/**
 * State shared by the whole core.
 */
public class Statics
{
	public static DataSet conf = new DataSet();
	public static Logger logger;
	public static final Object mutex = new Object();
	public static volatile boolean shutdown = false;
	public static boolean stdout = false;
	public static TaskServer servers;

	/** The part of an id before its "$", for logs ("" for null). */
	public static String idPrefix(String id)
	{
		if (id == null) return "";
		int pos = id.indexOf("$");
		return (pos != -1) ? id.substring(0, pos) : id;
	}

	/** An error message as it is logged. */
	public static String error(String msg)
	{
		return "ERROR " + msg;
	}
}
