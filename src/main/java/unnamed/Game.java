package unnamed;

import com.tordetix.hor.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine: a full-screen canvas that runs the game thread. Each tick updates the top screen of
 * the screen stack, or with no screen the script command queue and the world, then repaints.
 */
public class Game extends Canvas implements Runnable {
	public static Game instance;
	public static int screenWidth;
	public static int screenHeight;
	// ms a tick
	public static int speed = 100;
	// ms the game has run, in ticks of speed
	public long frameCounter;
	public boolean inputLock;
	public static int maxValue;

	// Key codes of isPressed: 0 up, 1 down, 2 left, 3 right, 4 fire (select or 5), 9 confirm (right
	// soft key), 10 back (left soft key), 11 + n the number key n, 21 '*', 22 '#'.
	private int keysHeld;
	private int keysPressed;
	Vector screens = new Vector();
	private MainMIDlet midlet;
	private Player player;

	// Records of the store "data": 1 the player's save, 2 the installed map's state, 3 settings.
	// recordStoreName holds the installed package's resource block; "dir" and "file" its pages.
	public static String recordStoreName = "res";
	private static final String DATA_STORE = "data";

	// player state
	public static short[] stats = new short[11];
	public static short level;
	public static short life;
	public static short qi;
	public static short weaponAttack;
	public static short totalSkillPoints;
	public static short[] armorBonus = new short[3];
	public static int[] inventory = new int[16];
	public static int[] equipment = new int[4];
	public static byte[] skills = new byte[7];
	public static int gold;
	public static int exp;
	public static short saveHeader;
	// where the hero stands while no hero sprite exists; keepPlayer: the next load keeps the player
	private static short heroX, heroY;
	private static boolean keepPlayer;
	private static byte[] newGameData;
	public static byte[] shopIds = new byte[0];
	public static byte[] shopRatios = new byte[0];
	public static int[] shopPrices = new int[0];

	// packages and the world
	public static Hashtable cache = new Hashtable();
	public Hashtable imageCache = new Hashtable();
	public short loadedHeader = -1;
	public boolean inGame;
	public int tileWidth = 16;
	public int tileHeight = 16;
	public int mapRows;
	public int mapCols;
	public int levelWidth;
	public int levelHeightPx;
	public Sprite[] sprites = new Sprite[51];
	public byte[][] objects = new byte[256][];
	public Sprite objectSprites;
	private Sprite tileSheet;
	private byte[] tiles;
	// per slot: a unit's or object's script, a monster's life
	private short[] scripts = new short[51];
	private short[] unitLife = new short[51];
	// per slot the skill of the last attack; per skill when the hero's use of it ends
	private byte[] attackSkill = new byte[51];
	private long[] buffUntil = new long[7];
	private Vector effects = new Vector();
	// per monster type: life, attack, defence, hit, dodge, exp, gold, speed factor, mode
	private short[][] monsterStats;
	private String[] monsterSheets;
	public byte[] sightRanges;
	public short[] skillMasks;
	public static int cameraX;
	public static int cameraY;
	public static int[][] distanceMap;
	public static byte[] heroWalkUp, heroWalkLeft, heroWalkRight, heroWalkDown;
	public static byte[] heroAttackUp, heroAttackLeft, heroAttackRight, heroAttackDown;
	public static byte[] monsterWalkUp, monsterWalkLeft, monsterWalkRight, monsterWalkDown;
	public static byte[] monsterAttackUp, monsterAttackLeft, monsterAttackRight, monsterAttackDown;

	// scripts
	public int scriptIndex;
	public short startScriptId;
	public short effectSeed;
	private byte[] script;
	private short scriptId;
	// the map's state (record 2): id, event flags, then the id and position of a script to go on with
	private static final int FLAG_BYTES = 16;
	private byte[] mapState;

	public Game(MainMIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		String proxy = midlet.getAppProperty("proxyHost");
		if (proxy != null)
			GameScreen.proxyHost = proxy;
		setScreen(new GameScreen((byte) 0), true);
	}

	public void run() {
		while (MainMIDlet.instance.gameThread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long wait = speed - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
			frameCounter += speed;
		}
		stopMusic(0);
		midlet.notifyDestroyed();
	}

	private synchronized void tick() {
		if (screens.size() > 0) {
			((GameScreen) screens.lastElement()).update();
		} else if (!GameScreen.processCommands() && inGame) {
			advance();
			if (GameScreen.commandQueue.size() == 0)
				updateWorld();
		}
		// A press that no update took is dropped once its key is up, or at once under inputLock.
		keysPressed &= inputLock ? 0 : keysHeld;
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int first = screens.size() - 1;
		while (first >= 0 && !((GameScreen) screens.elementAt(first)).isOpaque())
			first--;
		if (first < 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (inGame)
				drawWorld(g);
			GameScreen.drawCommands(g);
			first = 0;
		}
		for (int i = first; i < screens.size(); i++)
			((GameScreen) screens.elementAt(i)).render(g);
	}

	/**
	 * Pushes a screen, or with null pops the top one and releases what it loaded.
	 */
	public synchronized void setScreen(GameScreen screen, boolean b) {
		if (screen != null) {
			screens.addElement(screen);
		} else if (screens.size() > 0) {
			GameScreen top = (GameScreen) screens.lastElement();
			screens.removeElementAt(screens.size() - 1);
			top.releaseAll();
		}
	}

	public boolean isPressed(int key, boolean consume) {
		int bit = 1 << key;
		boolean pressed = (keysPressed & bit) != 0;
		if (consume) {
			keysPressed &= ~bit;
			return pressed;
		}
		return pressed || (keysHeld & bit) != 0;
	}

	private int keyBits(int keyCode) {
		int bits = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			bits = 1 << (11 + keyCode - KEY_NUM0);
		else if (keyCode == KEY_STAR)
			bits = 1 << 21;
		else if (keyCode == KEY_POUND)
			bits = 1 << 22;
		else if (keyCode == -6)
			return 1 << 10;
		else if (keyCode == -7)
			return 1 << 9;
		int action = 0;
		switch (keyCode) {
		case KEY_NUM2: action = UP; break;
		case KEY_NUM8: action = DOWN; break;
		case KEY_NUM4: action = LEFT; break;
		case KEY_NUM6: action = RIGHT; break;
		case KEY_NUM5: action = FIRE; break;
		default:
			try {
				action = getGameAction(keyCode);
			} catch (Exception e) {
			}
		}
		switch (action) {
		case UP: return bits | 1;
		case DOWN: return bits | 2;
		case LEFT: return bits | 4;
		case RIGHT: return bits | 8;
		case FIRE: return bits | 16;
		}
		return bits;
	}

	protected void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		keysHeld |= bits;
		keysPressed |= bits;
	}

	protected void keyReleased(int keyCode) {
		keysHeld &= ~keyBits(keyCode);
	}

	public void pauseGame(int reason) {
		stopMusic(0);
		if (screens.size() == 0 || ((GameScreen) screens.lastElement()).screenType != 12)
			setScreen(new GameScreen((byte) 12), true);
	}

	public void resumeGame(int reason, int arg) {
		playMusic(0, 0);
		repaint();
	}

	public void playMusic(int track, int loops) {
		if (!GameScreen.savedMusic || player != null)
			return;
		try {
			InputStream is = getClass().getResourceAsStream("/" + track + ".mid");
			if (is == null)
				return;
			player = Manager.createPlayer(is, "audio/midi");
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public void stopMusic(int track) {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Keeps the settings and the download sequence number (record 3).
	 */
	public static void finishLoad() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(GameScreen.savedMusic);
			out.writeBoolean(GameScreen.savedSoundFx);
			out.writeBoolean(GameScreen.savedVibration);
			out.writeByte(GameScreen.savedDifficulty);
			out.writeInt(GameScreen.syncSequence);
		} catch (IOException e) {
		}
		writeRecord(DATA_STORE, 3, bytes.toByteArray());
	}

	/**
	 * Reads back what finishLoad kept.
	 */
	public static void initSplash() {
		byte[] data = readRecord((byte) 3);
		if (data == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			GameScreen.savedMusic = in.readBoolean();
			GameScreen.savedSoundFx = in.readBoolean();
			GameScreen.savedVibration = in.readBoolean();
			GameScreen.savedDifficulty = in.readByte();
			GameScreen.syncSequence = in.readInt();
		} catch (IOException e) {
		}
	}

	public static byte[] readRecord(byte id) {
		return readRecord(DATA_STORE, id);
	}

	public static void deleteRecord(byte id) {
		writeRecord(DATA_STORE, id, new byte[0]);
	}

	/**
	 * Returns the record, or null when the store, the record or its data is missing.
	 */
	private static byte[] readRecord(String store, int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(id);
			return data == null || data.length == 0 ? null : data;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/**
	 * Writes the record under its id, adding empty records up to it. False when storage fails.
	 */
	private static boolean writeRecord(String store, int id, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			while (rs.getNextRecordID() <= id)
				rs.addRecord(null, 0, 0);
			rs.setRecord(id, data, 0, data.length);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
	}

	// ---- packages, installing and saving ----

	/**
	 * Reads a bundled package into cache, pages by name. The container is the one
	 * GameScreen.parseResource reads: "RPG", status, length, two shorts, resource block, a short,
	 * page count, page names, pages.
	 */
	public void loadPackage(String path) throws IOException {
		InputStream is = getClass().getResourceAsStream(path);
		if (is == null)
			throw new IOException(path);
		DataInputStream in = new DataInputStream(is);
		in.skipBytes(12);
		in.skipBytes(in.readUnsignedShort() + 2);
		String[] names = new String[in.readShort()];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readUTF();
		for (int i = 0; i < names.length; i++) {
			byte[] page = new byte[in.readUnsignedShort()];
			in.readFully(page);
			cache.put(names[i], page);
		}
		in.close();
	}

	/**
	 * At boot, after the common package is read: keeps the new-game page for newGame.
	 */
	public void initWorld() {
		newGameData = (byte[]) cache.get("new");
		cache.clear();
	}

	/**
	 * Page "frames": the 16 frame tables, each a count and frame data indices. Page "monsters": a
	 * count, then per type sight, skill mask, life, attack, defence, hit, dodge, exp, gold (shorts
	 * but the bytes sight, speed factor and mode) and the sheet name. The hero and ghost sheets
	 * go to imageCache here, since the cache is cleared after a load.
	 */
	public void loadCommonData() {
		try {
			DataInputStream in = page("frames");
			byte[][] tables = new byte[16][];
			for (int i = 0; i < 16; i++) {
				tables[i] = new byte[in.readByte()];
				in.readFully(tables[i]);
			}
			heroWalkUp = tables[0]; heroWalkLeft = tables[1]; heroWalkRight = tables[2]; heroWalkDown = tables[3];
			heroAttackUp = tables[4]; heroAttackLeft = tables[5]; heroAttackRight = tables[6]; heroAttackDown = tables[7];
			monsterWalkUp = tables[8]; monsterWalkLeft = tables[9]; monsterWalkRight = tables[10]; monsterWalkDown = tables[11];
			monsterAttackUp = tables[12]; monsterAttackLeft = tables[13]; monsterAttackRight = tables[14]; monsterAttackDown = tables[15];
			in = page("monsters");
			int count = in.readByte();
			sightRanges = new byte[count];
			skillMasks = new short[count];
			monsterStats = new short[count][9];
			monsterSheets = new String[count];
			for (int i = 0; i < count; i++) {
				sightRanges[i] = in.readByte();
				skillMasks[i] = in.readShort();
				for (int j = 0; j < 7; j++)
					monsterStats[i][j] = in.readShort();
				monsterStats[i][7] = in.readByte();
				monsterStats[i][8] = in.readByte();
				monsterSheets[i] = in.readUTF();
			}
			loadSprite("_hero", null);
			loadSprite("_ghost", null);
			loadSprite("_fx", null);
		} catch (IOException e) {
		}
	}

	private static DataInputStream page(String name) {
		return new DataInputStream(new ByteArrayInputStream((byte[]) cache.get(name)));
	}

	/**
	 * A sheet page: frame width, frame height, frame count, the frame data shorts, then a PNG.
	 */
	public Sprite loadSprite(String name, Hashtable pages) throws IOException {
		Sprite sheet = (Sprite) imageCache.get(name);
		if (sheet != null)
			return sheet;
		byte[] data = (byte[]) (pages == null ? cache : pages).get(name);
		if (data == null)
			throw new IOException(name);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		short w = in.readShort();
		short h = in.readShort();
		short[] frameData = new short[in.readByte()];
		for (int i = 0; i < frameData.length; i++)
			frameData[i] = in.readShort();
		int offset = 5 + frameData.length * 2;
		sheet = new Sprite(Image.createImage(data, offset, data.length - offset), w, h, frameData, (byte) 0, null);
		imageCache.put(name, sheet);
		return sheet;
	}

	public static byte[] readMapHeader() {
		return readRecord(recordStoreName, 1);
	}

	/**
	 * Installs a package in place of the last one: the resource block (store recordStoreName),
	 * the page names (store "dir", one record) and the pages (store "file", record i + 1), and
	 * the map state as record 2.
	 */
	public static boolean installData(byte[] resourceBytes, String[] pageNames, Object[] pageData, byte[] saveBytes) {
		String[] stores = {recordStoreName, "dir", "file"};
		for (int i = 0; i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			} catch (Exception e) {
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(pageNames.length);
			for (int i = 0; i < pageNames.length; i++)
				out.writeUTF(pageNames[i]);
		} catch (IOException e) {
			return false;
		}
		boolean ok = writeRecord("dir", 1, bytes.toByteArray());
		for (int i = 0; ok && i < pageData.length; i++)
			ok = writeRecord("file", i + 1, (byte[]) pageData[i]);
		// The header goes last: readMapHeader finds a package only once it is whole.
		return ok && writeRecord(DATA_STORE, 2, saveBytes) && writeRecord(recordStoreName, 1, resourceBytes);
	}

	/**
	 * Reads a page of the installed package, or null.
	 */
	private static byte[] readInstalledPage(String name) {
		byte[] dir = readRecord("dir", 1);
		if (dir == null)
			return null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(dir));
		try {
			int count = in.readShort();
			for (int i = 0; i < count; i++)
				if (in.readUTF().equals(name))
					return readRecord("file", i + 1);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Keeps the state of a map that is left (store "map" + id) for createSaveData.
	 */
	public static void storeResource(short id, byte[] state) {
		if (id >= 0 && state != null)
			writeRecord("map" + id, 1, state);
	}

	/**
	 * The state a map had when it was left, or a fresh one: its id and no event flags.
	 */
	public static byte[] createSaveData(short id) {
		byte[] state = readRecord("map" + id, 1);
		if (state == null) {
			state = new byte[6 + FLAG_BYTES];
			state[0] = (byte) (id >> 8);
			state[1] = (byte) id;
			state[2 + FLAG_BYTES] = -1;
			state[3 + FLAG_BYTES] = -1;
		}
		return state;
	}

	/**
	 * A new hero at level 1 on the first map; earlier saves and map states are deleted.
	 */
	public static void newGame() {
		deleteRecord((byte) 1);
		deleteRecord((byte) 2);
		try {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++)
				if (stores[i].startsWith("map"))
					RecordStore.deleteRecordStore(stores[i]);
		} catch (Exception e) {
		}
		readPlayer(newGameData, false);
		keepPlayer = true;
	}

	/**
	 * Reads the player: the new-game page, or a save (which adds exp, life, qi, the rolled
	 * bonuses and the hotkeys).
	 */
	private static void readPlayer(byte[] data, boolean save) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			saveHeader = in.readShort();
			heroX = in.readShort();
			heroY = in.readShort();
			level = in.readShort();
			for (int i = 0; i < 4; i++)
				stats[i] = in.readShort();
			gold = in.readInt();
			totalSkillPoints = in.readShort();
			in.readFully(skills);
			for (int i = 0; i < 4; i++)
				equipment[i] = in.readInt();
			inventory = new int[16];
			int count = in.readByte();
			for (int i = 0; i < count; i++)
				inventory[i] = in.readInt();
			weaponAttack = 0;
			armorBonus = new short[3];
			GameScreen.hotkey7Slot = GameScreen.hotkeyStarSlot = GameScreen.hotkey0Slot = GameScreen.hotkeyHashSlot = -1;
			exp = 0;
			if (save) {
				exp = in.readInt();
				life = in.readShort();
				qi = in.readShort();
				weaponAttack = in.readShort();
				for (int i = 0; i < 3; i++)
					armorBonus[i] = in.readShort();
				GameScreen.hotkey7Slot = in.readByte();
				GameScreen.hotkeyStarSlot = in.readByte();
				GameScreen.hotkey0Slot = in.readByte();
				GameScreen.hotkeyHashSlot = in.readByte();
			}
		} catch (IOException e) {
		}
		GameScreen.recalculateStats(stats, equipment, level);
		if (!save) {
			life = stats[4];
			qi = stats[5];
			weaponAttack = GameScreen.baseValues[(equipment[1] >> 24) & 0xff];
		}
	}

	/**
	 * Before a load: the player's save, unless a new game or a map change has the player ready.
	 */
	public void prepareLoad() {
		byte[] save = readRecord((byte) 1);
		if (!keepPlayer && save != null)
			readPlayer(save, true);
		keepPlayer = false;
	}

	/**
	 * After the install: the same steps as the reload of a map in GameScreen.run.
	 */
	public void completeLoad() throws IOException {
		releaseMap();
		loadPackage("/2000.pkg");
		loadCommonData();
		scriptIndex = 0;
		loadMap(saveHeader & 0xf);
		if (!restoreScript())
			startScript((int) startScriptId);
		cache.clear();
		setFocus(sprites[0], true);
		startGame();
	}

	/**
	 * Drops the map's units, objects and effects; the hero stays.
	 */
	public void releaseMap() {
		inGame = false;
		for (int i = 1; i < sprites.length; i++)
			sprites[i] = null;
		objects = new byte[256][];
		effects.removeAllElements();
		tiles = null;
	}

	public void releaseAll() {
		releaseMap();
		objectSprites = null;
		tileSheet = null;
	}

	/**
	 * Keeps where the hero stands, then drops it: the next load places it there.
	 */
	public void clearPlayer() {
		heroX = sprites[0].posX;
		heroY = sprites[0].posY;
		sprites[0] = null;
		keepPlayer = true;
	}

	/**
	 * Leaves the game: empties the screen stack, the script queue and the world.
	 */
	public synchronized void clearState() {
		while (screens.size() > 0)
			setScreen(null, true);
		GameScreen.commandQueue.removeAllElements();
		releaseMap();
		sprites[0] = null;
		mapState = null;
		script = null;
	}

	/**
	 * Record 1 the player, record 2 the map's state. False when storage fails.
	 */
	public boolean writeSave() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(saveHeader);
			out.writeShort(sprites[0] != null ? sprites[0].posX : heroX);
			out.writeShort(sprites[0] != null ? sprites[0].posY : heroY);
			out.writeShort(level);
			for (int i = 0; i < 4; i++)
				out.writeShort(stats[i]);
			out.writeInt(gold);
			out.writeShort(totalSkillPoints);
			out.write(skills);
			for (int i = 0; i < 4; i++)
				out.writeInt(equipment[i]);
			out.writeByte(16);
			for (int i = 0; i < 16; i++)
				out.writeInt(inventory[i]);
			out.writeInt(exp);
			out.writeShort(life);
			out.writeShort(qi);
			out.writeShort(weaponAttack);
			for (int i = 0; i < 3; i++)
				out.writeShort(armorBonus[i]);
			out.writeByte(GameScreen.hotkey7Slot);
			out.writeByte(GameScreen.hotkeyStarSlot);
			out.writeByte(GameScreen.hotkey0Slot);
			out.writeByte(GameScreen.hotkeyHashSlot);
		} catch (IOException e) {
			return false;
		}
		flushSave();
		return writeRecord(DATA_STORE, 1, bytes.toByteArray()) && (mapState == null || writeRecord(DATA_STORE, 2, mapState));
	}

	/**
	 * The live map's state into what writeSave writes.
	 */
	public void flushSave() {
		if (mapState == null)
			return;
		short id = script == null ? -1 : scriptId;
		mapState[2 + FLAG_BYTES] = (byte) (id >> 8);
		mapState[3 + FLAG_BYTES] = (byte) id;
		mapState[4 + FLAG_BYTES] = (byte) (scriptIndex >> 8);
		mapState[5 + FLAG_BYTES] = (byte) scriptIndex;
	}

	// ---- the world ----

	/**
	 * Page "map" + index of the installed package: columns, rows, a tile a byte (0 ground, 1
	 * wall), the first script, units (slot, kind 1 monster or 2 NPC, type, tile x, tile y,
	 * direction, script) and objects (slot 51 and up, then the 12 byte record that
	 * Sprite.overlapsEncoded reads: flags, type, frame, 0, x, y, width, height, script).
	 */
	public void loadMap(int index) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readInstalledPage("map" + index)));
			byte[] header = readMapHeader();
			loadedHeader = readShort(header, 0);
			if (mapState == null)
				mapState = readRecord((byte) 2);
			if (mapState == null)
				mapState = createSaveData(loadedHeader);
			mapCols = in.readByte();
			mapRows = in.readByte();
			tiles = new byte[mapRows * mapCols];
			in.readFully(tiles);
			levelWidth = mapCols * tileWidth;
			levelHeightPx = mapRows * tileHeight;
			distanceMap = new int[mapRows][mapCols];
			startScriptId = in.readShort();
			tileSheet = loadSprite("_tiles", null);
			objectSprites = loadSprite("_obj", null);
			if (sprites[0] == null) {
				sprites[0] = new Sprite((byte) 0, loadSprite("_hero", null));
				sprites[0].setPosition(heroX, heroY);
			}
			setupUnit(sprites[0], (byte) 0, 6, 0);
			for (int count = in.readByte(); count > 0; count--) {
				int slot = in.readByte();
				byte kind = in.readByte();
				byte type = in.readByte();
				Sprite unit = new Sprite(kind, loadSprite(kind == 1 ? monsterSheets[type] : "_npc", null));
				unit.setPosition(in.readByte() * tileWidth, (in.readByte() + 1) * tileHeight - unit.getSpriteHeight());
				unit.direction = in.readByte();
				unit.typeIndex = type;
				scripts[slot] = in.readShort();
				if (kind == 1) {
					unit.mode = (byte) monsterStats[type][8];
					unit.team = 1;
					unitLife[slot] = monsterStats[type][0];
				}
				setupUnit(unit, kind, kind == 1 ? monsterStats[type][7] : 0, unit.direction);
				sprites[slot] = unit;
			}
			for (int count = in.readByte(); count > 0; count--) {
				int slot = in.readByte() & 0xff;
				objects[slot] = new byte[12];
				in.readFully(objects[slot]);
			}
		} catch (IOException e) {
		}
	}

	private void setupUnit(Sprite unit, byte kind, int speedFactor, int direction) {
		unit.speedFactor = (byte) speedFactor;
		unit.unitSpeed = (short) (speedFactor * 3 / 2 > 0 ? speedFactor * 3 / 2 : 1);
		unit.setHitBox(0, unit.getSpriteHeight() - tileHeight, unit.getSpriteWidth(), tileHeight);
		unit.setDirection((byte) direction, true);
	}

	public void startGame() {
		// A finished load leaves the world showing: only the loader stays, for its own pop.
		while (screens.size() > 1) {
			((GameScreen) screens.elementAt(0)).releaseAll();
			screens.removeElementAt(0);
		}
		inGame = true;
	}

	/**
	 * The hero walks with the arrows (and 2, 4, 6, 8) diagonally, as Sprite.updateMovement steps:
	 * up 0, right 1, down 2, left 3. 5 talks to what the hero faces, or attacks. Then every live
	 * sprite and effect updates and the camera follows the hero.
	 */
	private void updateWorld() {
		Sprite hero = sprites[0];
		if (hero == null)
			return;
		updateDistanceMap(hero);
		if (isPressed(10, true)) {
			setScreen(new GameScreen((byte) 4), true);
			return;
		}
		if (!hero.inAction) {
			int[] keys = {0, 3, 1, 2};
			for (byte d = 0; d < 4; d++) {
				if (isPressed(keys[d], false)) {
					hero.setDirection(d, false);
					hero.pendingUpdate = true;
					break;
				}
			}
			if (isPressed(4, true))
				act(hero);
			// 1 and 3 drink the first life or qi potion, 7 * 0 # use their skills
			for (int k = 0; k < 2; k++) {
				if (!isPressed(12 + k * 2, true))
					continue;
				int i = 0;
				while (i < 15 && GameScreen.getItemType(inventory[i]) != 4 + k)
					i++;
				if (GameScreen.getItemType(inventory[i]) == 4 + k) {
					GameScreen.consumeItem(i);
					GameScreen.countItems();
				}
			}
			byte[] hotkeys = {GameScreen.hotkey7Slot, GameScreen.hotkeyStarSlot, GameScreen.hotkey0Slot, GameScreen.hotkeyHashSlot};
			int[] codes = {18, 21, 11, 22};
			for (int i = 0; i < 4; i++)
				if (isPressed(codes[i], true) && hotkeys[i] >= 0)
					attack(hero, hotkeys[i]);
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].alive)
				sprites[i].update();
		}
		updateEffects();
		if (inGame)
			setFocus(hero, false);
	}

	/**
	 * Key 5: runs the script of the NPC or object in front of the hero (half a tile ahead, on the
	 * side it faces), else attacks.
	 */
	private void act(Sprite hero) {
		int dx = hero.direction < 2 ? 8 : -8;
		int id = -1;
		// level with the hero first, then half a tile up or down the way it faces
		int[] dys = {0, hero.direction == 0 || hero.direction == 3 ? -8 : 8};
		for (int p = 0; p < 2 && id < 0; p++) {
			hero.move(dx, dys[p]);
			for (int i = 1; i < 256 && id < 0; i++) {
				if (i < sprites.length && sprites[i] != null && sprites[i].kind == 2 && hero.overlapsSprite(sprites[i], false)
						|| i >= 51 && objects[i] != null && hero.overlapsEncoded(objects[i], false)) {
					id = i < sprites.length ? scripts[i] : readShort(objects[i], 10);
					if (i < sprites.length)
						sprites[i].setSpeaking(true);
				}
			}
			hero.move(-dx, -dys[p]);
		}
		if (id >= 0)
			startScript(id);
		else
			attack(hero, (byte) -1);
	}

	/**
	 * distanceMap: steps from the hero's tile over open ground, 1 on the hero's tile, 0 for walls
	 * and what cannot be reached.
	 */
	private void updateDistanceMap(Sprite hero) {
		int[] queue = new int[mapRows * mapCols];
		for (int y = 0; y < mapRows; y++)
			for (int x = 0; x < mapCols; x++)
				distanceMap[y][x] = 0;
		int hx = (hero.posX + hero.getSpriteWidth() / 2) / tileWidth;
		int hy = (hero.posY + hero.getSpriteHeight() - 4) / tileHeight;
		if (hx < 0 || hy < 0 || hx >= mapCols || hy >= mapRows)
			return;
		distanceMap[hy][hx] = 1;
		queue[0] = hy * mapCols + hx;
		for (int head = 0, tail = 1; head < tail; head++) {
			int x = queue[head] % mapCols;
			int y = queue[head] / mapCols;
			for (int d = 0; d < 4; d++) {
				int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (nx >= 0 && ny >= 0 && nx < mapCols && ny < mapRows && distanceMap[ny][nx] == 0 && tiles[ny * mapCols + nx] == 0) {
					distanceMap[ny][nx] = distanceMap[y][x] + 1;
					queue[tail++] = ny * mapCols + nx;
				}
			}
		}
	}

	private void drawWorld(Graphics g) {
		if (tiles == null)
			return;
		for (int y = cameraY / tileHeight; y < mapRows && y * tileHeight < cameraY + screenHeight; y++)
			for (int x = cameraX / tileWidth; x < mapCols && x * tileWidth < cameraX + screenWidth; x++)
				tileSheet.drawFrame(g, tiles[y * mapCols + x], x * tileWidth - cameraX, y * tileHeight - cameraY);
		for (int i = 51; i < objects.length; i++) {
			byte[] object = objects[i];
			if (object != null && object[1] != 0)
				objectSprites.drawFrame(g, object[2], readShort(object, 4) - cameraX, readShort(object, 6) - cameraY);
		}
		try {
			for (int i = 0; i < sprites.length; i++)
				if (sprites[i] != null)
					sprites[i].render(g);
			for (int i = 0; i < effects.size(); i++)
				((Sprite) effects.elementAt(i)).render(g);
		} catch (Exception e) {
		}
	}

	/**
	 * Brings the camera toward the sprite's centre, 8 px a tick, or at once with now. False once
	 * it is there.
	 */
	public boolean setFocus(Sprite sprite, boolean now) {
		return moveTo(sprite.posX + sprite.getSpriteWidth() / 2, sprite.posY + sprite.getSpriteHeight() / 2, now);
	}

	public boolean setFocusOnObject(byte[] object, boolean now) {
		return moveTo(readShort(object, 4) + object[8] / 2, readShort(object, 6) + object[9] / 2, now);
	}

	/**
	 * Centres the camera on the point, kept inside the level.
	 */
	public boolean moveTo(int x, int y, boolean now) {
		int tx = Math.max(0, Math.min(x - screenWidth / 2, levelWidth - screenWidth));
		int ty = Math.max(0, Math.min(y - screenHeight / 2, levelHeightPx - screenHeight));
		if (tx == cameraX && ty == cameraY)
			return false;
		cameraX = now ? tx : cameraX + Math.max(-8, Math.min(8, tx - cameraX));
		cameraY = now ? ty : cameraY + Math.max(-8, Math.min(8, ty - cameraY));
		return true;
	}

	/**
	 * Whether the box (right and bottom exclusive) touches a wall tile or an object.
	 */
	public boolean isBlocked(int left, int top, int right, int bottom, byte direction) {
		for (int y = top / tileHeight; y <= (bottom - 1) / tileHeight; y++)
			for (int x = left / tileWidth; x <= (right - 1) / tileWidth; x++)
				if (y >= 0 && x >= 0 && y < mapRows && x < mapCols && tiles[y * mapCols + x] != 0)
					return true;
		for (int i = 51; i < objects.length; i++) {
			byte[] o = objects[i];
			if (o != null && o[1] != 0 && left < readShort(o, 4) + o[8] && right > readShort(o, 4)
					&& top < readShort(o, 6) + o[9] && bottom > readShort(o, 6))
				return true;
		}
		return false;
	}

	/**
	 * Whether the unit runs into another live unit.
	 */
	public boolean isBlockedBySprite(Sprite sprite) {
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] != null && sprites[i] != sprite && sprites[i].kind <= 2 && sprite.overlapsSprite(sprites[i], false))
				return true;
		return false;
	}

	// ---- fighting ----

	/**
	 * -1 when the user cannot use the skill now, else its level: the hero needs the skill at
	 * level 1 or more and the qi it costs (taken with use); a monster's type mask is checked by
	 * its AI. -1, the plain attack, is always there.
	 */
	public int checkSkill(Sprite user, byte skill, boolean use) {
		if (user.kind != 0)
			return 1;
		if (skill < 0)
			return 0;
		if (skills[skill] < 1 || qi < skillCost(skill))
			return -1;
		if (use)
			qi -= skillCost(skill);
		return skills[skill];
	}

	private static int skillCost(byte skill) {
		return 3 + skill * 2;
	}

	/**
	 * The hero's attacks (-1, 0, 3, 4) play the attack frames, and the blow comes with them; 1 and 5
	 * last a while, 2 turns the hero into a ghost, 6 hits every monster around. A monster strikes
	 * at once.
	 */
	public void attack(Sprite user, byte skill) {
		int value = checkSkill(user, skill, true);
		if (value < 0)
			return;
		attackSkill[slotOf(user)] = skill;
		if (user.kind != 0) {
			user.startAttack(true);
			spawnEffect((byte) 3, user, user.direction, (byte) 2, (byte) 1, (short) 0);
		} else if (skill == 1 || skill == 5) {
			buffUntil[skill] = System.currentTimeMillis() + 10000;
		} else if (skill == 2) {
			try {
				user.sheet = loadSprite("_ghost", null);
			} catch (IOException e) {
			}
			user.team = 1;
			user.respawnStart = System.currentTimeMillis();
			user.respawnDelay = 3000 + value * 1000;
		} else if (skill == 6) {
			spawnEffect((byte) 3, user, user.direction, (byte) 1, (byte) 3, (short) 0);
		} else {
			user.startAttack(false);
		}
	}

	private int slotOf(Sprite sprite) {
		int i = sprites.length - 1;
		while (i > 0 && sprites[i] != sprite)
			i--;
		return i;
	}

	private boolean buffed(int skill) {
		return System.currentTimeMillis() < buffUntil[skill];
	}

	/**
	 * Effects are Sprites of kinds 3-9 on the "_fx" sheet. Kind 3 is a blow in front of the source
	 * (a = 1 the hero's, hitting monsters; a = 2 a monster's, hitting the hero) that b times wider
	 * covers all around; each target is hit once (claimSlot). 6 is floating text (value: the
	 * number, or a miss when negative), 7 sits over a stunned target, 8 a spin.
	 */
	public void spawnEffect(byte kind, Sprite source, byte direction, byte a, byte b, short value) {
		// a stunned monster's blows come to nothing
		if (kind == 3 && a == 2 && source.cooldown > 0)
			return;
		Sprite effect;
		if (kind == 6) {
			effect = new Sprite(kind, value < 0 ? "miss" : "" + value);
			effect.textColor = a == 1 ? 0xffff00 : 0xff3030;
			effect.setPosition(source.posX, source.posY - 10);
		} else {
			effect = new Sprite(kind, imageCache.get("_fx"));
			effect.setFrames(heroWalkUp);
			int size = effect.getSpriteWidth() * b;
			int x = source.posX + source.getSpriteWidth() / 2 - size / 2;
			int y = source.posY + source.getSpriteHeight() - tileHeight / 2 - size / 2;
			if (b == 1) {
				x += direction < 2 ? 12 : -12;
				y += direction == 0 || direction == 3 ? -8 : 8;
			}
			effect.setPosition(x, y);
			effect.setHitBox(0, 0, size, size);
			effect.target = source;
			effect.slots = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
		}
		effect.team = a;
		effect.mode = (byte) (kind == 6 ? 2 : 1);
		effects.addElement(effect);
	}

	/**
	 * Hit when a roll under 100 falls below hit * 100 / (hit + dodge + 1); damage is attack less
	 * defence, at least 1.
	 */
	static int strike(int attack, int defence, int hit, int dodge) {
		if (GameScreen.randomRange(0, 99) >= hit * 100 / (hit + dodge + 1))
			return -1;
		return attack > defence ? attack - defence : 1;
	}

	private void updateEffects() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			Sprite effect = (Sprite) effects.elementAt(i);
			effect.update();
			if (!effect.alive) {
				effects.removeElementAt(i);
			} else if (effect.kind == 3) {
				for (int j = 0; j < sprites.length; j++) {
					Sprite target = sprites[j];
					if (target != null && target.alive && (effect.team == 1 ? target.kind == 1 : j == 0) && effect.overlapsSprite(target, false)) {
						target.slotKey = (byte) j;
						if (effect.claimSlot(target))
							hit(effect.target, target, j);
						if (!inGame)
							return;
					}
				}
			}
		}
	}

	/**
	 * One blow of the source on the target in slot j, with the skill the source attacked with.
	 */
	private void hit(Sprite source, Sprite target, int j) {
		int skill = attackSkill[slotOf(source)];
		if (source.kind == 0) {
			int bonus = (skill == 0 ? skills[0] * 10 : 0) + (buffed(5) ? skills[5] * 10 : 0);
			short[] m = monsterStats[target.typeIndex];
			int damage = strike((stats[6] + weaponAttack) * (100 + bonus) / 100, m[2], stats[8] + (skill == 0 ? skills[0] * 5 : 0), m[4]);
			spawnEffect((byte) 6, target, (byte) 0, (byte) 1, (byte) 1, (short) damage);
			if (damage < 0)
				return;
			target.aggressive = true;
			if (skill == 3) {
				int dx = source.direction < 2 ? 8 : -8;
				int dy = source.direction == 0 || source.direction == 3 ? -8 : 8;
				target.move(dx, dy);
				if (isBlocked(target.posX, target.posY + target.offsetY, target.posX + target.width, target.posY + target.offsetY + target.height, target.direction))
					target.move(-dx, -dy);
			} else if (skill == 4) {
				target.cooldown = (short) (20 + skills[4] * 5);
				spawnEffect((byte) 7, target, target.direction, (byte) 1, (byte) 1, (short) 0);
			}
			unitLife[j] -= damage;
			if (unitLife[j] <= 0) {
				target.alive = false;
				gold += m[6];
				exp += m[5];
				while (exp >= GameScreen.expForLevel(level)) {
					level++;
					for (int i = 0; i < 4; i++)
						stats[i] += 2;
					totalSkillPoints++;
					GameScreen.recalculateStats(stats, equipment, level);
					life = stats[4];
					qi = stats[5];
				}
			}
		} else {
			short[] m = monsterStats[source.typeIndex];
			int defence = stats[7] + armorBonus[0] + armorBonus[1] + armorBonus[2] + (buffed(1) ? skills[1] * 5 : 0) + (buffed(5) ? skills[5] * 3 : 0);
			int damage = strike(m[1] * (4 + GameScreen.savedDifficulty) / 4, defence, m[3], stats[9]);
			spawnEffect((byte) 6, target, (byte) 0, (byte) 2, (byte) 1, (short) damage);
			if (damage > 0)
				life -= damage;
			if (life <= 0) {
				// The hero falls: back to the start menu; 继续游戏 goes on from the last save.
				life = 0;
				clearState();
				setScreen(new GameScreen((byte) 1), true);
			}
		}
	}

	/**
	 * Whether the hero knows the skill (its level is not -1).
	 */
	public static boolean hasSkill(byte skill) {
		return skills[skill] >= 0;
	}

	// ---- scripts ----

	/**
	 * Runs the current script while nothing else waits: no command queued and no screen open.
	 * A script is the page "s" + id of the installed package, a step a byte: 1-11 queue that
	 * command of GameScreen.processCommands with its fields (Byte, Short, String, Boolean by the
	 * command), then 20 n id... go on with the script of the choice's answer, 21 f remember event
	 * f, 22 f id go on with script id (-1 ends) when event f is remembered, 23 n (item, rarity,
	 * price)... fill the shop, 0 ends.
	 */
	public void advance() {
		while (script != null && GameScreen.commandQueue.size() == 0 && screens.size() == 0) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(script, scriptIndex, script.length - scriptIndex));
			try {
				byte op = in.readByte();
				Object[] command = null;
				switch (op) {
				case 1: command = new Object[] {new Byte(op), new Byte(in.readByte()), in.readUTF(), new Byte(in.readByte())}; break;
				case 2:
				case 8: command = new Object[] {new Byte(op), in.readUTF(), new Byte(in.readByte())}; break;
				case 3: command = new Object[] {new Byte(op), new Byte(in.readByte()), new Byte(in.readByte())}; break;
				case 4: command = new Object[] {new Byte(op), new Byte(in.readByte()), new Byte(in.readByte()), new Byte(in.readByte()), new Boolean(in.readBoolean())}; break;
				case 5:
				case 7: command = new Object[] {new Byte(op), new Byte(in.readByte())}; break;
				case 6: command = new Object[] {new Byte(op), new Short(in.readShort()), new Byte(in.readByte()), new Byte(in.readByte())}; break;
				case 9:
				case 10: command = new Object[] {new Byte(op)}; break;
				case 11: command = new Object[] {new Byte(op), new Boolean(in.readBoolean())}; break;
				case 20: {
					int n = in.readByte();
					short next = -1;
					for (int i = 0; i < n; i++) {
						short id = in.readShort();
						if (i == GameScreen.chosenOption)
							next = id;
					}
					startScript(next);
					continue;
				}
				case 21: {
					int flag = in.readByte();
					mapState[2 + flag / 8] |= 1 << (flag % 8);
				} break;
				case 22: {
					int flag = in.readByte();
					short next = in.readShort();
					if ((mapState[2 + flag / 8] & (1 << (flag % 8))) != 0) {
						startScript(next);
						continue;
					}
				} break;
				case 23: {
					int n = in.readByte();
					shopIds = new byte[n];
					shopRatios = new byte[n];
					shopPrices = new int[n];
					for (int i = 0; i < n; i++) {
						shopIds[i] = in.readByte();
						shopRatios[i] = in.readByte();
						shopPrices[i] = in.readShort();
					}
				} break;
				default:
					script = null;
					continue;
				}
				scriptIndex = script.length - in.available();
				if (command != null)
					GameScreen.enqueueCommand(command);
			} catch (IOException e) {
				script = null;
			}
		}
	}

	/**
	 * Starts script id of the installed package; one that does not exist ends the running one.
	 */
	public void startScript(int id) {
		scriptId = (short) id;
		scriptIndex = 0;
		script = id < 0 ? null : readInstalledPage("s" + id);
	}

	/**
	 * Goes on with the script that was running when the map's state was flushed, if any.
	 */
	public boolean restoreScript() {
		int id = readShort(mapState, 2 + FLAG_BYTES);
		if (id < 0)
			return false;
		startScript(id);
		scriptIndex = readShort(mapState, 4 + FLAG_BYTES);
		mapState[2 + FLAG_BYTES] = -1;
		mapState[3 + FLAG_BYTES] = -1;
		return true;
	}
}
