/*
 * Runs an isometric scrolling shooter as a MIDP MIDlet. Menus, forms, lists and alerts are built
 * from the packed menuTable, while update advances the game and paint draws it. Navigation goes
 * through setScreen for screens (state) and setPhase for gameplay stages (phase); each runs a
 * leave hook while the old value is still set, stores the new value, then runs an enter hook.
 * Gameplay keeps every object in the 60-row sprites array, draws them in the depth order held in
 * slots, and scrolls a 7-by-26 tile grid fed row by row from tile map resources. The control mode,
 * saved run and best score live in small records in stores named ByteStorage plus a slot number,
 * and the sound flags live in BooleanStorage1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own CommandListener, so every command on the screens it builds lands in
 * commandAction.
 */
public class ISOShooter extends MIDlet implements CommandListener {

	/**
	 * Result of the latest hasStore call.
	 */
	private static boolean storeFound = false;

	/**
	 * Low 14 bits of the priority of the last command received; the priority carries the command
	 * id.
	 */
	private static int commandId = 0;

	// Screen position holder for 2D projected coordinates. Offset 0 = x,
	// offset 1 = y.
	private static int[] screenPos = null;

	// Shared byte buffer used by recordstore reads/writes and array copies.
	private static byte[] buffer = null;

	// Last tile map id picked by the random level generator.
	private static byte lastTile = 0;

	// Reader used while decoding record store data.
	private static DataInputStream reader = null;

	// Packed screen and command definitions, read in pairs (descriptor,
	// target screen id and flags).
	private int[] menuTable = { 49152032, 1025, 49152064, 1026, 786, 4,
			-16612363, 1028, -16695035, 1028, -16661787, 1028, -16645915,
			1028, -16629739, 1028, -16759915, 4, 16146, 10, 1661010003,
			1049610, 1041, 11, -16776187, 11, 1661174915, 11, 164563, 1049611,
			257, 5, 705, 6, 65667, 1049606, 113, 12, -16777147, 12, 16859859,
			1036, 115843, 1048588, 737, 7, 65619, 1049607, 225, 8, -16776971,
			8, 65619, 1049608, 17, 9, -16776091, 9, 65619, 1033, 0, 4109, 913,
			14, 1661076611, 14, 213715, 1049614, 0, 4111 };
	/**
	 * Current screen id as matched by createScreen. It is -1 until startApp first shows screen 1,
	 * and 13 while the game canvas is showing.
	 */
	public int state;
	/**
	 * List of the current screen when that screen is a list, else null; createScreen appends item
	 * records to it.
	 */
	private List menuList;
	/**
	 * Form of the current screen when that screen is a form, else null; item records go here
	 * before menuList.
	 */
	private Form form;
	/**
	 * Command ids in the same order as the entries of menuList; commandAction reads the one at the
	 * selected index.
	 */
	private Vector listCommandIds;
	/**
	 * Entries packed as screen id shifted left by 8, ORed with a remembered list selection in the
	 * low 8 bits.
	 */
	private Vector savedValues;
	/**
	 * Screens pushed by commands with bit 0x400 set and popped by a back command with id 6.
	 */
	private Vector screenStack;
	/**
	 * Descriptor word of the current screen's container record: the low nibble is its kind (1
	 * form, 2 list) and bits 4-7 are the list type.
	 */
	private int screenFlags;

	// Localized UI strings loaded once from /lang/en.lng into memory.
	public static byte[] langData = null;

	// Pause flag: set by the 0 key, cleared by the next key press.
	public boolean paused;
	private ShooterCanvas gameCanvas;
	/**
	 * Gameplay stage, 200 to 212; update, onPhaseEnter, onPhaseLeave, keyPressed and paint each
	 * branch on it.
	 */
	public int phase;
	/**
	 * Three flags stored in BooleanStorage1; index 1 gates every vibrate call in the game.
	 */
	public static boolean[] soundFlags = null;
	/**
	 * Shared sound player; play, stop and stopAll take a sound number.
	 */
	public static SoundManager soundPlayer = null;
	/**
	 * Last displayable set in enterScreen; commandAction drops commands from any other.
	 */
	private Displayable currentDisplay;
	/**
	 * Exclusive control-mode choice placed on the settings form of screen 7.
	 */
	private static ChoiceGroup controlChoice;
	/**
	 * Drawn in white at the top-left corner by every paint.
	 */
	String hudText;
	/**
	 * Live counts of bombs, missiles and type-7 effects; spawn caps them at 7, 3 and 7 and
	 * removeSprite lowers them.
	 */
	byte bombCount;
	byte missileCount;
	byte flameCount;
	/**
	 * Position in patternTable, shared by every type-7 sprite.
	 */
	byte patternIndex;
	/**
	 * Last step direction of any chaser: 1 left, 2 right, 0 after a reset.
	 */
	byte aiState;
	/**
	 * Set on entering screen 14 and cleared by the next update, skipping the paused-redraw step
	 * for that tick.
	 */
	boolean skipPausedRedraw;
	/**
	 * True between a key press and its release.
	 */
	boolean keyHeld;
	/**
	 * Set when phase 206 is entered and cleared by its first update; while set, the 209 and 212
	 * branches of update do not enter 206.
	 */
	boolean restarting;
	/**
	 * Time in ms of the last shot; shots must be more than 600 ms apart.
	 */
	long lastFireTime;
	/**
	 * Scratch timestamp for the fire check.
	 */
	long now;
	/**
	 * Time in ms of the last pause; a new pause needs more than 2000 ms since it.
	 */
	long lastPauseTime;
	long currentTime;
	/**
	 * The camera position at which the tile rows next shift by one: rowShiftCameraX is compared
	 * with cameraX and rowShiftCameraY with cameraY.
	 */
	int rowShiftCameraX;
	int rowShiftCameraY;
	/**
	 * Stream of the tile map being read by loadMap and scrollRow, five bytes per cell, seven cells
	 * per row.
	 */
	DataInputStream tileReader;
	boolean needsRedraw;
	/**
	 * Set on entering phase 203; the first accepted key that stores a new best score clears it.
	 */
	boolean awaitingKey;
	/**
	 * Control mode kept in ByteStorage3; true swaps the vertical sense of the number keys.
	 */
	boolean arcadeControl;
	// Busy flags guarding the draw-order list while it is sorted or
	// extended.
	boolean sorting;
	boolean adding;
	/**
	 * Ticks since phase 211 began; updateEnding uses it to time sounds and the switch to 203.
	 */
	byte endingTimer;
	/**
	 * Paints of the stats screens, capped at 100; loadImages and resetLevel zero it.
	 */
	byte statsPaintCount;
	/**
	 * Result of the latest spendLife call.
	 */
	boolean alive;
	/**
	 * While true, paint draws only the wait text.
	 */
	boolean transitioning;
	// Set once the back buffer holds a frame; until then paint clears the
	// screen.
	boolean frameDrawn;
	// Set at app startup — triggers one-time asset loading on first gameplay
	// entry.
	boolean firstLoad;
	// Remaining player lives.
	int lives;
	// Player health bar shown in the HUD; bullet hits reduce it.
	byte health;
	// Number of score thresholds reached that granted an extra life.
	int stage;
	// Total score across the entire run (saved at game end).
	int score;
	// 1-based level number.
	int level;
	// Ground targets destroyed.
	int kills;
	// Attacking targets destroyed.
	int bonus;
	// Monotonic frame counter used for animation and timing.
	int frame;
	/**
	 * 0 when the player can be hit; otherwise counts recovery ticks, during which slots 0 and 1
	 * blink.
	 */
	int hitTimer;
	/**
	 * Nonzero for a few ticks after a bomb costs health; bomb contacts are ignored meanwhile.
	 */
	byte bombCooldown;
	Random random;
	Font font;
	// High score loaded from the record store.
	int bestScore;
	// Intro phase timer — progresses through spawn and camera animations.
	byte introTimer;
	/**
	 * Ticks spent in the level end; from 46 on, input is ignored and the player is flown
	 * automatically.
	 */
	byte levelEndTimer;
	/**
	 * 0 until the end map runs out of rows, then counts 1 to 15 before the level-complete phase.
	 */
	byte finishTimer;
	// Camera position in isometric pixel space — drives tile and sprite
	// rendering offset.
	int cameraX;
	int cameraY;
	// Rows read from the current tile map (13 per map).
	byte tileRow;
	// Animation frames for explosion sprites.
	byte[] patternTable = { 1, 2, 3, 1, 3 };
	/**
	 * Eleven bytes per sprite kind starting at (kind - 1) * 11; applySpriteType copies them in
	 * order into columns 20, 21, 1, 2, 3, 4, 6, 5, 0, 12 and 16. Kind 2, for example, reads
	 * entries 11 to 21.
	 */
	byte[] spriteTable = { -1, -6, 0, 0, 0, 8, 8, 28, 1, 0, 5, 0, 15, 0, 0, 0,
			8, 8, 3, 1, 0, 5, -1, 2, 0, 0, 0, 4, 8, 28, 1, 0, 5, 0, 7, 0, 0, 0,
			8, 8, 20, 0, 0, 5, 0, -6, 0, 0, 0, 8, 8, 32, 0, 0, 5, 0, -6, 0, 0,
			0, 8, 8, 28, 0, 0, 5, 0, -6, 0, 0, 0, 8, 8, 28, 0, 0, 5, 0, -6, 2,
			2, 0, 8, 8, 32, 0, 0, 5, -1, 11, 2, 0, 0, 5, 8, 9, 1, 0, 5, 0, 20,
			2, 0, 0, 5, 8, 4, 1, 0, 5, -2, 21, 1, 0, 0, 6, 8, 6, 1, 0, 5, 4, 18,
			0, 5, 10, 10, 8, 4, 1, 1, 6, 6, 19, 0, 0, 0, 8, 8, 2, 1, 7, 1, 9, 24,
			0, 0, 0, 8, 8, 2, 1, 13, 1, 3, 24, 0, 0, 0, 8, 8, 1, 1, 7, 1, 4, 22,
			0, 0, 0, 8, 8, 2, 1, 13, 1, 10, 22, 0, 0, 0, 8, 8, 8, 1, 5, 1, 5,
			25, 0, 0, 0, 8, 8, 8, 1, 0, 1, 4, 22, 0, 0, 0, 8, 8, 8, 1, 5, 1, 1,
			26, 0, 0, 0, 8, 8, 6, 1, 13, 1 };
	// Tile grid holding the current 7×26 level tile indices.
	byte[] tiles;
	// Total tile maps consumed so far this level.
	int tilesUsed;
	// Screen structure data — 2D array of screen IDs with length prefix.
	byte[][] screenTable;
	// Total records in screen table.
	byte screenCount;
	/**
	 * Index in screenTable of the screen pickTile is taking map ids from.
	 */
	int currentScreen;
	/**
	 * 1-based position within that screen's id list.
	 */
	int screenStep;
	/**
	 * True at level start, so the first pickTile call draws a fresh screen.
	 */
	boolean needNewScreen;
	/**
	 * One row of 22 ints per object. Columns: 8, 9, 10 position x, y, z; 1, 2, 3 box offsets and
	 * 4, 6, 5 box sizes on the same axes; 14 active; 16 type; 17 speed; 18 animation frame; 19
	 * frame strip; 20, 21 draw offsets; 12 heading; 13 firing interval; 7 range; 11 distance
	 * travelled; 0 lets a hit remove the slot. Slots 0 to 2 hold the player group.
	 */
	int[][] sprites;
	/**
	 * Frame strips indexed by image number; a sprite's column 19 picks one.
	 */
	FrameStrip[] frames;
	/**
	 * Draw order: each entry holds a sprite slot or -1, and drawSprites paints them in array
	 * order, so later entries cover earlier ones.
	 */
	static int[] slots;
	/**
	 * 26-frame strip drawn for every tile, its frame chosen by the tile byte.
	 */
	FrameStrip tileStrip;
	Image scoreIcon;
	Image killIcon;
	Image bonusIcon;
	Image lifeIcon;
	/**
	 * turnLeft, turnRight, moveUp and moveDown are set by keys and read by updateSprites; moveLeft
	 * and moveRight serve as scratch for chasers.
	 */
	boolean turnLeft;
	boolean turnRight;
	boolean moveUp;
	boolean moveDown;
	boolean moveRight;
	boolean moveLeft;
	/**
	 * 240 by 320 off-screen image that drawHud renders into and paint copies to the screen.
	 */
	private Image backBuffer;
	/**
	 * Graphics of backBuffer, used by drawHud and onPhaseLeave.
	 */
	public Graphics graphics;
	/**
	 * Indexed by the 10-bit string fields in menuTable and by enterScreen; moving an entry shifts
	 * every label after it.
	 */
	static final String[] strings = { "暂无最高分", "关于", "街机模式", "火凤凰归来",
			"你确定？", "返回", "炸弹", "清除", "继续", "继续游戏", "删除游戏", "演示", "开火", "游戏结束！",
			"帮助",
			"你是一个能驾御巨大火凤凰的人，要在一个相当危险的地域中飞行来完成艰巨的任务：尽可能多的烧毁在地面上的敌人。一旦你被敌人击中，你的凤凰将会受一次伤。受过三次伤后，你的凤凰将失去一次生命。一旦你的凤凰重生，你将会有2秒钟的无敌时间游戏将会在你的凤凰失去所有4次重生机会后结束。如果你摧毁一个怪物巢穴，你将会得1分。对于会攻击目标的破坏你将会得3分。游戏随着关卡数的增加难度逐步提高。在关卡行进的中间将会弹出一个窗口告诉你剩余重生数，破坏的目标和你的得分。你还可以在街机模式和真实模式中切换控制方式，希望玩的愉快。",
			"积分榜", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "#", "左键",
			"右键", "*", "关卡", "关卡完成!", "照明", "生命", "继续游戏", "", "多人游戏", "中键", "下",
			"左", "右", "上", "新游戏", "最新积分", "不", "设置", "暂停", "真实控制", "请稍等。。。",
			"积分", "左上", "右上", "上", "下", "左下", "右下", "退出", "记录游戏？", "分数", "选择",
			"单人游戏", "声音", "开始游戏", "你记录的游戏将会被删除，你确定吗？", "新游戏？", "统计", "控制",
			"左转", "右转", "", "震动", "是" };

	/**
	 * Loads persisted byte data from the named record store slot.
	 */
	private byte[] loadBytes(int slot) {
		// Reads record 1 of the store and also leaves it in the shared buffer. A missing store or
		// record yields one zero byte, which loadControl reads as false and which is too short for
		// the readInt calls in loadScore and loadProgress.
		try {
			RecordStore store = RecordStore.openRecordStore("ByteStorage"
					+ slot, false);
			buffer = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			buffer = new byte[1];
			buffer[0] = 0;
		}
		return buffer;
	}

	/**
	 * Writes raw bytes into the named record store slot.
	 */
	private static void saveBytes(byte[] data, int slot) {
		// The store is created when missing. Record 1 must exist before setRecord, so an empty
		// store first gets a one-byte placeholder from the start of data. All exceptions are
		// swallowed, and a failed save leaves the old record.
		try {
			RecordStore store = RecordStore.openRecordStore("ByteStorage"
					+ slot, true);
			while (store.getNumRecords() < 1) {
				store.addRecord(data, 0, 1);
			}
			// setRecord replaces the whole record, so the stored length follows data.length rather
			// than the one-byte placeholder.
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads a compact boolean array encoded as 0/1 bytes.
	 */
	private boolean[] loadFlags(int slot, int count) {
		// Flags are stored inverted, a 0 byte meaning true, and the record id equals the slot. A
		// missing store, missing record or short record turns every flag on.
		boolean[] flags = new boolean[count];
		try {
			RecordStore store = RecordStore.openRecordStore(
					"BooleanStorage" + slot, false);
			byte[] record = store.getRecord(slot);
			for (int index = 0; index < count; index++) {
				if (record[index] == 0) {
					flags[index] = true;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			for (int index = 0; index < count; index++) {
				flags[index] = true;
			}
		}
		return flags;
	}

	/**
	 * Saves a compact boolean array encoded as 0/1 bytes.
	 */
	private void saveFlags(boolean[] flags, int slot) {
		// Writes 0 for true and 1 for false, the mapping loadFlags reads back; the record id is
		// the slot, as in loadFlags.
		byte[] data = new byte[flags.length];
		for (int index = 0; index < flags.length; index++) {
			data[index] = (byte) (flags[index] ? 0 : 1);
		}
		try {
			RecordStore store = RecordStore.openRecordStore("BooleanStorage"
					+ slot, true);
			while (store.getNumRecords() < 1) {
				store.addRecord(data, 0, 1);
			}
			store.setRecord(slot, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the .lng file for the given locale into langData.
	 */
	private void loadLanguage(String name) {
		try {
			// The file starts with a two-byte little-endian total length that counts those two
			// bytes; bytes 0x10 and 0x02 give 528, so 526 are read. langData is replaced only when
			// the read returns exactly that many bytes.
			InputStream resourceAsStream = this.getClass()
					.getResourceAsStream("/lang/" + name + ".lng");
			buffer = new byte[2];
			resourceAsStream.read(buffer, 0, 2);
			// (b + 256) % 256 turns a signed byte into 0..255, so -1 becomes 255.
			int count = (((buffer[1] + 256) % 256) << 8 | ((buffer[0] + 256) % 256)) - 2;
			buffer = new byte[count];
			if (resourceAsStream.read(buffer) == count) {
				langData = buffer;
			}
			resourceAsStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Extracts an indexed string from langData through its offset table.
	 * Returns empty for invalid indexes.
	 */
	public static String getString(int index) {
		// Entry i reads its start from langData bytes 2i+3 and 2i+4 and its end from bytes 2i+5
		// and 2i+6, both little-endian and both absolute positions in langData; byte 0 picks the
		// encoding. For index 0 the start comes from bytes 3 and 4. The range check looks at
		// offset alone, so indexes below -1 return an empty string.
		index++;
		int offset = index * 2;
		if (offset < 0 || offset >= langData.length) {
			return "";
		}

		int end = (((langData[offset + 4] + 256) % 256) << 8 | ((langData[offset + 3] + 256) % 256));
		int start = (((langData[offset + 2] + 256) % 256) << 8 | ((langData[offset + 1] + 256) % 256));
		byte[] bytes = new byte[end - start];

		System.arraycopy(langData, start, bytes, 0, bytes.length);

		// An encoding byte other than 0, 1 or 2, or a failed readUTF, ends at the null return.
		switch (langData[0]) {
		case 0: // 8-bit characters
			return new String(bytes, 0, bytes.length).replace('\r', '\n');
		case 1: // UTF-16LE
			// Each character is a low byte followed by a high byte; the loop bound drops a
			// trailing odd byte.
			StringBuffer text = new StringBuffer(bytes.length / 2);
			for (int i = 0; i < bytes.length - 1; i += 2) {
				text.append((char) ((((bytes[i + 1] + 256) % 256) << 8 | ((bytes[i] + 256) % 256))));
			}
			return text.toString().replace('\r', '\n');
		case 2: // modified UTF-8
			int realLen = bytes.length;
			// readUTF expects a two-byte length prefix
			buffer = new byte[realLen + 2];
			// readUTF reads a big-endian length, so the high byte goes first.
			buffer[0] = (byte) (realLen >>> 8);
			buffer[1] = (byte) realLen;
			System.arraycopy(bytes, 0, buffer, 2, realLen);
			try {
				return new DataInputStream(new ByteArrayInputStream(buffer))
						.readUTF().replace('\r', '\n');
			} catch (Exception ex) {
			}
			break;
		}
		return null;
	}

	protected void startApp() {
		// state is -1 only before the first screen is set, so a resume after pauseApp keeps the
		// current screen.
		if (state == -1) {
			setScreen(1);
		}
	}

	protected void pauseApp() {
	}

	/**
	 * Ends the MIDlet at once whatever the flag; action 1 calls it directly.
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {
		// showScreen does not update currentDisplay, so commands from a screen shown that way are
		// dropped here.
		if (displayable != currentDisplay) {
			return;
		}
		// Bits 0-9 of the id name a screen or action, and bits 10 and 11 make onCommand push or
		// show that screen.
		commandId = command.getPriority() & 0x3fff;
		// For a list selection the id comes from listCommandIds at the selected index, filled in
		// the same order as the list entries.
		if (command == List.SELECT_COMMAND) {
			onCommand(
					((Integer) listCommandIds.elementAt(menuList
							.getSelectedIndex())).intValue() & 0x3fff, false);
		} else {
			onCommand((commandId & 0x3fff),
					command.getCommandType() == Command.BACK);
		}
	}

	/**
	 * Returns the position of the first savedValues entry whose bits 8 and up equal id, or -1.
	 */
	private int findSavedIndex(int id) {
		for (int index = 0; index < savedValues.size(); index++) {
			if (((Integer) savedValues.elementAt(index)).intValue() >>> 8 == id) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * value must stay within 0..255: it is ORed under the id shifted by 8, so a larger value would
	 * alter the stored id. An existing entry for id is replaced rather than duplicated.
	 */
	private void saveValue(int id, int value) {
		int packed = value | id << 8;
		int savedIndex = findSavedIndex(id);
		if (savedIndex == -1) {
			savedValues.addElement(new Integer(packed));
		} else {
			savedValues.setElementAt(new Integer(packed), savedIndex);
		}
	}

	/**
	 * A screen with nothing stored reads as 0, the first list entry.
	 */
	private int getSavedValue(int id) {
		int savedIndex = findSavedIndex(id);
		if (savedIndex == -1) {
			return 0;
		}
		return ((Integer) savedValues.elementAt(savedIndex)).intValue() & 0xff;
	}

	/**
	 * Called for ids with bit 0x400 so that a back command with id 6 can return here.
	 */
	public void pushScreen(int screen) {
		screenStack.addElement(new Integer(screen));
	}

	/**
	 * Returns the top of the stack, which must not be empty.
	 */
	private int popScreen() {
		int screen = ((Integer) screenStack.lastElement()).intValue();
		screenStack.removeElement(screenStack.lastElement());
		return screen;
	}

	/**
	 * leaveScreen runs while state still holds the old screen, so it can read the old widgets and
	 * save a list selection before enterScreen builds the new one.
	 */
	public void setScreen(int newState) {
		leaveScreen();
		state = newState;
		enterScreen();
	}

	/**
	 * Same order as setScreen: onPhaseLeave sees the old phase and onPhaseEnter the new one;
	 * onPhaseEnter may call setPhase again, as phase 202 does.
	 */
	public void setPhase(int newPhase) {
		onPhaseLeave();
		phase = newPhase;
		onPhaseEnter();
	}

	/**
	 * Processes every menuTable pair whose detail low 10 bits equal id, in table order. The
	 * descriptor's low nibble picks the record: 0 canvas, 1 form, 2 list, 3 command, 5 item, 6
	 * alert. A command record adds to displayObject, so a screen's container record must come
	 * before its commands, and item records go to form if set, else to menuList.
	 */
	private Displayable createScreen(int id) {
		Object displayObject = null;
		for (int index = 0; index < menuTable.length; index += 2) {
			int packed = menuTable[index];
			int detail = menuTable[index + 1];
			if (id == (detail & 0x3ff)) {
				switch (packed & 0xf) {
				case 0:
					displayObject = new ShooterCanvas(this, packed >>> 14,
							((detail & 0x3c00) | ((packed >> 4) & 0x3ff)));
					((Displayable) displayObject).setCommandListener(this);
					screenFlags = packed;
					break;
				case 1:
					// Form titles and item texts use bits 4-13 of the descriptor as the strings
					// index.
					form = new Form(strings[(packed >> 4) & 0x3ff]);
					displayObject = form;
					((Displayable) displayObject).setCommandListener(this);
					screenFlags = packed;
					break;
				case 2:
					int listType;
					// Bits 4-7 give the list type; 1 makes an implicit list, whose selection
					// enterScreen restores and leaveScreen saves.
					switch ((packed >> 4) & 0xf) {
					case 1:
						listType = Choice.IMPLICIT;
						break;
					case 2:
						listType = Choice.EXCLUSIVE;
						break;
					case 3:
						listType = Choice.MULTIPLE;
						break;
					default:
						listType = 0;
						break;
					}
					menuList = new List(strings[(packed >> 8) & 0x3ff], listType);
					listCommandIds = new Vector();
					displayObject = menuList;
					((Displayable) displayObject).setCommandListener(this);
					screenFlags = packed;
					break;
				case 3:
					// The command's priority carries its id: bits 10-13 of detail, bits 14-23 of
					// the descriptor as the low 10 bits, and the descriptor's top byte from bit 13
					// up.
					int commandType;
					// A detail word whose bits 20 and up equal 1 makes a BACK command; any other
					// value makes a SCREEN command.
					switch (detail >>> 20) {
					case 1:
						commandType = Command.BACK;
						break;
					default:
						commandType = Command.SCREEN;
						break;
					}
					((Displayable) displayObject).addCommand(new Command(strings[(packed >> 4) & 0x3ff],
							commandType, (((detail & 0x3c00) | ((packed >> 14) & 0x3ff))
									| ((packed >>> 24)) << 13)));
					break;
				case 5:
					if (form != null) {
						form.append(strings[(packed >> 4) & 0x3ff]);
					} else if (menuList != null) {
						menuList.append(strings[(packed >> 4) & 0x3ff], null);
						listCommandIds.addElement(new Integer(
								(((detail & 0x3c00) | ((packed >> 14) & 0x3ff)))));
					}
					break;
				case 6:
					Alert alert = new Alert(strings[(packed >> 4) & 0x3ff]);
					// Screen 9 appends the MIDlet-Version property from the application
					// descriptor.
					if (id == 9) {
						alert.setString(strings[(packed >> 14) & 0x3ff] + "\n"
								+ getAppProperty("MIDlet-Version"));
					} else {
						alert.setString(strings[(packed >> 14) & 0x3ff]);
					}
					// The top byte times 50 ms, so 40 gives 2000 ms; 0 keeps the alert until it is
					// dismissed.
					int timeout = (packed >>> 24) * 50;
					alert.setTimeout(timeout != 0 ? timeout : Alert.FOREVER);
					displayObject = alert;
					break;
				}
			}
		}
		return (Displayable) displayObject;
	}

	/**
	 * Shows a screen without changing state or running the leave and enter hooks.
	 */
	private void showScreen(int id) {
		Display.getDisplay(this).setCurrent(createScreen(id));
	}

	public ISOShooter() {
		int[] table = new int[360];
		table[0] = 0;
		table[1] = 4;
		table[2] = 9;
		table[3] = 13;
		table[4] = 18;
		table[5] = 22;
		table[6] = 27;
		table[7] = 31;
		table[8] = 36;
		table[9] = 40;
		table[10] = 44;
		table[11] = 49;
		table[12] = 53;
		table[13] = 58;
		table[14] = 62;
		table[15] = 66;
		table[16] = 71;
		table[17] = 75;
		table[18] = 79;
		table[19] = 83;
		table[20] = 88;
		table[21] = 92;
		table[22] = 96;
		table[23] = 100;
		table[24] = 104;
		table[25] = 108;
		table[26] = 112;
		table[27] = 116;
		table[28] = 120;
		table[29] = 124;
		table[30] = 128;
		table[31] = 132;
		table[32] = 136;
		table[33] = 139;
		table[34] = 143;
		table[35] = 147;
		table[36] = 150;
		table[37] = 154;
		table[38] = 158;
		table[39] = 161;
		table[40] = 165;
		table[41] = 168;
		table[42] = 171;
		table[43] = 175;
		table[44] = 178;
		table[45] = 181;
		table[46] = 184;
		table[47] = 187;
		table[48] = 190;
		table[49] = 193;
		table[50] = 196;
		table[51] = 199;
		table[52] = 202;
		table[53] = 204;
		table[54] = 207;
		table[55] = 210;
		table[56] = 212;
		table[57] = 215;
		table[58] = 217;
		table[59] = 219;
		table[60] = 222;
		table[61] = 224;
		table[62] = 226;
		table[63] = 228;
		table[64] = 230;
		table[65] = 232;
		table[66] = 234;
		table[67] = 236;
		table[68] = 237;
		table[69] = 239;
		table[70] = 241;
		table[71] = 242;
		table[72] = 243;
		table[73] = 245;
		table[74] = 246;
		table[75] = 247;
		table[76] = 248;
		table[77] = 249;
		table[78] = 250;
		table[79] = 251;
		table[80] = 252;
		table[81] = 253;
		table[82] = 254;
		table[83] = 254;
		table[84] = 255;
		table[85] = 255;
		table[86] = 255;
		table[87] = 256;
		table[88] = 256;
		table[89] = 256;
		table[90] = 256;
		table[91] = 256;
		table[92] = 256;
		table[93] = 256;
		table[94] = 255;
		table[95] = 255;
		table[96] = 255;
		table[97] = 254;
		table[98] = 254;
		table[99] = 253;
		table[100] = 252;
		table[101] = 251;
		table[102] = 250;
		table[103] = 249;
		table[104] = 248;
		table[105] = 247;
		table[106] = 246;
		table[107] = 245;
		table[108] = 243;
		table[109] = 242;
		table[110] = 241;
		table[111] = 239;
		table[112] = 237;
		table[113] = 236;
		table[114] = 234;
		table[115] = 232;
		table[116] = 230;
		table[117] = 228;
		table[118] = 226;
		table[119] = 224;
		table[120] = 222;
		table[121] = 219;
		table[122] = 217;
		table[123] = 215;
		table[124] = 212;
		table[125] = 210;
		table[126] = 207;
		table[127] = 204;
		table[128] = 202;
		table[129] = 199;
		table[130] = 196;
		table[131] = 193;
		table[132] = 190;
		table[133] = 187;
		table[134] = 184;
		table[135] = 181;
		table[136] = 178;
		table[137] = 175;
		table[138] = 171;
		table[139] = 168;
		table[140] = 165;
		table[141] = 161;
		table[142] = 158;
		table[143] = 154;
		table[144] = 150;
		table[145] = 147;
		table[146] = 143;
		table[147] = 139;
		table[148] = 136;
		table[149] = 132;
		table[150] = 128;
		table[151] = 124;
		table[152] = 120;
		table[153] = 116;
		table[154] = 112;
		table[155] = 108;
		table[156] = 104;
		table[157] = 100;
		table[158] = 96;
		table[159] = 92;
		table[160] = 88;
		table[161] = 83;
		table[162] = 79;
		table[163] = 75;
		table[164] = 71;
		table[165] = 66;
		table[166] = 62;
		table[167] = 58;
		table[168] = 53;
		table[169] = 49;
		table[170] = 44;
		table[171] = 40;
		table[172] = 36;
		table[173] = 31;
		table[174] = 27;
		table[175] = 22;
		table[176] = 18;
		table[177] = 13;
		table[178] = 9;
		table[179] = 4;
		table[180] = 0;
		table[181] = -4;
		table[182] = -9;
		table[183] = -13;
		table[184] = -18;
		table[185] = -22;
		table[186] = -27;
		table[187] = -31;
		table[188] = -36;
		table[189] = -40;
		table[190] = -44;
		table[191] = -49;
		table[192] = -53;
		table[193] = -58;
		table[194] = -62;
		table[195] = -66;
		table[196] = -71;
		table[197] = -75;
		table[198] = -79;
		table[199] = -83;
		table[200] = -88;
		table[201] = -92;
		table[202] = -96;
		table[203] = -100;
		table[204] = -104;
		table[205] = -108;
		table[206] = -112;
		table[207] = -116;
		table[208] = -120;
		table[209] = -124;
		table[210] = -128;
		table[211] = -132;
		table[212] = -136;
		table[213] = -139;
		table[214] = -143;
		table[215] = -147;
		table[216] = -150;
		table[217] = -154;
		table[218] = -158;
		table[219] = -161;
		table[220] = -165;
		table[221] = -168;
		table[222] = -171;
		table[223] = -175;
		table[224] = -178;
		table[225] = -181;
		table[226] = -184;
		table[227] = -187;
		table[228] = -190;
		table[229] = -193;
		table[230] = -196;
		table[231] = -199;
		table[232] = -202;
		table[233] = -204;
		table[234] = -207;
		table[235] = -210;
		table[236] = -212;
		table[237] = -215;
		table[238] = -217;
		table[239] = -219;
		table[240] = -222;
		table[241] = -224;
		table[242] = -226;
		table[243] = -228;
		table[244] = -230;
		table[245] = -232;
		table[246] = -234;
		table[247] = -236;
		table[248] = -237;
		table[249] = -239;
		table[250] = -241;
		table[251] = -242;
		table[252] = -243;
		table[253] = -245;
		table[254] = -246;
		table[255] = -247;
		table[256] = -248;
		table[257] = -249;
		table[258] = -250;
		table[259] = -251;
		table[260] = -252;
		table[261] = -253;
		table[262] = -254;
		table[263] = -254;
		table[264] = -255;
		table[265] = -255;
		table[266] = -255;
		table[267] = -256;
		table[268] = -256;
		table[269] = -256;
		table[270] = -256;
		table[271] = -256;
		table[272] = -256;
		table[273] = -256;
		table[274] = -255;
		table[275] = -255;
		table[276] = -255;
		table[277] = -254;
		table[278] = -254;
		table[279] = -253;
		table[280] = -252;
		table[281] = -251;
		table[282] = -250;
		table[283] = -249;
		table[284] = -248;
		table[285] = -247;
		table[286] = -246;
		table[287] = -245;
		table[288] = -243;
		table[289] = -242;
		table[290] = -241;
		table[291] = -239;
		table[292] = -237;
		table[293] = -236;
		table[294] = -234;
		table[295] = -232;
		table[296] = -230;
		table[297] = -228;
		table[298] = -226;
		table[299] = -224;
		table[300] = -222;
		table[301] = -219;
		table[302] = -217;
		table[303] = -215;
		table[304] = -212;
		table[305] = -210;
		table[306] = -207;
		table[307] = -204;
		table[308] = -202;
		table[309] = -199;
		table[310] = -196;
		table[311] = -193;
		table[312] = -190;
		table[313] = -187;
		table[314] = -184;
		table[315] = -181;
		table[316] = -178;
		table[317] = -175;
		table[318] = -171;
		table[319] = -168;
		table[320] = -165;
		table[321] = -161;
		table[322] = -158;
		table[323] = -154;
		table[324] = -150;
		table[325] = -147;
		table[326] = -143;
		table[327] = -139;
		table[328] = -136;
		table[329] = -132;
		table[330] = -128;
		table[331] = -124;
		table[332] = -120;
		table[333] = -116;
		table[334] = -112;
		table[335] = -108;
		table[336] = -104;
		table[337] = -100;
		table[338] = -96;
		table[339] = -92;
		table[340] = -88;
		table[341] = -83;
		table[342] = -79;
		table[343] = -75;
		table[344] = -71;
		table[345] = -66;
		table[346] = -62;
		table[347] = -58;
		table[348] = -53;
		table[349] = -49;
		table[350] = -44;
		table[351] = -40;
		table[352] = -36;
		table[353] = -31;
		table[354] = -27;
		table[355] = -22;
		table[356] = -18;
		table[357] = -13;
		table[358] = -9;
		table[359] = -4;
		hudText = "";
		loadLanguage("en");
		state = -1;
		// 200 has no case in update, onPhaseEnter or drawHud, and keyPressed ignores input in it,
		// so the game stays idle until a command picks a start phase.
		phase = 200;
		screenStack = new Vector();
		savedValues = new Vector();
		// A missing store turns all three flags on.
		soundFlags = loadFlags(1, 3);
		soundPlayer = new SoundManager();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		arcadeControl = false;
		sorting = false;
		adding = false;
		transitioning = false;
		restarting = false;
		frameDrawn = false;
		firstLoad = true;
		needsRedraw = false;
		skipPausedRedraw = false;
		keyHeld = false;
		try {
			// The back buffer is a fixed 240 by 320 pixels, matching the clip and fill sizes used
			// in drawHud.
			backBuffer = Image.createImage(240, 320);
		} catch (Exception e) {
		}
		graphics = backBuffer.getGraphics();
		// Runs after arcadeControl is set to false, so a stored control choice overrides the
		// default.
		loadControl(3);
	}

	/**
	 * Builds the screen for state, runs its own setup, restores a remembered list selection and
	 * makes it current. Screen 13 is not rebuilt while gameCanvas exists, so returning from screen
	 * 14 resumes the running game.
	 */
	private void enterScreen() {
		Object displayObject = null;
		if (state != 13) {
			displayObject = createScreen(state);
		}
		switch (state) {
		// Screens 1, 2 and 17 are canvases whose loop is started here.
		case 1:
			((ShooterCanvas) displayObject).startLoop(true, true);
			break;
		case 2:
			soundPlayer.play(0);
			((ShooterCanvas) displayObject).startLoop(true, true);
			break;
		case 4:
			try {
				Thread.sleep(0L);
			} catch (Exception e) {
			}
			// Until drawHud fills the back buffer again, paint clears the game screen to black.
			frameDrawn = false;
			break;
		case 5:
			// A best score of 0 counts as none stored, so only the back command is added;
			// otherwise a clear command is offered too.
			bestScore = loadScore();
			if (bestScore == 0) {
				form.append(" " + strings[0] + " ");
				// Priority 0x0011 is action 17, which returns from screen 5 to screen 4; 0x0012 is
				// action 18, which opens screen 12.
				form.addCommand(new Command("返回",
						Command.BACK, 0x0011));
			} else {
				form.append(" 积分:\n  " + bestScore);
				form.addCommand(new Command("返回",
						Command.BACK, 0x0011));
				form.addCommand(new Command("清除",
						Command.SCREEN, 0x0012));
			}
			break;
		case 6:
			bestScore = loadScore();
			form.append(" 积分:\n  " + bestScore);
			break;
		case 7:
			ChoiceGroup group = new ChoiceGroup(
					"设置",
					Choice.MULTIPLE,
					new String[] {
							"音效",
							"震动"}, null);
			group.setSelectedFlags(soundFlags);
			form.append(group);
			controlChoice = new ChoiceGroup(
					"控制",
					Choice.EXCLUSIVE,
					new String[] {
							"街机模式",
							"真实控制"}, null);
			// Entry 0 stands for arcadeControl true, and leaveScreen reads it back with the same
			// mapping.
			controlChoice.setSelectedIndex(arcadeControl ? 0 : 1, true);
			form.append(controlChoice);
			break;
		case 8:
			form.append("\n" + strings[2] + "\n" + strings[18] + ": "
					+ strings[51] + "\n" + strings[19] + "/" + strings[42]
					+ ": " + strings[53] + "\n" + strings[20] + ": "
					+ strings[52] + "\n" + strings[21] + "/" + strings[40]
					+ ": " + strings[68] + "\n" + strings[22] + "/"
					+ strings[38] + ": " + strings[6] + "\n" + strings[23]
					+ "/" + strings[41] + ": " + strings[69] + "\n"
					+ strings[24] + ": " + strings[55] + "\n" + strings[25]
					+ "/" + strings[39] + ": " + strings[54] + "\n"
					+ strings[26] + ": " + strings[56] + "\n" + strings[17]
					+ ": " + strings[47] + "\n" + strings[29] + ": "
					+ strings[57] + "\n\n" + "设置" + "\n" + strings[18]
					+ ": " + strings[55] + "\n" + strings[19] + "/"
					+ strings[42] + ": " + strings[54] + "\n" + strings[20]
					+ ": " + strings[56] + "\n" + strings[21] + "/"
					+ strings[40] + ": " + strings[68] + "\n" + strings[22]
					+ "/" + strings[38] + ": " + strings[6] + "\n"
					+ strings[23] + "/" + strings[41] + ": " + strings[69]
					+ "\n" + strings[24] + ": " + strings[51] + "\n"
					+ strings[25] + "/" + strings[39] + ": " + strings[53]
					+ "\n" + strings[26] + ": " + strings[52] + "\n"
					+ strings[17] + ": " + strings[47] + "\n" + strings[29]
					+ ": " + strings[57] + "\n\n" + strings[36]);
			break;
		case 9:
			// Replaces the form's first item with the text plus the version. 0x0404 has bit 0x400
			// set, so this command pushes screen 9 and opens screen 4.
			form.set(0, new StringItem(null, strings[70] + "\n"
					+ getAppProperty("MIDlet-Version")));
			form.addCommand(new Command("返回",
					Command.BACK, 0x0404));
			break;
		case 10:
			int id;
			// With a saved game in store slot 1, the list offers continue (action 12) and a
			// new-game entry going through action 16 to screen 11; without one, new game is action
			// 2 and starts at once.
			if (hasStore(1)) {
				menuList.append(strings[9], null);
				listCommandIds.addElement(new Integer(12));
				id = 16;
			} else {
				id = 2;
			}
			menuList.append(strings[43], null);
			listCommandIds.addElement(new Integer(id));
			break;
		case 13:
			// One canvas per game; action 8 drops it, so the next game builds a new one.
			if (gameCanvas == null) {
				gameCanvas = (ShooterCanvas) createScreen(state);
				gameCanvas.startLoop(true, true);
				paused = false;
			} else {
				paused = false;
				gameCanvas.visible = true;
			}
			paused = false;
			displayObject = gameCanvas;
			// Both widget fields are cleared so a later item record cannot land in a stale form or
			// list.
			menuList = null;
			form = null;
			break;
		case 14:
			// Screen 14 is opened by key -7 during play; it shows the score above its items.
			skipPausedRedraw = true;
			form.insert(0, new StringItem(null, " " + strings[50] + ": "
					+ score + "\n  " + strings[4] + "\n"));
			break;
		case 17:
			((ShooterCanvas) displayObject).startLoop(true, true);
			break;
		}
		if (displayObject != null) {
			// Only implicit lists restore a selection; a saved index past the end is clamped, so 4
			// on a 3-entry list selects 2.
			if (displayObject instanceof List && (screenFlags >> 4 & 0xf) == 1
					&& ((List) displayObject).size() > 0) {
				int savedValue = getSavedValue(state);
				if (savedValue >= ((List) displayObject).size()) {
					savedValue = ((List) displayObject).size() - 1;
				}
				try {
					((List) displayObject).setSelectedIndex(savedValue, true);
				} catch (Exception e) {
				}
			}
			Display.getDisplay(this).setCurrent((Displayable) displayObject);
			currentDisplay = (Displayable) displayObject;
		}
	}

	/**
	 * Saves what the old screen holds, settings for screen 7 and an implicit list's selection
	 * under its screen id, before releasing the form or list.
	 */
	private void leaveScreen() {
		switch (state) {
		// Settings: flags and control choice are read back from form items 0 and 1. arcadeControl
		// is then saved to slot 3 and the flags to slot 1.
		case 7:
			((ChoiceGroup) form.get(0)).getSelectedFlags(soundFlags);
			arcadeControl = ((ChoiceGroup) form.get(1)).getSelectedIndex() == 0;
			saveControl(3);
			saveFlags(soundFlags, 1);
			break;
		}
		switch (screenFlags & 0xf) {
		case 1:
			form = null;
			break;
		case 2:
			if ((screenFlags >> 4 & 0xf) == 1) {
				try {
					saveValue(state, menuList.getSelectedIndex());
				} catch (Exception ex) {
				}
			}
			menuList = null;
			listCommandIds = null;
			break;
		}
	}

	/**
	 * Loads the frame strips on the first call only, later calls just waiting 300 ms, then resets
	 * all game state for a new run. Strip index equals image number and later a sprite's column
	 * 19, so every kind placed by the tile maps needs a loaded strip.
	 */
	private void loadImages() {
		if (firstLoad) {
			Image image = loadImage("25");
			// Image 25 holds the 26 tile frames picked by tile byte in drawSprites.
			tileStrip = new FrameStrip(image, 26);
			Image[] images = new Image[33];
			frames = new FrameStrip[33];
			images[1] = loadImage("1");
			frames[1] = new FrameStrip(images[1], 1);
			images[2] = loadImage("2");
			frames[2] = new FrameStrip(images[2], 1);
			images[3] = loadImage("3");
			frames[3] = new FrameStrip(images[3], 1);
			images[4] = loadImage("4");
			frames[4] = new FrameStrip(images[4], 1);
			images[5] = loadImage("5");
			frames[5] = new FrameStrip(images[5], 1);
			images[6] = loadImage("6");
			frames[6] = new FrameStrip(images[6], 1);
			images[7] = loadImage("7");
			frames[7] = new FrameStrip(images[7], 1);
			images[8] = loadImage("8");
			frames[8] = new FrameStrip(images[8], 1);
			images[9] = loadImage("9");
			frames[9] = new FrameStrip(images[9], 1);
			images[10] = loadImage("10");
			frames[10] = new FrameStrip(images[10], 1);
			images[11] = loadImage("11");
			frames[11] = new FrameStrip(images[11], 1);
			images[12] = loadImage("12");
			frames[12] = new FrameStrip(images[12], 3);
			images[13] = loadImage("13");
			frames[13] = new FrameStrip(images[13], 1);
			images[14] = loadImage("14");
			frames[14] = new FrameStrip(images[14], 1);
			images[15] = loadImage("15");
			frames[15] = new FrameStrip(images[15], 1);
			images[16] = loadImage("16");
			frames[16] = new FrameStrip(images[16], 1);
			images[17] = loadImage("17");
			frames[17] = new FrameStrip(images[17], 1);
			images[18] = loadImage("18");
			frames[18] = new FrameStrip(images[18], 1);
			images[19] = loadImage("19");
			frames[19] = new FrameStrip(images[19], 1);
			images[20] = loadImage("20");
			frames[20] = new FrameStrip(images[20], 1);
			images[21] = loadImage("21");
			frames[21] = new FrameStrip(images[21], 5);
			images[22] = loadImage("22");
			frames[22] = new FrameStrip(images[22], 3);
			images[26] = loadImage("26");
			frames[26] = new FrameStrip(images[26], 1);
			images[27] = loadImage("27");
			frames[27] = new FrameStrip(images[27], 1);
			images[28] = loadImage("28");
			frames[28] = new FrameStrip(images[28], 1);
			images[32] = loadImage("32");
			frames[32] = new FrameStrip(images[32], 5);
			scoreIcon = loadImage("29");
			killIcon = loadImage("30");
			bonusIcon = loadImage("31");
			lifeIcon = loadImage("0");
		} else {
			try {
				Thread.sleep(300L);
			} catch (Exception e) {
			}
		}
		endingTimer = 0;
		statsPaintCount = 0;
		firstLoad = false;
		rowShiftCameraX = 132;
		rowShiftCameraY = -89;
		tiles = null;
		sprites = null;
		random = null;
		slots = null;
		paused = false;
		// 7 columns by 26 rows, row-major, index = col + 7 * row.
		tiles = new byte[182];
		sprites = new int[60][22];
		random = new Random();
		slots = new int[60];
		int index = 0;
		// -1 marks a free draw-order entry.
		while (index < slots.length) {
			slots[index++] = -1;
		}
		level = 1;
		lives = 3;
		health = 3;
		stage = 0;
		score = 0;
		kills = 0;
		bonus = 0;
		patternIndex = 0;
		introTimer = 0;
		levelEndTimer = 0;
		finishTimer = 0;
		aiState = 0;
		frame = 0;
		awaitingKey = false;
		alive = true;
		hitTimer = 0;
		bombCooldown = 0;
		tilesUsed = 0;
		currentScreen = 0;
		screenStep = 0;
		needNewScreen = true;
		bombCount = 0;
		missileCount = 0;
		flameCount = 0;
		lastFireTime = 0L;
		lastPauseTime = 0L;
		tileRow = 0;
		turnLeft = false;
		turnRight = false;
		moveUp = false;
		moveDown = false;
		moveRight = false;
		moveLeft = false;
		cameraX = 296;
		cameraY = -7;
		// Slot 0 is set up first because slots 1 and 2 copy its position.
		initSprite(2, 0);
		initSprite(9, 1);
		initSprite(8, 2);
		loadScreens();
		try {
			Thread.sleep(300L);
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares the next level while keeping level, score, lives, health and stage. Slots 3 and up
	 * are deactivated and their draw-order entries freed, and the player group goes back to its
	 * start. The live counters are zeroed directly because those slots are cleared without
	 * removeSprite.
	 */
	private void resetLevel() {
		rowShiftCameraX = 132;
		rowShiftCameraY = -89;
		byte index = 0;
		statsPaintCount = 0;
		while (index < 60) {
			if (index >= 3) {
				sprites[index][14] = 0;
			}
			if (slots[index] >= 3) {
				slots[index] = -1;
			}
			index++;
		}
		frame = 0;
		awaitingKey = false;
		alive = true;
		hitTimer = 0;
		bombCooldown = 0;
		tilesUsed = 0;
		bombCount = 0;
		missileCount = 0;
		flameCount = 0;
		lastFireTime = 0L;
		lastPauseTime = 0L;
		aiState = 0;
		introTimer = 0;
		levelEndTimer = 0;
		finishTimer = 0;
		tileRow = 0;
		turnLeft = false;
		turnRight = false;
		moveUp = false;
		moveDown = false;
		moveRight = false;
		moveLeft = false;
		cameraX = 296;
		cameraY = -7;
		resetPlayerGroup(0);
		loadScreens();
	}

	/**
	 * Bit 0x400 pushes the current screen and opens the id in bits 0-9, bit 0x800 shows that
	 * screen without the hooks, and a back command with id 6 pops; any other id is an action
	 * handled in the switch.
	 */
	public void onCommand(int id, boolean back) {
		if ((id & 0x400) != 0) {
			pushScreen(state);
			setScreen(id & 0x3ff);
			return;
		}
		if ((id & 0x800) != 0) {
			showScreen(id & 0x3ff);
			return;
		}
		if (back && id == 6) {
			saveValue(state, 0);
			// -241 clears bits 4-7, the list type, so leaveScreen does not overwrite the selection
			// just reset to 0.
			screenFlags &= -241;
			setScreen(popScreen());
			return;
		}
		switch (id & 0x3ff) {
		case 1:// 退出
			destroyApp(true);
			break;
		case 2:// 新游戏
			// transitioning makes paint show the wait text until phase 206 clears it.
			transitioning = true;
			setPhase(209);
			setScreen(13);
			break;
		case 7:
			// 清除积分
			bestScore = 0;
			saveScore();
			setScreen(5);
			break;
		// Ends the running game: the canvas is stopped and dropped, a higher score is stored and
		// shown on screen 6, otherwise screen 4 opens. phase is set to 200 directly, so no phase
		// hooks run.
		case 8:
			gameCanvas.visible = false;
			gameCanvas.running = false;
			gameCanvas = null;
			bestScore = loadScore();
			if (score > bestScore) {
				bestScore = score;
				saveScore();
				setScreen(6);
			} else {
				setScreen(4);
			}
			phase = 200;
			break;
		case 12:
			transitioning = true;
			setPhase(210);
			setScreen(13);
			break;
		case 14:
			transitioning = true;
			// Deletes the saved game before a new one starts.
			deleteStore(1);
			setPhase(209);
			setScreen(13);
			break;
		case 16:
			setScreen(11);
			break;
		case 17:
			switch (state) {
			case 5:
				setScreen(4);
				break;
			}
			break;
		case 18:
			setScreen(12);
			break;
		}
	}

	/**
	 * 202 loads the saved run and moves on to 206. 203 and 205 are the end-of-run and
	 * level-complete stats. 206 builds the start of a level from the start map. 208 switches to
	 * the end map and reads its first row.
	 */
	private void onPhaseEnter() {
		switch (phase) {
		case 202:
			loadProgress(1);
			setPhase(206);
			break;
		case 203:
			try {
				Thread.sleep(0L);
			} catch (Exception e) {
			}
			// A finished run clears the saved game. awaitingKey then lets a key press leave the
			// stats screen.
			deleteStore(1);
			try {
				Thread.sleep(500L);
			} catch (Exception e) {
			}
			awaitingKey = true;
			break;
		case 205:
			try {
				Thread.sleep(0L);
			} catch (Exception e) {
			}
			soundPlayer.stopAll();
			soundPlayer.play(1);
			// level + 1 is saved, so a continued game resumes at the level after the one just
			// finished: completing level 3 stores 4.
			saveProgress(1);
			break;
		case 206:
			// See the restarting field: 209 and 212 stop re-entering 206 until the first phase-206
			// update.
			restarting = true;
			openTileMap("start");
			loadMap();
			// Each sortSprites call is a single pass, so several are run to settle the freshly
			// loaded sprites into depth order.
			sortSprites();
			sortSprites();
			sortSprites();
			sortSprites();
			sortSprites();
			paused = false;
			transitioning = false;
			break;
		case 208:
			openTileMap("end");
			scrollRow();
			break;
		}
	}

	/**
	 * Leaving 204 drops all held directions, so keys held through recovery must be pressed again.
	 * Leaving 205 blanks the back buffer and forces a repaint so the stats do not linger under the
	 * next phase.
	 */
	private void onPhaseLeave() {
		switch (phase) {
		case 204:
			moveDown = false;
			turnLeft = false;
			turnRight = false;
			moveUp = false;
			break;
		case 205:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			break;
		}
	}

	/**
	 * drawHud renders the current state into the back buffer before the phase branch moves
	 * anything, so each frame shows positions from before this tick's update.
	 */
	public synchronized void update() {
		switch (state) {
		case 13:
			drawHud();
			if (paused && needsRedraw && !skipPausedRedraw) {
				if (phase != 205 && phase != 203) {
					try {
						Thread.sleep(0L);
					} catch (Exception e) {
					}
					needsRedraw = false;
				} else {
					paused = false;
					needsRedraw = false;
				}
			}
			skipPausedRedraw = false;
			switch (phase) {
			case 201:
				if (paused) {
					break;
				}
				updateSprites();
				sortSprites();
				sortSprites();
				sortSprites();
				// Extra life at rising score thresholds, 50 * (stage + 1) + 10 * stage: 50, then
				// 110, then 170. A score of 50 at stage 0 gives stage 1 and a life if lives is
				// below 3. Only a quotient of exactly 1 counts.
				if (score / (50 * (stage + 1) + (stage * 10)) == 1) {
					stage++;
					if (lives < 3) {
						lives++;
					}
				}
				break;
			case 204:
				// Phase 204 starts with hitTimer 1; it counts to 14 and the next tick returns to
				// play, so recovery lasts 14 ticks.
				if (hitTimer > 0 && hitTimer < 14) {
					hitTimer++;
				} else {
					hitTimer = 0;
					setPhase(201);
				}
				updateSprites();
				sortSprites();
				sortSprites();
				sortSprites();
				break;
			case 206:
				restarting = false;
				if (!paused) {
					updateIntro();
				}
				break;
			case 208:
				if (!paused) {
					updateSprites();
					sortSprites();
					sortSprites();
					sortSprites();
					updateLevelEnd();
				}
				break;
			// 209 starts a new game and 210 continues a saved one; both load images and reset
			// state first.
			case 209:
				loadImages();
				if (!restarting) {
					setPhase(206);
				}
				break;
			case 210:
				loadImages();
				setPhase(202);
				break;
			case 211:
				updateSprites();
				sortSprites();
				sortSprites();
				sortSprites();
				updateEnding();
				break;
			case 212:
				// Entered after the level-complete key: waits 2 s, rebuilds the level state, then
				// goes to the intro.
				try {
					Thread.sleep(2000L);
				} catch (Exception e) {
				}
				resetLevel();
				if (!restarting) {
					setPhase(206);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Acts only on screen 13. Checks run in order: unpause, stats screens, key -7, pause key 0,
	 * then movement and fire.
	 */
	public final void keyPressed(int keyCode) {
		keyHeld = true;
		switch (state) {
		case 13: {
			if (paused) {
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				paused = false;
				transitioning = false;
				break;
			}
			if (phase == 205) {
				// statsPaintCount counts paints of this screen, so keys are ignored until it has been
				// painted more than 10 times.
				if (statsPaintCount <= 10) {
					break;
				}
				// Finishing level 99 ends the run through phase 203 instead of starting level 100.
				transitioning = true;
				level++;
				if (level < 100) {
					setPhase(212);
				} else {
					setPhase(203);
				}
				break;
			}
			if (phase == 203) {
				// awaitingKey is set on entering phase 203. The first accepted key stores a new
				// best score and shows screen 6, or shows screen 4.
				if (awaitingKey && statsPaintCount > 10) {
					bestScore = loadScore();
					if (score > bestScore) {
						transitioning = true;
						bestScore = score;
						saveScore();
						awaitingKey = false;
						setScreen(6);
					} else {
						setScreen(4);
						break;
					}
				}
				break;
			}
			// Key -7 opens screen 14 during play, intro, level end and recovery.
			if (keyCode == -7) {
				if (phase == 201 || phase == 206 || phase == 208
						|| phase == 204) {
					setScreen(14);
					break;
				}
				break;
			}
			if (keyCode == Canvas.KEY_NUM0
					&& (phase == 201 || phase == 206 || phase == 208)) {
				currentTime = System.currentTimeMillis();
				// A pause is refused within 2000 ms of the previous one.
				if (currentTime <= lastPauseTime + 2000L) {
					break;
				}
				paused = true;
				try {
					Thread.sleep(0L);
				} catch (Exception e) {
				}
				lastPauseTime = currentTime;
				break;
			}
			// Movement and fire are taken only in play, in recovery, or in the level end before
			// levelEndTimer reaches 46.
			if (phase != 201 && phase != 204
					&& (phase != 208 || levelEndTimer >= 46)) {
				break;
			}
			if (keyCode == Canvas.KEY_NUM1) {
				// arcadeControl swaps the vertical sense of the keys. With it the upper row climbs,
				// and without it the upper row descends.
				if (arcadeControl) {
					turnLeft = true;
					moveUp = true;
				} else {
					turnLeft = true;
					moveDown = true;
				}
			}
			// Key codes -1, -2, -3 and -4 act like 2, 8, 4 and 6, and -5 like 5.
			if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
				if (arcadeControl) {
					moveUp = true;
				} else {
					moveDown = true;
				}
			}
			if (keyCode == Canvas.KEY_NUM3) {
				if (arcadeControl) {
					moveUp = true;
					turnRight = true;
				} else {
					moveDown = true;
					turnRight = true;
				}
			}
			if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
				turnLeft = true;
			}
			if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
				turnRight = true;
			}
			if (keyCode == Canvas.KEY_NUM7) {
				if (arcadeControl) {
					turnLeft = true;
					moveDown = true;
				} else {
					turnLeft = true;
					moveUp = true;
				}
			}
			if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
				if (arcadeControl) {
					moveDown = true;
				} else {
					moveUp = true;
				}
			}
			if (keyCode == Canvas.KEY_NUM9) {
				if (arcadeControl) {
					turnRight = true;
					moveDown = true;
				} else {
					turnRight = true;
					moveUp = true;
				}
			}
			if (phase != 204
					&& (keyCode == Canvas.KEY_NUM5 || keyCode == -5)) {
				now = System.currentTimeMillis();
				// Shots are more than 600 ms apart and refused during recovery; spawn further
				// limits missiles to three live and needs altitude above 3.
				if (now > lastFireTime + 600L) {
					spawn(3, 0, 0);
					lastFireTime = now;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Releasing any direction key clears all four direction flags at once, so with two keys held,
	 * letting go of one also stops the other. Phase 211 is accepted here although keyPressed
	 * ignores it.
	 */
	public final void keyReleased(int keyCode) {
		keyHeld = false;
		switch (state) {
		case 13: {
			if ((phase != 201 && phase != 204 && phase != 211)
					&& (phase != 208 || levelEndTimer >= 46)) {
				break;
			}
			if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2
					|| keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM4
					|| keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7
					|| keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9
					|| keyCode == -1 || keyCode == -2
					|| keyCode == -3 || keyCode == -4) {
				turnLeft = false;
				moveUp = false;
				turnRight = false;
				moveDown = false;
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	// Called from update() to render the current game frame and HUD into the
	// back buffer.
	private void drawHud() {
		// While paused the world image is not redrawn, but the HUD is drawn again over it.
		switch (state) {
		case 13: {
			switch (phase) {
			case 201:
			case 204:
			case 206:
			case 208:
			case 211:
				if (!paused) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					drawSprites(graphics);
					frameDrawn = true;
				}
				// The filled part is health * 18 pixels of a 54-pixel bar, so health 2 fills 36;
				// the lines at x 21 and 39 split it into thirds.
				graphics.setColor(2236962);
				graphics.fillRect(5, 10, 55, 8);
				graphics.setColor(0);
				graphics.drawRect(3, 8, 55, 8);
				graphics.setColor(16711680);
				graphics.fillRect(4, 9, 54, 7);
				graphics.setColor(16770098);
				graphics.fillRect(4, 9, health * 18, 7);
				graphics.setColor(0);
				graphics.drawLine(21, 9, 21, 15);
				graphics.drawLine(39, 9, 39, 15);
				// Life icons fill from the right: 3 lives draw at x 116, 136 and 156, 1 life only
				// at 156, and 0 draws none.
				if (lives == 3) {
					graphics.drawImage(lifeIcon, 116, 5, Graphics.TOP
							| Graphics.LEFT);
					graphics.drawImage(lifeIcon, 136, 5, Graphics.TOP
							| Graphics.LEFT);
					graphics.drawImage(lifeIcon, 156, 5, Graphics.TOP
							| Graphics.LEFT);
				} else if (lives == 2) {
					graphics.drawImage(lifeIcon, 136, 5, Graphics.TOP
							| Graphics.LEFT);
					graphics.drawImage(lifeIcon, 156, 5, Graphics.TOP
							| Graphics.LEFT);
				} else if (lives == 1) {
					graphics.drawImage(lifeIcon, 156, 5, Graphics.TOP
							| Graphics.LEFT);
				}
				break;
			case 203:
			case 205:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				frameDrawn = true;
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * With transitioning set only the wait text is drawn. On screen 13 the back buffer is copied
	 * unless paused, in which case the stats are drawn instead; before the first frame the screen
	 * is cleared.
	 */
	public void paint(Graphics g) {
		if (transitioning) {
			drawLoading(g);
			return;
		}
		switch (state) {
		case 1: {
			g.setClip(0, 0, 240, 320);
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 320);
			// Drawn with anchor 0, meaning top-left, at half the image's own width and height.
			Image image = loadImage("23");
			g.drawImage(image, image.getWidth() / 2, image.getHeight() / 2, 0);
			break;
		}
		case 2: {
			g.setClip(0, 0, 240, 320);
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 320);
			Image image = null;
			try {
				image = Image.createImage("/images/24.png");
			} catch (Exception ex) {
			}
			g.drawImage(image, 0, 0, 0);
			break;
		}
		case 13: {
			if (frameDrawn) {
				if (paused && !(phase == 205 || phase == 203)) {
					g.setFont(font);
					drawStats(g);
				} else {
					g.drawImage(backBuffer, 0, 0, Graphics.TOP
							| Graphics.LEFT);
				}
			} else {
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
			}
			switch (phase) {
			case 203:
				g.setFont(font);
				g.setClip(0, 0, 240, 320);
				drawStats(g);
				// Capped at 100; keyPressed accepts keys on the stats screens once it passes 10.
				if (statsPaintCount < 100) {
					statsPaintCount++;
				}
				break;
			case 205:
				g.setFont(font);
				g.setClip(0, 0, 240, 320);
				drawStats(g);
				if (statsPaintCount < 100) {
					statsPaintCount++;
				}
				break;
			}
			g.setColor(0);
			break;
		}
		case 15:
		case 17: {
			String text = getString(49);
			g.setColor(0);
			// Centred on a 240 by 320 screen: 120 and 160 minus half the text width and height.
			g.drawString(text, 120 - Font.getDefaultFont().stringWidth(text)
					/ 2, 160 - Font.getDefaultFont().getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
			break;
		}
		default:
			break;
		}
		if (keyHeld) {
			g.setColor(14473650);
		}
		g.setColor(16777215);
		// Runs on every screen after the screen-specific drawing.
		g.drawString("" + hudText, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears only 176 by 208 pixels and draws the wait text at (30, 180).
	 */
	private void drawLoading(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16777215);
		g.drawString("请稍等...", 30, 180, 0);
		g.setColor(0);
	}

	/**
	 * Only arcadeControl is stored, in slot 3.
	 */
	private void saveControl(int slot) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(stream);
		try {
			dataStream.writeBoolean(arcadeControl);
			saveBytes(stream.toByteArray(), slot);
			stream.close();
			dataStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A missing store yields one zero byte, which readBoolean turns into false.
	 */
	private void loadControl(int slot) {
		buffer = loadBytes(slot);
		ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
		reader = new DataInputStream(stream);
		try {
			arcadeControl = reader.readBoolean();
			stream.close();
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Read back by loadProgress in the same order: five ints, one byte, one int, 25 bytes in all.
	 * Changing one side alone shifts every later field.
	 */
	private void saveProgress(int slot) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(stream);
		try {
			dataStream.writeInt(level + 1);
			dataStream.writeInt(score);
			dataStream.writeInt(kills);
			dataStream.writeInt(bonus);
			dataStream.writeInt(lives);
			dataStream.writeByte(health);
			dataStream.writeInt(stage);
			saveBytes(stream.toByteArray(), slot);
			stream.close();
			dataStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * On a short record, fields read before the failure keep their new values and the rest keep
	 * their current ones.
	 */
	private void loadProgress(int slot) {
		buffer = loadBytes(slot);
		ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
		reader = new DataInputStream(stream);
		try {
			level = reader.readInt();
			score = reader.readInt();
			kills = reader.readInt();
			bonus = reader.readInt();
			lives = reader.readInt();
			health = reader.readByte();
			stage = reader.readInt();
			stream.close();
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns early without a store; otherwise removes record 1 and then the store itself, after
	 * which hasStore reports false and screen 10 stops offering continue.
	 */
	private void deleteStore(int slot) {
		if (!hasStore(slot)) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("ByteStorage"
					+ slot, false);
			if (store.getNumRecords() == 1) {
				store.deleteRecord(1);
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore("ByteStorage" + slot);
		} catch (Exception e) {
		}
	}

	// Returns true when the 3D bounding boxes of two sprite slots overlap.
	private boolean collides(int first, int second) {
		// Pairs that never collide: a type 6 with a type 4, a slot with itself, an inactive slot,
		// a first of type 2 with a second of type 3, anything with type 7, and the pairs 3-3, 3-4
		// and 4-3. The 2-3 rule depends on argument order; the calls here pass the player or the
		// other slot first and the missile second.
		if ((sprites[first][16] == 6 || sprites[second][16] == 6)
				&& (sprites[first][16] == 4 || sprites[second][16] == 4)) {
			return false;
		}
		if (first == second) {
			return false;
		}
		if (sprites[first][14] == 0 || sprites[second][14] == 0) {
			return false;
		}
		if (sprites[first][16] == 2 && sprites[second][16] == 3) {
			return false;
		}
		if (sprites[first][16] == 7 || sprites[second][16] == 7) {
			return false;
		}
		if ((sprites[first][16] == 3 && sprites[second][16] == 3)
				|| (sprites[first][16] == 3 && sprites[second][16] == 4)
				|| (sprites[first][16] == 4 && sprites[second][16] == 3)) {
			return false;
		} else {
			// Per axis, position plus offset starts the box and size extends it: x uses columns 8,
			// 1, 4; y 9, 2, 6; z 10, 3, 5. Edges are inclusive, so a box spanning x 10 to 18
			// touches one starting at 18.
			return sprites[first][8] + sprites[first][1] + sprites[first][4] >= sprites[second][8]
					+ sprites[second][1]
					&& sprites[second][8] + sprites[second][1]
							+ sprites[second][4] >= sprites[first][8]
							+ sprites[first][1]
					&& sprites[first][9] + sprites[first][2] + sprites[first][6] >= sprites[second][9]
							+ sprites[second][2]
					&& sprites[second][9] + sprites[second][2]
							+ sprites[second][6] >= sprites[first][9]
							+ sprites[first][2]
					&& sprites[first][10] + sprites[first][3] + sprites[first][5] >= sprites[second][10]
							+ sprites[second][3]
					&& sprites[second][10] + sprites[second][3]
							+ sprites[second][5] >= sprites[first][10]
							+ sprites[first][3];
		}
	}

	/**
	 * With lives left, takes one, leaves an effect at the player and refills health. At 0 lives it
	 * returns false, so starting from 3 the fourth life-costing hit ends the run.
	 */
	private boolean spendLife() {
		if (lives > 0) {
			lives--;
			if (flameCount < 7) {
				spawn(7, 0, 0);
			}
			health = 3;
			soundPlayer.stopAll();
			soundPlayer.play(2);
			return true;
		}
		return false;
	}

	// Returns the Image for the given image name or null.
	private Image loadImage(String name) {
		// Returns null when the resource is missing or cannot be decoded.
		Image image = null;
		try {
			image = Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Counts one more map toward tilesLeft, resets the row counter and opens the map chosen by
	 * pickTile.
	 */
	private void nextTileMap() {
		tilesUsed++;
		tileRow = 0;
		if (tileReader != null) {
			try {
				tileReader.close();
				tileReader = null;
			} catch (Exception e) {
			}
		}
		tileReader = new DataInputStream(this.getClass()
				.getResourceAsStream("tiles/tilemap_" + pickTile() + ".ise"));
	}

	/**
	 * Like nextTileMap but by name and without counting toward tilesUsed; used for the start and
	 * end maps.
	 */
	private void openTileMap(String name) {
		tileRow = 0;
		if (tileReader != null) {
			try {
				tileReader.close();
				tileReader = null;
			} catch (Exception e) {
			}
		}
		tileReader = new DataInputStream(this.getClass().getResourceAsStream(
				"tiles/tilemap_" + name + ".ise"));
	}

	/**
	 * Fills all 26 rows from two maps, the reader's current map giving rows 25 down to 13 and the
	 * next map rows 12 down to 0, then opens a third for scrolling. Each cell is a tile byte, then
	 * kind and variant for a ground object at z 1, then kind and variant for one at z 32; kind 0
	 * means none. Column 3 of row 20 puts objects at x 24, y 160.
	 */
	private void loadMap() {
		byte col;
		int slot;

		try {
			col = 0;
			for (byte pass = 2; pass > 0; pass--) {
				while (tileRow < 13) {
					// Rows are filled from the far end down: pass 2 with tileRow 0 writes row 25.
					byte row = (byte) (13 * pass - 1 - tileRow);
					for (; col < 7; col++) {
						tiles[col + 7 * row] = tileReader.readByte();
						byte kind = tileReader.readByte();
						byte variant = tileReader.readByte();
						if (kind != 0) {
							slot = findFreeSlot();
							sprites[slot][8] = 8 * col;
							sprites[slot][9] = 8 * row;
							sprites[slot][10] = 1;
							sprites[slot][13] = variant;
							addSprite(slot);
							applySpriteType(slot, kind);
						}
						byte kind2 = tileReader.readByte();
						byte variant2 = tileReader.readByte();
						if (kind2 != 0) {
							slot = findFreeSlot();
							sprites[slot][8] = 8 * col;
							sprites[slot][9] = 8 * row;
							sprites[slot][10] = 32;
							sprites[slot][13] = variant2;
							applySpriteType(slot, kind2);
							addSprite(slot);
						}
					}
					col = 0;
					tileRow++;
				}
				// Runs after each pass, so tilesUsed rises by 2 and the reader is left on a fresh
				// map at tileRow 0.
				nextTileMap();
			}
		} catch (Exception ex) {
		}

		sortSprites();
		sortSprites();
		sortSprites();
	}

	/**
	 * Reads one row of seven five-byte cells into tile row 0, in the layout loadMap uses. A read
	 * failure stops the row where it is and leaves tileRow unchanged.
	 */
	private void scrollRow() {
		try {
			for (byte col = 0; col < 7; col++) {
				tiles[col] = tileReader.readByte();
				byte kind = tileReader.readByte();
				byte variant = tileReader.readByte();
				if (kind != 0) {
					int slot = findFreeSlot();
					sprites[slot][8] = 8 * col;
					sprites[slot][9] = -8;
					sprites[slot][10] = 1;
					sprites[slot][13] = variant;
					applySpriteType(slot, kind);
					addSprite(slot);
				}
				byte kind2 = tileReader.readByte();
				byte variant2 = tileReader.readByte();
				if (kind2 != 0) {
					int slot = findFreeSlot();
					sprites[slot][8] = 8 * col;
					sprites[slot][9] = -8;
					sprites[slot][10] = 32;
					sprites[slot][13] = variant2;
					applySpriteType(slot, kind2);
					addSprite(slot);
				}
			}
			tileRow++;
		} catch (Exception ex) {
		}
	}

	/**
	 * screens.dat is a count byte, then per screen a length byte and that many map ids. Rows are 4
	 * bytes wide, so a screen lists at most 3 ids.
	 */
	private void loadScreens() {
		byte index;
		DataInputStream stream = new DataInputStream(this.getClass()
				.getResourceAsStream("tiles/screens.dat"));
		try {
			screenCount = stream.readByte();
			index = 0;
			screenTable = new byte[screenCount][4];
			while (index < screenCount) {
				screenTable[index][0] = stream.readByte();
				for (byte entry = 1; entry <= screenTable[index][0]; entry++) {
					screenTable[index][entry] = stream.readByte();
				}
				index++;
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/*
	 * Fills a sprite slot from the spriteTable row for the given kind.
	 */
	private void applySpriteType(int slot, int kind) {
		// Kind 1 uses entries 0 to 10. The kind is also stored in column 19, so it selects the
		// frame strip.
		sprites[slot][20] = spriteTable[(kind - 1) * 11];
		sprites[slot][21] = spriteTable[(kind - 1) * 11 + 1];
		sprites[slot][1] = spriteTable[(kind - 1) * 11 + 2];
		sprites[slot][2] = spriteTable[(kind - 1) * 11 + 3];
		sprites[slot][3] = spriteTable[(kind - 1) * 11 + 4];
		sprites[slot][4] = spriteTable[(kind - 1) * 11 + 5];
		sprites[slot][6] = spriteTable[(kind - 1) * 11 + 6];
		sprites[slot][5] = spriteTable[(kind - 1) * 11 + 7];
		sprites[slot][0] = spriteTable[(kind - 1) * 11 + 8];
		sprites[slot][12] = spriteTable[(kind - 1) * 11 + 9];
		sprites[slot][16] = spriteTable[(kind - 1) * 11 + 10];
		sprites[slot][19] = kind;
		sprites[slot][14] = 1;
		sprites[slot][18] = 0;
		sprites[slot][7] = 0;
		sprites[slot][17] = 0;
		// Type 6 is lifted 5, gets speed 2 and a firing interval of 5, and stays inactive below
		// level 8.
		if (sprites[slot][16] == 6) {
			if (level < 8) {
				sprites[slot][14] = 0;
			}
			if (level < 13) {
				sprites[slot][13] = 0;
			}
			sprites[slot][17] = 2;
			sprites[slot][10] = sprites[slot][10] + 5;
			sprites[slot][13] = 5;
		}
		// Below level 4 nothing fires; from 4 to 7 intervals double, so a variant of 3 fires every
		// 6th frame at level 5.
		if (level < 4) {
			sprites[slot][13] = 0;
		} else if (level < 8) {
			sprites[slot][13] = sprites[slot][13] * 2;
		}
	}

	/**
	 * Writes bestScore then level; loadScore reads only the first int.
	 */
	private void saveScore() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(stream);
		try {
			dataStream.writeInt(bestScore);
			dataStream.writeInt(level);
			saveBytes(stream.toByteArray(), 2);
			stream.close();
			dataStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A missing store gives one zero byte, too short for readInt, so the result is 0.
	 */
	private int loadScore() {
		byte[] bytes = loadBytes(2);
		int value = 0;
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		DataInputStream dataStream = new DataInputStream(stream);
		try {
			value = dataStream.readInt();
		} catch (Exception e) {
		}
		return value;
	}

	// Animates the player's take-off and camera pan at the start of a level.
	private void updateIntro() {
		// Takes 22 ticks: from tick 8 the player group moves forward 2 per tick, from tick 15 the
		// player climbs 4 per tick while below 13 and the camera pans -4/-2, and after tick 21
		// play begins. From z 1 the climb goes 5, 9, 13, then stops.
		sprites[0][18] = 0;
		if (introTimer > 7) {
			sprites[0][9] = sprites[0][9] - 2;
			sprites[1][9] = sprites[0][9];
			sprites[2][9] = sprites[0][9];
			sprites[2][8] = sprites[0][8];
			sprites[2][10] = sprites[0][10];
			if (sprites[0][10] < 13 && introTimer > 14) {
				sprites[0][10] = sprites[0][10] + 4;
				sprites[0][18] = 1;
				sprites[2][18] = 1;
			} else if (introTimer > 14) {
				sprites[0][18] = 0;
				sprites[2][18] = 0;
			}
			sprites[1][8] = sprites[0][8];
			sprites[2][8] = sprites[0][8];
			sprites[2][9] = sprites[0][9];
			sprites[2][10] = sprites[0][10];
		}
		if (introTimer > 14) {
			cameraX = cameraX - 4;
			cameraY = cameraY - 2;
		}
		introTimer++;
		frame++;
		if (introTimer > 21) {
			setPhase(201);
		}
	}

	/**
	 * The player sinks 3 and moves forward 2 per tick. Once z is 0 or below the player group is
	 * removed with effects; sound 4 plays at endingTimer 1, 7, 13 and 19 if the player is down by
	 * then, and past 25 phase 203 starts.
	 */
	private void updateEnding() {
		sprites[0][18] = 2;
		sprites[0][10] = sprites[0][10] - 3;
		sprites[0][9] = sprites[0][9] - 2;
		sprites[1][9] = sprites[0][9];
		sprites[2][8] = sprites[0][8];
		sprites[2][9] = sprites[0][9];
		sprites[2][10] = sprites[0][10];
		sprites[2][18] = sprites[0][18];
		if (sprites[0][10] <= 0) {
			killSprite(0, 0);
			killSprite(1, 1);
			killSprite(2, 2);
			if (endingTimer > 25) {
				soundPlayer.stopAll();
				soundPlayer.play(3);
				setPhase(203);
			} else if (endingTimer == 1 || endingTimer == 7 || endingTimer == 13
					|| endingTimer == 19) {
				soundPlayer.stop(4);
				soundPlayer.play(4);
			}
		}
		endingTimer++;
	}

	// Level end: scrolls the final map and lands the player before the
	// level-complete screen.
	private void updateLevelEnd() {
		// For the first 46 ticks it only checks hits on the player and type-6 collisions. After
		// that it flies the player to x 24, stepping by its speed and snapping when within one
		// step, then lowers it 4 per tick until z is 1 or less.
		boolean hitPlayer = false;
		if (levelEndTimer >= 46) {
			sprites[0][18] = 0;
			sprites[0][9] = sprites[0][9] - 2;
			sprites[1][9] = sprites[0][9];
			sprites[2][8] = sprites[0][8];
			sprites[2][9] = sprites[0][9];
			sprites[2][10] = sprites[0][10];
			sprites[2][18] = 0;
			int delta = sprites[0][8] - 24;
			// With speed 4, x 30 steps to 26, which is within one step and snaps to 24; x 22 first
			// steps to 26.
			if (sprites[0][8] > 24
					&& (delta >= sprites[0][17] || delta <= -1
							* sprites[0][17])) {
				cameraX = cameraX - 6;
				cameraY = cameraY + 3;
				rowShiftCameraX = rowShiftCameraX - 6;
				rowShiftCameraY = rowShiftCameraY + 3;
				sprites[0][8] = sprites[0][8] - sprites[0][17];
				sprites[0][18] = 3;
				sprites[2][18] = 3;
				sprites[2][8] = sprites[0][8];
			} else {
				if (sprites[0][8] < 24) {
					cameraX = cameraX + 6;
					cameraY = cameraY - 3;
					rowShiftCameraX = rowShiftCameraX + 6;
					rowShiftCameraY = rowShiftCameraY - 3;
					sprites[0][8] = sprites[0][8] + sprites[0][17];
					sprites[0][18] = 4;
					sprites[2][18] = 4;
					sprites[2][8] = sprites[0][8];
				} else {
					sprites[0][8] = 24;
					sprites[0][18] = 0;
					sprites[2][8] = 24;
					sprites[2][18] = 0;
					if (sprites[0][10] > 1) {
						sprites[0][10] = sprites[0][10] - 4;
						sprites[0][18] = 2;
						sprites[2][18] = 2;
						sprites[2][10] = sprites[0][10];
					} else {
						sprites[0][18] = 0;
						sprites[2][18] = 0;
					}
				}
			}
			sprites[1][8] = sprites[0][8];
			sprites[2][8] = sprites[0][8];
			sprites[2][9] = sprites[0][9];
			sprites[2][10] = sprites[0][10];
		} else {
			// A type-6 sprite removes any slot colliding with it, together with itself.
			for (byte index = 3; index < 60; index++) {
				if (sprites[index][14] == 1) {
					hitPlayer = collides(0, index);
				}
				if (sprites[index][16] == 6) {
					for (byte other = 3; other < 60; other++) {
						if (collides(other, index)) {
							killSprite(other, 0);
							killSprite(index, 0);
						}
					}
				}
				if (hitPlayer && hitTimer == 0) {
					hitTimer++;
					if (soundFlags[1]) {
						Display.getDisplay(this).vibrate(200);
					}
					killSprite(index, 0);
					alive = spendLife();
					if (!alive && phase != 211) {
						setPhase(211);
					}
				}
			}
		}
		if (hitTimer > 0) {
			hitTimer++;
		}
		if (hitTimer > 14) {
			hitTimer = 0;
		}
		int dst;
		int src;
		int start;
		// Same row shift as in updateSprites, except that once the end map's 13 rows are read
		// finishTimer starts instead of a new read.
		if (cameraX == rowShiftCameraX && cameraY == rowShiftCameraY) {
			dst = 25;
			start = 0;
			for (src = 24; src >= 0; src--) {
				System.arraycopy(tiles, src * 7, tiles, dst * 7, 7);
				dst--;
			}
			if (tileRow < 13) {
				scrollRow();
			} else {
				finishTimer = 1;
			}
			cameraX = cameraX + 16;
			cameraY = cameraY + 8;
			for (; start < 60; start++) {
				sprites[start][9] = sprites[start][9] + 8;
			}
		}
		// While finishTimer runs from 1 to 14, the +4/+2 here cancels the -4/-2 drift applied in
		// updateSprites. The view holds still while the player flies on at half its speed.
		if (finishTimer > 0 && finishTimer < 15) {
			sprites[0][9] = sprites[0][9] - sprites[0][17] / 2;
			sprites[1][9] = sprites[0][9];
			sprites[2][9] = sprites[0][9];
			finishTimer++;
			cameraX = cameraX + 4;
			cameraY = cameraY + 2;
		} else if (finishTimer == 15) {
			// phase is set to 200 directly, so keyPressed ignores movement, fire and menu keys
			// during the 1.5 s wait; setPhase(205) then runs the leave hook for 200, which has
			// none.
			finishTimer = 0;
			phase = 200;
			try {
				Thread.sleep(1500L);
			} catch (Exception e) {
			}
			setPhase(205);
		}
		levelEndTimer++;
	}

	/**
	 * Fills the first free slot with a missile (3), bomb (4) or effect (7). When the type's cap is
	 * reached nothing is added, though the sort passes still run.
	 */
	private void spawn(int type, int owner, int aim) {
		int slot = findFreeSlot();
		// With every slot in use, nothing is spawned.
		if (slot == 60) {
			return;
		}
		switch (type) {
		case 3:
			// A missile starts 3 below the player, heads down at 6 per tick and is removed once
			// its travelled distance passes 40, after its 7th move.
			if (missileCount < 3 && sprites[0][10] > 3) {
				sprites[slot][14] = 1;
				sprites[slot][16] = 3;
				sprites[slot][8] = sprites[0][8];
				sprites[slot][9] = sprites[0][9];
				sprites[slot][10] = sprites[0][10] - 3;
				sprites[slot][1] = 0;
				sprites[slot][2] = 0;
				sprites[slot][3] = 0;
				sprites[slot][4] = 2;
				sprites[slot][6] = 3;
				sprites[slot][5] = 2;
				sprites[slot][0] = 1;
				sprites[slot][12] = 14;
				sprites[slot][17] = 6;
				sprites[slot][7] = 40;
				sprites[slot][11] = 0;
				sprites[slot][18] = 0;
				sprites[slot][19] = 27;
				sprites[slot][21] = 21;
				sprites[slot][20] = 6;
				missileCount++;
				addSprite(slot);
			}
			break;
		case 4:
			// Bombs appear only from level 4. Speed is the owner's plus 3, plus 2 more for a
			// type-6 owner, with range 50 for those and 45 otherwise; aim becomes the heading.
			if (bombCount < 7 && level >= 4) {
				if (sprites[owner][16] == 6) {
					sprites[slot][17] = 3 + sprites[owner][17] + 2;
					sprites[slot][7] = 50;
					sprites[slot][21] = 34;
					sprites[slot][20] = 13;
				} else {
					sprites[slot][17] = 3 + sprites[owner][17];
					sprites[slot][7] = 45;
					sprites[slot][21] = 24;
					sprites[slot][20] = 8;
				}
				sprites[slot][14] = 1;
				sprites[slot][16] = 4;
				sprites[slot][8] = sprites[owner][8];
				sprites[slot][9] = sprites[owner][9];
				sprites[slot][10] = sprites[owner][10];
				sprites[slot][1] = 4;
				sprites[slot][2] = 3;
				sprites[slot][3] = 0;
				sprites[slot][4] = 2;
				sprites[slot][6] = 5;
				sprites[slot][5] = 2;
				sprites[slot][0] = 1;
				sprites[slot][12] = aim;
				sprites[slot][11] = 0;
				sprites[slot][18] = 0;
				sprites[slot][19] = 26;
				bombCount++;
				addSprite(slot);
			}
			break;
		case 7:
			// The effect's frames come from patternTable in updateSprites; column 12 starts at 0
			// as the draw step drawSprites advances.
			if (flameCount < 7) {
				sprites[slot][16] = 7;
				sprites[slot][14] = 1;
				sprites[slot][8] = sprites[owner][8];
				sprites[slot][9] = sprites[owner][9];
				sprites[slot][10] = sprites[owner][10];
				sprites[slot][0] = 0;
				sprites[slot][19] = 22;
				sprites[slot][18] = 1;
				sprites[slot][21] = 22;
				sprites[slot][20] = 0;
				sprites[slot][12] = 0;
				sprites[slot][17] = 0;
				flameCount++;
				addSprite(slot);
			}
			break;
		}
		sortSprites();
		sortSprites();
		sortSprites();
	}

	// Returns the first inactive sprite slot after the three player slots, or 60 when all are in
	// use.
	private int findFreeSlot() {
		int index;
		for (index = 3; index < 60 && sprites[index][14] == 1; index++) {
		}
		return index;
	}

	// One bubble-sort pass over the draw-order list by isometric depth.
	private void sortSprites() {
		// Each call compares neighbouring occupied entries once, skipping -1 gaps, and swaps a
		// pair when the first must be drawn after the second, testing z, then y, then x extents.
		// One pass moves a misplaced entry back only one step, so callers repeat it.
		int length;
		int first, second;
		int a, b;
		boolean swap;
		// Waits while another sort or an addSprite is under way; each sets and clears its flag
		// around the work.
		while (sorting || adding) {
		}
		sorting = true;
		length = slots.length;
		for (int index = 1; index < length; index++) {
			swap = false;
			first = index - 1;
			second = index;
			a = slots[first];
			b = slots[second];
			if (a == -1) {
				continue;
			}
			while (b == -1 && second + 1 < length) {
				b = slots[++second];
			}
			if (b == -1) {
				continue;
			}
			if (sprites[a][10] + sprites[a][3] > sprites[b][10] + sprites[b][3]
					+ sprites[b][5]) {
				swap = true;
			} else if (sprites[a][9] + sprites[a][2] >= sprites[b][9]
					+ sprites[b][2] + sprites[b][4]) {
				swap = true;
			} else if (sprites[a][8] + sprites[a][1] + sprites[a][4] <= sprites[b][8]
					+ sprites[b][1]) {
				swap = true;
			} else if (sprites[a][8] > sprites[b][8]
					&& sprites[a][8] < sprites[b][8] + sprites[b][1]
							+ sprites[b][4] && sprites[a][9] > sprites[b][9]) {
				swap = true;
			}
			if (swap) {
				slots[first] = b;
				slots[second] = a;
			}
		}
		sorting = false;
	}

	/**
	 * Puts slot in the first free draw-order entry; with all 60 taken it is not added and is not
	 * drawn.
	 */
	private void addSprite(int slot) {
		while (sorting) {
		}
		adding = true;
		for (int index = 0; index < slots.length; index++) {
			if (slots[index] == -1) {
				slots[index] = slot;
				break;
			}
		}
		adding = false;
		sortSprites();
		sortSprites();
		sortSprites();
	}

	private void initSprite(int kind, int slot) {
		switch (kind) {
		case 2:
			sprites[slot][14] = 1; // active
			sprites[slot][16] = 2; // type (player)
			sprites[slot][8] = 16; // x position
			sprites[slot][9] = 190; // y position
			sprites[slot][10] = 1; // z position
			sprites[slot][1] = 0; // box x offset
			sprites[slot][2] = 5; // box y offset
			sprites[slot][3] = 0; // box z offset
			sprites[slot][4] = 10; // box x size
			sprites[slot][6] = 8; // box y size
			sprites[slot][5] = 4; // box z size
			sprites[slot][17] = 4; // speed
			sprites[slot][18] = 0; // animation frame
			sprites[slot][12] = 2; // heading
			sprites[slot][19] = 21; // sprite index
			sprites[slot][21] = 16; // draw offset y
			sprites[slot][20] = 0; // draw offset x
			sprites[slot][0] = 1;
			addSprite(slot);
			break;
		case 8:
			sprites[slot][14] = 1; // active
			sprites[slot][16] = 2; // type
			sprites[slot][8] = sprites[slot - 2][8]; // x position (copied from
			// slot-2)
			sprites[slot][9] = sprites[slot - 2][9]; // y position (copied from
			// slot-2)
			sprites[slot][10] = 0; // z position
			sprites[slot][17] = 0; // speed
			sprites[slot][18] = 0; // animation frame
			sprites[slot][19] = 32; // sprite index
			sprites[slot][20] = -1; // draw offset x
			sprites[slot][21] = 14; // draw offset y
			sprites[slot][0] = 1;
			addSprite(slot);
			break;
		case 9:
			sprites[slot][14] = 1; // active
			sprites[slot][16] = 9; // type
			sprites[slot][8] = sprites[slot - 1][8]; // x position (copied from
			// slot-1)
			sprites[slot][9] = sprites[slot - 1][9]; // y position (copied from
			// slot-1)
			sprites[slot][10] = 0; // z position
			sprites[slot][17] = 0; // speed
			sprites[slot][19] = 28; // sprite index
			sprites[slot][20] = 10; // draw offset x
			sprites[slot][21] = 32; // draw offset y
			sprites[slot][18] = 0; // animation frame
			sprites[slot][0] = 1;
			addSprite(slot);
			break;
		}
	}

	/**
	 * Puts slots 0 to 2 back at x 16, y 190 without changing kinds, boxes or speed; slot 0 and
	 * slot 2 go to z 1 and slot 1 to z 0.
	 */
	private void resetPlayerGroup(int slot) {
		sprites[slot][14] = 1;
		sprites[slot][8] = 16;
		sprites[slot][9] = 190;
		sprites[slot][10] = 1;
		sprites[slot][18] = 0;
		sprites[slot + 1][14] = 1;
		sprites[slot + 1][8] = sprites[slot][8];
		sprites[slot + 1][9] = sprites[slot][9];
		sprites[slot + 1][10] = 0;
		sprites[slot + 2][14] = 1;
		sprites[slot + 2][8] = sprites[slot][8];
		sprites[slot + 2][9] = sprites[slot][9];
		sprites[slot + 2][10] = sprites[slot][10];
		sprites[slot + 2][18] = 0;
	}

	// Main gameplay update — applies motion vectors, collision detection,
	// enemy AI.
	private final void updateSprites() {
		// One play tick: input moves and clamps slot 0 and drags slots 1 and 2 with it, then slots
		// 3 to 59 move, fire and are tested for hits, and finally tile rows scroll and the camera
		// drifts.
		boolean hitPlayer = false;
		boolean hitOther = false;
		int index = 3;
		sprites[0][18] = 0;
		sprites[2][18] = 0;
		// From the level end's 46th tick on, updateLevelEnd moves the player instead.
		if (levelEndTimer >= 46) {
		} else {
			// Combined directions are tested before single ones. Sideways steps move the camera and
			// rowShiftCameraX/rowShiftCameraY by the same amounts, so row scrolling keeps its timing.
			if (moveUp && turnLeft && (sprites[0][10] < 41 || sprites[0][8] > 1)) {
				if (sprites[0][10] < 41) {
					sprites[0][10] = sprites[0][10] + sprites[0][17];
				}
				if (sprites[0][8] > 1) {
					cameraX = cameraX - 6;
					cameraY = cameraY + 3;
					rowShiftCameraX = rowShiftCameraX - 6;
					rowShiftCameraY = rowShiftCameraY + 3;
					sprites[0][8] = sprites[0][8] - sprites[0][17];
				}
				sprites[0][18] = 3;
				sprites[2][18] = 3;
			} else if (moveUp && !turnRight && !turnLeft && sprites[0][10] < 41) {
				sprites[0][10] = sprites[0][10] + 4;
				sprites[0][18] = 1;
				sprites[2][18] = 1;
			} else if (moveUp && turnRight && (sprites[0][10] < 41 || sprites[0][8] < 48)) {
				if (sprites[0][10] < 41) {
					sprites[0][10] = sprites[0][10] + 4;
				}
				if (sprites[0][8] < 48) {
					cameraX = cameraX + 6;
					cameraY = cameraY - 3;
					rowShiftCameraX = rowShiftCameraX + 6;
					rowShiftCameraY = rowShiftCameraY - 3;
					sprites[0][8] = sprites[0][8] + sprites[0][17];
				}
				sprites[0][18] = 4;
				sprites[2][18] = 4;
			} else if (moveDown && turnLeft && (sprites[0][10] > 3 || sprites[0][8] > 1)) {
				if (sprites[0][10] > 3) {
					sprites[0][10] = sprites[0][10] - 4;
				}
				if (sprites[0][8] > 1) {
					cameraX = cameraX - 6;
					cameraY = cameraY + 3;
					rowShiftCameraX = rowShiftCameraX - 6;
					rowShiftCameraY = rowShiftCameraY + 3;
					sprites[0][8] = sprites[0][8] - sprites[0][17];
				}
				sprites[0][18] = 2;
				sprites[2][18] = 2;
			} else if (moveDown && !turnRight && !turnLeft && sprites[0][10] > 3) {
				sprites[0][10] = sprites[0][10] - 4;
				sprites[0][18] = 2;
				sprites[2][18] = 2;
			} else if (moveDown && turnRight && (sprites[0][10] > 3 || sprites[0][8] < 48)) {
				if (sprites[0][10] > 3) {
					sprites[0][10] = sprites[0][10] - 4;
				}
				if (sprites[0][8] < 48) {
					cameraX = cameraX + 6;
					cameraY = cameraY - 3;
					rowShiftCameraX = rowShiftCameraX + 6;
					rowShiftCameraY = rowShiftCameraY - 3;
					sprites[0][8] = sprites[0][8] + sprites[0][17];
				}
				sprites[0][18] = 2;
				sprites[2][18] = 2;
			} else if (turnLeft && !moveUp && !moveDown && sprites[0][8] > 1) {
				cameraX = cameraX - 6;
				cameraY = cameraY + 3;
				rowShiftCameraX = rowShiftCameraX - 6;
				rowShiftCameraY = rowShiftCameraY + 3;
				sprites[0][8] = sprites[0][8] - sprites[0][17];
				sprites[0][18] = 3;
				sprites[2][18] = 3;
			} else if (turnRight && !moveUp && !moveDown && sprites[0][8] < 48) {
				cameraX = cameraX + 6;
				cameraY = cameraY - 3;
				rowShiftCameraX = rowShiftCameraX + 6;
				rowShiftCameraY = rowShiftCameraY - 3;
				sprites[0][8] = sprites[0][8] + sprites[0][17];
				sprites[0][18] = 4;
				sprites[2][18] = 4;
			}
			// Clamps x to 1..48; the overshoot is taken back and the camera moved back by twice it
			// in x and once in y, so x 50 becomes 48 with cameraX -4 and cameraY +2.
			if (sprites[0][8] > 48) {
				cameraX = cameraX - (sprites[0][8] - 48) * 2;
				cameraY = cameraY + (sprites[0][8] - 48);
				rowShiftCameraX = rowShiftCameraX - (sprites[0][8] - 48) * 2;
				rowShiftCameraY = rowShiftCameraY + (sprites[0][8] - 48);
				sprites[0][8] = 48;
			} else if (sprites[0][8] < 1) {
				cameraX = cameraX + (1 - sprites[0][8]) * 2;
				cameraY = cameraY - (1 - sprites[0][8]);
				rowShiftCameraX = rowShiftCameraX + (1 - sprites[0][8]) * 2;
				rowShiftCameraY = rowShiftCameraY - (1 - sprites[0][8]);
				sprites[0][8] = 1;
			}
			if (sprites[0][10] > 41) {
				sprites[0][10] = 41;
			} else if (sprites[0][10] < 3) {
				sprites[0][10] = 3;
			}
			// A drift of -2 in y shifts projected x by -4 and projected y by -2, the same as the
			// camera drift below, so the player holds its place on screen.
			sprites[0][9] = sprites[0][9] - 2;
			sprites[1][9] = sprites[0][9];
			sprites[1][8] = sprites[0][8];
			sprites[2][9] = sprites[0][9];
			sprites[2][8] = sprites[0][8];
			sprites[2][10] = sprites[0][10];
		}
		// Enemy AI loop runs slots 3-59 — move, shoot, and check collisions
		// each frame.
		for (index = 3; index < 60; index++) {
			int[] pos = projectPos(sprites[index][8], sprites[index][9],
					sprites[index][10], sprites[index][16], index);
			if (sprites[index][14] == 1) {
				// Sprites projected more than 270 pixels right of or 350 below the camera are
				// dropped.
				if (pos[1] - cameraY > 350 || pos[0] - cameraX > 270) {
					removeSprite(index);
				}
				switch (sprites[index][16]) {
				case 3:
				case 4:
					// Headings: 1 +y, 2 -x, 3 -y, 4 +x, 5 to 12 the eight diagonal moves over x, y
					// and z, 13 up, 14 down, where a missile also moves 1 toward lower y.
					if (sprites[index][12] == 1) {
						sprites[index][9] = sprites[index][9]
								+ sprites[index][17];
					} else if (sprites[index][12] == 2) {
						sprites[index][8] = sprites[index][8]
								- sprites[index][17];
					} else if (sprites[index][12] == 3) {
						sprites[index][9] = sprites[index][9]
								- sprites[index][17];
					} else if (sprites[index][12] == 4) {
						sprites[index][8] = sprites[index][8]
								+ sprites[index][17];
					} else if (sprites[index][12] == 5) {
						sprites[index][8] = sprites[index][8]
								+ sprites[index][17];
						sprites[index][9] = sprites[index][9]
								+ sprites[index][17];
						sprites[index][10] = sprites[index][10]
								+ sprites[index][17];
					} else if (sprites[index][12] == 6) {
						sprites[index][8] = sprites[index][8]
								+ sprites[index][17];
						sprites[index][9] = sprites[index][9]
								+ sprites[index][17];
						sprites[index][10] = sprites[index][10]
								- sprites[index][17];
					} else if (sprites[index][12] == 7) {
						sprites[index][8] = sprites[index][8]
								- sprites[index][17];
						sprites[index][9] = sprites[index][9]
								+ sprites[index][17];
						sprites[index][10] = sprites[index][10]
								+ sprites[index][17];
					} else if (sprites[index][12] == 8) {
						sprites[index][8] = sprites[index][8]
								- sprites[index][17];
						sprites[index][9] = sprites[index][9]
								+ sprites[index][17];
						sprites[index][10] = sprites[index][10]
								- sprites[index][17];
					} else if (sprites[index][12] == 9) {
						sprites[index][8] = sprites[index][8]
								- sprites[index][17];
						sprites[index][9] = sprites[index][9]
								- sprites[index][17];
						sprites[index][10] = sprites[index][10]
								+ sprites[index][17];
					} else if (sprites[index][12] == 10) {
						sprites[index][8] = sprites[index][8]
								- sprites[index][17];
						sprites[index][9] = sprites[index][9]
								- sprites[index][17];
						sprites[index][10] = sprites[index][10]
								- sprites[index][17];
					} else if (sprites[index][12] == 11) {
						sprites[index][8] = sprites[index][8]
								+ sprites[index][17];
						sprites[index][9] = sprites[index][9]
								- sprites[index][17];
						sprites[index][10] = sprites[index][10]
								+ sprites[index][17];
					} else if (sprites[index][12] == 12) {
						sprites[index][8] = sprites[index][8]
								+ sprites[index][17];
						sprites[index][9] = sprites[index][9]
								- sprites[index][17];
						sprites[index][10] = sprites[index][10]
								- sprites[index][17];
					} else if (sprites[index][12] == 13) {
						sprites[index][10] = sprites[index][10]
								+ sprites[index][17];
					} else if (sprites[index][12] == 14) {
						if (sprites[index][16] == 3) {
							sprites[index][9]--;
							sprites[index][10] = sprites[index][10]
									- sprites[index][17];
						} else {
							sprites[index][10] = sprites[index][10]
									- sprites[index][17];
						}
					}
					// Column 11 adds up distance and column 7 is the range; past it the slot is
					// removed.
					sprites[index][11] = sprites[index][11]
							+ sprites[index][17];
					if (sprites[index][11] > sprites[index][7]
							&& sprites[index][14] == 1) {
						removeSprite(index);
					}
					break;
				case 6:
					int chase;
					// Chasing starts when the player's y exceeds the chaser's by 6 to 79; the
					// chaser then steers toward the player's x.
					if (sprites[0][9] - sprites[index][9] < 80
							&& sprites[0][9] - sprites[index][9] > 5) {
						chase = 1;
						if (sprites[0][8] < sprites[index][8]) {
							moveLeft = true;
							moveRight = false;
						} else if (sprites[0][8] > sprites[index][8]) {
							moveLeft = false;
							moveRight = true;
						}
					} else {
						chase = 0;
					}
					// Without a chase, each slot overlapping the chaser's x span with y below
					// nearest, starting at 120, turns it toward the wider side: right when left of
					// x 24, else left. A collision with a slot whose column 0 is 1 goes to
					// killSprite and ends the scan.
					byte nearest = 120;
					byte edge = (byte) (sprites[index][8] + sprites[index][1] + sprites[index][4]);
					boolean blocked = false;
					for (int other = 3; other < 60 && sprites[index][14] == 1
							&& chase == 0; other++) {
						if (edge > sprites[other][8]
								&& sprites[other][8] + sprites[other][1]
										+ sprites[other][4] > sprites[index][8]
								&& nearest > sprites[other][9]) {
							if (sprites[index][8] < 24) {
								moveLeft = false;
								moveRight = true;
							} else {
								moveLeft = true;
								moveRight = false;
							}
							nearest = (byte) sprites[other][9];
						}
						if (other != index) {
							blocked = collides(other, index);
						}
						if (blocked && sprites[other][0] == 1) {
							killSprite(other, index);
							other = 60;
						}
						blocked = false;
					}
					// aiState is shared by all chasers; a step against the direction it holds is
					// skipped.
					if (moveLeft && aiState != 2) {
						sprites[index][18] = 1;
						sprites[index][8] = sprites[index][8]
								- sprites[index][17];
						aiState = 1;
					} else if (moveRight && aiState != 1) {
						sprites[index][18] = 2;
						sprites[index][8] = sprites[index][8]
								+ sprites[index][17];
						aiState = 2;
					} else {
						sprites[index][18] = 0;
					}
					if (sprites[index][10] < 5) {
						sprites[index][10] = sprites[index][10] + 4;
					}
					// Within 1 of the player in x or z, the chaser snaps to the player's value.
					if (sprites[index][8] == sprites[0][8] + 1
							|| sprites[index][8] == sprites[0][8] - 1) {
						sprites[index][8] = sprites[0][8];
					}
					if (sprites[index][10] == sprites[0][10] + 1
							|| sprites[index][10] == sprites[0][10] - 1) {
						sprites[index][10] = sprites[0][10];
					}
					if (sprites[index][8] > 48) {
						sprites[index][8] = 48;
						sprites[index][18] = 0;
					}
					if (sprites[index][8] < 1) {
						sprites[index][8] = 1;
						sprites[index][18] = 0;
					}
					// Cleared after each chaser so the next one starts without a direction.
					moveLeft = false;
					moveRight = false;
					sprites[index][9] = sprites[index][9]
							+ sprites[index][17];
					break;
				case 7:
					// Every type-7 sprite handled in a tick advances the same five-step sequence;
					// when it ends, the current effect is removed and the sequence restarts.
					if (patternIndex < 5) {
						sprites[index][18] = patternTable[patternIndex];
						patternIndex++;
					} else if (sprites[index][14] == 1) {
						removeSprite(index);
						patternIndex = 0;
					}
					break;
				}
				// Types 1 and 6 fire a bomb along their own heading when frame is a multiple of
				// column 13; 0 disables firing.
				if (sprites[index][13] != 0
						&& frame % sprites[index][13] == 0
						&& sprites[index][14] == 1
						&& (sprites[index][16] == 6 || sprites[index][16] == 1)) {
					spawn(4, index, sprites[index][12]);
				}
				// A missile hitting a slot whose column 0 is 1 scores 1, plus 2 and a bonus for
				// types 1 and 6, otherwise a kill, so hitting a type 1 adds 3. Only the first hit
				// in slot order counts.
				if (sprites[index][16] == 3) {
					for (int other = 3; other < 60; other++) {
						if (other != index) {
							hitOther = collides(other, index);
						}
						if (hitOther && sprites[other][0] == 1) {
							score++;
							if (sprites[index][16] == 3) {
								if (sprites[other][16] == 1
										|| sprites[other][16] == 6) {
									score = score + 2;
									bonus++;
								} else {
									kills++;
								}
								soundPlayer.stop(4);
								soundPlayer.play(4);
							}
							killSprite(other, index);
							other = 60;
						}
						hitOther = false;
					}
				}
				// A live missile that reaches an altitude below 1 explodes.
				if (sprites[index][16] == 3 && sprites[index][10] < 1
						&& sprites[index][14] == 1) {
					killSprite(index, 0);
					soundPlayer.stop(4);
					soundPlayer.play(4);
				}
				if (index >= 3 && sprites[index][14] == 1) {
					hitPlayer = collides(0, index);
				}
				// Hits count only while not recovering (hitTimer 0) and before the level end
				// starts (levelEndTimer 0). A bomb at health above 1 with no cooldown costs one
				// health. During the cooldown, further bomb contacts do nothing and the bomb
				// stays. Any other contact, or a bomb at health 1, costs a life. Example: with
				// cooldowns between them, health 3 absorbs two bombs and the third costs a life.
				if (hitPlayer && hitTimer == 0 && levelEndTimer == 0) {
					if (sprites[index][16] == 4 && health > 1
							&& bombCooldown == 0) {
						killSprite(index, 0);
						health--;
						bombCooldown++;
						soundPlayer.play(5);
					} else if (sprites[index][16] != 4 || health <= 1
							|| bombCooldown <= 0) {
						if (phase != 211 && soundFlags[1]) {
							Display.getDisplay(this).vibrate(200);
						}
						killSprite(index, 0);
						alive = spendLife();
						if (alive) {
							hitTimer++;
							setPhase(204);
						} else if (phase != 211) {
							if (soundFlags[1]) {
								Display.getDisplay(this).vibrate(1000);
							}
							setPhase(211);
						}
					}
				}
			}
		}
		byte dst;
		byte start;
		// cameraX is compared with rowShiftCameraX and cameraY with rowShiftCameraY. Sideways steps
		// move each pair by the same amounts, so only the per-frame -4/-2 forward drift closes the
		// gap. When both match, one tile row has scrolled past. The +16/+8 below puts the camera
		// 16/8 ahead again, so rows shift every 4 frames.
		if (cameraX == rowShiftCameraX && cameraY == rowShiftCameraY) {
			dst = 25;
			start = 0;
			for (byte src = 24; src >= 0; src--) {
				System.arraycopy(tiles, src * 7, tiles, dst * 7, 7);
				dst--;
			}
			if (tileRow < 13) {
				scrollRow();
			} else if (tilesLeft() > 0) {
				nextTileMap();
				scrollRow();
			} else if (phase != 211) {
				setPhase(208);
			}
			cameraX = cameraX + 16;
			cameraY = cameraY + 8;
			// Every object moves 8 units down with the tile rows, since loadMap places row r at y
			// = 8 * r. Row-0 objects that scrollRow put at y -8 land on y 0.
			for (; start < 60; start++) {
				sprites[start][9] = sprites[start][9] + 8;
			}
		}
		cameraX = cameraX - 4;
		cameraY = cameraY - 2;
		frame++;
		// A bomb hit leaves the count at 2 by the end of that tick; it reaches 7 five ticks later
		// and is reset on the next, so bomb contacts are ignored for six ticks.
		if (bombCooldown != 0 && bombCooldown <= 6) {
			bombCooldown++;
		} else if (bombCooldown > 6) {
			bombCooldown = 0;
		}
	}

	// Converts isometric 3D coordinates to 2D screen position
	private int[] projectPos(int x, int y, int z, int type, int index) {
		// Screen x is 2(x + y) plus column 20; screen y is y - x - z - 24 plus twice column 21.
		// The player start x 16, y 190, z 1 with offsets 0 and 16 gives (412, 181). Each call
		// allocates a new array and also leaves it in screenPos.
		int screenX = 2 * y + 2 * x + sprites[index][20];
		int screenY = y - x - z - 48 + 16 + 8 + sprites[index][21] * 2;
		screenPos = new int[2];
		screenPos[0] = screenX;
		screenPos[1] = screenY;
		return screenPos;
	}

	private void drawSprites(Graphics g) {
		byte col;
		// Tile i sits at column i % 7 and row i / 7 and is drawn at (16(col + row) - cameraX,
		// 8(row - col) - cameraY); tile 8 lands at (32 - cameraX, -cameraY). A one-row shift adds
		// 16 and 8, which the camera's +16/+8 cancels.
		for (int index = 0; index < 182; index++) {
			byte tile = tiles[index];
			tileStrip.setFrame(tile);
			int tileX = index % 7 * 32 / 2 + index / 7 * 32 / 2 - cameraX;
			int tileY = index / 7 * 16 / 2 - index % 7 * 16 / 2 - cameraY;
			tileStrip.setPosition(tileX, tileY);
			tileStrip.setVisible(true);
			tileStrip.draw(g);
		}
		int length = slots.length;
		for (col = 0; col < length; col++) {
			int index = slots[col];
			if (index != -1 && sprites[index][14] == 1) {
				int[] pos = projectPos(sprites[index][8], sprites[index][9],
						sprites[index][10], sprites[index][16], index);
				frames[sprites[index][19]].setFrame(sprites[index][18]);
				// Subtracting column 21 here after projectPos added it twice leaves the offset
				// counted once.
				frames[sprites[index][19]].setPosition(pos[0]-cameraX, pos[1]-cameraY-sprites[index][21]);
				if (index == 0 || index == 1) {
					// Slots 0 and 1 blink on even frames while hitTimer is set.
					if (frame % 2 == 0 && hitTimer > 0) {
						frames[sprites[index][19]].setVisible(false);
					} else {
						frames[sprites[index][19]].setVisible(true);
					}
				}
				// Slot 1 is hidden while slot 0 is at altitude 3 or lower. Slot 2 shows only on
				// odd frames, except when finishTimer is 14 or 15.
				if (sprites[0][10] <= 3) {
					frames[sprites[1][19]].setVisible(false);
				}
				if (frame % 2 == 0) {
					frames[sprites[2][19]].setVisible(false);
				} else {
					frames[sprites[2][19]].setVisible(true);
				}
				if (finishTimer == 15 || finishTimer == 14) {
					frames[sprites[2][19]].setVisible(true);
				}
				if (sprites[index][16] != 7) {
					frames[sprites[index][19]].draw(g);
				} else {
					// Type-7 sprites use column 12 as a draw counter: the first draw is at the
					// projected point, the second 6 left and 3 up, later ones 12 left and 6 up.
					if (sprites[index][12] == 0) {
						frames[sprites[index][19]].draw(g);
					} else if (sprites[index][12] == 1) {
						frames[sprites[index][19]].setPosition(pos[0]-cameraX-6, pos[1]-cameraY-sprites[index][21]-3);
						frames[sprites[index][19]].draw(g);
					} else {
						frames[sprites[index][19]].setPosition(pos[0]-cameraX-12, pos[1]-cameraY-sprites[index][21]-6);
						frames[sprites[index][19]].draw(g);
					}
					sprites[index][12] = sprites[index][12] + 1;
				}
			}
		}
	}

	/**
	 * Draws lives, kills and bonus beside their icons, then the level as two digits and the score
	 * padded to six: level 7 shows 07 and score 42 shows 000042.
	 */
	private void drawStats(Graphics g) {
		String killText = "" + kills;
		String bonusText = "" + bonus;
		String lifeText = "" + lives;
		String padding = "";
		byte pad = 0;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		if (paused && !(phase == 205 || phase == 203)) {
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			g.drawRect(0, 0, 239, 319);
		} else {
			g.fillRect(0, 0, 240, 320);
		}

		int killLength = killText.length();
		int bonusLength = bonusText.length();
		int lifeLength = lifeText.length();
		byte padCount = (byte) (6 - ("" + score).length());
		for (; pad < padCount; pad++) {
			padding = padding + "0";
		}
		String scoreText = padding + "" + score;
		String levelText = "";
		if (level < 10) {
			levelText = "0" + level;
		} else {
			levelText = "" + level;
		}
		g.setColor(16777215);
		g.drawImage(scoreIcon, 32, 43, Graphics.TOP | Graphics.LEFT);
		// Numbers are right-aligned by moving 12 pixels left per extra digit: one digit at x 125,
		// two at 113.
		g.drawString("" + lives, 165 - (lifeLength - 1) * 12 - 4 * 10, 39,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(killIcon, 32, 71, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + kills, 165 - (killLength - 1) * 12 - 4 * 10, 67,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(bonusIcon, 32, 101, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + bonus, 125 - (bonusLength - 1) * 12, 97,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(levelText, 31, 136, Graphics.TOP | Graphics.LEFT);
		g.drawString(scoreText, 105, 136, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Removes index when its column 0 is 1 or when other is 0, first removing each slot at the
	 * same x and y with higher z and not type 4, each with its own effect. other is removed next
	 * if its column 0 is 1; 0 means no other, so slot 0 cannot be passed there. An effect is left
	 * at index while fewer than 7 exist.
	 */
	private void killSprite(int index, int other) {
		if (sprites[index][0] == 1
				|| (sprites[index][0] == 0 && other == 0)) {
			for (byte slot = 3; slot < 60; slot++) {
				if (sprites[slot][8] == sprites[index][8]
						&& sprites[slot][9] == sprites[index][9]
						&& slot != index
						&& sprites[slot][10] > sprites[index][10]
						&& sprites[slot][16] != 4) {
					removeSprite(slot);
					if (flameCount < 7) {
						spawn(7, slot, 0);
					}
				}
			}
			removeSprite(index);
		}
		if (other != 0) {
			if (sprites[other][0] == 1) {
				removeSprite(other);
			}
		}
		if (flameCount < 7) {
			spawn(7, index, 0);
		}
	}

	/**
	 * Clears the active flag, lowers the live counter for bombs, missiles or effects, and frees
	 * the slot's draw-order entry.
	 */
	private void removeSprite(int index) {
		while (sorting) {
		}
		byte position = 0;
		int length = slots.length;
		sprites[index][14] = 0;
		if (sprites[index][16] == 4) {
			bombCount--;
		} else if (sprites[index][16] == 3) {
			missileCount--;
		} else if (sprites[index][16] == 7) {
			flameCount--;
		}
		for (; position < length; position++) {
			if (index == slots[position]) {
				slots[position] = -1;
				return;
			}
		}
	}

	/**
	 * Returns the next id of the current screen while its list lasts; otherwise draws a random
	 * different screen whose length fits the maps still allowed, at least 1, and returns its first
	 * id. A screen listed as 2, 7, 9 gives 7, then 9, then a new screen's first id.
	 */
	private byte pickTile() {
		int remaining = tilesLeft();
		if (!needNewScreen && screenStep < screenTable[currentScreen][0]) {
			screenStep++;
			return screenTable[currentScreen][screenStep];
		} else {
			int next;
			do {
				for (next = random.nextInt() % screenCount; next == currentScreen; next = random
						.nextInt()
						% screenCount) {
				}
				// nextInt() % screenCount can be negative, so the sign is dropped.
				if (next < 0) {
					next *= -1;
				}
				if (remaining == 0) {
					remaining = 1;
				}
			} while (screenTable[next][0] > remaining);
			needNewScreen = false;
			currentScreen = next;
			screenStep = 1;
			lastTile = screenTable[next][screenStep];
			return lastTile;
		}
	}

	/**
	 * Level n allows 2n + 1 maps counted by nextTileMap, including loadMap's two calls, so level 1
	 * scrolls through three picked maps after the start map before the end map.
	 */
	private int tilesLeft() {
		return level * 2 + 1 - tilesUsed;
	}

	// Returns true when the record store for the given slot exists.
	private static boolean hasStore(int slot) {
		// Opens without creating, so an exception means no store for that slot; a store that opens
		// is closed again at once.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ByteStorage" + slot, false);
			storeFound = true;
		} catch (Exception e) {
			storeFound = false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return storeFound;
	}
}
