/*
 * Tests of the string splitter, GIF frame extraction and font rendering on bundled resources,
 * inside an emulator started once for the class.
 */
package hello;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class PartsTest
{
	@BeforeClass
	public static void start()
	{
		// Image needs the emulator's device
		Headless.main(new String[] { "--usesystemclassloader", "hello.Musicdoglite" });
	}

	@Test
	public void splitKeepsEmptyPiecesAndEnds()
	{
		// Four separators give five pieces, three of them empty; an empty input gives one empty
		// piece, not none.
		assertArrayEquals(new String[] { "", "a", "", "b", "" }, Musicdoglite.split("[#255#]a[#255#][#255#]b[#255#]", "[#255#]"));
		assertArrayEquals(new String[] { "no separator" }, Musicdoglite.split("no separator", "[#255#]"));
		assertArrayEquals(new String[] { "" }, Musicdoglite.split("", "[#255#]"));
	}

	@Test
	public void gifDecoderReadsFramesAndDelays()
	{
		GifDecoder d = new GifDecoder();
		d.read("/splashloader.gif");
		assertEquals(4, d.getFrameCount());
		int[] first = new int[1], last = new int[1];
		d.getFrame(0).getRGB(first, 0, 1, 10, 10, 1, 1);
		d.getFrame(3).getRGB(last, 0, 1, 10, 10, 1, 1);
		// The same pixel read from the first and last frames tells the frames apart; a delay of
		// 100 ms comes from 10 hundredths stored in the file.
		assertEquals(0xffff0000, first[0]);
		assertEquals(0xff00a0ff, last[0]);
		assertEquals(20, d.getFrame(3).getWidth());
		assertEquals(100, d.getDelay(3));
	}

	@Test
	public void fontUtilRendersColouredTextOnTransparency()
	{
		FontUtil.initialize("/loginFont.bin");
		Image text = FontUtil.getInstance().renderTransparentText("Hello", 0xff0000);
		int[] rgb = new int[text.getWidth() * text.getHeight()];
		text.getRGB(rgb, 0, text.getWidth(), 0, 0, text.getWidth(), text.getHeight());
		int opaque = 0;
		for (int i = 0; i < rgb.length; i++)
		{
			// Any pixel the text covers must carry exactly the requested colour, whatever its
			// alpha; the corner must be clear and some pixel fully opaque.
			assertTrue(rgb[i] >>> 24 == 0 || (rgb[i] & 0xffffff) == 0xff0000);
			if (rgb[i] >>> 24 == 0xff) opaque++;
		}
		assertEquals(0, rgb[0] >>> 24);
		assertTrue(opaque > 0);

		// Empty text still gives an image, one pixel wide, through Math.max(1, ...) in
		// renderTransparentText.
		assertNotNull(FontUtil.getInstance().renderTransparentText("", 0xffffff));
	}
}
