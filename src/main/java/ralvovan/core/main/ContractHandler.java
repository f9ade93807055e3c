package ralvovan.core.main;

import lib.util.DataSet;
import lib.util.Util;
import ralvovan.core.constant.Statics;

/**
 * The contract status the relays report.
 */
public class ContractHandler
{
	/** SERVER_CONF CONTRACT_STATUS ("" when none). */
	public static String getContractStatus()
	{
		return Statics.conf.getString("SERVER_CONF", "CONTRACT_STATUS");
	}

	/** Sets RELAY_CONF_<nn> CONTRACT_STATUS in conf. */
	public static void setContractStatus(int relayNo, String status, DataSet conf)
	{
		conf.setString("RELAY_CONF_" + Util.formatNumber(relayNo, 2), "CONTRACT_STATUS", status);
	}
}
