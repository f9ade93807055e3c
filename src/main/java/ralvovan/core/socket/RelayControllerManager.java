package ralvovan.core.socket;

import java.util.List;

/**
 * Starts one RelayController for each relay.
 */
public class RelayControllerManager
{
	public static void start() { /* issue 5 */ }
	public static List getRelayCtrlList() { throw new UnsupportedOperationException("issue 5"); }
}
