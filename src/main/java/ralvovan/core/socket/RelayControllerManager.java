/*
 * Starts one RelayController thread for each configuration section named RELAY_CONF_ plus exactly
 * two digits whose HOST is non-empty, and keeps the controllers in a list.
 */
package ralvovan.core.socket;

import java.util.ArrayList;
import java.util.List;

import lib.util.Util;

import ralvovan.core.constant.Statics;

/**
 * Starts one RelayController for each relay.
 */
public class RelayControllerManager
{
	private static List relayCtrlList = new ArrayList();

	public static void start()
	{
		synchronized(relayCtrlList)
		{
			for(int j = 0; j < Statics.conf.getSize(); j++)
			{
				String key = Statics.conf.getKey(j);
				// Sections such as RELAY_CONF_ followed by a device id don't match the two-digit
				// pattern and are skipped.
				if (!key.matches("RELAY_CONF_[0-9]{2}") || Statics.conf.getString(key, "HOST").length() == 0) continue;
				RelayController controller = new RelayController(Util.toInteger(key.substring("RELAY_CONF_".length())));
				relayCtrlList.add(controller);
				controller.start();
			}
		}
	}

	public static List getRelayCtrlList()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		synchronized(relayCtrlList){return new ArrayList(relayCtrlList);}
	}
}
