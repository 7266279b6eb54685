/*
 * Plays frame-based sprite animations stored as int arrays. Each sequence starts with an origin, a
 * bounds size and a frame count, followed by three ints per frame: an offset to the frame's
 * drawing commands and the frame's duration come first. advanceTime moves through the active
 * sequence and counts repeats, and paintFrame or paintClipped replays the current frame's command
 * list. The constructor retains each sequence's images through ImageLoader, and release gives them
 * back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{

	public Animation(int sequences[][], boolean loopForever)
	{
		frameSets = sequences;
		for(int j = sequences.length; --j >= 0;)
			ImageLoader.retain(sequences[j], 1);

		// Repeats of -1 never count down, so the animation loops without finishing; 1 plays the
		// sequence once and then holds its last frame.
		select(0, loopForever ? -1 : 1, false);
	}

	public Animation(int sequence[])
	{
		this(new int[][]{ sequence }, false);
	}

	public final int getFrameCount()
	{
		return activeSequence[4];
	}

	public final int[] getSequence()
	{
		return activeSequence;
	}

	public final int getFrameOffset()
	{
		return activeSequence[5 + frameIndex * 3] & 0x7fffffff;
	}

	public final void advanceTime(int elapsed)
	{
		// Leftover time carries across several frames. For example, durations 100 and 50 at frame
		// 0 with elapsed 120 leave frame 1 with frameTime 20.
		int duration = activeSequence[6 + frameIndex * 3];
		for(frameTime += elapsed; frameTime >= duration; duration = activeSequence[6 + frameIndex * 3])
		{
			frameTime -= duration;
			// With looping set the surplus is dropped, so once a frame is due only one frame is
			// passed per call.
			if(looping)
				frameTime = 0;
			int frameCount = activeSequence[4];
			frameIndex++;
			if(frameIndex >= frameCount)
			{
				if(remainingRepeats > 0)
					remainingRepeats--;
				frameIndex = 0;
				// When the repeats run out, the animation rests on its last frame, which then
				// absorbs any further elapsed time.
				if(remainingRepeats == 0)
					frameIndex = frameCount - 1;
			}
		}

	}

	public final void paintFrame(Graphics g, int x, int y)
	{
		int seq[] = activeSequence;
		int baseX = x - seq[0];
		int baseY = y - seq[1];
		// A frame record holds a count of five-int entries to skip, then the number of drawing
		// commands, each a type followed by its operands.
		int offset = seq[5 + frameIndex * 3] & 0x7fffffff;
		int skip = seq[offset++] * 5;
		int pos = offset + skip;
		int commands = seq[pos++];
		while(--commands >= 0) 
		{
			int type;
			if((type = seq[pos++]) == 1)
			{
				int drawX = seq[pos++] + baseX;
				int drawY = seq[pos++] + baseY;
				int imageRef = seq[pos++];
				// The low 27 bits of the reference index ImageLoader.images, and the bits from 29
				// up hold flip flags.
				Image image = (Image)ImageLoader.images.elementAt(imageRef & 0x7ffffff);
				int flip;
				if((flip = imageRef >> 29) != 0)
				{
					// Flag 1 maps to Sprite.TRANS_MIRROR (2) and flag 2 to TRANS_MIRROR_ROT180
					// (1); both together give 3, a half turn. Anchor 20 is TOP|LEFT.
					int transform = 0;
					if((flip & 1) != 0)
						transform = 2;
					if((flip & 2) != 0)
						transform |= 1;
					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 20);
				} else
				{
					g.drawImage(image, drawX, drawY, 20);
				}
			} else
			{
				// The colour is split over two ints: the first supplies the bits from 16 up and
				// the second the low 16 bits.
				g.setColor(seq[pos++] << 16 | seq[pos++] & 0xffff);
				if(type == 4)
					g.drawLine(baseX + seq[pos++], baseY + seq[pos++], baseX + seq[pos++], baseY + seq[pos++]);
				else
				if(type == 3)
					g.drawRect(baseX + seq[pos++], baseY + seq[pos++], seq[pos++], seq[pos++]);
				else
				if(type == 2)
					g.fillRect(baseX + seq[pos++], baseY + seq[pos++], seq[pos++], seq[pos++]);
				else
				if(type == 5)
					ImageLoader.drawBox(g, baseX + seq[pos++], baseY + seq[pos++], seq[pos++], seq[pos++]);
			}
		}
	}

	/**
	 * Walks the same commands as paintFrame but skips images and filled rectangles lying wholly
	 * outside the area from 0,0 to width,height; lines, outlines and boxes are drawn regardless.
	 */
	public final void paintClipped(Graphics g, int x, int y, int width, int height)
	{
		int seq[] = activeSequence;
		int baseX = x - seq[0];
		int baseY = y - seq[1];
		int offset;
		int pos = (offset = getFrameOffset()) + seq[offset] * 5;
		pos++;
		int commands = seq[pos];
		while(--commands >= 0) 
		{
			int type = seq[++pos];
			if(type == 1)
			{
				int drawX = seq[++pos] + baseX;
				int drawY = seq[++pos] + baseY;
				int imageRef = seq[++pos];
				Image image = (Image)ImageLoader.images.elementAt(imageRef & 0x7ffffff);
				if(image != null && drawX < width && drawY < height && drawX + image.getWidth() > 0 && drawY + image.getHeight() > 0)
				{
					int flip;
					if((flip = imageRef >>> 29) != 0)
					{
						int transform = 0;
						if((flip & 1) != 0)
							transform = 2;
						if((flip & 2) != 0)
							transform |= 1;
						g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 20);
					} else
					{
						g.drawImage(image, drawX, drawY, 20);
					}
				}
				continue;
			}
			int colorHigh = seq[++pos] << 16;
			g.setColor(colorHigh | seq[++pos] & 0xffff);
			if(type == 4)
			{
				int x1 = baseX + seq[++pos];
				int y1 = baseY + seq[++pos];
				int x2 = baseX + seq[++pos];
				g.drawLine(x1, y1, x2, baseY + seq[++pos]);
			} else
			if(type == 3)
			{
				int rectX = baseX + seq[++pos];
				int rectY = baseY + seq[++pos];
				int rectW = seq[++pos];
				g.drawRect(rectX, rectY, rectW, seq[++pos]);
			} else
			if(type == 2)
			{
				int rectX = baseX + seq[++pos];
				int rectY = baseY + seq[++pos];
				int rectW = seq[++pos];
				int rectH = seq[++pos];
				if(rectX < width && rectY < height && rectX + rectW > 0 && rectY + rectH > 0)
					g.fillRect(rectX, rectY, rectW, rectH);
			} else
			if(type == 5)
			{
				int boxX = baseX + seq[++pos];
				int boxY = baseY + seq[++pos];
				int boxW = seq[++pos];
				ImageLoader.drawBox(g, boxX, boxY, boxW, seq[++pos]);
			} else
			{
				pos += 6;
			}
		}
	}

	public final void select(int index, int repeats, boolean loop)
	{
		activeSequence = frameSets[index];
		repeatTimes = repeats;
		looping = loop;
		// setFrame also restarts the repeat count and the elapsed time.
		setFrame(0);
	}

	public final int indexOfSequence()
	{
		int i;
		// Matches by reference, and after select the active sequence is one of frameSets.
		for(i = 0; activeSequence != frameSets[i]; i++);
		return i;
	}

	public final int getSequenceCount()
	{
		return frameSets.length;
	}

	public final void setFrame(int frame)
	{
		frameIndex = frame;
		remainingRepeats = repeatTimes;
		frameTime = 0;
	}

	/**
	 * Becomes true once a counted run of repeats has ended; with repeats of -1 it stays false.
	 */
	public final boolean isFinished()
	{
		if(remainingRepeats == 0)
			return true;
		return false;
	}

	public final int getOriginX()
	{
		return activeSequence[0];
	}

	public final int getOriginY()
	{
		return activeSequence[1];
	}

	public final int getBoundsW()
	{
		return activeSequence[2];
	}

	public final int getBoundsH()
	{
		return activeSequence[3];
	}

	public final int getTotalDuration()
	{
		int i = 0;
		// Durations sit at index 6 plus three per frame.
		int j = activeSequence[4] * 3;
		for(int k = 0; k < j; k += 3)
			i += activeSequence[k + 6];

		return i;
	}

	public final void release()
	{
		// The null check makes a second call do nothing.
		if(frameSets != null)
		{
			for(int i = frameSets.length; --i >= 0;)
				ImageLoader.retain(frameSets[i], -1);

			ImageLoader.clearCache();
			frameSets = null;
		}
	}

	private int frameSets[][];
	private int activeSequence[];
	private int frameIndex;
	private int frameTime;
	private boolean looping;
	private int repeatTimes;
	private int remainingRepeats;
}
