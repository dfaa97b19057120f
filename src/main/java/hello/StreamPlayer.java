/*
 * Full-screen canvas that streams one song's URL over HTTP into a media Player on its own thread
 * and paints the song's details and a status line over a background. The constructor starts that
 * thread. Stop can come while it is still connecting, so the stopped flag keeps a late start from
 * playing, and Stop ignores the failure of closing whatever is not open yet. Left and right keys
 * call md.main.getNextSong, and key code -7 shows md.main again.
 */
package hello;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class StreamPlayer extends Canvas implements Runnable
{
	private InfoRes song;
	private Musicdoglite md;
	private Image bg;
	private FontUtil font, info;
	private String status = "Loading...";
	private boolean stopped = false;

	private HttpConnection connection;
	private InputStream is;
	private Player player;

	public StreamPlayer(InfoRes song, Musicdoglite md)
	{
		this.song = song;
		this.md = md;
		this.setFullScreenMode(true);

		try
		{
			bg = Image.createImage("/SearchBg.png");

			// initialize replaces the one shared instance, so each font is read from getInstance
			// right after its own initialize call.
			FontUtil.initialize("/resFont.bin");
			font = FontUtil.getInstance();

			FontUtil.initialize("/resInfo.bin");
			info = FontUtil.getInstance();
		} catch(Exception e){}

		new Thread(this).start();
	}

	public void run()
	{
		try
		{
			connection = (HttpConnection)Connector.open(song.URL);
			connection.setRequestMethod(HttpConnection.GET);
			is = connection.openInputStream();

			player = Manager.createPlayer(is, connection.getType());
			player.realize();
			player.prefetch();
			// realize and prefetch block, and Stop may have run meanwhile; then the status stays
			// "Loading...".
			if (!stopped)
			{
				player.start();
				status = "Playing";
			}
		}
		catch (Exception e)
		{
			// Any failure in connecting or creating the player becomes the status line, shown by
			// the repaint below.
			status = "Error: " + e.getMessage();
		}
		repaint();
	}

	public void Stop()
	{
		stopped = true;
		try { player.stop(); player.close(); } catch (Exception e) {}
		try { is.close(); connection.close(); } catch (Exception e) {}
	}

	protected void paint(Graphics g)
	{
		g.drawImage(bg, 0, 0, Graphics.TOP|Graphics.LEFT);

		String[] lines = { song.Artist + " - " + song.Title, "Album: " + song.Album,
				"Genre: " + song.Genre + " Duration: " + song.Duration, status };
		for (int i = 0; i < lines.length; i++)
			g.drawImage((i == 0 ? font : info).renderTransparentText(lines[i], 0x000000), 10, 60 + i * 25, 0);
	}

	protected void keyPressed(int key)
	{
		int gameAction = getGameAction(key);

		if (gameAction == Canvas.RIGHT) md.main.getNextSong(false);
		if (gameAction == Canvas.LEFT)  md.main.getNextSong(true);
		if (key == -7)
			Display.getDisplay(md).setCurrent(md.main);
	}
}
