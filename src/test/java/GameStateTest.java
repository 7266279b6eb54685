/*
 * Reflection reads and writes private statics of GameState and calls its private vineX, so a test
 * can put the figure, creatures and stars exactly where a rule applies. After hold() stops the
 * main loop, the test calls start, update and the continue, end, hurdle and bill steps itself with
 * chosen times in ms. update returns 0 while play goes on; the tests check the codes it gives when
 * a level, a world, the game, the lives or the trial time ends.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The game's rules. The game is started in the emulator, then (except in the first test) its
 * main loop is held and the test drives GameState frame by frame.
 */
@RunWith(Emu.class)
public class GameStateTest
{
	static Field field(String name) throws Exception
	{
		// The field is looked up again on each call and made accessible; all the fields used are
		// static, so null stands for the instance.
		Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int get(String name) throws Exception
	{
		// getInt works only on int fields or narrower primitive ones.
		return field(name).getInt(null);
	}

	static void set(String name, Object value) throws Exception
	{
		// An int passed here is boxed and unboxed again by Field.set, so set("vineTop",
		// get("goalY")) copies one int field into another.
		field(name).set(null, value);
	}

	static int[] array(String name) throws Exception
	{
		// The game's own array comes back, so writing into it (creatureSpeed[0] = 0) changes the
		// running level.
		return (int[])field(name).get(null);
	}

	static int vineX(int y) throws Exception
	{
		Method m = GameState.class.getDeclaredMethod("vineX", int.class);
		m.setAccessible(true);
		// The Integer from invoke is unboxed to the int position of the vine at height y.
		return (Integer)m.invoke(null, y);
	}

	static void hold(String... attributes) throws Exception
	{
		Emu.start(attributes);
		// hideNotify holds the main loop (FlowTest shows a held screen does not move on); the
		// sleep gives it time to stop before the test drives GameState.
		AppMain.instance.hideNotify();
		Thread.sleep(100);
	}

	/**
	 * Starts the level that start() picks for the world slot.
	 */
	static GameState play(int slot) throws Exception
	{
		// start reads selectedSlot to pick the level, and can change it, as the level-select test
		// shows.
		GameState.selectedSlot = slot;
		GameState game = new GameState();
		game.start();
		return game;
	}

	static int run(GameState game, int dt) throws Exception
	{
		int code = 0;
		// At most 1000 frames of dt ms each; the first nonzero code is returned, or 0 if none
		// came. For example, run(game, 100) covers up to 100 s of play.
		for(int n = 0; n < 1000 && code == 0; n++)
			code = game.update(dt);
		return code;
	}

	/**
	 * Puts the figure at the top of the grown vine and plays until the level reports.
	 */
	static int finish(GameState game) throws Exception
	{
		set("vineTop", get("goalY"));
		set("playerY", get("goalY"));
		return run(game, 30);
	}

	@Test
	public void practiceIsPlayedAndItsPauseSoftKeyOpensThePauseMenu() throws Exception
	{
		FlowTest.toMainMenu();
		Emu.choose(3);
		Emu.reach(2);
		Emu.choose(2);
		Emu.reach(26);
		assertTrue(GameState.practiceMode);
		assertEquals(1, GameState.levelId);
		// Soft key 1 carries command 100 during play, and that command opens pause menu 10.
		assertEquals(100, Device.softKeys[1]);
		Emu.soft(1);
		Emu.reach(10);
		Emu.soft(1);
		Emu.reach(26);
		assertEquals(0, GameState.phase);
	}

	@Test
	public void aStarScoresOnceByItsWorld() throws Exception
	{
		hold();
		// With the creature arrays emptied and the vine grown, the figure is set at the first
		// star's height and leaned onto its x, so the next frame touches the star.
		GameState game = play(0);
		set("creatureX", new int[0]);
		set("vineTop", get("goalY"));
		int y = array("starY")[0];
		set("playerY", y);
		set("lean", array("starX")[0] - vineX(y));
		assertEquals(0, game.update(1));
		assertEquals(10, GameState.score);
		// A second frame on the same spot adds nothing: the star scores 10 once.
		game.update(1);
		assertEquals(10, GameState.score);
		assertEquals(1, get("starsTaken"));
		// Types 5 and 6 have no sprite: painting a type 5 piece, then the four type 6 pieces it throws, must not fail.
		ParticleSystem.spawnParticle(array("starX")[0], y, 5, 0);
		Image image = Image.createImage(SceneRenderer.screenWidth, SceneRenderer.screenHeight);
		GameState.paintPlay(image.getGraphics());
		game.update(1000);
		GameState.paintPlay(image.getGraphics());
	}

	@Test
	public void creaturesCostLivesAndThenTheContinueQuestionDecides() throws Exception
	{
		hold();
		GameState game = play(0);
		int x[] = array("creatureX");
		int y[] = array("creatureY");
		// Speed 0 keeps the creature where the test puts it. Each pass puts it on the figure and
		// costs one life (3 to 2, 1, 0); then it is moved to the goal height, and 2000 ms pass so
		// the figure can be hurt again.
		array("creatureSpeed")[0] = 0;
		for(int hit = 3; --hit >= 0;)
		{
			x[0] = vineX(get("playerY")) + get("lean");
			y[0] = get("playerY");
			assertEquals(0, game.update(1));
			assertEquals(hit, get("lives"));
			// Hurt, the figure cannot be hurt again at once.
			x[0] = vineX(get("playerY")) + get("lean");
			y[0] = get("playerY");
			game.update(1);
			assertEquals(hit, get("lives"));
			y[0] = get("goalY");
			if(hit > 0)
				game.update(2000);
		}
		assertEquals(9, GameState.phase);
		// With no lives left (phase 9) the level reports 7.
		assertEquals(7, run(game, 30));
		GameState.initContinue();
		GameState.enterContinue(0);
		// 8 then 5 gives code 8; 5 alone gives 9 and sets lives back to 3, after which play goes
		// on with code 0.
		GameState.handleKey('8', 0);
		GameState.handleKey('5', 0);
		assertEquals(8, GameState.updateContinue(1));
		GameState.initContinue();
		assertEquals(0, GameState.updateContinue(1));
		GameState.handleKey('5', 0);
		assertEquals(9, GameState.updateContinue(1));
		assertEquals(3, get("lives"));
		assertEquals(0, game.update(1));
	}

	@Test
	public void climbingToTheGoalEndsTheLevelAndSavesIt() throws Exception
	{
		hold();
		GameState game = play(0);
		set("creatureX", new int[0]);
		// With no creatures, one press of 2 is enough for the figure to reach the goal within the
		// 1000 frames of 100 ms.
		GameState.handleKey('2', 0);
		assertEquals(5, run(game, 100));
		assertEquals(100, GameState.score);
		assertEquals(1, GameState.levelId);
		assertEquals(1, GameState.highestLevel);
		assertEquals(1, GameState.getLevelState(0));
		byte record[] = Device.loadRecord("vineprogress");
		assertEquals(1, record[0]);
		assertEquals(1, record[3]);
		GameState.initEnd();
		GameState.enterEnd(0);
		GameState.handleKey('5', 0);
		// On the end screen, 5 gives 4, 8 with command 101 gives 3, and command 100 gives 1.
		assertEquals(4, GameState.updateEnd(1));
		GameState.handleKey('8', 0);
		GameState.handleKey(101, 3);
		assertEquals(3, GameState.updateEnd(1));
		GameState.handleKey(100, 3);
		assertEquals(1, GameState.updateEnd(1));
	}

	@Test
	public void aWorldsLastLevelLeadsToTheHurdleThenToTheNextWorld() throws Exception
	{
		hold();
		GameState.unlockAll();
		GameState.levelId = 6;
		GameState game = play(0);
		assertEquals(6, GameState.levelId);
		// Level 6 in slot 0 ends with code 8, which leads to the hurdle, not code 5.
		assertEquals(8, finish(game));
		int score = GameState.score;
		GameState.initHurdle();
		GameState.enterHurdle(0);
		// The star is put outside the zone: at 0 unless the zone starts at 0, then at 1000, so
		// this press is a miss.
		GameState.hurdlePos = GameState.hurdleZoneLeft > 0 ? 0 : 1000;
		GameState.handleKey('5', 0);
		GameState.updateHurdle(1);
		assertEquals(1, GameState.hurdleMisses);
		while(GameState.hurdleState == 0)
		{
			// Each frame the star sits in the middle of the zone, so every press hits until the
			// hurdle is won.
			GameState.hurdlePos = (GameState.hurdleZoneLeft + GameState.hurdleZoneRight) / 2;
			GameState.handleKey('5', 0);
			assertEquals(0, GameState.updateHurdle(1));
		}
		assertEquals(1, GameState.hurdleState);
		assertEquals(GameState.HURDLE_GOAL, GameState.hurdleHits);
		assertEquals(score + 50, GameState.score);
		// The result stays 1500 ms: code 6 comes only on the frame that reaches that total, with
		// level 7 of world 1 ready.
		assertEquals(0, GameState.updateHurdle(1499));
		assertEquals(6, GameState.updateHurdle(1));
		assertEquals(7, GameState.levelId);
		assertEquals(1, GameState.worldIndex);
		assertEquals(0, game.update(1));
	}

	@Test
	public void theLastLevelFinishesTheGameAndPostGameLevelsFollow() throws Exception
	{
		hold();
		GameState.unlockAll();
		GameState.levelId = 41;
		GameState game = play(5);
		// Finishing level 41 ends the game with code 2 and turns on condition 46.
		assertEquals(2, finish(game));
		assertEquals(42, GameState.levelId);
		assertEquals(42, GameState.highestLevel);
		assertTrue(AppMain.instance.screen.checkCondition(46));
		GameState.postGameMode = true;
		game.start();
		assertEquals(42, GameState.levelId);
		// In post-game mode level 42 ends with the ordinary code 5 and moves on to 43, while
		// highestLevel stays at 42.
		assertEquals(5, finish(game));
		assertEquals(43, GameState.levelId);
		assertEquals(42, GameState.highestLevel);
	}

	@Test
	public void theTrialsPlayTimeEndsGameplayAndTheBillOffersBuying() throws Exception
	{
		hold("DCVine-10: http://localhost/buy", "DCVine-11: 2");
		GameState game = play(0);
		// With a trial limit of 2 s, code 3 comes on the frame that reaches 2000 ms; a new start
		// does not reset this time.
		assertEquals(0, game.update(1999));
		assertEquals(3, game.update(1));
		game.start();
		assertEquals(3, game.update(1));
		GameState.enterBill(0);
		assertEquals(0, GameState.updateBill(1));
		// The bill answers 0 until command 101 arrives, then 3.
		GameState.handleKey(101, 3);
		assertEquals(3, GameState.updateBill(1));
	}

	@Test
	public void progressRoundTripsThroughItsRecordAndResetEmptiesIt() throws Exception
	{
		hold();
		GameState.highestLevel = 9;
		GameState.introSeen = true;
		GameState.giftReceived = true;
		GameState.visitedMask = 6;
		((byte[])field("levelStates").get(null))[3] = 1;
		GameState.save();
		// clearSave empties the progress in memory, so the later values can only come from the
		// record read by the private load.
		GameState.clearSave();
		assertEquals(0, GameState.getLevelState(3));
		Method load = GameState.class.getDeclaredMethod("load");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(9, GameState.highestLevel);
		assertTrue(GameState.introSeen && GameState.giftReceived && !GameState.allUnlocked);
		assertEquals(6, GameState.visitedMask);
		assertEquals(1, GameState.getLevelState(3));
		GameState.resetProgress();
		// resetProgress writes 45 zero bytes to the record.
		assertArrayEquals(new byte[45], Device.loadRecord("vineprogress"));
	}

	@Test
	public void theLevelSelectStartsAWorldsFirstOpenLevelUpToTheHighest() throws Exception
	{
		hold();
		GameState.highestLevel = 9;
		((byte[])field("levelStates").get(null))[7] = 1;
		// With level 8's state set and highestLevel 9, slot 1 starts level 8; condition 45 is true
		// only on its first reading.
		play(1);
		assertEquals(8, GameState.levelId);
		assertTrue(AppMain.instance.screen.checkCondition(45));
		assertFalse(AppMain.instance.screen.checkCondition(45));
		play(2);
		assertEquals(9, GameState.levelId);
		// Slot 2 starts level 9 but sets selectedSlot to 1.
		assertEquals(1, GameState.selectedSlot);
		GameState.unlockAll();
		play(4);
		assertEquals(28, GameState.levelId);
	}
}
