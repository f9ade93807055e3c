package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lib.io.IOHandler;
import lib.util.Util;

import ralvovan.core.constant.Statics;

/**
 * Fetches files from remote cores.
 */
public class ConfigLogic
{
	/** The header carrying the caller's SERVER_CONF ID. */
	static final String HEADER_ID = "X-Remote-Id";
	/** The header carrying the pair's connection code (PHRASE_01). */
	static final String HEADER_CODE = "X-Remote-Code";

	/**
	 * GETs path from the remote core id; on 200 the body replaces current (through a temp file)
	 * and, when save is given, is written to save too.
	 *
	 * @return null on success, else an error text
	 */
	public static String getRemoteFile(String path, String id, File current, File save)
	{
		int port = ProxyManager.getRemoteConfigProxyPort(id);
		if (port == -1) return "no proxy for " + id;
		int[] status = new int[1];
		try (InputStream input = open(path, port, id, status))
		{
			if (status[0] != 200) return "status " + status[0];
			byte[] data = input.readAllBytes();
			current.getAbsoluteFile().getParentFile().mkdirs();
			File temp = new File(current.getPath() + ".tmp");
			Files.write(temp.toPath(), data);
			Files.move(temp.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			if (save != null)
			{
				save.getAbsoluteFile().getParentFile().mkdirs();
				Files.write(save.toPath(), data);
			}
			return null;
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	/**
	 * GETs path from the remote core id and hands each line of the body to the public
	 * readLine(String) of lineReader until the stream ends.
	 *
	 * @return null when the stream ended normally, else an error text
	 */
	public static String getRemoteFile(String path, String id, Object lineReader)
	{
		int port = ProxyManager.getRemoteConfigProxyPort(id);
		if (port == -1) return "no proxy for " + id;
		int[] status = new int[1];
		try (InputStream input = open(path, port, id, status))
		{
			if (status[0] != 200) return "status " + status[0];
			Method method = lineReader.getClass().getMethod("readLine", String.class);
			method.setAccessible(true);
			for (String line = readLine(input); line != null; line = readLine(input))
			{
				method.invoke(lineReader, line);
			}
			return null;
		}
		catch (InvocationTargetException e)
		{
			return e.getCause().toString();
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	/**
	 * Sends GET path to 127.0.0.1:port with this core's ID and the connection code of id, reads
	 * the status line into status[0] and the headers, and returns the stream at the body, which
	 * lasts until the remote closes.
	 */
	static InputStream open(String path, int port, String id, int[] status) throws IOException
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 10000);
			socket.setSoTimeout(30000);
			IOHandler.write(socket.getOutputStream(), "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ HEADER_ID + ": " + Statics.conf.getString("SERVER_CONF", "ID") + "\r\n"
					+ HEADER_CODE + ": " + Statics.conf.getString("RELAY_CONF_" + id, "PHRASE_01") + "\r\n"
					+ "Connection: close\r\n\r\n");
			InputStream input = new BufferedInputStream(socket.getInputStream());
			String line = readLine(input);
			if (line == null) throw new IOException("no reply from " + id);
			String[] parts = line.split(" ");
			status[0] = (parts.length > 1) ? Util.toInteger(parts[1]) : 0;
			while ((line = readLine(input)) != null && line.length() > 0);
			return input;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}

	/** A line without its CR LF (one char per byte), null at the end of the stream. */
	private static String readLine(InputStream input) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = input.read()) != -1 && c != '\n') sb.append((char)c);
		if (c == -1 && sb.length() == 0) return null;
		int n = sb.length();
		return (n > 0 && sb.charAt(n - 1) == '\r') ? sb.substring(0, n - 1) : sb.toString();
	}
}
