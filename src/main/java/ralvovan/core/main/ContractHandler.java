package ralvovan.core.main;

import lib.util.DataSet;

/**
 * The contract status the relays report.
 */
public class ContractHandler
{
	public static String getContractStatus() { throw new UnsupportedOperationException("issue 4"); }
	public static void setContractStatus(int relayNo, String status, DataSet conf) { throw new UnsupportedOperationException("issue 4"); }
}
