import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The gameplay's screens as the flow joins them, from the program's own start.
 */
@RunWith(Emu.class)
public class PlayTest
{
	/**
	 * Main menu, play menu, continue: the level select.
	 */
	static void toLevelSelect(String... attributes) throws Exception
	{
		FlowTest.toMainMenu(attributes);
		Emu.choose(3);
		Emu.reach(2);
		Emu.choose(1);
		Emu.reach(7);
	}

	/**
	 * Puts the figure at the top of the grown vine: the loop then completes the level.
	 */
	static void climbToTheGoal() throws Exception
	{
		// With no creatures left, nothing can hit the figure while it stands at the goal.
		GameStateTest.set("creatureX", new int[0]);
		GameStateTest.set("vineTop", GameStateTest.get("goalY"));
		GameStateTest.set("playerY", GameStateTest.get("goalY"));
	}

	@Test
	public void levelSelectHintOnceThenLevelEndLeadsToTheNextLevel() throws Exception
	{
		if(Emu.phase() == 1)
		{
			// The next start reads the progress back; Continue in world 1 plays its first level not yet done.
			toLevelSelect();
			assertEquals(1, GameState.highestLevel);
			assertEquals(1, GameState.getLevelState(0));
			assertTrue(GameState.footerShown);
			Emu.choose(0);
			Emu.reach(26);
			assertEquals(1, GameState.levelId);
			return;
		}
		toLevelSelect();
		Emu.choose(0);
		Emu.reach(12);
		Emu.soft(0);
		Emu.reach(26);
		assertEquals(0, GameState.levelId);
		climbToTheGoal();
		Emu.reach(31);
		assertEquals(1, GameState.highestLevel);
		assertEquals(100, Device.softKeys[1]);
		Emu.key('5');
		Emu.reach(26);
		assertEquals(1, GameState.levelId);
		// Restarting from the pause menu keeps the level, whatever item was highlighted.
		Emu.soft(1);
		Emu.reach(10);
		Emu.choose(4);
		Emu.reach(26);
		assertEquals(1, GameState.levelId);
		Emu.soft(1);
		Emu.reach(10);
		Emu.choose(5);
		Emu.reach(0);
		// The relaunch runs this test again in phase 1, which checks the progress saved by this
		// run.
		Emu.restart();
	}

	@Test
	public void livesOutAsksToContinueAndNoEndsTheGame() throws Exception
	{
		toLevelSelect();
		Emu.choose(0);
		Emu.reach(12);
		Emu.soft(0);
		Emu.reach(26);
		// One life and a creature on the figure's spot on the vine, so the hit takes the last
		// life.
		GameStateTest.set("lives", 1);
		GameStateTest.set("creatureX", new int[]{ GameStateTest.vineX(GameStateTest.get("playerY")) });
		GameStateTest.set("creatureY", new int[]{ GameStateTest.get("playerY") });
		Emu.reach(34);
		Emu.key('8');
		Emu.key('5');
		Emu.reach(65536);
		Emu.soft(0);
		Emu.reach(0);
	}

	@Test
	public void aWorldsLastLevelLeadsThroughTheHurdleIntoTheNextWorld() throws Exception
	{
		toLevelSelect();
		// Unlocking lets level 6, the world's last, be chosen directly.
		GameState.unlockAll();
		GameState.levelId = 6;
		Emu.choose(0);
		Emu.reach(12);
		Emu.soft(0);
		Emu.reach(26);
		climbToTheGoal();
		Emu.reach(33);
		for(int n = 0; n < 3; n++)
		{
			// The marker is placed before each press, so the outcome depends on hurdleZoneLeft and
			// not on timing.
			GameState.hurdlePos = GameState.hurdleZoneLeft > 0 ? 0 : 1000;
			Emu.key('5');
		}
		Emu.reach(26);
		assertEquals(7, GameState.levelId);
		assertEquals(1, GameState.worldIndex);
	}

	@Test
	public void usedUpTrialTimeShowsTheBillWhichLeadsToTheMenus() throws Exception
	{
		// The trial attributes mark the time as used up, so Play shows the bill instead of a
		// level.
		FlowTest.toMainMenu("DCVine-10: http://localhost/buy", "DCVine-11: 1");
		Emu.choose(3);
		Emu.reach(2);
		Emu.choose(2);
		Emu.reach(36);
		assertTrue(GameState.billShown);
		Emu.key('8');
		Emu.key('5');
		Emu.reach(2);
	}
}
