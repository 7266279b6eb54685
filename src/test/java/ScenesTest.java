/*
 * Checks scene code through its static state inside the started emulator: sprite timing and frame
 * pixels, ImageLoader's per-image use counts as animations take and release images, the intro's
 * panel timeline, skip key and cleanup, and two flows reached from the main menu. Pixel colours
 * are read back from offscreen Images through pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Sprite data, ImageLoader's image counts and the intro's panel and skip rules.
 */
@RunWith(Emu.class)
public class ScenesTest
{
	/**
	 * Reads one pixel into a one-element array and masks off the alpha byte, so the asserts
	 * compare plain 0xRRGGBB values.
	 */
	static int pixel(Image image, int x, int y)
	{
		int rgb[] = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void spinnerTimingAndCommands() throws Exception
	{
		Emu.start();
		Animation moon = SceneRenderer.loadSprite(262576);
		assertEquals(4, moon.getFrameCount());
		assertEquals(1600, moon.getTotalDuration());
		moon.advanceTime(500);
		Image image = Image.createImage(40, 40);
		image.getGraphics().setColor(0);
		image.getGraphics().fillRect(0, 0, 40, 40);
		moon.paintFrame(image.getGraphics(), 20, 20);
		// 500 ms is in frame 1: a 14 px square centred on the origin.
		assertEquals(0xfff9c4, pixel(image, 20, 20));
		assertEquals(0xfff9c4, pixel(image, 14, 14));
		assertEquals(0, pixel(image, 12, 12));
		// Held on the last frame after one run: its white drawRect border.
		moon.select(0, 1, false);
		moon.advanceTime(5000);
		assertTrue(moon.isFinished());
		moon.paintFrame(image.getGraphics(), 20, 20);
		assertEquals(0xffffff, pixel(image, 6, 6));
		// The figure's points place the head and the two stars.
		Animation figure = SceneRenderer.loadSprite(262568);
		assertEquals(-12, MathUtil.frameValue(figure, 1, 1));
		assertEquals(-20, MathUtil.frameValue(figure, 2, 2));
		// A box command, then a green fillRect.
		Animation box = new Animation(new int[]{ 0, 0, 40, 40, 1, 8, 100, 0, 0, 2, 5, 0, 0, 2, 2, 10, 10, 2, 0, 0xff00, 20, 20, 5, 5 });
		box.paintFrame(image.getGraphics(), 0, 0);
		assertEquals(ImageLoader.BOX_BORDER, pixel(image, 2, 2));
		assertEquals(ImageLoader.BOX_COLOR, pixel(image, 5, 5));
		assertEquals(0x00ff00, pixel(image, 22, 22));
	}

	@Test
	public void imagesAreCountedAndDropped() throws Exception
	{
		Emu.start();
		// The image's slot index is held in element 13 of the built sequence, with its top bits
		// masked off by 0x7ffffff.
		Animation a = new Animation(ImageLoader.loadFrameSets(new int[]{ 999001 }, false), true);
		int index = a.getSequence()[13] & 0x7ffffff;
		Image image = (Image)ImageLoader.images.elementAt(index);
		assertEquals(120, image.getWidth());
		assertSame(image, ImageLoader.loadImage(131095, 0, 65536));
		assertEquals(2, ImageLoader.counts[index]);
		Animation b = new Animation(ImageLoader.loadFrameSets(new int[]{ 999001 }, false), true);
		// A second animation from the same frame set reuses the same slot, and the count rises
		// from 2 to 4.
		assertEquals(index, b.getSequence()[13] & 0x7ffffff);
		assertEquals(4, ImageLoader.counts[index]);
		Image canvas = Image.createImage(120, 250);
		b.paintFrame(canvas.getGraphics(), 0, 0);
		assertEquals(0xc8783c, pixel(canvas, 60, 200));
		// Releasing a twice brings the count back to 2 and leaves the image in place; only when
		// b's release brings it to 0 is the slot set to null.
		a.release();
		a.release();
		assertEquals(2, ImageLoader.counts[index]);
		assertSame(image, ImageLoader.images.elementAt(index));
		b.release();
		assertEquals(0, ImageLoader.counts[index]);
		assertNull(ImageLoader.images.elementAt(index));
		// Loading after the drop succeeds again, and clearCache empties the slot even though
		// nothing released it.
		assertNotNull(ImageLoader.loadImage(131095, 0, 65536));
		ImageLoader.clearCache();
		assertNull(ImageLoader.images.elementAt(index));
	}

	@Test
	public void introRunsAllPanelsAndSkips() throws Exception
	{
		Emu.start();
		VineScreen screen = AppMain.instance.screen;
		Device.clearSoftKeys();
		Stage.reset();
		// Entering state 32 builds the intro's timeline of 14 panel start times.
		screen.onEnterScreen(32, 0);
		assertEquals(14, Stage.panelTimes.length);
		int w = SceneRenderer.screenWidth;
		int h = SceneRenderer.screenHeight;
		Image image = Image.createImage(w, h);
		screen.paintState(32, image.getGraphics());
		// Panel 0 starts fully faded.
		assertEquals(0, pixel(image, w / 2, h / 2));
		// Each 100 ms step finds the first panel time not yet passed, capped at index 13, and sets
		// that panel's bit; after 62 s all 14 bits must be set.
		int panels = 0;
		for(int t = 0; t < 62000; t += 100)
		{
			assertEquals(-1, screen.update(32, 100));
			screen.paintState(32, image.getGraphics());
			int ti = 0;
			while(Stage.panelTimes[ti] < Stage.time && ti < 13)
				ti++;
			panels |= 1 << ti;
			// The skip key comes after 58 s, installed by the next update.
			assertEquals(Stage.time > 58100 ? 1 : Device.NONE, Device.softKeys[0]);
		}
		assertEquals((1 << 14) - 1, panels);
		// Pressing '5' sets the skip flag; the next 14 updates still return -1 while the fade
		// runs, leaving fadeTime at 1401 and the centre pixel black.
		screen.dispatchKey(32, '5', 0);
		assertTrue(Stage.skipRequested);
		for(int n = 0; n < 14; n++)
			assertEquals(-1, screen.update(32, 100));
		assertEquals(1401, Stage.fadeTime);
		screen.paintState(32, image.getGraphics());
		assertEquals(0, pixel(image, w / 2, h / 2));
		// Only the following update leaves state 32, returning 18 and marking the intro as seen.
		assertEquals(18, screen.update(32, 100));
		assertTrue(GameState.introSeen);
		screen.onLeaveScreen(32);
		assertNull(Stage.farTrees);
		assertNull(Stage.sparkles);
		assertNull(SceneRenderer.starSprite);
		assertNull(SceneRenderer.frames);
	}

	@Test
	public void firstNewGamePlaysTheIntroWhichSkipsToTheLevelSelect() throws Exception
	{
		FlowTest.toMainMenu();
		Emu.choose(3);
		Emu.reach(2);
		Emu.choose(0);
		Emu.reach(32);
		assertNotNull(SceneRenderer.spinner);
		Emu.key('5');
		Emu.reach(7);
		assertTrue(GameState.introSeen);
		assertNull(Stage.skyLayer);
		// Bit 0 of element 1 of the saved vineprogress record is expected to be set, so the
		// intro's seen flag persists.
		assertEquals(1, Device.loadRecord("vineprogress")[1] & 1);
	}

	@Test
	public void giftSceneAfterTheLastLevelShowsTheGiftOnce() throws Exception
	{
		FlowTest.toMainMenu();
		Emu.choose(3);
		Emu.reach(2);
		Emu.choose(2);
		Emu.reach(26);
		// The last level is done: the gameplay's default exit asks condition 46.
		GameState.practiceMode = false;
		GameState.levelId = 42;
		AppMain.instance.flow.command(-2);
		Emu.reach(35);
		// The gift scene's clock runs on real time, so the test sleeps before pressing '5' and
		// again before the gift menu appears.
		Thread.sleep(1000);
		assertTrue(Stage.time >= 1000);
		Emu.key('5');
		assertEquals(1, Stage.giftPhase);
		Thread.sleep(600);
		assertNotNull(GameState.giftMenu);
		Emu.key('5');
		Emu.reach(65537);
		assertTrue(GameState.giftReceived);
		assertNull(Stage.texts);
		// Once the gift is received, condition 46 is false, so the gift scene is shown only once.
		assertFalse(AppMain.instance.screen.checkCondition(46));
	}

	@Test
	public void languageChangeReloadsLocalizedSceneText() throws Exception
	{
		FlowTest.toMainMenu();
		Emu.choose(4);
		Emu.reach(4);
		Emu.choose(3);
		Emu.reach(9);
		Emu.choose(1);
		Emu.reach(4);
		assertEquals("de", Device.getLanguageCode());
		// Switching to German must also refresh SceneRenderer's loading text to string 170.
		assertEquals(Device.getString(170), SceneRenderer.loadingText);
	}
}
