// Stand-in for the sensor device's Android host app (ralvovan.spsensor.MainActivity): it starts the
// core, records tilt readings typed on standard input as "yaw pitch roll", and prints notifications.
package ralvovan.spsensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import lib.util.Util;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;
import ralvovan.core.main._SensorLogic;

public class MainActivity
{
	/** Called by _SensorLogic.SoundNotification when a remote's status changes. */
	public static void soundNotification(String name, Long timestamp, String status, String id)
	{
		System.out.println("NOTIFICATION " + name + " " + status + " at " + Util.formatDate(timestamp.longValue(), "GMT") + " GMT (" + id + ")");
	}

	public static void main(String[] args) throws Exception
	{
		SocketManager.main(args);
		String home = new File(Statics.conf.getString("HTTP_CONF", "DOCS_DIRECTORY") + File.separator + "..").getCanonicalPath();
		String id = Statics.conf.getString("SERVER_CONF", "ID");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] values = line.trim().split("\\s+");
			if (values.length != 3)
			{
				continue;
			}
			long now = System.currentTimeMillis();
			Float yaw = Util.toFloat(values[0]);
			Float pitch = Util.toFloat(values[1]);
			Float roll = Util.toFloat(values[2]);
			String status = _SensorLogic.checkAnglesStatus(new Object[] { now, yaw, pitch, roll });
			String record = String.format(Locale.ROOT, "%d\t%+07.2f\t%+07.2f\t%+07.2f\t%s", now, yaw, pitch, roll, status.substring(0, 1));
			if (record.length() != 39)
			{
				System.out.println("reading out of range: " + line);
				continue;
			}
			String date = Util.formatDate(now, "GMT");
			File dir = new File(home + File.separator + "angles" + File.separator + id + File.separator + date.substring(0, 4));
			synchronized (_SensorLogic.anglesMutex)
			{
				dir.mkdirs();
				try (FileOutputStream out = new FileOutputStream(new File(dir, date.substring(0, 8) + ".txt"), true))
				{
					out.write((record + "\r\n").getBytes("ISO-8859-1"));
				}
			}
			System.out.println(status + " " + record.replace('\t', ' '));
		}
	}
}
