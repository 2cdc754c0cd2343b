/*
 * Checks the game's private rules directly: the constructor starts a new game and stops its loop,
 * so each test sets fields and either steps frames or calls private methods through call. call
 * looks a method up with one int parameter per argument, so it reaches only methods whose
 * parameters are all ints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules under the play jobs: collision boxes, pickTile's budget, extra lives and controls. */
public class RulesTest {
	private final Emulator phone = Emulator.atMenu();
	private final ISOShooter game = phone.game;

	public RulesTest() {
		phone.newGame();
		phone.stopLoop();
	}

	private Object call(String name, Object... arguments) throws Exception {
		Class<?>[] types = new Class<?>[arguments.length];
		for (int index = 0; index < arguments.length; index++) {
			types[index] = int.class;
		}
		Method method = ISOShooter.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		// An exception thrown inside the method arrives wrapped in an InvocationTargetException.
		return method.invoke(game, arguments);
	}

	private boolean collides(int first, int second) throws Exception {
		return (Boolean) call("collides", first, second);
	}

	@Test
	public void boxesThatTouchCollideAndTheMissileSparesThePlayer() throws Exception {
		int target = phone.find(slot -> game.sprites[slot][16] == 5 && game.sprites[slot][0] == 1);
		int[] box = game.sprites[target];
		// The player's box spans x 16 to 26, y 105 to 113 and z 20 to 24.
		phone.place(0, 16, 100, 20);
		// The target's box, offset by its indices 1, 2 and 3, then starts at x 26, y 105 and z 20,
		// exactly on the player's far x edge and near y and z edges, so boxes that only touch
		// count as colliding.
		phone.place(target, 26 - box[1], 105 - box[2], 20 - box[3]);
		assertTrue(collides(0, target));
		// One unit further in x leaves a gap of one, and they no longer collide.
		box[8]++;
		assertFalse(collides(0, target));
		box[8]--;
		// Flying one unit above the top clears the target.
		box[10] = 20 - box[3] - box[5];
		assertTrue(collides(0, target));
		box[10]--;
		assertFalse(collides(0, target));
		box[10]++;
		// A slot whose index 14 is 0 collides with nothing.
		box[14] = 0;
		assertFalse(collides(0, target));

		phone.key(Canvas.KEY_NUM5);
		int missile = phone.find(slot -> game.sprites[slot][16] == 3);
		phone.place(missile, 16, 105, 20);
		// A new missile, kind 3, placed inside the player's box still does not collide with the
		// player.
		assertFalse(collides(0, missile));
	}

	@Test(timeout = 20000)
	public void pickTileFinishesARowThenPicksARowThatFitsTheBudget() throws Exception {
		int row = 0;
		// The first row whose index 0 is at least 2; the test's timeout also stops this loop if
		// none exists.
		while (game.screenTable[row][0] < 2) {
			row++;
		}
		game.currentScreen = row;
		game.screenStep = 1;
		game.needNewScreen = false;
		// At step 1 of that row, with no new screen needed, pickTile gives the row's index 2 entry
		// and stays in the row.
		assertEquals(game.screenTable[row][2], call("pickTile"));
		// With one map left, or none (taken as one), only another one-map row fits.
		for (int used = 2; used <= 3; used++) {
			// Each budget is tried twenty times, and every pick must leave the row for one whose
			// index 0 is 1.
			game.tilesUsed = used;
			for (int pick = 0; pick < 20; pick++) {
				game.currentScreen = row;
				game.screenStep = 2;
				call("pickTile");
				assertNotEquals(row, game.currentScreen);
				assertEquals(1, game.screenTable[game.currentScreen][0]);
			}
		}
	}

	@Test
	public void anExtraLifeComesAtEachScoreThreshold() {
		game.sprites[0][10] = 41;
		game.lives = 2;
		// Each row is a score, the lives and the stage expected after one frame: 49 gives nothing,
		// 50 adds a life and stage 1, 109 adds nothing, 110 moves to stage 2 while lives stay at
		// 3.
		int[][] steps = { { 49, 2, 0 }, { 50, 3, 1 }, { 109, 3, 1 }, { 110, 3, 2 } };
		for (int[] step : steps) {
			game.score = step[0];
			phone.step(1);
			assertEquals("lives at " + step[0], step[1], game.lives);
			assertEquals("stage at " + step[0], step[2], game.stage);
		}
	}

	@Test
	public void theControlSettingSwapsUpAndDown() {
		int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM8 };
		for (int control = 0; control < 2; control++) {
			game.arcadeControl = control == 1;
			for (int key : keys) {
				int z = game.sprites[0][10];
				phone.press(key);
				phone.step(1);
				phone.release(key);
				// Under the default control key 8 climbs and key 2 descends; arcadeControl swaps
				// them, each moving z by 4 in a frame.
				boolean climbs = game.arcadeControl == (key == Canvas.KEY_NUM2);
				assertEquals(z + (climbs ? 4 : -4), game.sprites[0][10]);
			}
		}
	}
}
