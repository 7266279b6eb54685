/*
 * Draws text in one of two modes: from a glyph atlas image described by a binary metrics stream,
 * or, when no image is given, with a system Font and an optional one-pixel outline. The
 * constructor reads glyph metrics into parallel arrays and indexes them by character in an
 * open-addressed hash table. measureWidth and drawText resolve characters through findGlyph, and
 * whether atlas is null decides the mode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

	public BitmapFont(Image image, DataInputStream in, Font font, int color, int outline)
		throws IOException
	{
		if(image != null)
		{
			atlas = image;
			// The stream holds the glyph count, spacing, ascent and descent, then runs of an
			// unsigned length byte, a start character and five metric fields per glyph.
			int count = in.readShort();
			spacing = in.readByte();
			ascent = in.readByte();
			descent = in.readByte();
			int size = 1;
			// Finds the smallest power of two at least count*4/3, which keeps the table at most
			// three-quarters full and lets a mask replace modulo; 96 glyphs give 128.
			for(size = 1; size < (count << 2) / 3; size <<= 1);
			int hashSize = size;
			Object obj = null;
			hashTable = new int[hashSize];
			glyphOffsetX = new byte[count];
			glyphOffsetY = new short[count];
			glyphAdvance = new byte[count];
			glyphHeight = new byte[count];
			glyphBaseline = new byte[count];
			int left = count;
			while(left > 0) 
			{
				// Each run holds consecutive characters starting at the given one.
				int run = in.read();
				char c = in.readChar();
				for(; run-- > 0; c++)
				{
					// Glyph indices are handed out from count-1 downward, in stream order.
					left--;
					glyphOffsetX[left] = (byte)in.readByte();
					glyphOffsetY[left] = (short)in.readShort();
					glyphAdvance[left] = (byte)in.readByte();
					glyphHeight[left] = (byte)in.readByte();
					glyphBaseline[left] = (byte)in.readByte();
					insertGlyph(c, (short)left);
				}

			}
		} else
		{
			this.font = font;
			textColor = color;
			outlineColor = outline;
			outlined = outline != -1;
		}
	}

	final int findGlyph(char c)
	{
		int i;
		// A character missing from the font is drawn as the space glyph.
		if((i = lookupGlyph(c)) == -1)
			i = lookupGlyph(' ');
		return i;
	}

	public final int measureWidth(String s)
	{
		if(atlas != null)
		{
			int i = 0;
			for(int j = 0; j < s.length(); j++)
			{
				int k = findGlyph(s.charAt(j));
				i += glyphAdvance[k] + spacing;
			}

			// A negative spacing is taken back once, removing the overlap added after the last
			// glyph; advances 5 and 6 with spacing -1 give 10.
			if(spacing < 0)
				i -= spacing;
			return i;
		} else
		{
			// The outline adds one pixel on each side.
			return font.stringWidth(s) + (outlined ? 2 : 0);
		}
	}

	public final int getHeight()
	{
		if(atlas != null)
			return ascent + descent;
		else
			return font.getHeight() + (outlined ? 2 : 0);
	}

	public final void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		if(atlas != null)
		{
			// Anchor bits follow Graphics: HCENTER and RIGHT shift x, TOP moves y down to the
			// baseline by ascent, and BOTTOM moves it up by descent. VCENTER draws nothing.
			if((anchor & 1) != 0)
				x -= measureWidth(s) >> 1;
			else
			if((anchor & 8) != 0)
				x -= measureWidth(s);
			if((anchor & 0x10) != 0)
				y += ascent;
			else
			if((anchor & 0x20) != 0)
				y -= descent;
			if((anchor & 2) != 0)
				return;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			for(int index = 0; index < s.length(); index++)
			{
				char c = s.charAt(index);
				int glyph = findGlyph(c);
				byte advance = glyphAdvance[glyph];
				if(c != ' ')
				{
					byte baseline = glyphBaseline[glyph];
					byte height = glyphHeight[glyph];
					int clipRight = clipX + clipWidth;
					int clipBottom = clipY + clipHeight;
					int left = Math.max(clipX, x);
					int top = Math.max(clipY, y - baseline);
					int right = Math.max(left, Math.min(clipRight, x + advance));
					int bottom = Math.max(top, Math.min(clipBottom, y - baseline + height));
					// Narrowing the clip to this glyph's cell inside the caller's clip lets
					// drawing the whole atlas show only this glyph; the X offset is read as
					// unsigned.
					g.setClip(left, top, right - left, bottom - top);
					g.drawImage(atlas, x - (glyphOffsetX[glyph] & 0xff), y - glyphOffsetY[glyph] - baseline, 20);
				}
				x += advance + spacing;
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else
		{
			g.setFont(font);
			int previousColor = g.getColor();
			if(outlined)
			{
				// Outlined text moves one pixel inward from its anchored edge so the outline stays
				// inside the anchored box.
				if((anchor & 4) != 0)
					x++;
				else
				if((anchor & 8) != 0)
					x--;
				if((anchor & 0x10) != 0)
					y++;
				else
				if((anchor & 0x20) != 0)
					y--;
				g.setColor(outlineColor);
				g.drawString(s, x, y - 1, anchor);
				g.drawString(s, x - 1, y, anchor);
				g.drawString(s, x + 1, y, anchor);
				g.drawString(s, x, y + 1, anchor);
			}
			g.setColor(textColor);
			g.drawString(s, x, y, anchor);
			g.setColor(previousColor);
		}
	}

	private void insertGlyph(char c, short sequence)
	{
		// Open addressing: probe linearly for a free slot.
		int i = hashChar(c);
		for(int j = 0; j < hashTable.length; j++)
		{
			if(hashTable[i & hashTable.length - 1] == 0)
			{
				// A slot packs the character in the upper 16 bits and the glyph index in the lower
				// 16, and zero marks an empty slot.
				hashTable[i & hashTable.length - 1] = c << 16 | sequence & 0xffff;
				return;
			}
			i++;
		}

	}

	private int lookupGlyph(char c)
	{
		int i = hashChar(c);
		for(int j = 0; j < hashTable.length; j++)
		{
			int k;
			// An empty slot ends the probe chain, because insertion fills the first free slot
			// along it.
			if((k = hashTable[i & hashTable.length - 1]) == 0)
				break;
			if(k >>> 16 == c)
				return k & 0xffff;
			i++;
		}

		return -1;
	}

	private static int hashChar(char c)
	{
		// The product may overflow; only its low bits matter, through the table mask.
		return (c + 4660) * (c + 17185);
	}

	Image atlas;
	Font font;
	private int textColor;
	private int outlineColor;
	boolean outlined;
	int spacing;
	private int ascent;
	private int descent;
	private byte glyphOffsetX[];
	private short glyphOffsetY[];
	byte glyphAdvance[];
	private byte glyphHeight[];
	private byte glyphBaseline[];
	private int hashTable[];
}
