/*
 * Drives the game inside MicroEmulator's Headless host for the JUnit tests: the constructor boots
 * the MIDlet, and the helpers then act through the emulator's display and wait until the game's
 * state, phase or shown screen changes. Screens change on the host's own threads, so an action is
 * normally followed by waitFor or waitForScreen, which poll every 10 ms for up to 20 seconds. The
 * field left holds the screen an action was taken on, so that waitForScreen does not accept that
 * same screen as the next one. stopLoop must run before step or stepUntil, because it captures the
 * canvas that step repaints and halts the game's own loop.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs ISOShooter in MicroEmulator's Headless host on a 240x320 screen, with the suite's
 * manifest as its descriptor, and works it as a player does: keys, list entries and commands
 * reach the game through the emulator's display.
 */
class Emulator {
	// The emulator of the test before, whose game loop stops when the next one starts.
	private static Emulator last;
	/**
	 * The running MIDlet; reopen replaces it with a new instance, and tests read and write its
	 * fields directly.
	 */
	ISOShooter game;
	// The screen shown when the last list entry or command was taken.
	private Displayable left;
	/**
	 * Set only by stopLoop, so step and stepUntil need stopLoop to have run first.
	 */
	private ShooterCanvas canvas;

	Emulator() {
		// Clearing running on the previous game's canvas keeps its loop from going on beside this
		// test's game; the context check skips a MIDlet that has already ended, as after the exit
		// test.
		if (last != null && MIDletBridge.getMIDletContext(last.game) != null
				&& last.current() instanceof ShooterCanvas) {
			((ShooterCanvas) last.current()).running = false;
		}
		last = this;
		// The arguments load the game with the system class loader, take its descriptor from the
		// built manifest and size the resizable device to 240 by 320.
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				"target/classes/META-INF/MANIFEST.MF", "--resizableDevice", "240", "320", "ISOShooter" });
		game = (ISOShooter) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and goes on to the main menu. */
	static Emulator atMenu() {
		Emulator phone = new Emulator();
		phone.toMenu();
		return phone;
	}

	/** Closes the game and starts it anew in the same emulator, which keeps the record stores. */
	void reopen() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// initMIDlet makes a new ISOShooter, so game must be fetched again; the record stores are
		// kept, which SavesTest relies on.
		game = (ISOShooter) MIDletBridge.getCurrentMIDlet();
		toMenu();
	}

	/** Skips the splash with a key release, which leads to the main menu. */
	private void toMenu() {
		waitFor("the splash", () -> current() instanceof ShooterCanvas);
		// The splash ends on the release, which key sends right after the press.
		key(Canvas.KEY_NUM5);
		// The state alone is not enough: choose casts the current screen to List, so the List must
		// already be shown.
		waitFor("the main menu", () -> game.state == 4 && current() instanceof List);
	}

	/** From the main menu, Start game and new game, up to play. */
	void newGame() {
		choose("开始游戏");
		// choose set left to the main menu, so this waits until the submenu has replaced it.
		waitForScreen(10);
		choose("新游戏");
		waitFor("play", () -> game.phase == 201);
	}

	/** In play, the right soft key and Yes on screen 14: the run ends. */
	void endRun() {
		// key records the canvas in left, so waitForScreen(14) waits until the dialog has replaced
		// it.
		key(-7);
		waitForScreen(14);
		command("是");
	}

	/** Stops the game loop, so that step runs its frames one at a time. */
	void stopLoop() {
		canvas = (ShooterCanvas) current();
		canvas.running = false;
		// Without this pause the game's own loop could update once more after the test has read or
		// placed positions.
		try {
			// The loop ends after the frame it is in.
			Thread.sleep(400);
		} catch (InterruptedException e) {
		}
	}

	/** Runs frames as the game loop does: an update, then a paint. */
	void step(int frames) {
		for (int frame = 0; frame < frames; frame++) {
			game.update();
			canvas.repaint();
			// serviceRepaints blocks until the paint has run, so each frame is drawn before the
			// next update.
			canvas.serviceRepaints();
		}
	}

	/** Steps until the condition holds, within a number of frames. */
	void stepUntil(String what, int frames, BooleanSupplier condition) {
		for (int frame = 0; !condition.getAsBoolean(); frame++) {
			// The condition is checked before every frame, so one that already holds costs no
			// frame; with frames 3 it fails only if the condition still fails after 3 steps.
			if (frame == frames) {
				fail("no " + what + " within " + frames + " frames (phase " + game.phase + ")");
			}
			step(1);
		}
	}

	/** The first active object slot that the test holds true of, or -1. */
	int find(IntPredicate test) {
		// Slots 0 to 2 are never searched; index 14 equal to 1 marks an active slot.
		for (int slot = 3; slot < 60; slot++) {
			if (game.sprites[slot][14] == 1 && test.test(slot)) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Indices 8, 9 and 10 hold x, y and z; written between frames, the next update sees the new
	 * position.
	 */
	void place(int slot, int x, int y, int z) {
		game.sprites[slot][8] = x;
		game.sprites[slot][9] = y;
		game.sprites[slot][10] = z;
	}

	static boolean savedGame() {
		// listRecordStores gives null when the suite has no store at all, which counts as no save.
		String[] stores = RecordStore.listRecordStores();
		return stores != null && Arrays.asList(stores).contains("ByteStorage1");
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	void waitFor(String what, BooleanSupplier condition) {
		// The failure message carries the state and phase, to show where the game stood when the
		// wait ran out.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (state " + game.state + ", phase " + game.phase + ")");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Waits for the value to reach last, and gives each value that it took on the way. */
	ArrayList<Integer> watch(String what, IntSupplier value, int last) {
		ArrayList<Integer> seen = new ArrayList<Integer>();
		waitFor(what, () -> {
			int now = value.getAsInt();
			// Only changes are kept, so a phase polled as 209, 209, 206, 201 gives [209, 206,
			// 201]; a value that lasts less than one 10 ms poll can be missed.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != now) {
				seen.add(now);
			}
			return now == last;
		});
		return seen;
	}

	void waitForScreen(int state) {
		// current() != left keeps the screen of the last action from passing, so a state set
		// before its new screen is shown does not end the wait early.
		waitFor("screen " + state, () -> game.state == state && current() != null && current() != left);
	}

	/** Presses and releases a key on the shown canvas, as the host hands keys to it. */
	void key(int keyCode) {
		ShooterCanvas shown = (ShooterCanvas) current();
		// The handlers run on the test thread, not through the host's event queue; left is set
		// first so that a following waitForScreen waits for a new screen.
		left = shown;
		shown.keyPressed(keyCode);
		shown.keyReleased(keyCode);
	}

	/**
	 * press and release send half a key each and leave left as it was; a step between them holds
	 * the key for whole frames.
	 */
	void press(int keyCode) {
		((ShooterCanvas) current()).keyPressed(keyCode);
	}

	void release(int keyCode) {
		((ShooterCanvas) current()).keyReleased(keyCode);
	}

	/** Selects a list entry by its text, as the select key does. */
	void choose(String entry) {
		List list = (List) current();
		for (int index = 0; index < list.size(); index++) {
			if (list.getString(index).equals(entry)) {
				// The index is selected before SELECT_COMMAND is sent, so the game's handler finds
				// that entry chosen when it reads the list.
				list.setSelectedIndex(index, true);
				left = list;
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + entry + " on screen " + game.state);
	}

	/** Invokes the current screen's command that carries this label. */
	void command(String label) {
		Displayable screen = current();
		try {
			// Displayable has no public way to list its commands, so the emulator's getCommands is
			// called by reflection; a missing method or failed call becomes an AssertionError.
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			Vector commands = (Vector) getCommands.invoke(screen);
			for (int index = 0; index < commands.size(); index++) {
				Command command = (Command) commands.elementAt(index);
				// Labels must match exactly, and the first matching command is taken.
				if (command.getLabel().equals(label)) {
					left = screen;
					display().commandAction(command, screen);
					return;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("no command " + label + " on screen " + game.state);
	}

	/** The text of the current form's string items. */
	String text() {
		Form form = (Form) current();
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < form.size(); index++) {
			// Only string items count, joined with no separator, so choice groups and other items
			// add nothing.
			if (form.get(index) instanceof StringItem) {
				text.append(((StringItem) form.get(index)).getText());
			}
		}
		return text.toString();
	}
}
