/*
 * Each test starts the game in the emulator through Emu, presses keys and waits for screens, then
 * checks screen ids, settings, texts and records. The shared walk to the main menu is also used by
 * the other test classes. A test that calls Emu.restart runs again from its top with phase() one
 * higher and the same record stores, so a later phase can check what an earlier one saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The screen flow: its paths and rules, each from the program's own start.
 */
@RunWith(Emu.class)
public class FlowTest
{
	/**
	 * Starts and walks to the main menu: English, sound off, past the trial's info screen when the
	 * trial is on, skipping splash and title, past the one-time note.
	 */
	static void toMainMenu(String... attributes) throws Exception
	{
		Emu.start(attributes);
		// A later start skips the language menu and the one-time note.
		if(Emu.screen() == 8)
			Emu.key('5');
		// Item 1 of screen 1, not item 0, which the first-start test shows sets sound mode 3.
		Emu.choose(1);
		// With a trial attribute set, screen 23 comes before screen 18, and its left soft key
		// moves on to 18.
		if(Device.getTrialController().enabled)
		{
			Emu.reach(23);
			Emu.soft(0);
		}
		// Pressing 5 on screens 18 and 19 moves on at once instead of waiting out their
		// countdowns.
		Emu.reach(18);
		Emu.key('5');
		Emu.reach(19);
		Emu.key('5');
		// Screen 65538 is left with its left soft key, as in the first-start test.
		if(Emu.screen() == 65538)
			Emu.soft(0);
		Emu.reach(0);
	}

	@Test
	public void firstStartAsksLanguageAndSoundThenReachesMainMenu() throws Exception
	{
		Emu.start();
		assertEquals(8, Emu.screen());
		// Moving the highlight alone switches the language, so German strings are read before 5 is
		// pressed.
		Emu.key('8');
		assertEquals("de", Device.getLanguageCode());
		assertEquals("Ja", Device.getString(7));
		Emu.key('5');
		assertEquals(1, Emu.screen());
		Emu.choose(0);
		assertEquals(3, Device.getSoundMode());
		Emu.reach(18);
		Emu.key('5');
		Emu.reach(19);
		Emu.key('5');
		Emu.reach(65538);
		assertFalse(AppMain.instance.screen.checkCondition(65546));
		Emu.soft(0);
		Emu.reach(0);
		// By the main menu, the settings record has been written, with byte 0 set to 1.
		assertEquals(1, Device.loadRecord("vinesettings")[0]);
	}

	@Test
	public void presetLanguageSkipsLanguageMenuAndSplashAndTitleCountDown() throws Exception
	{
		Emu.start("DCVine-7: de");
		assertEquals(1, Emu.screen());
		assertEquals("de", Device.getLanguageCode());
		Emu.choose(1);
		Emu.reach(18);
		long start = System.currentTimeMillis();
		Emu.reach(19);
		// No key is pressed here, so screen 18 stays over 2.5 s and screen 65538 is reached over
		// 7.5 s after screen 18.
		assertTrue(System.currentTimeMillis() - start > 2500);
		Emu.reach(65538);
		assertTrue(System.currentTimeMillis() - start > 7500);
	}

	@Test
	public void trialScreenShowsLaunchesLeftAndCountsLaunches() throws Exception
	{
		Emu.start("DCVine-10: nolink", "DCVine-12: 3");
		Emu.key('5');
		Emu.choose(1);
		Emu.reach(23);
		TrialController trial = Device.getTrialController();
		assertNotNull(trial.currentScreen);
		// The pc record counts launches; the first start stores 1.
		assertEquals(1, Device.loadBytes("pc")[0]);
		assertEquals("Launches left: 3", Device.format(Device.getText(260), new String[]{ "3" }));
		Emu.soft(0);
		Emu.reach(18);
	}

	@Test
	public void mainMenuShowsItemsByConditionAndBackRestoresSelection() throws Exception
	{
		toMainMenu("DCVine-5: http://localhost/a");
		Menu menu = Emu.menu();
		// No trial: no item 0; links never visited: item 1, not 8; the post-game entry is collapsed.
		Emu.key('2');
		assertEquals(5, menu.getSelectedIndex());
		Emu.choose(1);
		Emu.reach(21);
		Emu.soft(1);
		Emu.reach(0);
		Emu.choose(4);
		Emu.reach(4);
		Emu.soft(1);
		Emu.reach(0);
		// Back from options (screen 4) restores the highlight on item 4, as back from the links
		// menu did before.
		assertEquals(4, Emu.menu().getSelectedIndex());
	}

	@Test
	public void optionsToggleSoundAndVibrationAndSwitchLanguage() throws Exception
	{
		// Phase 1 is the rerun after the Emu.restart at the end of phase 0; the record stores are
		// kept.
		if(Emu.phase() == 1)
		{
			// The next start reads the settings back.
			Emu.start();
			assertEquals(1, Emu.screen());
			assertEquals("en", Device.getLanguageCode());
			assertFalse(Device.isVibrationEnabled());
			return;
		}
		toMainMenu();
		Emu.choose(4);
		Emu.reach(4);
		assertEquals(0, Emu.menu().getToggleState(0));
		assertEquals(1, Emu.menu().getToggleState(2));
		Emu.choose(0);
		assertEquals(3, Device.getSoundMode());
		Emu.choose(2);
		assertFalse(Device.isVibrationEnabled());
		Emu.choose(3);
		// Item 3 opens language menu 9; item 1 there switches to German, item 0 back to English.
		Emu.reach(9);
		Emu.choose(1);
		Emu.reach(4);
		assertEquals("Ton", Device.getString(9));
		Emu.choose(3);
		Emu.reach(9);
		Emu.choose(0);
		Emu.reach(4);
		assertEquals("Sound", Device.getString(9));
		Emu.soft(1);
		Emu.reach(0);
		byte settings[] = Device.loadRecord("vinesettings");
		assertEquals(0, settings[0]);
		assertEquals(0, settings[2]);
		Emu.restart();
	}

	@Test
	public void exitThroughConfirmEndsTheMidlet() throws Exception
	{
		toMainMenu();
		Emu.choose(5);
		Emu.reach(3);
		Emu.soft(1);
		Emu.reach(0);
		Emu.choose(5);
		Emu.reach(3);
		// On exit confirm 3 the right soft key returns to the menu, while item 0 ends the MIDlet.
		Emu.choose(0);
		assertTrue(AppMain.instance.exitRequested);
	}

	@Test
	public void interruptionPausesTheLoopAndResumes() throws Exception
	{
		Emu.start();
		Emu.key('5');
		Emu.choose(1);
		Emu.reach(18);
		// Unpaused, screen 18 gives way to 19 after about 2.5 s; while hidden, it is still shown
		// after 3.5 s.
		AppMain.instance.hideNotify();
		Thread.sleep(3500);
		assertEquals(18, Emu.screen());
		AppMain.instance.showNotify();
		Emu.reach(19);
	}
}
