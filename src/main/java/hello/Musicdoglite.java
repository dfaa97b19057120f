/*
 * MIDlet entry point that builds the login and main screens once and shows a five-second splash.
 * On exit it stops any stream the player field holds. It also provides two static string helpers.
 */
package hello;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Musicdoglite extends MIDlet
{
	public Login login;
	public Main main;
	public StreamPlayer player;

	protected void startApp()
	{
		// startApp runs again after a pause, so the screens are created only on the first call.
		if (login == null)
		{
			login = new Login(this);
			main = new Main(this);
			Display.getDisplay(this).setCurrent(new Splash(5000, this));
		}
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional)
	{
		if (player != null)
			player.Stop();
	}

	// CLDC has no String.split: the pieces between separators, empty ones kept
	public static String[] split(String text, String separator)
	{
		Vector pieces = new Vector();
		int start = 0, end;
		while ((end = text.indexOf(separator, start)) != -1)
		{
			pieces.addElement(text.substring(start, end));
			// Skips the whole separator, so "a,,b" split on "," gives "a", "", "b"; a trailing
			// separator leaves a final empty piece.
			start = end + separator.length();
		}
		pieces.addElement(text.substring(start));

		String[] r = new String[pieces.size()];
		pieces.copyInto(r);
		return r;
	}

	// CLDC has no URLEncoder: a form field's value, each UTF-8 byte but letters, digits and -_.~ sent as %XX
	public static String encode(String text)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			byte[] b = text.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++)
			{
				int c = b[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1)
					sb.append((char) c);
				else
					sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		} catch (Exception e) {}
		return sb.toString();
	}
}
