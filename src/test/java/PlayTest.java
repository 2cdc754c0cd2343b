/*
 * Plays runs through the emulator from the main menu: most tests start a new game, stop the game's
 * loop and then step frames by hand, moving sprites with place and reading the game's fields
 * between frames. The pause and soft key tests leave the loop running and wait in real time
 * instead. target picks a ground target that no other active slot shares x and y with, so a hit or
 * touch can only involve it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 3 to 9: a run, from the new game to its end. */
public class PlayTest {
	/**
	 * The constructor stops the previous test's loop before this game starts.
	 */
	private final Emulator phone = Emulator.atMenu();
	private final ISOShooter game = phone.game;

	/** A ground target that a missile can destroy, with nothing stacked on it. */
	private int target() {
		// Kind 5 at index 16 with index 0 equal to 1 qualifies; the inner find rejects the slot if
		// another active slot has the same x and y.
		return phone.find(slot -> game.sprites[slot][16] == 5 && game.sprites[slot][0] == 1
				&& phone.find(other -> other != slot && game.sprites[other][8] == game.sprites[slot][8]
						&& game.sprites[other][9] == game.sprites[slot][9]) == -1);
	}

	@Test
	public void newGameLoadsThenTakesOffIntoPlay() {
		phone.choose("开始游戏");
		phone.waitForScreen(10);
		phone.choose("新游戏");
		// watch keeps each distinct phase until 201, so the run must pass through 209 and then
		// 206, each long enough to be polled.
		assertEquals(Arrays.asList(209, 206, 201), phone.watch("play", () -> game.phase, 201));
		assertFalse(game.transitioning);
		assertEquals(1, game.level);
		assertEquals(3, game.lives);
	}

	@Test
	public void keysSteerAndClimbAndAMissileDestroysATarget() {
		phone.newGame();
		phone.stopLoop();
		int x = game.sprites[0][8];
		int z = game.sprites[0][10];
		int camera = game.cameraX;
		phone.press(Canvas.KEY_NUM6);
		// The key is held for exactly one frame, so x moves by a single step of 4.
		phone.step(1);
		phone.release(Canvas.KEY_NUM6);
		assertEquals(x + 4, game.sprites[0][8]);
		// The camera follows by 6 against its drift of 4, and a row may have scrolled by 16.
		assertTrue(game.cameraX - camera == 2 || game.cameraX - camera == 18);
		// The key code -2, held for one frame, raises z by 4.
		phone.press(-2);
		phone.step(1);
		phone.release(-2);
		assertEquals(z + 4, game.sprites[0][10]);

		int target = target();
		int height = game.sprites[target][5];
		// The player goes to the target's x plus its index 1, the same y, and 10 above the
		// target's index 5, from where the next shot hits within 3 frames.
		phone.place(0, game.sprites[target][8] + game.sprites[target][1], game.sprites[target][9], height + 10);
		phone.key(Canvas.KEY_NUM5);
		phone.stepUntil("hit", 3, () -> game.score == 1);
		assertEquals(1, game.kills);
		// The target is gone, and an explosion stands in its slot.
		assertEquals(7, game.sprites[target][16]);

		// With every object slot in use, a shot finds no free slot and none goes out.
		for (int slot = 3; slot < 60; slot++) {
			// Marking every slot from 3 to 59 active leaves a new missile no free slot.
			game.sprites[slot][14] = 1;
		}
		game.lastFireTime = 0;
		phone.key(Canvas.KEY_NUM5);
		assertEquals(0, game.missileCount);
	}

	@Test
	public void aBombCostsHealthFromLevel4AndATouchCostsALife() {
		phone.newGame();
		phone.stopLoop();
		game.level = 4;
		int attacker = phone.find(slot -> game.sprites[slot][16] == 1);
		// Index 13 of an attacker is set for one frame, after which a kind 4 slot, the bomb,
		// exists; clearing it stops further frames from repeating this.
		game.sprites[attacker][13] = 1;
		phone.step(1);
		game.sprites[attacker][13] = 0;
		int bomb = phone.find(slot -> game.sprites[slot][16] == 4);
		phone.place(bomb, game.sprites[0][8], game.sprites[0][9], game.sprites[0][10]);
		phone.step(1);
		// The bomb on the player costs health only: lives and phase stay as they were.
		assertEquals(2, game.health);
		assertEquals(3, game.lives);
		assertEquals(201, game.phase);

		int target = target();
		// At z 3 on the target the player touches it, which costs a life and switches to phase
		// 204.
		phone.place(0, game.sprites[target][8], game.sprites[target][9], 3);
		phone.step(1);
		assertEquals(2, game.lives);
		assertEquals(204, game.phase);
		game.sprites[0][10] = 41;
		// With the player lifted to z 41, recovery must return to phase 201 within 14 frames.
		phone.stepUntil("the end of recovery", 14, () -> game.phase == 201);
	}

	@Test
	public void theLevelEndsWhenItsMapsAreSpentAndTheNextOneStartsOnAKey() {
		phone.newGame();
		phone.stopLoop();
		// Up at the top, where nothing of level 1 reaches.
		phone.press(Canvas.KEY_NUM8);
		// Under the default control key 8 climbs by up to 4 a frame, here for eight frames.
		phone.step(8);
		phone.release(Canvas.KEY_NUM8);
		phone.stepUntil("the level end", 400, () -> game.phase == 208);
		// The level ends with all three of its maps used.
		assertEquals(3, game.tilesUsed);
		phone.stepUntil("level complete", 200, () -> game.phase == 205);
		assertEquals(3, game.lives);
		assertTrue(Emulator.savedGame());
		// Eleven frames run before the key, and the key must switch to phase 212 at once, before
		// any further frame.
		phone.step(11);
		phone.key(Canvas.KEY_NUM5);
		assertEquals(212, game.phase);
		phone.stepUntil("the next level", 30, () -> game.phase == 201);
		assertEquals(2, game.level);
	}

	@Test
	public void keyZeroPausesAndAnyKeyResumes() {
		phone.newGame();
		// Level 2 is set so that the stats screen has a level to show as 02.
		game.level = 2;
		phone.key(Canvas.KEY_NUM0);
		phone.waitFor("the pause", () -> game.paused);
		int y = game.sprites[0][9];
		// The stats screen shows the level left of the score.
		List<String> drawn = new ArrayList<>();
		// Only drawString is overridden, so each string is recorded with its position; paint runs
		// directly on the test thread.
		game.paint(new Graphics() {
			public void drawString(String text, int x, int top, int anchor) {
				drawn.add(text + " at " + x + "," + top);
			}
		});
		// On failure the message lists every string drawn.
		assertTrue(drawn.toString(), drawn.contains("02 at 31,136"));
		try {
			// Half a second of the running loop must leave the player's y unchanged while paused.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		assertEquals(y, game.sprites[0][9]);
		phone.key(Canvas.KEY_NUM5);
		assertFalse(game.paused);
		// The key only resumed: no missile went out.
		assertEquals(0, game.missileCount);
		phone.waitFor("the run to go on", () -> game.sprites[0][9] != y);
	}

	@Test
	public void theRightSoftKeyAsksAndNoReturnsAndYesEndsTheRun() {
		phone.newGame();
		// Kept to check that No returns to the very same canvas.
		Object canvas = phone.current();
		phone.key(-7);
		phone.waitForScreen(14);
		phone.command("不");
		phone.waitForScreen(13);
		assertEquals(canvas, phone.current());
		int y = game.sprites[0][9];
		// y changing shows the loop runs again before the run is ended.
		phone.waitFor("the run to go on", () -> game.sprites[0][9] != y);
		phone.endRun();
		// No score, no new best: back to the menu.
		phone.waitForScreen(4);
	}

	@Test
	public void afterTheLastLifeThePlayerFallsAndTheRunEnds() throws Exception {
		phone.newGame();
		// An empty ByteStorage1 is made, so the check after game over shows that the game deletes
		// it.
		RecordStore.openRecordStore("ByteStorage1", true).closeRecordStore();
		phone.stopLoop();
		game.lives = 0;
		game.score = 3;
		int target = target();
		phone.place(0, game.sprites[target][8], game.sprites[target][9], 3);
		phone.step(1);
		// With no lives left, the touch switches to phase 211 instead of 204, and game over
		// follows within 40 frames.
		assertEquals(211, game.phase);
		phone.stepUntil("game over", 40, () -> game.phase == 203);
		assertFalse(Emulator.savedGame());
		phone.step(11);
		phone.key(Canvas.KEY_NUM5);
		// A score of 3 leads from game over to screen 6.
		phone.waitForScreen(6);
	}
}
