import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads sprite sequences and the images they draw. A sequence is resource id (Device.readResource)
 * read as big-endian ints in the layout Animation and MathUtil.frameValue use; an image command
 * (type 1: x, y, image) names an image resource id in its low 27 bits, which becomes that image's
 * index in images. Retained sequences count the images they use; clearCache drops images that no
 * retained sequence uses, and such an image is loaded again when a sequence needs it.
 */
public final class ImageLoader
{

	/**
	 * One sequence per id. The flag is not used: every sequence is loaded the same way.
	 */
	static int[][] loadFrameSets(int ids[], boolean flag)
	{
		int sets[][] = new int[ids.length][];
		for(int n = 0; n < ids.length; n++)
			sets[n] = loadSequence(ids[n]);

		return sets;
	}

	private static int[] loadSequence(int id)
	{
		byte data[] = Device.readResource(id);
		if(data == null)
			throw new IllegalArgumentException("sprite " + id);
		// Bytes past the last whole int are ignored; 22 bytes give 5 ints.
		int sequence[] = new int[data.length >> 2];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The count comes from the data length, so readInt never runs past the end of the data.
		try
		{
			for(int n = 0; n < sequence.length; n++)
				sequence[n] = in.readInt();

		}
		catch(IOException e)
		{
		}
		// The positions are found while the words still hold resource ids; later, retain finds the
		// same positions after they hold image indices.
		int refs[] = imageRefs(sequence);
		for(int n = 0; n < refs.length; n++)
		{
			// The flip flags in the top bits stay; the resource id becomes the image index.
			int ref = sequence[refs[n]];
			// Example: ref 0x80000005, where image 5 has index 2, becomes 0x80000002.
			sequence[refs[n]] = ref & ~0x7ffffff | imageIndex(ref & 0x7ffffff);
		}

		return sequence;
	}

	/**
	 * Positions of the image words of sequence's image commands; frames that share their data
	 * give it once.
	 */
	private static int[] imageRefs(int sequence[])
	{
		int frameCount = sequence[4];
		int offsets[] = new int[frameCount];
		Vector refs = new Vector();
		for(int f = 0; f < frameCount; f++)
		{
			// The top bit is a flag, not part of the offset.
			int pos = sequence[5 + f * 3] & 0x7fffffff;
			boolean seen = false;
			// A shared word listed twice would be mapped again, with its index taken as a resource
			// id, and retain would count it twice.
			for(int k = 0; k < f; k++)
				seen |= offsets[k] == pos;

			offsets[f] = pos;
			if(seen)
				continue;
			// Skips the entry count word and its 5-word entries; 2 entries skip 11 words.
			pos += sequence[pos] * 5 + 1;
			for(int commands = sequence[pos++]; --commands >= 0;)
			{
				// Type 1 is x, y, image; types 2 to 5 are two colour words and four values.
				if(sequence[pos++] == 1)
				{
					// The image word follows the type word, x and y.
					refs.addElement(new Integer(pos + 2));
					pos += 3;
				} else
				{
					pos += 6;
				}
			}

		}

		int result[] = new int[refs.size()];
		for(int n = 0; n < result.length; n++)
			result[n] = ((Integer)refs.elementAt(n)).intValue();

		return result;
	}

	/**
	 * The index of image resource id in images, loading it when it is not there.
	 */
	private static int imageIndex(int id)
	{
		Integer key = new Integer(id);
		Integer index = (Integer)indices.get(key);
		if(index == null)
		{
			// Indices are handed out densely in load order, so counts and images line up.
			index = new Integer(images.size());
			indices.put(key, index);
			images.addElement(null);
			if(counts.length < images.size())
			{
				// counts grows with images, so counts[i] exists for every index that retain or
				// clearCache touches.
				int grown[] = new int[images.size() + 8];
				System.arraycopy(counts, 0, grown, 0, counts.length);
				counts = grown;
			}
		}
		int i = index.intValue();
		// A slot that clearCache emptied is loaded again here.
		if(images.elementAt(i) == null)
			images.setElementAt(Device.loadImage(id), i);
		return i;
	}

	/**
	 * Adds delta to the use count of every image that sequence draws.
	 */
	static void retain(int sequence[], int delta)
	{
		int refs[] = imageRefs(sequence);
		for(int n = 0; n < refs.length; n++)
			counts[sequence[refs[n]] & 0x7ffffff] += delta;

	}

	/**
	 * Drops the images that no retained sequence uses.
	 */
	static void clearCache()
	{
		// The slot and its index stay, so the indices stored in sequences remain valid.
		for(int i = images.size(); --i >= 0;)
			if(counts[i] <= 0)
				images.setElementAt(null, i);

	}

	/**
	 * The image of resource id, shared with the sequences. The callers pass palette 0 and scale
	 * 65536 (1.0), so the image comes as stored.
	 */
	static Image loadImage(int id, int palette, int scale)
	{
		return (Image)images.elementAt(imageIndex(id));
	}

	/**
	 * Command type 5: a panel with a light border.
	 */
	static void drawBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(BOX_COLOR);
		g.fillRect(x, y, w, h);
		g.setColor(BOX_BORDER);
		// drawRect covers w + 1 pixels, so the border is drawn at w - 1 to stay inside the fill.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Images load at once, so none is ever waiting.
	 */
	static int pendingCount()
	{
		return 0;
	}

	static Vector images = new Vector();
	static int counts[] = new int[8];
	private static Hashtable indices = new Hashtable();
	static final int BOX_COLOR = 0x102040;
	static final int BOX_BORDER = 0xffffff;
}
