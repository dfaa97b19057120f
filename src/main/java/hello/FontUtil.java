package hello;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font file holds the three javax.microedition.lcdui.Font numbers face, style and size, one byte each
public class FontUtil
{
	private static FontUtil instance;
	private Font font;

	public static void initialize(String resource)
	{
		try
		{
			InputStream is = FontUtil.class.getResourceAsStream(resource);
			instance = new FontUtil();
			instance.font = Font.getFont(is.read(), is.read(), is.read());
			is.close();
		}
		catch (Exception e) {}
	}

	public static FontUtil getInstance()
	{
		return instance;
	}

	// The text is drawn white on black: each pixel's brightness is how much of it the text covers,
	// which becomes the alpha of that pixel in the text's colour
	public Image renderTransparentText(String text, int color)
	{
		// Empty text measures 0 wide and createImage refuses a zero size, so the width is kept at
		// least 1.
		int w = Math.max(1, font.stringWidth(text)), h = font.getHeight();

		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		g.setFont(font);
		g.drawString(text, 0, 0, Graphics.TOP|Graphics.LEFT);

		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = ((rgb[i] & 0xff) << 24) | (color & 0xffffff);
		return Image.createRGBImage(rgb, w, h, true);
	}
}
