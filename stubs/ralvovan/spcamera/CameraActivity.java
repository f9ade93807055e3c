// Stand-in for the device's camera (an Android activity that can't be had here): draws a JPEG
// showing the current time instead of taking a picture. Compiled only onto the test/run classpath.
package ralvovan.spcamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public class CameraActivity
{
	public static byte[] createCameraImageData(Boolean lightOn) throws Exception
	{
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Boolean.TRUE.equals(lightOn) ? new Color(220, 220, 200) : new Color(40, 40, 48));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Boolean.TRUE.equals(lightOn) ? Color.BLACK : Color.WHITE);
		g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 90, 125);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
