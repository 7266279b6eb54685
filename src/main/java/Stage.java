import javax.microedition.lcdui.Graphics;

/**
 * State of the intro (screen 32) and the gift scene (screen 35), which VineScreen updates and
 * paints: clocks, skip handling, texts and the layer sprites.
 */
public final class Stage
{

	/**
	 * Clears the clocks and flags; VineScreen.switchMenu calls it before onEnterScreen(32 or 35).
	 */
	static void reset()
	{
		// Only clocks and flags are reset; texts, panelTimes and the layer sprites are left as
		// they are.
		time = 0;
		scroll = 0;
		fadeTime = 0;
		nextState = 0;
		giftPhase = 0;
		giftTime = 0;
		showSkipKey = false;
		skipKeyShown = false;
		skipRequested = false;
	}

	/**
	 * Paints lines centred on y; while elapsed is below total the block scrolls up from the bottom
	 * of the screen, arriving when elapsed reaches total.
	 */
	static void paintText(Graphics g, int elapsed, int total, String lines[], int y)
	{
		if(lines == null)
			return;
		BitmapFont font = GameState.smallFont;
		int lineHeight = font.getHeight();
		// The block is centred on y.
		int top = y - (lines.length * lineHeight >> 1);
		// total > 0 keeps the division safe; once elapsed reaches total the block rests at y.
		if(elapsed < total && total > 0)
			top += (SceneRenderer.screenHeight - top) * (total - Math.max(elapsed, 0)) / total;
		for(int i = 0; i < lines.length; i++)
		{
			int lineY = top + i * lineHeight;
			// Lines wholly off the screen are not drawn.
			if(lineY > -lineHeight && lineY < SceneRenderer.screenHeight)
				font.drawText(g, lines[i], SceneRenderer.screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.TOP);
		}

	}

	static int time;
	static int scroll;
	static int fadeTime;
	static int nextState;
	static int giftPhase;
	static int giftTime;
	static int panelTimes[];
	static String texts[];
	static String textLines[];
	static boolean showSkipKey;
	static boolean skipKeyShown;
	static boolean skipRequested;
	static Animation skyLayer;
	static Animation farTrees;
	static Animation nearTrees;
	static Animation groundLayer;
	static Animation grassLayer;
	static Animation hedgeLayer;
	static Animation sparkles;
	static Animation creatures;
}
