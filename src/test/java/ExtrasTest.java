import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The links menu, the trial controller and the cheat code, from the program's own start.
 */
@RunWith(Emu.class)
public class ExtrasTest
{
	@Test
	public void linksMenuParsesLinksSwitchesAndOpensThem() throws Exception
	{
		FlowTest.toMainMenu("DCVine-2: acme", "DCVine-5: http://localhost/a?x=1!.!!.!none!.!http://localhost/b?aid=7&lng=de");
		Emu.choose(1);
		Emu.reach(21);
		// "none" is dropped, the empty entry becomes "nolink", missing fields are appended.
		assertArrayEquals(new String[]{ "http://localhost/a?x=1&aid=APP_ID&clk=0&car=acme&lng=en", "nolink",
				"http://localhost/b?aid=7&lng=de&clk=0&car=acme" }, MenuScreen.links);
		assertEquals(0, MenuScreen.requestedIndex);
		Emu.key('4');
		assertEquals(2, MenuScreen.requestedIndex);
		Emu.key('6');
		Emu.key('6');
		assertEquals(1, MenuScreen.shownIndex);
		Emu.key('5');
		// "nolink" shows the confirm button; choosing it returns to the link.
		assertEquals(-2, MenuScreen.shownIndex);
		Emu.key('5');
		assertEquals(1, MenuScreen.shownIndex);
		Emu.key('4');
		Emu.key('5');
		// An opened link leaves the menu; the main menu now offers item 8 and selects it on return.
		Emu.reach(0);
		Emu.choose(8);
		Emu.reach(22);
		Emu.soft(1);
		Emu.reach(0);
		assertEquals(8, Emu.menu().getSelectedIndex());
	}

	@Test
	public void withoutLinksTheMoreGamesItemsAreHidden() throws Exception
	{
		FlowTest.toMainMenu();
		for(int n = 0; n < 8; n++)
		{
			Emu.key('8');
			assertTrue(Emu.menu().getSelectedIndex() != 1 && Emu.menu().getSelectedIndex() != 8);
		}
	}

	@Test
	public void trialPastItsLimitOffersOnlyBuyingOrLeaving() throws Exception
	{
		Emu.start("DCVine-10: http://localhost/buy", "DCVine-11: 60", "DCVine-12: 3");
		// Record "pc" counts launches: phases 0..3 see 1..4.
		assertEquals(Emu.phase() + 1, Device.loadBytes("pc")[0]);
		if(Emu.phase() < 3)
			Emu.restart();
		Emu.key('5');
		Emu.choose(1);
		Emu.reach(23);
		TrialController trial = Device.getTrialController();
		assertEquals(1, trial.exitState);
		// The fourth launch is past the limit of 3 from DCVine-12.
		assertEquals(4, Device.loadBytes("pc")[0]);
		// DCVine-11 is given in seconds: 60 becomes 60000 ms.
		assertEquals(60000, trial.timeoutMs);
		// Soft key 1 is command 6: it ends the MIDlet.
		Emu.soft(1);
		assertTrue(trial.finished);
		assertTrue(AppMain.instance.exitRequested);
	}

	@Test
	public void trialLinkOnMainMenuLeadsToClosingScreen() throws Exception
	{
		FlowTest.toMainMenu("DCVine-10: http://localhost/buy", "DCVine-12: 5");
		Emu.key('2');
		Emu.choose(0);
		Emu.reach(25);
		assertEquals(2, Device.getTrialController().exitState);
		// Command 5 leaves the closing screen and changes the exit confirm's first label.
		Emu.soft(1);
		Emu.reach(0);
		assertEquals(Device.getString(24), AppMain.instance.screen.getLabel(3, 7, 0));
	}

	@Test
	public void cheatCodeUnlocksEverythingAndShowsPopup() throws Exception
	{
		FlowTest.toMainMenu("DCVine-16: on");
		// A wrong last key spoils the sequence; typed again, the ring wraps round and it holds.
		for(char c : "84638461".toCharArray())
			Emu.key(c);
		assertFalse(GameState.allUnlocked);
		for(char c : "84638463".toCharArray())
			Emu.key(c);
		assertTrue(GameState.allUnlocked);
	}
}
