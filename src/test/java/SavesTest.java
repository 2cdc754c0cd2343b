/*
 * Checks that settings, the best score and a completed level survive reopen, which restarts the
 * MIDlet in the same emulator so its record stores remain. Each test makes its own emulator, and
 * the settings test also checks that the settings do not land in ByteStorage1, the saved game's
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 10, 11 and 12: the record stores behind resume, high scores and settings. */
public class SavesTest {
	@Test
	public void settingsAreStoredWhenLeftAndReadAtTheNextStart() {
		Emulator phone = Emulator.atMenu();
		// Fresh defaults: both sound flags on and arcadeControl off.
		assertTrue(ISOShooter.soundFlags[0] && ISOShooter.soundFlags[1]);
		assertFalse(phone.game.arcadeControl);
		phone.choose("设置");
		phone.waitForScreen(7);
		Form form = (Form) phone.current();
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] { false, false });
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		// Leaving the settings screen stores both groups; index 0 of the second group reads back
		// as arcadeControl on.
		phone.command("返回");
		phone.waitForScreen(4);

		phone.reopen();
		assertFalse(ISOShooter.soundFlags[0]);
		assertFalse(ISOShooter.soundFlags[1]);
		assertTrue(phone.game.arcadeControl);
		// The settings keep out of the saved game's store: Start game offers no resume.
		assertFalse(Emulator.savedGame());
		phone.choose("开始游戏");
		phone.waitForScreen(10);
		// A single entry means no resume is offered, against two once a level has been saved.
		assertEquals(1, ((List) phone.current()).size());
	}

	@Test
	public void aBestScoreIsKeptShownAndCleared() {
		Emulator phone = Emulator.atMenu();
		phone.newGame();
		phone.game.score = 7;
		phone.endRun();
		phone.waitForScreen(6);
		// The score is set directly in play, and ending the run shows it on screen 6.
		assertTrue(phone.text().endsWith(" 7"));

		phone.reopen();
		phone.choose("积分榜");
		phone.waitForScreen(5);
		assertEquals(" 积分:\n  7", phone.text());
		// Clearing asks on screen 12, and only Yes empties the table.
		phone.command("清除");
		phone.waitForScreen(12);
		phone.command("是");
		phone.waitForScreen(5);
		assertEquals(" 暂无最高分 ", phone.text());
	}

	@Test
	public void aLevelCompleteIsResumedAndANewGameDeletesIt() {
		Emulator phone = Emulator.atMenu();
		phone.newGame();
		phone.game.score = 12;
		// Paused, the loop stands still while the level is completed here.
		phone.key(Canvas.KEY_NUM0);
		phone.waitFor("the pause", () -> phone.game.paused);
		// setPhase is called from the test thread; reaching phase 205 writes the save at once.
		phone.game.setPhase(205);
		assertTrue(Emulator.savedGame());

		phone.reopen();
		phone.choose("开始游戏");
		phone.waitForScreen(10);
		assertEquals(2, ((List) phone.current()).size());
		phone.choose("继续游戏");
		phone.waitFor("the resumed run", () -> phone.game.phase == 201);
		// The save was written at level 1, and it resumes at level 2 with the score kept.
		assertEquals(2, phone.game.level);
		assertEquals(12, phone.game.score);

		phone.endRun();
		phone.waitForScreen(6);
		phone.command("继续");
		phone.waitForScreen(4);
		phone.choose("开始游戏");
		phone.waitForScreen(10);
		phone.choose("新游戏");
		// With a save present, new game first asks on screen 12's neighbour, screen 11, and Yes
		// deletes the save.
		phone.waitForScreen(11);
		phone.command("是");
		phone.waitFor("a new run", () -> phone.game.phase == 201);
		assertFalse(Emulator.savedGame());
		assertEquals(1, phone.game.level);
		phone.endRun();
		phone.waitForScreen(4);
	}
}
