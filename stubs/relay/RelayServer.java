package relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lib.io.IOHandler;
import lib.util.Encrypt;
import lib.util.Util;
import ralvovan.core.constant.Crypto;
import ralvovan.core.socket.RelaySocketManager;

/**
 * Relay stand-in (not the real relay service): the server side of
 * RelaySocketManager.negotiateRelayHandshake (full, resumed with session tickets, recv), the util/kwrs
 * keyword reset, and the tunnel words handed to RelayTunnel. Listens on 127.0.0.1 only, a thread per connection.
 * Usage: RelayServer port dir [contractStatus (active)] [ticketLifetimeSeconds (300)]
 * dir: server.pem (certificate chain), server-key.pem (PKCS#8), devices.txt (ID=hex X.509 public key).
 */
public class RelayServer
{
	private static final String METHOD = "sha256";
	private final String chain;
	private final String privateKey;
	private final Map<String, String> devices = new HashMap<String, String>();
	private final String contractStatus;
	private final int ticketLifetime;
	/** seals the session tickets, which the relay keeps no state for, so they outlive a restart */
	private final String ticketKey;
	/** id -> current keyword, and every keyword (current or previous) -> its id */
	private final Map<String, String> keywords = new HashMap<String, String>();
	private final Map<String, String> owners = new HashMap<String, String>();

	public static void main(String[] args) throws Exception
	{
		RelayServer relay = new RelayServer(new File(args[1]), (args.length > 2) ? args[2] : "active", (args.length > 3) ? Integer.parseInt(args[3]) : 300);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> relay.accept(server)).start();
		System.out.println("relay stand-in on 127.0.0.1:" + server.getLocalPort());
	}

	private RelayServer(File dir, String contractStatus, int ticketLifetime) throws Exception
	{
		StringBuilder values = new StringBuilder();
		try (InputStream input = new FileInputStream(new File(dir, "server.pem")))
		{
			for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) values.append(Crypto.createValue(text(certificate.getEncoded())));
		}
		chain = values.append(Crypto.createValue("")).toString();
		String pem = new String(Files.readAllBytes(new File(dir, "server-key.pem").toPath()), StandardCharsets.ISO_8859_1);
		privateKey = text(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
		ticketKey = Encrypt.generateSha256(privateKey);
		for (String line : Files.readAllLines(new File(dir, "devices.txt").toPath()))
		{
			int pos = line.indexOf('=');
			if (pos > 0) devices.put(line.substring(0, pos).trim(), Util.toText(line.substring(pos + 1).trim()));
		}
		this.contractStatus = contractStatus;
		this.ticketLifetime = ticketLifetime;
	}

	private void accept(ServerSocket server)
	{
		while (true)
		{
			try
			{
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serve(socket));
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
				System.err.println("relay stand-in: " + e);
				return;
			}
		}
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());

			// ClientHello = version, random, public key, ticket extensions, ticket id (+ cid for recv, sent in the same write)
			if (in.read() != 1) throw new IOException("no ClientHello");
			StringBuffer clientMsgs = new StringBuffer();
			Crypto.readText(in, clientMsgs);
			Crypto.readText(in, clientMsgs);
			String clientPublicKey = Crypto.readText(in, clientMsgs);
			String ticketExtensions = Crypto.readText(in, clientMsgs);
			String ticketId = Crypto.readText(in, clientMsgs);
			for (int j = 0; j < 20 && in.available() == 0; j++) Thread.sleep(5);
			String cid = (in.available() > 0) ? Crypto.readText(in, null) : null;
			String[] ticket = getTicket(ticketExtensions, ticketId);

			// ServerHello = random, public key; msgType 4 when the ticket is honoured
			String[] keyPair = Crypto.generateKeyPairECDH();
			StringBuffer serverMsgs = new StringBuffer(Crypto.createValue(Util.toText(Crypto.random())) + Crypto.createValue(keyPair[1]));
			String hello = (char)((ticket != null) ? 4 : 2) + serverMsgs.toString();
			String[] ks = keySchedule(keyPair[0], clientPublicKey, serverMsgs.toString(), clientMsgs.toString(),
					(ticket != null) ? ticketId : "\0", (ticket != null) ? ticket[0] : new String(new char[32]));
			if (cid != null)
			{
				IOHandler.write(out, hello);
				socket.setSoTimeout(0);
				RelayTunnel.recv(cid, socket, in, out, RelaySocketManager.generateSecretKeysForRelay(ks[0], serverMsgs.toString(), clientMsgs.toString()));
				return;
			}

			String id;
			String owner;
			if (ticket == null)
			{
				// certificates, signType, signature over ClientHello + ServerHello
				String signature = Crypto.sign(privateKey, clientMsgs.toString() + serverMsgs.toString());
				String certMsg = Crypto.createValue(Encrypt.encodeAes(ks[1], ks[2], Crypto.createValue(chain) + Crypto.createValue("1") + Crypto.createValue(signature)));
				serverMsgs.append(certMsg);
				IOHandler.write(out, hello + certMsg);

				// client signature, id, authorized keyword
				if (in.read() != 3) throw new IOException("no client Certificate");
				InputStream msg = input(Encrypt.decodeAes(ks[4], ks[5], Crypto.readText(in, clientMsgs)));
				String sign1 = Crypto.readText(msg, null);
				id = Crypto.readText(msg, null);
				String keyword = Crypto.readText(msg, null);
				String deviceKey = devices.get(id);
				if (deviceKey == null || !Crypto.verify(sign1, deviceKey, keyPair[1] + clientPublicKey + id, 1))
				{
					IOHandler.write(out, (char)9 + Crypto.createValue(Encrypt.encodeAes(ks[1], ks[2], "invalid device signature {" + id + "}")));
					return;
				}
				// the keyword sent names whose keyword is answered (the client's own when unknown)
				synchronized (keywords){owner = owners.getOrDefault(keyword, id);}
				hello = "\u0004";
			}
			else
			{
				id = ticket[1];
				owner = ticket[2];
			}

			// server Finished, contract status, current keyword, new session ticket
			String verifyData = RelaySocketManager.generateVerifyData(ks[3], serverMsgs.toString(), clientMsgs.toString());
			String newTicketId = Util.toText(Crypto.random());
			String psk = Crypto.HKDF_Expand_Label(Crypto.Derive_Secret(ks[0], "res master", clientMsgs.toString() + serverMsgs.toString(), 32, METHOD), "key", newTicketId, 32, METHOD);
			String keyword;
			synchronized (keywords){keyword = keywords.getOrDefault(owner, "");}
			String reply = Crypto.createValue(Encrypt.encodeAes(ks[1], ks[2], Crypto.createValue(verifyData) + Crypto.createValue(contractStatus) + Crypto.createValue(keyword)));
			serverMsgs.append(reply);
			IOHandler.write(out, hello + reply + Crypto.createValue(sealTicket(newTicketId, psk, id, owner, "" + (System.currentTimeMillis() + 1000L * ticketLifetime))) + Crypto.createValue(newTicketId));

			// client Finished
			if (in.read() != 5) throw new IOException("no client Finished");
			String finished = Crypto.readText(input(Encrypt.decodeAes(ks[4], ks[5], Crypto.readText(in, null))), null);
			if (!finished.equals(RelaySocketManager.generateVerifyData(ks[6], serverMsgs.toString(), clientMsgs.toString()))) throw new IOException("invalid client Finished");

			// keys = {serverKey, serverIv, clientKey, clientIv}: the client writes with clientKey, reads with serverKey
			String[] keys = RelaySocketManager.generateSecretKeysForRelay(ks[0], serverMsgs.toString(), clientMsgs.toString());
			String word = Encrypt.decodeAes(keys[2], keys[3], Crypto.readText(in, null));
			if (!word.equals("util"))
			{
				socket.setSoTimeout(0);
				RelayTunnel.handle(word, id, socket, in, out, keys);
				return;
			}
			InputStream request = input(Encrypt.decodeAes(keys[2], keys[3], Crypto.readText(in, null)));
			String result = "unknown request";
			if (Crypto.readText(request, null).equals("kwrs"))
			{
				String kwId = Crypto.readText(request, null);
				String newKeyword = Crypto.readText(request, null);
				Crypto.readText(request, null);
				String prev = Crypto.readText(request, null);
				synchronized (keywords)
				{
					result = "previous keyword does not match {" + kwId + "}";
					if (keywords.getOrDefault(kwId, "").equals(prev))
					{
						keywords.put(kwId, newKeyword);
						owners.put(newKeyword, kwId);
						result = "OK";
					}
				}
			}
			IOHandler.write(out, Crypto.createValue(Encrypt.encodeAes(keys[0], keys[1], result)));
		}
		catch (Exception e)
		{
			System.err.println("relay stand-in: " + socket + " " + e);
		}
	}

	/** The ticket extensions: {ticket id, psk, id, keyword owner, expire} sealed with the relay's ticket key. */
	private String sealTicket(String... fields) throws Exception
	{
		StringBuilder values = new StringBuilder();
		for (String field : fields) values.append(Crypto.createValue(field));
		String iv = Util.toText(Crypto.random()).substring(0, 16);
		return iv + Encrypt.encodeAes(ticketKey, iv, values.toString());
	}

	/** {psk, id, keyword owner} of a ticket this relay sealed for ticketId and not expired, else null. */
	private String[] getTicket(String ticketExtensions, String ticketId)
	{
		try
		{
			InputStream values = input(Encrypt.decodeAes(ticketKey, ticketExtensions.substring(0, 16), ticketExtensions.substring(16)));
			String[] ticket = new String[5];
			for (int j = 0; j < ticket.length; j++) ticket[j] = Crypto.readText(values, null);
			if (ticket[0].equals(ticketId) && System.currentTimeMillis() < Long.parseLong(ticket[4])) return new String[]{ticket[1], ticket[2], ticket[3]};
		}
		catch (Exception e)
		{
			// not a ticket of this relay
		}
		return null;
	}

	/** RelaySocketManager.generateKeySchedule on the server side: {master, HS server key, iv, finished, HS client key, iv, finished}. */
	private static String[] keySchedule(String privateKey, String clientPublicKey, String serverMsgs, String clientMsgs, String salt, String psk) throws Exception
	{
		String early = Crypto.HKDF_Extract(salt, psk, METHOD);
		String handshake = Crypto.HKDF_Extract(Crypto.Derive_Secret(early, "derived", "", 32, METHOD), Crypto.generateSecretKeyECDH(privateKey, clientPublicKey), METHOD);
		String s = Crypto.Derive_Secret(handshake, "s hs traffic", clientMsgs + serverMsgs, 32, METHOD);
		String c = Crypto.Derive_Secret(handshake, "c hs traffic", clientMsgs + serverMsgs, 32, METHOD);
		String master = Crypto.HKDF_Extract(Crypto.Derive_Secret(handshake, "derived", "", 32, METHOD), psk, METHOD);
		return new String[]{master, expand(s, "key", 32), expand(s, "iv", 16), expand(s, "finished", 32), expand(c, "key", 32), expand(c, "iv", 16), expand(c, "finished", 32)};
	}

	private static String expand(String secret, String label, int length) throws Exception
	{
		return Crypto.HKDF_Expand_Label(secret, label, "", length, METHOD);
	}

	private static InputStream input(String raw)
	{
		return new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String text(byte[] data)
	{
		return new String(data, StandardCharsets.ISO_8859_1);
	}
}
