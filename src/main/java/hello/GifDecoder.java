/*
 * Reads a whole GIF resource into memory and walks its blocks. For each image block it builds a
 * one-frame GIF from three parts: the header with the global table, the latest graphic control
 * extension, and that block. Image.createImage then decodes it. Frames and delays go into two
 * parallel vectors read by the same index; any failure stops read quietly and keeps the frames
 * already added.
 */
package hello;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Cuts each image block of a GIF out as a one-frame GIF and lets Image.createImage decode it
public class GifDecoder
{
	private Vector frames = new Vector();
	private Vector delays = new Vector();

	public void read(String resource)
	{
		try
		{
			InputStream is = getClass().getResourceAsStream(resource);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch;
			while ((ch = is.read()) != -1)
				bos.write(ch);
			is.close();
			byte[] b = bos.toByteArray();

			// header, logical screen descriptor and global colour table
			int head = 13 + colourTable(b[10]);
			int p = head, control = -1;
			while (p < b.length && b[p] != 0x3b)
			{
				if (b[p] == 0x21)
				{
					if ((b[p+1] & 0xff) == 0xf9)
						control = p;
					p = skipBlocks(b, p + 2);
				}
				else if (b[p] == 0x2c)
				{
					int start = p;
					// b[p+9] is the image descriptor's packed flags; the 11 bytes cover the
					// 10-byte descriptor and the code-size byte before the data sub-blocks.
					p = skipBlocks(b, p + 11 + colourTable(b[p+9]));

					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					frame.write(b, 0, head);
					if (control != -1)
						frame.write(b, control, 8);
					frame.write(b, start, p - start);
					frame.write(0x3b);
					byte[] f = frame.toByteArray();

					frames.addElement(Image.createImage(f, 0, f.length));
					// The delay is little-endian hundredths of a second at bytes 4 and 5 of the
					// control block, so 10 becomes 100 ms; an image with no control block gets 0.
					delays.addElement(new Integer(control == -1 ? 0 : ((b[control+4] & 0xff) | (b[control+5] & 0xff) << 8) * 10));
					control = -1;
				}
				else
					break;
			}
		}
		catch (Exception e) {}
	}

	private static int colourTable(byte flags)
	{
		// With the top bit set the table holds 2^(n+1) three-byte colours for low bits n; flags
		// 0x87 give 3 << 8 = 768 bytes.
		return (flags & 0x80) == 0 ? 0 : 3 << ((flags & 7) + 1);
	}

	private static int skipBlocks(byte[] b, int p)
	{
		// Each length byte is followed by that many bytes, and a zero length ends the run; the
		// return is the index just past that zero.
		while (b[p] != 0)
			p += (b[p] & 0xff) + 1;
		return p + 1;
	}

	public int getFrameCount()
	{
		return frames.size();
	}

	public Image getFrame(int i)
	{
		return (Image) frames.elementAt(i);
	}

	public int getDelay(int i)
	{
		return ((Integer) delays.elementAt(i)).intValue();
	}
}
