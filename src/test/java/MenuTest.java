/*
 * Checks the main menu's Help, About and Exit entries, each test starting from a fresh game at the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 13 and 14: Help, About and Exit. */
public class MenuTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own emulator.
	 */
	private final Emulator phone = Emulator.atMenu();

	@Test
	public void helpExplainsTheGameAndAboutShowsTheSuiteVersion() throws Exception {
		phone.choose("帮助");
		phone.waitForScreen(8);
		assertTrue(phone.text().startsWith(ISOShooter.strings[15]));
		phone.command("返回");
		phone.waitForScreen(4);
		phone.choose("关于");
		phone.waitForScreen(9);
		// The version is read from the same manifest the emulator was given, and About must show
		// exactly a newline followed by it.
		FileInputStream descriptor = new FileInputStream("target/classes/META-INF/MANIFEST.MF");
		String version = new Manifest(descriptor).getMainAttributes().getValue("MIDlet-Version");
		descriptor.close();
		assertEquals("\n" + version, phone.text());
	}

	@Test
	public void exitEndsTheMidlet() {
		phone.choose("退出");
		// MicroEmulator drops the ended MIDlet's context and shows its launcher.
		phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(phone.game) == null);
		// The host's current MIDlet is then another one, so the game no longer runs.
		assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
	}
}
