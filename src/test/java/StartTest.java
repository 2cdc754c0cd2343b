/*
 * Boots the game and follows it from splash and title to the main menu, opens each menu entry and
 * returns, then runs a splash canvas built by hand to check that an early key release is not lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 1 and 2: start, and the main menu. */
public class StartTest {
	@Test
	public void startAppShowsSplashAndTitleThenTheMainMenu() {
		// No atMenu here, so the states before the menu can be watched.
		Emulator phone = new Emulator();
		assertEquals(Arrays.asList(1, 2, 4), phone.watch("the main menu", () -> phone.game.state, 4));
		phone.waitFor("the menu's list", () -> phone.current() instanceof List);
		List menu = (List) phone.current();
		assertEquals(6, menu.size());

		// Each entry opens its screen, and the menu comes back with that entry selected.
		String[] entries = { "开始游戏", "积分榜", "设置", "帮助", "关于" };
		int[] screens = { 10, 5, 7, 8, 9 };
		for (int index = 0; index < entries.length; index++) {
			phone.choose(entries[index]);
			phone.waitForScreen(screens[index]);
			phone.command("返回");
			phone.waitForScreen(4);
			// The menu is read afresh, so the check holds whether or not the same List is shown
			// again.
			assertEquals(entries[index], menu(phone).getString(menu(phone).getSelectedIndex()));
		}

		// A key released before a splash's thread waits still ends the splash at once. The
		// splash's wait and flags are those of screen 1, so the key leads to screen 4.
		List shown = menu(phone);
		ShooterCanvas splash = new ShooterCanvas(phone.game, 3000, 0x402);
		// The release comes before startLoop, before the splash's thread begins to wait.
		splash.keyReleased(Canvas.KEY_NUM5);
		long start = System.currentTimeMillis();
		splash.startLoop(true, true);
		phone.waitFor("the menu anew", () -> phone.current() != shown);
		// Well under the splash's wait of 3000, so the earlier release ended it at once.
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	private static List menu(Emulator phone) {
		return (List) phone.current();
	}
}
