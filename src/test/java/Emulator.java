import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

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
	ISOShooter game;
	// The screen shown when the last list entry or command was taken.
	private Displayable left;

	Emulator() {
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
		game = (ISOShooter) MIDletBridge.getCurrentMIDlet();
		toMenu();
	}

	/** Skips the splash with a key release, which leads to the main menu. */
	private void toMenu() {
		waitFor("the splash", () -> current() instanceof ShooterCanvas);
		key(Canvas.KEY_NUM5);
		waitFor("the main menu", () -> game.state == 4 && current() instanceof List);
	}

	/** From the main menu, Start game and new game, up to play. */
	void newGame() {
		choose("开始游戏");
		waitForScreen(10);
		choose("新游戏");
		waitFor("play", () -> game.phase == 201);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	void waitFor(String what, BooleanSupplier condition) {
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

	void waitForScreen(int state) {
		waitFor("screen " + state, () -> game.state == state && current() != null && current() != left);
	}

	void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** Selects a list entry by its text, as the select key does. */
	void choose(String entry) {
		List list = (List) current();
		for (int index = 0; index < list.size(); index++) {
			if (list.getString(index).equals(entry)) {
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
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			Vector commands = (Vector) getCommands.invoke(screen);
			for (int index = 0; index < commands.size(); index++) {
				Command command = (Command) commands.elementAt(index);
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
			if (form.get(index) instanceof StringItem) {
				text.append(((StringItem) form.get(index)).getText());
			}
		}
		return text.toString();
	}
}
