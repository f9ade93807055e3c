package ralvovan.core.socket;

/**
 * A relay's control link.
 */
public class RelayController extends Thread
{
	public int getRelayNo() { throw new UnsupportedOperationException("issue 5"); }
	public int getCount() { throw new UnsupportedOperationException("issue 5"); }
	public int getErrorCount() { throw new UnsupportedOperationException("issue 5"); }
	public boolean isBusy() { throw new UnsupportedOperationException("issue 5"); }
	public boolean isClosed() { throw new UnsupportedOperationException("issue 5"); }
	public long getConnectedDate() { throw new UnsupportedOperationException("issue 5"); }
}
