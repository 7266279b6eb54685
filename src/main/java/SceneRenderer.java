import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprites and painting shared by the screens: the cut-scene sprites of the intro and the gift
 * scene, the effect sprites, the backdrops under menus, the loading display, fades and panels,
 * and the hurdle screen.
 */
public final class SceneRenderer
{

	/**
	 * A sprite of one sequence that loops forever unless select says otherwise.
	 */
	static Animation loadSprite(int id)
	{
		return loadAnimation(new int[]{ id });
	}

	/**
	 * A sprite with one sequence per id, in order.
	 */
	static Animation loadAnimation(int ids[])
	{
		return new Animation(ImageLoader.loadFrameSets(ids, false), true);
	}

	/**
	 * The effect sprite of id, loaded on the first request and shared after that, so that every
	 * ParticleSystem.init finds the same sprites.
	 */
	static Animation createSpriteById(int id)
	{
		// Hashtable keys must be objects, so the id is boxed.
		Integer key = new Integer(id);
		Animation sprite = (Animation)effectSprites.get(key);
		if(sprite == null)
		{
			// Only the first request loads; later ones get this same instance back, even after a
			// screen change.
			sprite = loadSprite(id);
			effectSprites.put(key, sprite);
		}
		return sprite;
	}

	/**
	 * Releases sprite (null is allowed) and returns null for the caller's field.
	 */
	static Animation release(Animation sprite)
	{
		if(sprite != null)
			sprite.release();
		// Returning null lets a caller write x = release(x), so the field loses its reference and
		// a later call just meets null.
		return null;
	}

	/**
	 * The sprites that both the intro and the gift scene paint.
	 */
	static void loadStageResources()
	{
		altSprite = loadSprite(262568);
		arrow = loadSprite(262569);
		banner = loadSprite(262570);
		bar = loadSprite(262571);
		barImage = loadAnimation(new int[]{ 262572, 262573 });
		buttonSprite2 = loadSprite(262574);
		cross = loadSprite(262575);
		spinner = loadSprite(262576);
		// Sequence 0 is drawn below the horizon and 5 above it; 1 to 4 repeat sequence 0.
		starSprite = loadAnimation(new int[]{ 262577, 262577, 262577, 262577, 262577, 262578 });
		faceImages = new Animation[]{ loadSprite(262580) };
		// One piece for each point of altSprite.
		frames = new Animation[]{ loadSprite(262581), loadSprite(262561), loadSprite(262562) };
	}

	static void releaseStageResources()
	{
		altSprite = release(altSprite);
		arrow = release(arrow);
		banner = release(banner);
		bar = release(bar);
		barImage = release(barImage);
		buttonSprite2 = release(buttonSprite2);
		cross = release(cross);
		spinner = release(spinner);
		starSprite = release(starSprite);
		// The array is null before loadStageResources or after an earlier release.
		if(faceImages != null)
			for(int i = 0; i < faceImages.length; i++)
				release(faceImages[i]);

		faceImages = null;
		if(frames != null)
			for(int i = 0; i < frames.length; i++)
				release(frames[i]);

		frames = null;
	}

	static void releaseHurdleResources()
	{
		hurdleSprite = release(hurdleSprite);
		hurdleTitle = null;
		hurdleLines = null;
	}

	/**
	 * After a language change: the texts kept here are read again in the new language.
	 */
	static void reloadResources()
	{
		loadingText = Device.getString(170);
		// The hurdle texts are only re-read once paintHurdle has loaded them; otherwise its first
		// paint reads them in the current language.
		if(hurdleTitle != null)
		{
			hurdleTitle = Device.getString(171);
			// Same wrap width as paintHurdle, 80% of the screen.
			hurdleLines = Menu.wrapText(Device.getString(172), GameState.smallFont, screenWidth * 80 / 100);
		}
	}

	/**
	 * Backdrop of a menu or a state screen: a sky gradient with hills. Popups (by screen or by menu
	 * style 2 or 4) get the night sky, the link, trial and bill screens 20..36 the dusk sky; style
	 * 1 asks for dusk too. After a screen was prepared the backdrop comes out of the loading
	 * colour over FADE_IN ms.
	 */
	static void paintBackdrop(Graphics g, int id, int style)
	{
		// scheme picks a row of three in BACKDROP_COLORS: 0 day, 1 dusk, 2 night. The popup test
		// comes first, so a popup among 20..36 still gets night.
		int scheme = 0;
		if(isPopupState(id) || style == 2 || style == 4)
			scheme = 2;
		else
		if(style == 1 || id >= 20 && id <= 36)
			scheme = 1;
		int top = BACKDROP_COLORS[scheme * 3];
		int bottom = BACKDROP_COLORS[scheme * 3 + 1];
		int hills = BACKDROP_COLORS[scheme * 3 + 2];
		if(nextScreen > 0)
		{
			// fade falls from 255, just after paintTransition, to 0; with 150 ms of FADE_IN left
			// it is 150 * 255 / 300 = 127.
			int fade = nextScreen * 255 / FADE_IN;
			top = MathUtil.blendColor(top, LOADING_COLOR, fade);
			bottom = MathUtil.blendColor(bottom, LOADING_COLOR, fade);
			hills = MathUtil.blendColor(hills, LOADING_COLOR, fade);
		}
		int w = screenWidth;
		int h = screenHeight;
		// A band of height h that ends at h covers the whole screen, top colour at the top.
		fillGradient(g, h, h, bottom, top);
		if(scheme == 0)
		{
			// Three clouds drift to the right, one pixel every 40 ms, wrapping round.
			g.setColor(MathUtil.blendColor(0xffffff, LOADING_COLOR, nextScreen * 255 / FADE_IN));
			for(int i = 0; i < 3; i++)
			{
				// Wrapping over w + 60 lets a 60 px cloud leave the right edge fully before it
				// comes back at -60; the 97 px step spaces the three. With w 240 and the clock at
				// 0, cloud 1 sits at 97 % 300 - 60 = 37.
				int x = (currentScreen / 40 + i * 97) % (w + 60) - 60;
				int y = h / 8 + i * h / 7;
				g.fillRect(x, y + 6, 60, 10);
				g.fillRect(x + 14, y, 30, 8);
			}

		}
		// Hills are painted after the clouds, so they cover any cloud that reaches them.
		g.setColor(hills);
		g.fillRect(0, h - h / 8, w, h / 8);
		g.fillRect(w / 8, h - h / 6, w / 3, h / 6);
		g.fillRect(w / 2, h - h / 5, w / 3, h / 5);
	}

	/**
	 * Shown while a screen is prepared: the loading text and, once percent is known (0..100; -1
	 * before that), a bar that fills up.
	 */
	static void paintTransition(Graphics g, int percent)
	{
		int w = screenWidth;
		int h = screenHeight;
		g.setColor(LOADING_COLOR);
		g.fillRect(0, 0, w, h);
		if(loadingText == null)
			loadingText = Device.getString(170);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(font);
		g.setColor(0xffffff);
		// The text ends 4 px above the middle and the bar starts 4 px below it.
		g.drawString(loadingText, w >> 1, (h >> 1) - 4, Graphics.HCENTER | Graphics.BOTTOM);
		if(percent >= 0)
		{
			int barW = w >> 1;
			// The shift binds after the subtraction: (w - barW) / 2 centres the bar.
			int barX = w - barW >> 1;
			g.drawRect(barX, (h >> 1) + 4, barW, 8);
			// The fill sits 2 px inside the frame and percent is capped at 100. With w 240 and
			// 50%: 117 * 50 / 100 = 58 px.
			g.fillRect(barX + 2, (h >> 1) + 6, (barW - 3) * Math.min(percent, 100) / 100, 5);
		}
		// Every loading frame sets the full fade time, so the next backdrop starts in the loading
		// colour.
		nextScreen = FADE_IN;
	}

	/**
	 * Covers the screen in black by amount (0 nothing .. 65536 all) as a closing iris around
	 * (cx, cy): the screen is cut into FADE_CELL squares, one of them centred on (cx, cy), and each
	 * square is filled from its centre, the farther from (cx, cy) the sooner. phase is not used by
	 * this plain fade.
	 */
	static void paintFade(Graphics g, int amount, int cx, int cy, int phase)
	{
		if(amount <= 0)
			return;
		int w = screenWidth;
		int h = screenHeight;
		g.setColor(0);
		// From 65536 up, the whole screen is black and the grid is skipped.
		if(amount >= 65536)
		{
			g.fillRect(0, 0, w, h);
			return;
		}
		int half = FADE_CELL >> 1;
		// Written (w + h) / 2 + FADE_CELL, so the cover term below stays under 1 for cells on the
		// screen.
		int reach = (w + h >> 1) + FADE_CELL;
		// Starts one whole cell left of the screen edge while keeping a cell centred on cx. With
		// cx 40: 40 - 8 - 3 * 16 = -16, giving cells at -16, 0, 16 and 32, the last centred on 40.
		int startX = cx - half - (cx / FADE_CELL + 1) * FADE_CELL;
		int startY = cy - half - (cy / FADE_CELL + 1) * FADE_CELL;
		for(int y = startY; y < h; y += FADE_CELL)
		{
			for(int x = startX; x < w; x += FADE_CELL)
			{
				// Measured from the centre of the cell.
				int distance = MathUtil.manhattanDistance(x + half, y + half, cx, cy);
				// Cover in 16.16: 2 * amount - 1 + distance / reach, kept within 0..1.
				int cover = (amount << 1) - 65536 + (distance << 16) / reach;
				// Below half of amount, cells close to (cx, cy) stay open, so the iris closes
				// inward.
				if(cover <= 0)
					continue;
				// Cells at 1.0 or more are full; others scale, e.g. cover 0.5 gives 8 of 16 px.
				int size = cover >= 65536 ? FADE_CELL : FADE_CELL * cover >> 16;
				// The square grows from the middle of its cell.
				g.fillRect(x + (FADE_CELL - size >> 1), y + (FADE_CELL - size >> 1), size, size);
			}

		}

	}

	/**
	 * Fills the band of height h that ends at y with colour c1 at its top blending into c0 at y,
	 * in 4 px stripes; stripes off the screen are skipped.
	 */
	static void fillGradient(Graphics g, int y, int h, int c0, int c1)
	{
		int top = y - h;
		// With h of 0 or less nothing is drawn, so the division below never sees zero.
		for(int band = 0; band < h; band += 4)
		{
			int bandY = top + band;
			// Stripes wholly above or below the screen are skipped.
			if(bandY + 4 <= 0 || bandY >= screenHeight)
				continue;
			// The weight runs from 0 on the top stripe towards 255 near y.
			g.setColor(MathUtil.blendColor(c1, c0, band * 255 / h));
			// The last stripe may be shorter so the band ends at y exactly; with h 10 the stripes
			// are 4, 4 and 2 px.
			g.fillRect(0, bandY, screenWidth, Math.min(4, h - band));
		}

	}

	/**
	 * The panel behind the gift message, as it grows.
	 */
	static void fillPanel(Graphics g, int x, int y, int w, int h)
	{
		// While the panel is still growing from nothing, no box is drawn.
		if(w > 0 && h > 0)
			ImageLoader.drawBox(g, x, y, w, h);
	}

	/**
	 * The hurdle between worlds (GameState's hurdle fields): a star runs along a bar, 0..1000
	 * across three quarters of the screen, with the zone to hit in green; below, one box for each
	 * hit needed, gold once hit, red marks for misses, and the time left or the result.
	 */
	static void paintHurdle(Graphics g)
	{
		int w = screenWidth;
		int h = screenHeight;
		// hurdleTitle being null means not yet loaded; releaseHurdleResources sets it back to
		// null.
		if(hurdleTitle == null)
		{
			hurdleTitle = Device.getString(171);
			hurdleLines = Menu.wrapText(Device.getString(172), GameState.smallFont, w * 80 / 100);
			hurdleSprite = loadSprite(262561);
		}
		// Screen 33 lies in 20..36, so the hurdle uses the dusk sky.
		paintBackdrop(g, 33, 0);
		int y = h >> 3;
		GameState.largeFont.drawText(g, hurdleTitle, w >> 1, y, Graphics.HCENTER | Graphics.TOP);
		y += GameState.largeFont.getHeight() + 4;
		for(int i = 0; i < hurdleLines.length; i++)
		{
			GameState.smallFont.drawText(g, hurdleLines[i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += GameState.smallFont.getHeight();
		}

		int barX = w >> 3;
		int barW = w - (w >> 2);
		int barY = h >> 1;
		g.setColor(ImageLoader.BOX_COLOR);
		g.fillRect(barX, barY, barW, 10);
		g.setColor(HURDLE_ZONE);
		// Zone bounds are on the same 0..1000 scale; with barW 180 and a left bound of 400 the
		// zone starts 72 px in.
		g.fillRect(barX + barW * GameState.hurdleZoneLeft / 1000, barY, barW * (GameState.hurdleZoneRight - GameState.hurdleZoneLeft) / 1000, 10);
		g.setColor(0xffffff);
		// A width of barW + 1 from barX - 1 frames the 10 px fill on every side.
		g.drawRect(barX - 1, barY - 1, barW + 1, 11);
		hurdleSprite.paintFrame(g, barX + barW * GameState.hurdlePos / 1000, barY - 6);
		for(int i = 0; i < GameState.HURDLE_GOAL; i++)
		{
			// One 20 px slot per box, centred on the screen, with the 12 px box 4 px into its
			// slot. With a goal of 3 and w 240 the boxes start at 94, 114 and 134.
			int x = (w >> 1) - GameState.HURDLE_GOAL * 10 + i * 20 + 4;
			g.setColor(i < GameState.hurdleHits ? HURDLE_HIT : ImageLoader.BOX_COLOR);
			g.fillRect(x, barY + 24, 12, 12);
			g.setColor(0xffffff);
			// drawRect is one pixel larger than its size, so 11 outlines the 12 px box.
			g.drawRect(x, barY + 24, 11, 11);
			// Misses beyond HURDLE_GOAL get no mark.
			if(i < GameState.hurdleMisses)
			{
				g.setColor(HURDLE_MISS);
				g.fillRect(x, barY + 40, 12, 4);
			}
		}

		if(GameState.hurdleState == 0)
		{
			g.setColor(0xffffff);
			// Math.max keeps the bar width at zero once the time runs past the limit.
			g.fillRect(barX, barY + 52, barW * Math.max(0, GameState.HURDLE_LIMIT - GameState.hurdleTime) / GameState.HURDLE_LIMIT, 4);
		} else
		{
			// Text 174 is used for every finished state other than 1.
			String result = Device.getString(174);
			if(GameState.hurdleState == 1)
				result = Device.format(Device.getString(173), new String[]{ String.valueOf(GameState.hurdleBonus) });
			GameState.font.drawText(g, result, w >> 1, barY + 52, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Menus that open over another screen as a popup: exit, pause, the first-time hint and the
	 * two questions before progress or the save is deleted.
	 */
	static boolean isPopupState(int id)
	{
		switch(id)
		{
		case 3:
		case 10:
		case 12:
		case 13:
		case 14:
			return true;
		}
		return false;
	}

	static int screenWidth;
	static int screenHeight;
	static int cameraOffsetX;
	static int cameraOffsetY;
	/** Time left (ms) of the backdrop's fade-in after a screen was prepared. */
	static int nextScreen;
	/** Running clock (ms) of the backdrop. */
	static int currentScreen;
	/** Horizon colours of the intro sky at night and by day. */
	static int nightHorizon = 0xd08080;
	static int dayHorizon = 0xfff0c0;
	static Animation altSprite;
	static Animation arrow;
	static Animation banner;
	static Animation bar;
	static Animation barImage;
	static Animation buttonSprite2;
	static Animation cross;
	static Animation spinner;
	static Animation starSprite;
	static Animation faceImages[];
	static Animation frames[];
	private static Hashtable effectSprites = new Hashtable();
	private static Animation hurdleSprite;
	private static String hurdleTitle;
	private static String hurdleLines[];
	static String loadingText;
	/**
	 * In ms; also the divisor of every fade factor.
	 */
	private static final int FADE_IN = 300;
	private static final int FADE_CELL = 16;
	/**
	 * Equal to the night top colour, so a night backdrop's sky top does not change during the
	 * fade-in.
	 */
	private static final int LOADING_COLOR = 0x0a1430;
	private static final int HURDLE_ZONE = 0x40c040;
	private static final int HURDLE_HIT = 0xffd54f;
	private static final int HURDLE_MISS = 0xe53935;
	/** Top, bottom and hills colours: day, dusk, night. */
	private static final int BACKDROP_COLORS[] = {
		0x1e5aa8, 0x7ec8f0, 0x2e7d32,
		0x3a2060, 0x9a5a8a, 0x3e2a4a,
		0x0a1430, 0x26305a, 0x142a1c
	};
}
