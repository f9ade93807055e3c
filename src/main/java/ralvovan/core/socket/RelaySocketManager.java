package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.CAPublicKeys;
import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ContractHandler;
import ralvovan.core.main.SocketManager;

public class RelaySocketManager implements ParamNames, CoreTypes
{
	private static Map relaySocketInfoList = new HashMap();
	private static Map relayConnPoolList = new HashMap();
	private static Map relayNotConnectList = new HashMap();
	private static Map sessionTicketList = new HashMap();
	
	private static RelaySocketChecker relaySocketChecker;
	private static class RelaySocketChecker extends Thread
	{
		private int checkInterval = 1;
		private long startTime = System.currentTimeMillis();
		private long checkTime = 0;
		public RelaySocketChecker()
		{
			setDaemon(true);
		}
		public void reset()
		{
			if (checkTime != 0)
			{
				checkInterval = 1;
				startTime = System.currentTimeMillis();
				checkTime = 0;				
				synchronized(relaySocketChecker){relaySocketChecker.notifyAll();}
			}
		}
		public void run()
		{
			long noopCheckTime = System.currentTimeMillis();
			long poolCheckTime = System.currentTimeMillis();
			String beforeStatus = "";
			long lastCheckContractStatus = 0;
			String host = Statics.conf.getString("SERVER_CONF", "HOST");
			boolean useNat = (host.length() > 0);
			while (!Statics.shutdown)
			{
				if (Statics.stdout)
				{
					try
					{
						synchronized(relaySocketInfoList)
						{
							for(Iterator ite = relaySocketInfoList.keySet().iterator();ite.hasNext();)
							{
								String messageId = (String)ite.next();
								DataSet conn = (DataSet)relaySocketInfoList.get(messageId);
								if (conn != null) System.out.println("###CONN=" + conn);
							}
							System.out.println("");
						}
						synchronized(relayConnPoolList)
						{
							for(Iterator ite = relayConnPoolList.keySet().iterator();ite.hasNext();)
							{
								String key = (String)ite.next();
								List list = (List)relayConnPoolList.get(key);
								if (list == null) continue;
								int size = list.size();
								for(int j = 0; j < size; j++)
								{
									DataSet conn = (DataSet)list.get(j);
									if (conn != null) System.out.println("###POOL=" + conn);
								}
							}
							System.out.println("");
						}
					}
					catch(Exception e){if (Statics.stdout) e.printStackTrace();}
				}
				if (System.currentTimeMillis() - lastCheckContractStatus > 10000)
				{
					String afterStatus = ContractHandler.getContractStatus();
					if (afterStatus.length() > 0 && !beforeStatus.equals(afterStatus)) Statics.logger.printNotice("RelaySocketManager: contract status changed " + afterStatus);
					beforeStatus = afterStatus;
					if (Statics.stdout)
					{
						String info = SocketManager.getSystemStatus();
						System.out.println(info);
						if (afterStatus.length() > 0) System.out.println("###CONTRACT=" + afterStatus);
					}
					lastCheckContractStatus = System.currentTimeMillis();
				}
				try
				{
					int noopInterval = Statics.conf.getInteger("SERVER_CONF", "NOOP_INTERVAL");
					if (noopInterval == 0) noopInterval = 30;
					if (System.currentTimeMillis() - noopCheckTime > (1000 * noopInterval))
					{
						List list = new ArrayList();
						synchronized(relaySocketInfoList){for(Iterator ite = relaySocketInfoList.keySet().iterator();ite.hasNext();) list.add((String)ite.next());}
						for(int j = 0; j < list.size(); j++)
						{
							String messageId = (String)list.get(j);
							String messageIdS = null;
							String messageIdR = null;
							if (messageId.startsWith("tcp_send") || messageId.startsWith("udp_send"))
							{
								messageIdS = messageId;
								messageIdR = getRecvMessageId(messageId);
							}
							else if (messageId.startsWith("tcp_recv") || messageId.startsWith("udp_recv"))
							{
								messageIdS = getSendMessageId(messageId);
								messageIdR = messageId;
							}
							if (Statics.stdout) System.out.println("#relaySocketInfoList messageIdS=" + messageIdS + " messageIdR=" + messageIdR);
							RelayConnection.removeClosedRelaySocket(messageIdS, messageIdR);
						}
						list.clear();
						noopCheckTime = System.currentTimeMillis();
					}
				}
				catch(Exception e){if (Statics.stdout) e.printStackTrace();}
				try
				{
					int poolCheckInterval = Statics.conf.getInteger("SERVER_CONF", "POOL_CHECK_INTERVAL");
					if (poolCheckInterval == 0) poolCheckInterval = 10;
					if (System.currentTimeMillis() - poolCheckTime > (1000 * poolCheckInterval))
					{
						removeTimeoutRelayConnPool();
						poolCheckTime = System.currentTimeMillis();
					}
				}
				catch(Exception e){if (Statics.stdout) e.printStackTrace();}
				timeoutRelayNotConnectList();
				RelayConnection.calcCurrentSpeed();
				
				// without a configured host, lengthen the check interval after the first minute (up to 10 seconds)
				if (!useNat && System.currentTimeMillis() - startTime > 60000)
				{
					if (checkTime == 0) checkTime = System.currentTimeMillis();
					checkInterval = (int)(((long)(10 * ((System.currentTimeMillis() - checkTime) / (double)60))) / 1000);
					if (checkInterval == 0) checkInterval = 1;
					if (checkInterval > 10) checkInterval = 10;
				}

				// wait
				try
				{
					synchronized(relaySocketChecker){relaySocketChecker.wait(1000 * checkInterval);}
				}
				catch(Exception e){if (Statics.stdout) e.printStackTrace();}
				if (Statics.stdout) System.out.println("### NONCE ### " + SocketManager.getNonceConfig());
			}
			relaySocketChecker = null;
		}
	}
	public static void init()
	{
		try
		{
			relaySocketChecker = new RelaySocketChecker();
			relaySocketChecker.start();
		}
		catch(Exception e)
		{
			if (Statics.stdout) e.printStackTrace();
			Statics.logger.printError("RelaySocketManager.init: " + e);
		}
	}
	
	public static int countRelaySocketInfoList()
	{
		synchronized(relaySocketInfoList){return relaySocketInfoList.size();}
	}
	
	public static void addRelayNotConnect(String recvId, int connTimeout, String id, Socket socket)
	{
		if (recvId == null || recvId.length() == 0) return;
		synchronized(relayNotConnectList)
		{
			try
			{
				DataSet info = null;
				if (relayNotConnectList.get(recvId) != null) info = (DataSet)relayNotConnectList.get(recvId);
				if (info == null)
				{
					info = new DataSet();
					relayNotConnectList.put(recvId, info);
				}
				info.setString("RECV_ID", recvId);
				info.setInteger("CONN_TIMEOUT", connTimeout);
				if (socket != null)
				{
					DataSet set = null;
					if (info.getObject("SOCKET") != null) set = (DataSet)info.getObject("SOCKET");
					if (set == null)
					{
						set = new DataSet();
						info.setObject("SOCKET", set);
					}
					String addr = SocketHandler.getHostAddress(socket.getInetAddress());
					int port = socket.getPort();
					
					boolean isExist = false;
					int index = -1;
					for(int j = 0; j < set.getSize(); j++)
					{
						if (set.getObject(j) != null)
						{
							Socket tmp = (Socket)set.getObject(j);
							String addrTmp = SocketHandler.getHostAddress(tmp.getInetAddress());
							int portTmp = tmp.getPort();
							if (addr.equals(addrTmp) && port == portTmp){isExist = true;break;}
						}
						else if (index == -1) index = j;
					}
					if (index == -1) index = set.getSize();
					if (!isExist)
					{
						set.setObject("" + index, socket);
						DataSet keepAliveSet = null;
						if (info.getObject("LAST_MODIFIED") != null) keepAliveSet = (DataSet)info.getObject("LAST_MODIFIED");
						if (keepAliveSet == null)
						{
							keepAliveSet = new DataSet();
							info.setObject("LAST_MODIFIED", keepAliveSet);
						}
						keepAliveSet.setLong("" + index, System.currentTimeMillis());
					}
				}
				else
				{
					if (id != null && id.length() > 0)
					{
						List list = null;
						if (info.getObject("ID_LIST") != null) list = (List)info.getObject("ID_LIST");
						if (list == null)
						{
							list = new ArrayList();
							info.setObject("ID_LIST", list);
						}
						boolean isExist = false;
						for(int j = 0; j < list.size(); j++)
						{
							if (id.equals((String)list.get(j))){isExist = true;break;}
						}
						if (!isExist)
						{
							list.add(id);
						}
					}
					info.setLong("LAST_MODIFIED", System.currentTimeMillis());
				}
			}
			catch(Exception e){if (Statics.stdout) e.printStackTrace();}
			if (Statics.stdout) System.out.println("#addRelayNotConnect " + relayNotConnectList);
		}
	}
	public static void removeRelayNotConnect(String recvId, String host, int port, boolean clear, boolean socketClose)
	{
		if (recvId == null || recvId.length() == 0) return;
		if (host == null) host = "";
		synchronized(relayNotConnectList)
		{
			try
			{
				if (relayNotConnectList.get(recvId) == null) return;
				DataSet info = (DataSet)relayNotConnectList.get(recvId);
				info.setString("CONNECTED", "true");
				if (clear) relayNotConnectList.remove(recvId);
				if (info.getObject("SOCKET") != null)
				{
					DataSet set = (DataSet)info.getObject("SOCKET");
					DataSet keepAliveSet = (DataSet)info.getObject("LAST_MODIFIED");
					int connTimeout = info.getInteger("CONN_TIMEOUT");
					if (host.length() == 0) connTimeout = 0;
					int cnt = 0;
					for(int j = 0; j < set.getSize(); j++)
					{
						if (set.getObject(j) != null)
						{
							int index = Util.toInteger(set.getKey(j));
							Socket socket = (Socket)set.getObject(j);
							if (socket.isClosed())
							{
								set.setObject(j, null);
								keepAliveSet.setObject("" + index, null);
							}
							else
							{
								String addr = SocketHandler.getHostAddress(socket.getInetAddress());
								int portTmp = socket.getPort();
								if ((host.equals(addr) && port == portTmp) || host.length() == 0)
								{
									long keepAlive = keepAliveSet.getLong("" + index);
									if (System.currentTimeMillis() - keepAlive > 1000L * connTimeout)
									{
										set.setObject(j, null);
										keepAliveSet.setObject("" + index, null);
										if (socketClose && socket != null){try{socket.close();}catch(Exception e){}}
										continue;
									}
								}
								cnt++;
							}
						}
					}
					if (cnt == 0)
					{
						info.setObject("SOCKET", null);
						info.setObject("LAST_MODIFIED", null);
					}
				}
				if (Statics.stdout) System.out.println("#removeRelayNotConnect recvId=" + recvId + " host=" + host + " port=" + port);
			}
			catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		}
	}
	public static void timeoutRelayNotConnectList()
	{
		try
		{
			synchronized(relayNotConnectList)
			{
				List removeList = new ArrayList();
				for(Iterator ite = relayNotConnectList.keySet().iterator();ite.hasNext();)
				{
					String recvId = (String)ite.next();
					DataSet info = (DataSet)relayNotConnectList.get(recvId);
					boolean isConnected = info.getString("CONNECTED").equals("true");
					int connTimeout = info.getInteger("CONN_TIMEOUT");
					if (isConnected && info.getObject("ID_LIST") != null)
					{
						removeList.add(recvId);
						continue;
					}
					if (info.getObject("SOCKET") == null)
					{
						long keepAlive = info.getLong("LAST_MODIFIED");
						if (System.currentTimeMillis() - keepAlive > 1000L * connTimeout) removeList.add(recvId);
						continue;
					}
					DataSet set = (DataSet)info.getObject("SOCKET");
					DataSet keepAliveSet = (DataSet)info.getObject("LAST_MODIFIED");
					
					int cnt = 0;
					for(int j = 0; j < set.getSize(); j++)
					{
						if (set.getObject(j) != null)
						{
							int index = Util.toInteger(set.getKey(j));
							if (((Socket)set.getObject(j)).isClosed())
							{
								set.setObject(j, null);
								keepAliveSet.setObject("" + index, null);
							}
							else
							{
								long keepAlive = keepAliveSet.getLong("" + index);
								if (System.currentTimeMillis() - keepAlive > 1000L * connTimeout)
								{
									set.setObject(j, null);
									keepAliveSet.setObject("" + index, null);
								}
								else cnt++;
							}
						}
					}
					if (cnt == 0)
					{
						info.setObject("SOCKET", null);
						info.setObject("LAST_MODIFIED", null);
						removeList.add(recvId);
					}
				}
				for(int j = 0; j < removeList.size(); j++)
				{
					String recvId = (String)removeList.get(j);
					relayNotConnectList.remove(recvId);
				}
			}
			if (Statics.stdout) System.out.println("#relayNotConnectList " + relayNotConnectList);
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
	}

	public static List getRelaySocketConnList()
	{
		List list = new ArrayList();
		try
		{
			// all list
			DataSet allList = new DataSet();
			synchronized(relaySocketInfoList)
			{
				for(Iterator ite = relaySocketInfoList.keySet().iterator();ite.hasNext();)
				{
					String messageId = (String)ite.next();
					if (messageId == null) continue;
					DataSet params = (DataSet)relaySocketInfoList.get(messageId);
					String keyword = params.getString("KEYWORD");
					Message message = new Message(messageId);
					String recvId = message.recvId;
					String timestampText = "";
					if (message.timestamp > 0) timestampText = Util.formatDate2(message.timestamp);

					DataSet data = new DataSet();
					data.setString("SOCKET_TYPE", message.socketType);
					data.setString("PROTOCOL", message.protocolType);
					data.setString("ID", message.id);
					data.setString("RECV_ID", recvId);
					data.setString("HOST", message.host);
					if (message.port > 0) data.setInteger("PORT", message.port);
					data.setString("DEST_HOST", message.destHost);
					if (message.destPort > 0) data.setInteger("DEST_PORT", message.destPort);
					data.setString("TIMESTAMP", timestampText);
					if (message.count > 0) data.setInteger("COUNT", message.count);
					data.setString("KEYWORD", keyword);
					data.setLong("INPUT_CLOSE", params.getLong("INPUT_CLOSE"));
					data.setLong("OUTPUT_CLOSE", params.getLong("OUTPUT_CLOSE"));
					data.setLong("LAST_MODIFIED", params.getLong("LAST_MODIFIED"));
					allList.setDataSet("" + allList.getSize(), data);
				}
			}
			synchronized(relayConnPoolList)
			{
				for(Iterator ite = relayConnPoolList.keySet().iterator();ite.hasNext();)
				{
					String key = (String)ite.next();
					List poolList = (List)relayConnPoolList.get(key);
					int size = poolList.size();
					for(int j = 0; j < size; j++)
					{
						DataSet params = (DataSet)poolList.get(j);
						allList.setDataSet("" + allList.getSize(), params);
					}
				}
			}
			
			List controllerList = RelayControllerManager.getRelayCtrlList();
			for(int j = 0; j < controllerList.size(); j++)
			{
				RelayController controller = (RelayController)controllerList.get(j);
				int relayNo = controller.getRelayNo();
				int count = controller.getCount();
				int errorCount = controller.getErrorCount();
				boolean isBusy = controller.isBusy();
				boolean isClosed = controller.isClosed();
				DataSet relayInfo = SocketManager.getRelayInfo(relayNo);
				if (relayInfo == null || errorCount > 0 || isBusy || isClosed) continue;
				String host = relayInfo.getString("HOST");
				int port = relayInfo.getInteger("PORT");
				
				String serverId = Statics.conf.getString("SERVER_CONF", "ID");
				DataSet conn = new DataSet();
				conn.setString("SOCKET_TYPE", "ctrl");
				conn.setString("ID", serverId);
				conn.setInteger("COUNT", count);
				conn.setString("HOST", host);
				conn.setInteger("PORT", port);
				conn.setLong("LAST_MODIFIED", controller.getConnectedDate());
				allList.setDataSet("" + allList.getSize(), conn);
			}
			
			// sort
			for(int j = 0; j < allList.getSize(); j++)
			{
				DataSet data = allList.getDataSet(j);
				String socketType = data.getString("SOCKET_TYPE");
				String protocolType = data.getString("PROTOCOL");
				String id = data.getString("ID");
				int count = data.getInteger("COUNT");
				String host = data.getString("HOST");
				int port = data.getInteger("PORT");
				String destHost = data.getString("DEST_HOST");
				int destPort = data.getInteger("DEST_PORT");
				String key = protocolType + "\t" + id + "\t" + Util.formatNumber(count,5) + "\t" + host + "\t" + Util.formatNumber(port,5) + "\t" + destHost + "\t" + Util.formatNumber(destPort,5) + "\t" + socketType;
				
				int index = -1;
				for(int k = 0; k < list.size(); k++)
				{
					DataSet tmp = (DataSet)list.get(k);
					String socketTypeTmp = tmp.getString("SOCKET_TYPE");
					String protocolTypeTmp = tmp.getString("PROTOCOL");
					String idTmp = tmp.getString("ID");
					int countTmp = tmp.getInteger("COUNT");
					String hostTmp = tmp.getString("HOST");
					int portTmp = tmp.getInteger("PORT");
					String destHostTmp = tmp.getString("DEST_HOST");
					int destPortTmp = tmp.getInteger("DEST_PORT");
					String keyTmp = protocolTypeTmp + "\t" + idTmp + "\t" + Util.formatNumber(countTmp,5) + "\t" + hostTmp + "\t" + Util.formatNumber(portTmp,5) + "\t" + destHostTmp + "\t" + Util.formatNumber(destPortTmp,5) + "\t" + socketTypeTmp;

					if (keyTmp.compareTo(key) > 0)
					{
						index = k;
						break;
					}
				}
				
				if (index == -1) list.add(data);
				else list.add(index, data);
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return list;
	}

	public static Message getRelaySocketMessgeid(String host, int port, String destHost, int destPort)
	{
		Message message = null;
		try
		{
			synchronized(relaySocketInfoList)
			{
				for(Iterator ite = relaySocketInfoList.keySet().iterator();ite.hasNext();)
				{
					String messageId = (String)ite.next();
					if (messageId == null) continue;
					Message msg = new Message(messageId);
					if (msg.host.equals(host) && msg.port == port && msg.destHost.equals(destHost) && msg.destPort == destPort)
					{
						message = msg;
						break;
					}
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return message;
	}

	public static Message getRelaySocketMessgeid(String messageIdChecksum)
	{
		Message message = null;
		try
		{
			synchronized(relaySocketInfoList)
			{
				for(Iterator ite = relaySocketInfoList.keySet().iterator();ite.hasNext();)
				{
					String messageId = (String)ite.next();
					if (messageId == null) continue;
					Message msg = new Message(messageId);
					int port = msg.port;
					String random = msg.random;
					String value = Util.toHex(Encrypt.generateSha256("" + port + "_" + random));
					if (messageIdChecksum.equals(value))
					{
						message = msg;
						break;
					}
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return message;
	}
	
	public static DataSet getRelayConnPool(String id, int index)
	{
		DataSet params = null;
		try
		{
			synchronized(relayConnPoolList)
			{
				while(true)
				{
					String key = id + ((index > 0) ? (":" + index) : "");
					List list = (List)relayConnPoolList.get(key);
					if (list == null || list.size() == 0) return null;
					params = (DataSet)list.remove(0);
					if (list.size() == 0) relayConnPoolList.remove(key);
					if (!((Socket)params.getObject("SOCKET")).isClosed()) break;
					params = null;
					if (Statics.stdout) System.out.println("#getRelayConnPool: socket is closed " + params);
				}
			}
			if (Statics.stdout) System.out.println("#countRelayConnPool get=" + countRelayConnPool());
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return params;
	}

	public static void addRelayConnPool(String id, int index, DataSet params)
	{
		try
		{
			synchronized(relayConnPoolList)
			{
				String key = id + ((index > 0) ? (":" + index) : "");
				List list = (List)relayConnPoolList.get(key);
				if (list == null)
				{
					list = new ArrayList();
					relayConnPoolList.put(key, list);
				}
				list.add(params);
				if (Statics.stdout)
				{
					for(int j = 0; j < list.size(); j++)
					{
						System.out.println("#addRelayConnPool: " + id + ":" + index + "[" + j + "]=" + ((DataSet)list.get(j)).getObject("SOCKET"));
					}
				}
			}
			if (Statics.stdout) System.out.println("#countRelayConnPool add=" + countRelayConnPool());
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
	}
	
	public static void addRelayConnPool(String id, String host, int port, int connTimeout, Socket socket)
	{
		try
		{
			synchronized(relayConnPoolList)
			{
				List list = (List)relayConnPoolList.get(id);
				DataSet params = null;
				if (list != null)
				{
					for(int j = 0; j < list.size(); j++)
					{
						DataSet tmp = (DataSet)list.get(list.size() - j - 1);
						String hostTmp = tmp.getString("HOST");
						int portTmp = tmp.getInteger("PORT");
						if (hostTmp.equals(host) && portTmp == port)
						{
							params = tmp;
							break;
						}
					}
				}
				else
				{
					list = new ArrayList();
					relayConnPoolList.put(id, list);
				}
				
				if (params == null)
				{
					params = new DataSet();
					params.setString("SOCKET_TYPE","send");
					params.setString("ID",id);
					params.setString("HOST",host);
					params.setInteger("PORT",port);
					list.add(params);
				}
				params.setString("POOL", "true");
				params.setInteger("COUNT", connTimeout);
				params.setLong("LAST_MODIFIED", System.currentTimeMillis());
				
				int index = 0;
				while(true)
				{
					if (params.getObject("SOCKET_" + index) == null)
					{
						params.setObject("SOCKET_" + index, socket);
						break;
					}
					if (((Socket)params.getObject("SOCKET_" + index)).equals(socket)) break;
					index++;
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
	}

	public static DataSet removeRelayConnPool(String id, int timeout, String host, int port)
	{
		DataSet params = null;
		try
		{
			synchronized(relayConnPoolList)
			{
				String key = id + ((timeout > 0) ? (":" + timeout) : "");
				List list = (List)relayConnPoolList.get(key);
				if (list != null)
				{
					for(int j = 0; j < list.size(); j++)
					{
						DataSet tmp = (DataSet)list.get(j);
						String hostTmp = tmp.getString("HOST");
						int portTmp = tmp.getInteger("PORT");
						if (hostTmp.equals(host) && portTmp == port)
						{
							list.remove(j);
							params = tmp;
							break;
						}
					}
					if (list.size() == 0) relayConnPoolList.remove(key);
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return params;
	}
	public static int countRelayConnPool(){return countRelayConnPool(null, 0);}
	public static int countRelayConnPool(String id, int timeout)
	{
		int cnt = 0;
		try
		{
			synchronized(relayConnPoolList)
			{
				if (id == null || id.length() == 0)
				{
					List list = new ArrayList();
					for(Iterator ite = relayConnPoolList.keySet().iterator();ite.hasNext();)
					{
						String key = (String)ite.next();
						List tmp = (List)relayConnPoolList.get(key);
						if (tmp == null) continue;
						cnt += tmp.size();
					}
				}
				else
				{
					String key = id + ((timeout > 0) ? (":" + timeout) : "");
					if (relayConnPoolList.get(key) != null) cnt = ((List)relayConnPoolList.get(key)).size();
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return cnt;
	}
	private static void removeTimeoutRelayConnPool()
	{
		try
		{
			int poolTimeout = Statics.conf.getInteger("SERVER_CONF", "POOL_TIMEOUT");
			if (poolTimeout == 0) poolTimeout = 180;
			synchronized(relayConnPoolList)
			{
				List removeList = new ArrayList();
				for(Iterator ite = relayConnPoolList.keySet().iterator();ite.hasNext();)
				{
					String key = (String)ite.next();
					List list = (List)relayConnPoolList.get(key);
					if (list == null) continue;
					int size = list.size();
					for(int j = 0; j < size; j++)
					{
						int index = size - j - 1;
						DataSet params = (DataSet)list.get(index);
						Socket socket = (Socket)params.getObject("SOCKET");
						InputStream input = (InputStream)params.getObject("INPUT");
						OutputStream output = (OutputStream)params.getObject("OUTPUT");
						long lastModified = params.getLong("LAST_MODIFIED");
						if ((socket != null && socket.isClosed()) || (System.currentTimeMillis() - lastModified > 1000L * poolTimeout))
						{
							list.remove(index);
							if (Statics.stdout) System.out.println("#removeTimeoutRelayConnPool: " + params);
							try{if (input != null) input.close();}catch(Exception e){}
							try{if (output != null) output.close();}catch(Exception e){}
							try{if (socket != null) socket.close();}catch(Exception e){}
							
							// all sockets
							for(int k = 0; params.getObject("SOCKET_" + k) != null; k++)
							{
								Socket tmp = (Socket)params.getObject("SOCKET_" + k);
								try
								{
									tmp.getInputStream();
									tmp.close();
								}
								catch(Exception e){}
							}
						}
					}
					if (list.size() == 0) removeList.add(key);
				}
				for(int j = 0; j < removeList.size(); j++)
				{
					String key = (String)removeList.get(j);
					relayConnPoolList.remove(key);
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
	}

	/**
	 * add relay socket info proxy to host
	 */
	public static DataSet addRelaySocketInfoProxyToHost(String socketType, String messageId, Socket socket, InputStream input, OutputStream output) throws IOException
	{
		return addRelaySocketInfo(socketType, messageId, socket, input, output, null, null, null, null, null, null, null, null, null);
	}
	/**
	 * add relay socket info proxy to relay
	 */	
	public static DataSet addRelaySocketInfoProxyToRelay(String socketType, String messageId, Socket socket, InputStream input, OutputStream output) throws IOException
	{
		return addRelaySocketInfo(socketType, messageId, socket, input, output, null, null, null, null, null, null, null, null, null);
	}
	/**
	 * add relay socket info relayCtrl to recv
	 */	
	public static DataSet addRelaySocketInfoRelayCtrlToRecv(String socketType, String messageId, Socket socket, InputStream input, OutputStream output, String oneTime, String keyword, String ctrlId, String publicKey, String secretKey, String iv, String secretKeyP, String ivP, String version) throws IOException
	{
		return addRelaySocketInfo(socketType, messageId, socket, input, output, oneTime, keyword, ctrlId, publicKey, secretKey, iv, secretKeyP, ivP, version);
	}
	/**
	 * add relay socket info relay from proxy
	 */
	public static DataSet addRelaySocketInfoRelayFromProxy(String socketType, String messageId, Socket socket, InputStream input, OutputStream output) throws IOException
	{
		return addRelaySocketInfo(socketType, messageId, socket, input, output, null, null, null, null, null, null, null, null, null);
	}
	/**
	 * add relay socket info, or update the existing one
	 */
	private static DataSet addRelaySocketInfo(String socketType, String messageId, Socket socket, InputStream input, OutputStream output, String oneTime, String keyword, String ctrlId, String publicKey, String secretKey, String iv, String secretKeyP, String ivP, String version) throws IOException
	{
		DataSet params = null;
		synchronized(relaySocketInfoList)
		{
			new Message(messageId);
			if (relaySocketInfoList.get(messageId) == null)
			{
				params = RelayConnection.newRelaySocketInfo(socketType, messageId, socket, input, output);
				if (oneTime != null && oneTime.length() > 0) params.setString("ONETIME", oneTime);
				if (keyword != null && keyword.length() > 0) params.setString("KEYWORD", keyword);
				if (ctrlId != null && ctrlId.length() > 0) params.setString("CTRL_ID", ctrlId);
				if (publicKey != null && publicKey.length() > 0) params.setString("PUBLIC_KEY", publicKey);
				if (secretKey != null && secretKey.length() > 0) params.setString("SECRET_KEY", secretKey);
				if (iv != null && iv.length() > 0) params.setString("IV", iv);
				if (secretKeyP != null && secretKeyP.length() > 0) params.setString("SECRET_KEY_P", secretKeyP);
				if (ivP != null && ivP.length() > 0) params.setString("IV_P", ivP);
				if (version != null && version.length() > 0) params.setString("VERSION", version);
				relaySocketInfoList.put(messageId, params);
				relaySocketInfoList.notifyAll();
				return params;
			}
			params = (DataSet)relaySocketInfoList.get(messageId);
		}
		synchronized(params)
		{
			if (oneTime != null && oneTime.length() > 0) params.setString("ONETIME", oneTime);
			if (keyword != null && keyword.length() > 0) params.setString("KEYWORD", keyword);
			if (ctrlId != null && ctrlId.length() > 0) params.setString("CTRL_ID", ctrlId);
			RelayConnection.updateRelaySocketInfo(params, socket, input, output);
		}
		return params;
	}

	public static void removeRelaySocketInfo(String messageId, boolean closeInput)
	{
		DataSet params = null;
		try
		{
			synchronized(relaySocketInfoList)
			{
				params = (DataSet)relaySocketInfoList.remove(messageId);
				if (Statics.stdout) System.out.println("#REMOVE=" + messageId);
			}
			if (closeInput && params != null)
			{
				if (Statics.stdout) System.out.println("#CLOSE=" + params);
				RelayConnection.closeRelaySocketInfo(params);
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
	}
	
	public static String getRecvMessageId(String socketSendMessageId)
	{
		String socketRecvMessageId = null;
		try
		{
			Message socketSend = new Message(socketSendMessageId);
			if (!socketSend.socketType.equals("send")) throw new IOException("it is not SEND. " + socketSendMessageId);
			socketRecvMessageId = Message.createRecvMessageId(socketSend.protocolType, socketSend.timestamp, socketSend.random, socketSend.id, socketSend.host, socketSend.port, socketSend.recvId, socketSend.destHost, socketSend.destPort, socketSend.connAttr);
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return socketRecvMessageId;
	}
	
	public static String getSendMessageId(String socketRecvMessageId)
	{
		String socketSendMessageId = null;
		try
		{
			Message socketRecv = new Message(socketRecvMessageId);
			if (!socketRecv.socketType.equals("recv")) throw new IOException("it is not RECV. " + socketRecvMessageId);
			socketSendMessageId = Message.createSendMessageId(socketRecv.protocolType, socketRecv.timestamp, socketRecv.random, socketRecv.id, socketRecv.host, socketRecv.port, socketRecv.recvId, socketRecv.destHost, socketRecv.destPort, socketRecv.connAttr);
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return socketSendMessageId;
	}
	
	public static DataSet getRelaySocketInfo(String messageId, boolean removeFlag)
	{
		try
		{
			int readTimeout = Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");
			long currentTime = System.currentTimeMillis();
			while(true)
			{
				synchronized(relaySocketInfoList)
				{
					if (relaySocketInfoList.get(messageId) != null)
					{
						return (DataSet)relaySocketInfoList.get(messageId);
					}
					else if (!removeFlag) return null;
					else if (System.currentTimeMillis() - currentTime > (1000L * readTimeout)) return null;
					else
					{
						try
						{
							relaySocketInfoList.wait(1000);
						}
						catch(Exception e)
						{
							if (Statics.stdout) e.printStackTrace();
							if (Statics.shutdown) return null;
						}
					}
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return null;
	}

	public static void resetCheckInterval()
	{
		if (relaySocketChecker != null) relaySocketChecker.reset();
	}
	
	public static boolean waitFor()
	{
		try
		{
			if (Statics.stdout) System.out.println("RelaySocketManager.waitFor: SocketManager START");
			for(int j = 0; j < 60; j++)
			{
				if (relaySocketChecker == null) return true;
				else
				{
					try{Thread.currentThread().sleep(1000);}catch(Exception e){if (Statics.stdout) e.printStackTrace();}
				}
			}
			if (Statics.stdout) System.out.println("RelaySocketManager.waitFor: SocketManager END");
		}
		catch(Exception e){e.printStackTrace();}
		return false;
	}
	
	public static int countSendRelaySocket()
	{
		int cnt = 0;
		try
		{
			synchronized(relaySocketInfoList)
			{
				for(Iterator ite = relaySocketInfoList.keySet().iterator();ite.hasNext();)
				{
					String messageId = (String)ite.next();
					if (messageId == null) continue;
					if (messageId.indexOf("send") == -1) continue;
					if (messageId.startsWith("tcp_send") || messageId.startsWith("udp_send")) cnt++;
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return cnt;
	}
	public static int countRecvRelaySocket()
	{
		int cnt = 0;
		try
		{
			synchronized(relaySocketInfoList)
			{
				for(Iterator ite = relaySocketInfoList.keySet().iterator();ite.hasNext();)
				{
					String messageId = (String)ite.next();
					if (messageId == null) continue;
					if (messageId.startsWith("tcp_recv") || messageId.startsWith("udp_recv")) cnt++;
				}
			}
		}
		catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		return cnt;
	}
	
	public static int getKeywordResetInterval()
	{
		int interval = Statics.conf.getInteger("SERVER_CONF", "AUTH_KEY_REFRESH_INTERVAL");
		if (interval == 0) interval = 300;
		return interval;
	}
	public static void cacheSessionTicket(String host, int port, String masterSecret, String inText,
	String outText, String ticketExtensions, String ticketId) throws Exception
	{
		String randomText = generatePreSharedKey(masterSecret, inText, outText, ticketId);
		int interval = getKeywordResetInterval();
		long expire = System.currentTimeMillis() + 1000L * interval;
		String[] ticketInfo = new String[]{ticketExtensions,ticketId,randomText,"" + expire};
		synchronized(sessionTicketList){sessionTicketList.putIfAbsent(host + ":" + port, ticketInfo);}
	}
	public static String[] getSessionTicket(String host, int port)
	{
		String[] ticketInfo = null;
		synchronized(sessionTicketList){ticketInfo = (String[])sessionTicketList.get(host + ":" + port);}
		if (ticketInfo == null) return new String[]{"","","",""};
		return ticketInfo;
	}
	public static String[] negotiateRelayHandshake(int relayNo, String host, int port, InputStream input, OutputStream output, String ticketExtensions, String ticketId, boolean recv, String cidValue, String recvId) throws Exception
	{
		try
		{
			// outText holds what was sent, inText what was received (handshake transcript)
			StringBuffer outText = new StringBuffer();
			String[] keyPair = Crypto.generateKeyPairECDH();
			String privateKey = keyPair[0];
			String publicKey = keyPair[1];

			// ClientHello = version + random + KeyShare(publicKey) + session ticket
			String version = Statics.conf.getString("SERVER_CONF", "VERSION");
			String versionText = Crypto.createValue(version + SocketManager.getOsType());
			String randomText = Crypto.createValue(Util.toText(Crypto.random()));
			String publicKeyText = Crypto.createValue(publicKey);
			if (ticketExtensions == null) ticketExtensions = "";
			String ticketExtensionsText = Crypto.createValue(ticketExtensions);
			if (ticketId == null) ticketId = "";
			String ticketIdText = Crypto.createValue(ticketId);
			String clientHello = versionText + randomText + publicKeyText + ticketExtensionsText + ticketIdText;
			outText.append(clientHello);
			// the cid value is sent but not added to the transcript
			if (recv)
			{
				if (cidValue == null) cidValue = "";
				String cidValueText = Crypto.createValue(cidValue);
				clientHello += cidValueText;
			}
			String msgType = new String(new char[]{'\u0001'});
			IOHandler.write(output, msgType + clientHello);

			StringBuffer inText = new StringBuffer();
			int handshakeMsgType = input.read();
			if (handshakeMsgType != 2 && handshakeMsgType != 4) throw new IOException("invalid msgType " + handshakeMsgType + " expected: " + 2);
			
			Crypto.readText(input, inText);
			
			// KeyShare
			String serverPublicKeyText = Crypto.readText(input, inText);
			
			// slice message
			String serverHelloMessage = inText.toString();
			String clientHelloMessage = outText.toString();
			
			String[] keySchedule = generateKeySchedule(privateKey, serverPublicKeyText, serverHelloMessage, clientHelloMessage, host, port);
			String masterSecret = keySchedule[1];
			String HS_SERVER_KEY = keySchedule[2];
			String HS_SERVER_IV = keySchedule[3];
			String S_FNISHED_KEY = keySchedule[4];
			String HS_CLIENT_KEY = keySchedule[5];
			String HS_CLIENT_IV = keySchedule[6];
			String C_FNISHED_KEY = keySchedule[7];
			if (recv)
			{
				String[] secrets = generateSecretKeysForRelay(masterSecret, serverHelloMessage, clientHelloMessage);
				String D_CLIENT_KEY = secrets[0];
				String D_CLIENT_IV = secrets[1];
				String D_SERVER_KEY = secrets[2];
				String D_SERVER_IV = secrets[3];
				return new String[]{D_CLIENT_KEY,D_CLIENT_IV,D_SERVER_KEY,D_SERVER_IV,privateKey,publicKey};
			}
			
			String relayNoS = Util.formatNumber(relayNo, 2);
			
			String handshakeMsg = "";
			if (handshakeMsgType == 2)
			{
				// certificates, signature type and handshake signature
				String serverHelloMsg = Encrypt.decodeAes(HS_SERVER_KEY, HS_SERVER_IV, Crypto.readText(input, inText));
				ByteArrayInputStream serverHelloInput = new ByteArrayInputStream(serverHelloMsg.getBytes("ISO8859_1"));
				String publicCertificates = Crypto.readText(serverHelloInput, null);
				int signType = Crypto.readInteger(serverHelloInput, null);
				String signature = Crypto.readText(serverHelloInput, null);
				
				ByteArrayInputStream certificateInput = new ByteArrayInputStream(publicCertificates.getBytes("ISO8859_1"));
				X509Certificate[] certificates = new X509Certificate[3];
				String serverPublicKey = "";
				for(int j = 0; j < certificates.length; j++)
				{
					String publicCertificate = Crypto.readText(certificateInput, null);
					if (publicCertificate.length() == 0) break;
					certificates[j] = CAPublicKeys.parseX509Certificate(publicCertificate.getBytes("ISO8859_1"));
					if (j == 0) serverPublicKey = new String(((X509Certificate)certificates[j]).getPublicKey().getEncoded(),"ISO8859_1");
				}
				SocketManager.checkServerTrusted(certificates);
				
				// verify handshake
				if (!Crypto.verify(signature, serverPublicKey, clientHelloMessage + serverHelloMessage, signType)) throw new IOException("invalid handshake signature");
				
				// Certificate = signature + id + authorized keyword
				String signConf = Statics.conf.getString("RELAY_CONF_" + relayNoS, "PRIVATE_KEY");
				String id = Statics.conf.getString("SERVER_CONF", "ID");
				String idText = Crypto.createValue(id);
				String sign1 = Crypto.createValue(Crypto.sign(Util.toText(signConf), serverPublicKeyText, publicKey, id));
				String authKeywordSend;
				if (recvId != null && recvId.length() > 0)
				{
					authKeywordSend = Statics.conf.getString("RELAY_CONF_" + recvId, "AUTHORIZED_KEYWORD_" + relayNoS);
				}
				else
				{
					authKeywordSend = Statics.conf.getString("RELAY_CONF_" + relayNoS, "AUTHORIZED_KEYWORD");
				}
				String authKeywordSendText = Crypto.createValue(authKeywordSend);
				String sendText = Crypto.createValue(Encrypt.encodeAes(HS_CLIENT_KEY, HS_CLIENT_IV, sign1 + idText + authKeywordSendText));
				
				outText.append(sendText);
				msgType = new String(new char[]{'\u0003'});
				IOHandler.write(output, msgType + sendText);
				
				// slice message
				serverHelloMessage = inText.toString();
				clientHelloMessage = outText.toString();
				
				handshakeMsgType = input.read();
				handshakeMsg = Encrypt.decodeAes(HS_SERVER_KEY, HS_SERVER_IV, Crypto.readText(input, inText));
				if (handshakeMsgType != 4) throw new IOException(handshakeMsg);
			}
			else if (handshakeMsgType == 4)
			{
				// an abbreviated handshake is only valid for a resumed session
				if (!"true".equals(keySchedule[0])) throw new IOException("invalid msgType " + handshakeMsgType + " expected: " + 2);
				handshakeMsg = Encrypt.decodeAes(HS_SERVER_KEY, HS_SERVER_IV, Crypto.readText(input, inText));
			}
			
			ByteArrayInputStream controlInput = new ByteArrayInputStream(handshakeMsg.getBytes("ISO8859_1"));
			String handshakeVerified = Crypto.readText(controlInput, null);
			String contractStatus = Crypto.readText(controlInput, null);
			String authKeywordRecv = Crypto.readText(controlInput, null);
			
			// get new Session Ticket
			String newSessionTicketExtensions = Crypto.readText(input, null);
			String newSessionTicketId = Crypto.readText(input, null);

			// verify the server's Finished
			String verifyData = generateVerifyData(S_FNISHED_KEY, serverHelloMessage, clientHelloMessage);
			if (!handshakeVerified.equals(verifyData)) throw new IOException("invalid verifyData");

			synchronized(Statics.mutex)
			{
				DataSet conf = SocketManager.newConfig();
				boolean modified = false;
				String authKeywordRecv2 = "";
				String phrase = "";
				if (recvId != null && recvId.length() > 0)
				{
					authKeywordRecv2 = conf.getString("RELAY_CONF_" + recvId, "AUTHORIZED_KEYWORD_" + relayNoS);
					phrase = conf.getString("RELAY_CONF_" + recvId, "PHRASE_" + relayNoS);
				}
				else
				{
					authKeywordRecv2 = conf.getString("RELAY_CONF_" + relayNoS, "AUTHORIZED_KEYWORD");
					phrase = conf.getString("RELAY_CONF_" + relayNoS, "PHRASE");
				}
				
				if (authKeywordRecv.length() > 0 && !authKeywordRecv2.equals(authKeywordRecv))
				{
					if (Statics.stdout) System.out.println("##### AUTHORIZED_KEYWORD REFRESH relayNoS=" + relayNoS + " recvId=" + recvId);
					SocketManager.setAuthorizedKeywordRecv(conf, phrase, authKeywordRecv);
					SocketManager.setAuthorizedKeywordSend(conf, phrase, authKeywordRecv);
					modified = true;
				}
				if (!Statics.conf.getString("SERVER_CONF", "CONTRACT_STATUS").equals(contractStatus) && contractStatus.length() > 0)
				{
					conf.setString("SERVER_CONF", "CONTRACT_STATUS", contractStatus);
					ContractHandler.setContractStatus(Util.toInteger(relayNoS), contractStatus, conf);
					modified = true;
				}
				if (modified) SocketManager.updateConfig(conf);
			}
			
			// cache session ticket
			cacheSessionTicket(host, port, masterSecret, serverHelloMessage, clientHelloMessage, newSessionTicketExtensions, newSessionTicketId);
			
			serverHelloMessage = inText.toString();
			clientHelloMessage = outText.toString();

			// client Finished
			verifyData = generateVerifyData(C_FNISHED_KEY, serverHelloMessage, clientHelloMessage);
			String verifyDataText = Crypto.createValue(verifyData);
			verifyDataText = Crypto.createValue(Encrypt.encodeAes(HS_CLIENT_KEY, HS_CLIENT_IV, verifyDataText));
						
			outText.append(verifyDataText);
			msgType = new String(new char[]{'\u0005'});
			IOHandler.write(output, msgType + verifyDataText);

			String[] secrets = generateSecretKeysForRelay(masterSecret, serverHelloMessage, clientHelloMessage);
			String D_CLIENT_KEY = secrets[0];
			String D_CLIENT_IV = secrets[1];
			String D_SERVER_KEY = secrets[2];
			String D_SERVER_IV = secrets[3];
			return new String[]{D_CLIENT_KEY,D_CLIENT_IV,D_SERVER_KEY,D_SERVER_IV,privateKey,publicKey};
		} catch(Exception e) {
			if (Statics.stdout) e.printStackTrace();
			throw e;
		}
	}

	/// generate pre shared key
	private static String generatePreSharedKey(String masterSecret, String inText, String outText, String ticketId) throws Exception
	{
		String method = "sha256";
		int length = 32;
		String added = Crypto.Derive_Secret(masterSecret, "res master", outText + inText, length, method);
		return Crypto.HKDF_Expand_Label(added, "key", ticketId, length, method);
	}

	/// generate key schedule
	public static String[] generateKeySchedule(String privateKey, String remotePublicKey, String inText, String outText, String serverName, int port) throws Exception
	{
		String method = "sha256";
		int length = 32; // 256 / 8;
		int length2 = 16; // 128 / 8;

		// 早期シークレット鍵作成
		// Early Secret（セッション再開時に利用される）
		String ticketExtensions = new String(new char[1]);
		String ticketId = new String(new char[length]);
		
		boolean resumeSession = false;
		synchronized(sessionTicketList)
		{
			String[] ticketInfo = (String[])sessionTicketList.get(serverName + ":" + port);
			if (ticketInfo != null && outText.endsWith(Crypto.createValue(ticketInfo[1])))
			{
				// check timeout
				long expire = Util.toLong(ticketInfo[3]);
				if (System.currentTimeMillis() < expire)
				{
					ticketExtensions = ticketInfo[1];
					ticketId = ticketInfo[2];
					resumeSession = true;
				}
				else sessionTicketList.remove(serverName + ":" + port);
			}
		}

		String earlySecret = Crypto.HKDF_Extract(ticketExtensions, ticketId, method);
		// 事前共有鍵導出シークレット
		// Derived-Secret(for：Early Secret) 
		String resumptionSecret = Crypto.Derive_Secret(earlySecret, "derived", "", length, method);

		// 共有鍵交換
		// DH Shared Secret（DH法による共通鍵作成）
		String randomText = Crypto.generateSecretKeyECDH(privateKey, remotePublicKey);
		// ハンドシェイク共有鍵作成
		String handshakeSecret = Crypto.HKDF_Extract(resumptionSecret, randomText, method);

		// サーバ用共通情報作成
		// Hello（Server）
		String HS_TRAFFIC_SERVER = Crypto.Derive_Secret(handshakeSecret, "s hs traffic", outText + inText, length, method);
		// Server用Key作成
		String HS_SERVER_KEY = Crypto.HKDF_Expand_Label(HS_TRAFFIC_SERVER, "key", "", length, method);
		// Server用IV作成
		String HS_SERVER_IV = Crypto.HKDF_Expand_Label(HS_TRAFFIC_SERVER, "iv", "", length2, method);
		// Server用Finished鍵作成
		String S_FNISHED_KEY = Crypto.HKDF_Expand_Label(HS_TRAFFIC_SERVER, "finished", "", length, method);

		// クライアント用共通情報作成
		// Hello（Client）
		String HS_TRAFFIC_CLIENT = Crypto.Derive_Secret(handshakeSecret, "c hs traffic", outText + inText, length, method);
		// Client用Key作成
		String HS_CLIENT_KEY = Crypto.HKDF_Expand_Label(HS_TRAFFIC_CLIENT, "key", "", length, method);
		// Client用IV作成
		String HS_CLIENT_IV = Crypto.HKDF_Expand_Label(HS_TRAFFIC_CLIENT, "iv", "", length2, method);
		// Client用Finished鍵作成
		String C_FNISHED_KEY = Crypto.HKDF_Expand_Label(HS_TRAFFIC_CLIENT, "finished", "", length, method);
		
		// マスタシークレット鍵作成
		// Master Secret
		String masterSecret = Crypto.Derive_Secret(handshakeSecret, "derived", "", length, method);
		masterSecret = Crypto.HKDF_Extract(masterSecret, ticketId, method);

		return new String[]{"" + resumeSession, masterSecret, HS_SERVER_KEY, HS_SERVER_IV, S_FNISHED_KEY, HS_CLIENT_KEY, HS_CLIENT_IV, C_FNISHED_KEY};
	}
	
	/// generate secret key for relay
	public static String[] generateSecretKeysForRelay(String masterSecret, String inText, String outText) throws Exception
	{
		String method = "sha256";
		int length = 32; // 256 / 8;
		int length2 = 16; // 128 / 8;

		// ---------------------------------------------
		// 収集のリレー用鍵生成
		// ---------------------------------------------
		// サーバ用共通情報作成
		// Application traffic（Server）
		String AP_TRAFFIC_SERVER = Crypto.Derive_Secret(masterSecret, "s ap traffic", outText + inText, length, method);
		// Server用Key作成
		String AP_SERVER_KEY = Crypto.HKDF_Expand_Label(AP_TRAFFIC_SERVER, "key", "", length, method);
		// Server用IV作成
		String AP_SERVER_IV = Crypto.HKDF_Expand_Label(AP_TRAFFIC_SERVER, "iv", "", length2, method);

		// クライアント用共通情報作成
		// Application traffic（Client）
		String AP_TRAFFIC_CLIENT = Crypto.Derive_Secret(masterSecret, "c ap traffic", outText + inText, length, method);
		// Client用Key作成
		String AP_CLIENT_KEY = Crypto.HKDF_Expand_Label(AP_TRAFFIC_CLIENT, "key", "", length, method);
		// Client用IV作成
		String AP_CLIENT_IV = Crypto.HKDF_Expand_Label(AP_TRAFFIC_CLIENT, "iv", "", length2, method);

		return new String[]{AP_SERVER_KEY, AP_SERVER_IV, AP_CLIENT_KEY, AP_CLIENT_IV};
	}

	/// generate secret key for p2p
	public static String[] generateSecretKeysForP2p(String privateKey, String remotePublicKey, String inText) throws Exception
	{
		String method = "sha256";
		int length = 256 / 8;

		String ticketExtensions = new String(new char[1]);
		String ticketId = new String(new char[length]);
		String earlySecret = Crypto.HKDF_Extract(ticketExtensions, ticketId, method);
		String resumptionSecret = Crypto.Derive_Secret(earlySecret, "derived", "", length, method);
		String randomText = Crypto.generateSecretKeyECDH(privateKey, remotePublicKey);
		String handshakeSecret = Crypto.HKDF_Extract(resumptionSecret, randomText, method);
		
		int length3 = 32; // 256 / 8;
		String P2P_TRAFFIC_SEND = Crypto.Derive_Secret(handshakeSecret, "send traffic", inText, length, method);
		String P2P_SEND_KEY = Crypto.HKDF_Expand_Label(P2P_TRAFFIC_SEND, "key", "", length, method);
		String P2P_SEND_IV = Crypto.HKDF_Expand_Label(P2P_TRAFFIC_SEND, "nonce", "", length3, method);

		String P2P_TRAFFIC_RECV = Crypto.Derive_Secret(handshakeSecret, "recv traffic", inText, length, method);
		String P2P_RECV_KEY = Crypto.HKDF_Expand_Label(P2P_TRAFFIC_RECV, "key", "", length, method);
		String P2P_RECV_IV = Crypto.HKDF_Expand_Label(P2P_TRAFFIC_RECV, "nonce", "", length3, method);

		return new String[]{P2P_SEND_KEY, P2P_SEND_IV, P2P_RECV_KEY, P2P_RECV_IV};
	}
	
	/// generate verify data
	public static String generateVerifyData(String FINISHED_KEY, String inText, String outText) throws Exception
	{
		String method = "sha256";
		return Crypto.HKDF_Extract(FINISHED_KEY, Crypto.Transcript_Hash(outText + inText, method), method);
	}
	
	/// reset keyword
	public static boolean resetKeyword(String collectId, String recvId, int relayNo, String authKeywordRecv, int authKeywordResetInterval, String authKeywordRecvPrev)
	{
		Socket socket = null;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			String relayNoS = Util.formatNumber(relayNo, 2);
			String authKeywordSend = Statics.conf.getString("RELAY_CONF_" + relayNoS, "AUTHORIZED_KEYWORD");
			String host = Statics.conf.getString("RELAY_CONF_" + relayNoS, "HOST");
			int port = Statics.conf.getInteger("RELAY_CONF_" + relayNoS, "PORT");
			boolean sslEnabled = Statics.conf.getString("RELAY_CONF_" + relayNoS, "SSL").equals("true");
			int connTimeout = Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT");
			int readTimeout = Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");

			socket = SocketManager.createSocket(host, port, sslEnabled, connTimeout, readTimeout);
			input = new BufferedInputStream(socket.getInputStream());
			output = new BufferedOutputStream(socket.getOutputStream());
					
			String sessionTicketId = "";
			String sessionTicketExtensions = "";
			String[] ticketInfo = getSessionTicket(host, port);
			sessionTicketExtensions = ticketInfo[0];
			sessionTicketId = ticketInfo[1];

			String[] telegramKey = negotiateRelayHandshake(relayNo, host, port, input, output, sessionTicketExtensions, sessionTicketId, false, null, recvId);
			String REQ_CLIENT_KEY = telegramKey[0];
			String REQ_CLIENT_IV = telegramKey[1];
			String REQ_SERVER_KEY = telegramKey[2];
			String REQ_SERVER_IV = telegramKey[3];
			
			// util
			String utilText = Crypto.createValue(Encrypt.encodeAes(REQ_SERVER_KEY, REQ_SERVER_IV, "util"));
			
			// resetKeyTicket
			String kwrsText = Crypto.createValue("kwrs");
			String idText = Crypto.createValue(collectId);
			String keywordText = Crypto.createValue(authKeywordRecv);
			String intervalText = Crypto.createValue("" + authKeywordResetInterval);
			String prevText = Crypto.createValue(authKeywordRecvPrev);
			
			String sendMsg = Crypto.createValue(Encrypt.encodeAes(REQ_SERVER_KEY, REQ_SERVER_IV, kwrsText + idText + keywordText + intervalText + prevText));
			IOHandler.write(output, utilText + sendMsg);
			String result = Encrypt.decodeAes(REQ_CLIENT_KEY, REQ_CLIENT_IV, Crypto.readText(input, null));
			if (!result.equals("OK"))
			{
				String ids = result;
				int index1 = ids.indexOf("{");
				int index2 = ids.indexOf("}", index1 + 1);
				if (index1 != -1 && index2 != -1) ids = ids.substring(index1 + 1, index2);
				
				Statics.logger.printError(Statics.error("resetKeyword error: " + ids));
				return false;
			}
		}
		catch(Exception e)
		{
			if (Statics.stdout) e.printStackTrace();
			String ids = (e.getMessage() != null) ? e.getMessage() : "" + e;
			int index1 = ids.indexOf("{");
			int index2 = ids.indexOf("}", index1 + 1);
			if (index1 != -1 && index2 != -1) ids = ids.substring(index1 + 1, index2);
			Statics.logger.printError(Statics.error("resetKeyword error: " + ids));
			return false;
		}
		finally
		{
			try{if (input != null) input.close();}catch(Exception e){if (Statics.stdout) e.printStackTrace();}
			try{if (output != null) output.close();}catch(Exception e){if (Statics.stdout) e.printStackTrace();}
			try{if (socket != null) socket.close();}catch(Exception e){if (Statics.stdout) e.printStackTrace();}
		}
		return true;
	}
}
