/*
 * Builds Menu instances in the started emulator and checks what each update reports: the asserts
 * expect the highlighted index with -258 after the highlight moves, the index with the item's
 * command once an item is chosen, and null when nothing happened.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menu widget's navigation, choices and toggles, inside the running game.
 */
@RunWith(Emu.class)
public class MenuTest
{
	@Test
	public void navigationSkipsHolesAndTextWrapsAndReportsHighlight() throws Exception
	{
		Emu.start();
		Menu menu = new Menu();
		menu.setup(2, 6, 0);
		menu.setItem(0, 1, "text", null, -1);
		menu.setItem(1, 0, "one", null, 11);
		menu.setToggleItem(3, "three", null, new String[]{ "off", "on" }, null, 13);
		menu.setItem(4, 0, "four", null, 14);
		menu.setItem(5, 0, "five", null, 15);
		menu.setSelection(20, 0);
		menu.collapse();
		menu.activate();
		assertArrayEquals(new int[]{ 1, -258 }, menu.update(10));
		assertNull(menu.update(10));
		// From item 1, three '8' presses are expected to highlight 3, 4 and then 1 again, passing
		// over the text item 0 and the unset slot 2.
		int expected[] = { 3, 4, 1 };
		for(int i = 0; i < 3; i++)
		{
			menu.keyPressed('8', 0);
			assertArrayEquals(new int[]{ expected[i], -258 }, menu.update(10));
		}
		menu.keyPressed('2', 0);
		menu.update(10);
		assertEquals(4, menu.getSelectedIndex());
		menu.keyPressed('5', 0);
		assertArrayEquals(new int[]{ 4, 14 }, menu.update(10));
		menu.keyPressed(-3, 3);
		assertArrayEquals(new int[]{ 4, -3 }, menu.update(10));
		menu.keyPressed('2', 0);
		menu.update(10);
		// With the toggle item 3 highlighted, this key with argument 3 returns its command 13 and
		// moves its toggle state to 1.
		menu.keyPressed(20, 3);
		assertArrayEquals(new int[]{ 3, 13 }, menu.update(10));
		assertEquals(1, menu.getToggleState(3));
		assertArrayEquals(new String[]{ "a b", "", "c" }, Menu.wrapText("a b\\n \\nc", GameState.font, 200));
	}

	@Test
	public void menuOfStaticTextChoosesItsSoftKeyCommand() throws Exception
	{
		Emu.start();
		Menu menu = new Menu();
		menu.setup(1, 2, 0);
		menu.addText(1, 1, "message", null, 0);
		menu.addCommand(24, 0);
		menu.reset();
		assertNull(menu.update(10));
		menu.keyPressed('8', 0);
		assertNull(menu.update(10));
		menu.keyPressed('5', 0);
		assertEquals(24, menu.update(10)[1]);
	}
}
