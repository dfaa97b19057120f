/*
 * End-to-end tests that run the MIDlet in a headless emulator against a local HTTP server process.
 * They drive the app only with key presses and text-box commands, and read private fields by
 * reflection. The methods run in name order and share one app instance, so each test begins on the
 * screen and selection the one before left. The expected titles, counts and request lines come
 * from the server's data files. Each wait polls its condition for up to five seconds.
 */
package hello;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The app's jobs in order, as a user goes through them, with the TuneFetch stand-in from stubs/ behind the proxy setting
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	/**
	 * Raw key codes fed to the display; StreamPlayer reads -7 directly and the arrows through
	 * getGameAction.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Process server;
	/**
	 * A reader thread fills it with every line the server prints, one per request; copy-on-write
	 * lets the test thread read it while it grows.
	 */
	static List<String> serverLog = new CopyOnWriteArrayList<String>();
	static Musicdoglite md;

	@BeforeClass
	public static void start() throws Exception
	{
		// Binding port 0 lets the system pick a free port, which is closed again so the server can
		// listen on it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The java launcher of the running JVM runs the server source file directly, with its
		// error output merged into the stream read below.
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/TuneFetchServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server's first line, its listening message, so no test sends a request
		// before the server accepts.
		assertTrue(out.readLine().contains("listening"));
		new Thread() {
			public void run() {
				try { for (String line; (line = out.readLine()) != null; ) serverLog.add(line); } catch (Exception e) {}
			}
		}.start();

		// The app's HTTP requests name a remote host; these proxy settings send them to the local
		// server instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		Headless.main(new String[] { "--usesystemclassloader", "hello.Musicdoglite" });
		md = (Musicdoglite) MIDletBridge.getCurrentMIDlet();
	}

	@AfterClass
	public static void stop()
	{
		server.destroy();
	}

	@Test
	public void test1_splashThenLogin() throws Exception
	{
		// The Splash(5000, ...) from startApp must still show after four seconds and then give way
		// to the login screen within the next five.
		waitFor(new Callable<Boolean>() { public Boolean call() { return current() instanceof Splash; } });
		Thread.sleep(4000);
		assertTrue(current() instanceof Splash);
		waitFor(new Callable<Boolean>() { public Boolean call() { return current() == md.login; } });
	}

	@Test
	public void test2_loginRefusedThenAccepted() throws Exception
	{
		// Fills the username, then the password, then submits; the server log then shows exactly
		// the form the app posted.
		key(FIRE);
		type("carol", "Done");
		key(DOWN);
		key(FIRE);
		type("wrong", "Done");
		key(DOWN);
		key(FIRE);
		// A refused login sets the login screen's status field and keeps that screen showing.
		waitFor(new Callable<Boolean>() { public Boolean call() throws Exception { return get(md.login, "status") != null; } });
		assertSame(md.login, current());
		assertTrue(serverLog.contains("POST /mobile/login.php username=carol&password=wrong"));

		// the text box's Cancel leaves the field as it was
		key(UP);
		key(FIRE);
		type("typo", "Cancel");
		waitFor(new Callable<Boolean>() { public Boolean call() { return current() == md.login; } });
		assertEquals("wrong", get(md.login, "Password"));

		key(FIRE);
		// sent URL-encoded, so the password's & + space and % reach the server as typed
		type("r&b + 100%", "Done");
		key(DOWN);
		key(FIRE);
		// null accepts any first list; the accepted login leads to the main screen already filled
		// with the same four songs News gives in test4.
		InfoRes[] r = awaitResults(null);
		assertSame(md.main, current());
		assertEquals(4, r.length);
		assertEquals("Late Train", r[0].Title);
	}

	@Test
	public void test3_search() throws Exception
	{
		// A query matching nothing must give an empty array, not null, since awaitResults waits
		// for a non-null list.
		assertEquals(0, search("no such song").length);

		// typed with nothing selected, as the main screen opens
		InfoRes[] r = search("rock");
		assertEquals(3, r.length);
		InfoRes first = r[0];
		// Checks every field of the first result in order, including the full song URL the server
		// builds.
		assertEquals("The Lanterns|Harbour Lights|Night Ferry|Rock|0:01|http://www.tunefetch.example/mobile/songs/harbour.wav|nightferry.png",
				first.Artist + "|" + first.Title + "|" + first.Album + "|" + first.Genre + "|" + first.Duration + "|" + first.URL + "|" + first.Art);
		assertEquals("Iron Road", r[2].Title);
	}

	@Test
	public void test4_news() throws Exception
	{
		// from the third song down the list, News opens at the top of its new list
		for (int i = 0; i < 4; i++)
			key(DOWN);
		// Taken before News so that awaitResults can tell the new list from this one by identity.
		InfoRes[] before = results();
		key(LEFT_SOFT);
		key(FIRE);
		InfoRes[] r = awaitResults(before);
		assertEquals(4, r.length);
		assertEquals("Late Train", r[0].Title);
		assertEquals("Low Tide", r[3].Title);
	}

	@Test
	public void test5_playThenNext() throws Exception
	{
		key(DOWN);
		key(DOWN);
		key(FIRE);
		// Each step checks the screen, the song and that the server's latest request fetched that
		// song's file; right moves one song down the list.
		assertPlaying("Late Train", "boats.wav");
		String[] next = { "Iron Road", "tide.wav", "Quiet Room", "harbour.wav", "Low Tide", "tide.wav" };
		for (int i = 0; i < next.length; i += 2)
		{
			key(RIGHT);
			assertPlaying(next[i], next[i + 1]);
		}

		// past the end of the list the last song keeps playing
		StreamPlayer last = md.player;
		key(RIGHT);
		Thread.sleep(500);
		assertSame(last, md.player);

		// The right soft key leaves the player for the main screen.
		key(RIGHT_SOFT);
		waitFor(new Callable<Boolean>() { public Boolean call() { return current() == md.main; } });
	}

	@Test
	public void test6_randomOnOneSong() throws Exception
	{
		for (int i = 0; i < 4; i++)
			key(UP);
		// On a one-song list, getNextSong(true) can only pick that song again; the test requires
		// only that a new StreamPlayer replaces the old one.
		assertEquals(1, search("platform").length);
		key(DOWN);
		key(FIRE);
		assertPlaying("Late Train", "boats.wav");
		StreamPlayer first = md.player;
		key(LEFT);
		waitFor(new Callable<Boolean>() { public Boolean call() { return md.player != first; } });
		assertPlaying("Late Train", "boats.wav");
	}

	static void assertPlaying(final String title, final String file) throws Exception
	{
		waitFor(new Callable<Boolean>() { public Boolean call() throws Exception {
			// All must hold at once: this player showing, its song's title, status "Playing", and
			// the last logged request being that file.
			return current() == md.player && ((InfoRes) get(md.player, "song")).Title.equals(title) && "Playing".equals(get(md.player, "status"))
					&& serverLog.get(serverLog.size() - 1).equals("GET /mobile/songs/" + file); } });
	}

	static InfoRes[] search(String query) throws Exception
	{
		InfoRes[] before = results();
		key(FIRE);
		type(query, "Done");
		return awaitResults(before);
	}

	static InfoRes[] results() throws Exception
	{
		return (InfoRes[]) get(md.main, "SearchResults");
	}

	// waits for a new list of songs to be filled in
	static InfoRes[] awaitResults(final InfoRes[] before) throws Exception
	{
		waitFor(new Callable<Boolean>() { public Boolean call() throws Exception {
			InfoRes[] r = results();
			// r.length == 0 counts as filled, so an empty result ends the wait; a longer one ends
			// only once its last slot is set and isLoading is false.
			return r != before && r != null && (r.length == 0 || r[r.length - 1] != null) && !((Boolean) get(md.main, "isLoading")).booleanValue(); } });
		return results();
	}

	static Displayable current()
	{
		return Display.getDisplay(md).getCurrent();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(md).getDisplayAccess();
	}

	static void key(int code) throws Exception
	{
		// Press and release through the emulator's display, then 300 ms for the app to react.
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(300);
	}

	// types into the text box that is showing and presses its command
	static void type(String text, String command) throws Exception
	{
		waitFor(new Callable<Boolean>() { public Boolean call() { return current() instanceof TextBox; } });
		Displayable shown = current();
		((TextBox) shown).setString(text);
		// Displayable's commands are reached only through its non-public getCommands, called here
		// by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(shown))
			if (((Command) c).getLabel().equals(command))
				display().commandAction((Command) c, shown);
		Thread.sleep(300);
	}

	static Object get(Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the owner's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 50 ms; a condition still false after five seconds fails with "timed out",
		// and an exception from the condition fails the test at once.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
