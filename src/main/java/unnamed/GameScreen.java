/*
 * Runs the game's menu, loading and shop screens from one class, with screenType choosing which
 * one an instance is. The constructor prepares the state for that type, update() sends key
 * handling and render() sends drawing to the matching methods, and releaseAll drops what the type
 * loaded. Items are packed into ints holding an id, a rarity, three bonuses or a stack count, and
 * static tables indexed by item id give names, prices, rolls and requirements. Player stats,
 * equipment, inventory, gold and skills live in static fields of Game, which these screens copy,
 * edit and write back. A static command queue drives scripted events: enqueueCommand appends an
 * entry, processCommands steps the first entry once per call, and drawCommands paints it. A loader
 * screen (type 3) does its work in run() on loaderThread, which may fetch a map package over HTTP
 * and install it before the screen closes.
 */
package unnamed;

import com.tordetix.hor.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only so a loader screen can run its load in run() on loaderThread while
 * update() keeps polling keys on the caller's thread.
 */
public class GameScreen implements Runnable {
	// key codes passed to Game.isPressed
	private static final int UP = 0;
	private static final int DOWN = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;
	private static final int FIRE = 4;
	private static final int CONFIRM = 9;
	private static final int BACK = 10;

	/**
	 * Small system font for dialogs, option lists, help pages and settings; its height also fixes
	 * menuHeight and visibleRows when the class loads.
	 */
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Start-menu titles drawn by drawSplash; updateStartMenu's switch reads the same index: 0 new
	 * game, 1 continue, 2 settings, 3 help, 4 about, 5 quit.
	 */
	private static String[] mainMenuItems = {
		"< 开始游戏 >",
		"< 继续游戏 >",
		"< 游戏设置 >",
		"< 帮助 >",
		"< 关于 >",
		"< 退出游戏 >"
	};
	static {
		// Puts eight spaces between the two characters of the help and about titles, so they come
		// out wider than the other titles but still centred in drawSplash.
		int length = 8;
		String padding = "";
		for (int i = 0; i < length; i++) {
			padding += " ";
		}
		mainMenuItems[3] = "< 帮" + padding + "助 >";
		mainMenuItems[4] = "< 关" + padding + "于 >";
	}
	/**
	 * Committed settings. openSettings copies them into the instance fields and updateGameSettings
	 * writes them back only on confirm. run() borrows savedMusic while loading: it is parked in
	 * soundFxOn, set false, and restored in the finally block.
	 */
	public static boolean savedMusic = false;
	public static boolean savedSoundFx = false;
	public static boolean savedVibration = true;
	/**
	 * Loaded on first use by drawPanel; if the resource is missing it stays null and panels are
	 * drawn as frames with no tiled fill.
	 */
	public static Image gridImage = null;
	/**
	 * Bitmap font used for most text inside screens; its lineHeight and textWidth drive the column
	 * and row layout of the stats, equipment, items, skills and shop screens.
	 */
	private static final BitmapFont textFont = new BitmapFont();
	// 3: difficulty; 0, 1, 2 are on/off switches for music, sound and vibration
	private static final byte[] settingTypes = {3};
	/**
	 * When not null, openConnection sends every request to this host and puts the real host in a
	 * header; set it to null to connect directly.
	 */
	public static String proxyHost = "10.0.0.172:80";
	/**
	 * Sent as the User-Agent header by openConnection when not null.
	 */
	public static String userAgent = "Moto-V300/1.0";
	public static boolean saveLocked = false;
	/**
	 * Rows per page in the in-game menu; with the eight menuTitles this gives two pages of four.
	 */
	private static byte itemsPerPage = 4;
	/**
	 * In-game menu entries; the selected index goes to openSubmenu: 0 stats, 1 equipment, 2
	 * skills, 3 items, 4 save, 5 settings, 6 help, 7 quit.
	 */
	private static final String[] menuTitles = {
		"属    性",
		"装    备",
		"特    技",
		"行    囊",
		"保    存",
		"选    项",
		"帮    助",
		"退    出"};
	/**
	 * Labels for stats indices 0 to 10, in the order recalculateStats fills them; useItem uses
	 * them to report what changed after equipping.
	 */
	public static final String[] attributeNames = {"体质", "力量", "敏捷", "毅力", "生命", "内力", "攻击", "防御", "命中", "闪躲", "击速"};
	/**
	 * Indexed by item id, the top byte of a packed item. Id 0 is the empty slot, 1-10 axes, 11-20
	 * helmets, 21-30 armour, 31-40 boots, 41-43 life potions, 44-46 mana potions, 47 the combined
	 * potion; every per-id table below follows this numbering.
	 */
	public static final String[] itemNames = {
		"",
		"单手斧", "弯月斧", "双头斧", "狂战士斧", "豪杰斧", "猛禽斧", "银刃斧", "斩首斧", "荣光之斧", "神斧",
		"帽子", "军帽", "头盔", "高级头盔", "螺旋头盔", "骷髅帽", "白骨头盔", "头盖骨帽", "恶魔面具", "骸骨面罩",
		"布甲", "皮甲", "锁子甲", "华丽战甲", "骸骨链甲", "炎魔皮甲", "海妖壳甲", "地狱锻甲", "阴影铠甲", "神圣盔甲",
		"皮靴", "重靴", "魔皮靴", "鲨皮之靴", "飞龙皮靴", "战场之靴", "巨战之靴", "骸骨靴", "镜化靴", "极速靴",
		"小体力药", "中体力药", "大体力药", "小法力药", "中法力药", "大法力药", "大力药丸"
	};
	/**
	 * Base price per item id. getItemPrice raises it by ten percent per rarity step for equipment
	 * and then halves it for selling; buying uses Game.shopPrices instead.
	 */
	public static final short[] prices = {
		0,
		50, 100, 150, 200, 250, 300, 350, 400, 450, 550,
		30, 50, 100, 130, 150, 190, 240, 280, 320, 360,
		40, 50, 150, 200, 250, 300, 350, 400, 450, 500,
		20, 30, 50, 80, 120, 150, 200, 250, 300, 350,
		20, 50, 100,
		20, 50, 100, 500
	};
	/**
	 * For equipment, the low end of the attack or defence roll made when the item is equipped. For
	 * potions, the amount restored: a flat amount for types 4 and 5, a percentage of the maximum
	 * for type 6 (see consumeItem).
	 */
	public static final short[] baseValues = {
		0,
		3, 5, 10, 12, 22, 33, 29, 43, 59, 60,
		3, 8, 15, 23, 33, 45, 52, 63, 85, 100,
		8, 32, 57, 72, 90, 128, 158, 198, 252, 361,
		2, 9, 12, 16, 28, 37, 43, 54, 59, 62,
		60, 120, 240,
		30, 60, 120, 60
	};
	/**
	 * High end of the equipment roll, paired with baseValues in randomRange; it has entries only
	 * up to id 40, so only equipment ids may index it.
	 */
	public static final short[] valueRanges = {
		0,
		6, 13, 18, 32, 45, 58, 82, 85, 94, 124,
		5, 11, 18, 26, 36, 53, 62, 72, 98, 157,
		11, 35, 60, 75, 107, 135, 172, 213, 274, 467,
		3, 11, 15, 20, 35, 44, 53, 62, 67, 71
	};
	/**
	 * Level needed to equip each item, checked by checkRequirements; -1 at id 0 so the empty item
	 * never fails.
	 */
	public static final byte[] levelRequirements = {
		-1,
		1, 3, 6, 10, 15, 21, 28, 36, 42, 50,
		1, 4, 7, 11, 16, 22, 27, 35, 43, 49,
		1, 7, 14, 21, 28, 35, 42, 48, 53, 60,
		1, 6, 11, 17, 24, 31, 38, 45, 50, 56
	};
	/**
	 * checkRequirements compares these values with stats[0], the first primary stat, not with
	 * stats[1].
	 */
	public static final short[] strengthRequirements = {
		-1,
		0, 36, 48, 54, 70, 85, 100, 125, 167, 170,
		0, 30, 42, 46, 60, 75, 90, 110, 130, 150,
		0, 50, 70, 90, 110, 130, 150, 165, 180, 200,
		0, 20, 32, 36, 50, 65, 80, 100, 120, 140
	};
	/**
	 * Only the eleven weapon ids have entries; checkRequirements reads it just for slot 1 and
	 * compares it with stats[2].
	 */
	public static final short[] agilityRequirements = {-1, 0, 17, 20, 24, 29, 35, 42, 50, 58, 70};
	/**
	 * Built once when the class loads from the requirement and value tables, which is why those
	 * tables are declared above it: Java runs static initializers in order. Equipment texts end
	 * with a label after which getItemDescription appends describeItem's bonus text; potion texts
	 * already carry their amount.
	 */
	public static final String[] itemDescriptions = {
		"",
		"需：等级 " + levelRequirements[1] + "体 " + strengthRequirements[1] + "敏 " + agilityRequirements[1] + "其它：",
		"需：等级 " + levelRequirements[2] + "体 " + strengthRequirements[2] + "敏 " + agilityRequirements[2] + "其它：",
		"需：等级 " + levelRequirements[3] + "体 " + strengthRequirements[3] + "敏 " + agilityRequirements[3] + "其它：",
		"需：等级 " + levelRequirements[4] + "体 " + strengthRequirements[4] + "敏 " + agilityRequirements[4] + "其它：",
		"需：等级 " + levelRequirements[5] + "体 " + strengthRequirements[5] + "敏 " + agilityRequirements[5] + "其它：",
		"需：等级 " + levelRequirements[6] + "体 " + strengthRequirements[6] + "敏 " + agilityRequirements[6] + "其它：",
		"需：等级 " + levelRequirements[7] + "体 " + strengthRequirements[7] + "敏 " + agilityRequirements[7] + "其它：",
		"需：等级 " + levelRequirements[8] + "体 " + strengthRequirements[8] + "敏 " + agilityRequirements[8] + "其它：",
		"需：等级 " + levelRequirements[9] + "体 " + strengthRequirements[9] + "敏 " + agilityRequirements[9] + "其它：",
		"需：等级 " + levelRequirements[10] + "体 " + strengthRequirements[10] + "敏 " + agilityRequirements[10] + "其它：",
		"需：等级 " + levelRequirements[11] + "体 " + strengthRequirements[11] + "其它：",
		"需：等级 " + levelRequirements[12] + "体 " + strengthRequirements[12] + "其它：",
		"需：等级 " + levelRequirements[13] + "体 " + strengthRequirements[13] + "其它：",
		"需：等级 " + levelRequirements[14] + "体 " + strengthRequirements[14] + "其它：",
		"需：等级 " + levelRequirements[15] + "体 " + strengthRequirements[15] + "其它：",
		"需：等级 " + levelRequirements[16] + "体 " + strengthRequirements[16] + "其它：",
		"需：等级 " + levelRequirements[17] + "体 " + strengthRequirements[17] + "其它：",
		"需：等级 " + levelRequirements[18] + "体 " + strengthRequirements[18] + "其它：",
		"需：等级 " + levelRequirements[19] + "体 " + strengthRequirements[19] + "其它：",
		"需：等级 " + levelRequirements[20] + "体 " + strengthRequirements[20] + "其它：",
		"需：等级 " + levelRequirements[21] + "体 " + strengthRequirements[21] + "其它：",
		"需：等级 " + levelRequirements[22] + "体 " + strengthRequirements[22] + "其它：",
		"需：等级 " + levelRequirements[23] + "体 " + strengthRequirements[23] + "其它：",
		"需：等级 " + levelRequirements[24] + "体 " + strengthRequirements[24] + "其它：",
		"需：等级 " + levelRequirements[25] + "体 " + strengthRequirements[25] + "其它：",
		"需：等级 " + levelRequirements[26] + "体 " + strengthRequirements[26] + "其它：",
		"需：等级 " + levelRequirements[27] + "体 " + strengthRequirements[27] + "其它：",
		"需：等级 " + levelRequirements[28] + "体 " + strengthRequirements[28] + "其它：",
		"需：等级 " + levelRequirements[29] + "体 " + strengthRequirements[29] + "其它：",
		"需：等级 " + levelRequirements[30] + "体 " + strengthRequirements[30] + "其它：",
		"需：等级 " + levelRequirements[31] + "体 " + strengthRequirements[31] + "其它：",
		"需：等级 " + levelRequirements[32] + "体 " + strengthRequirements[32] + "其它：",
		"需：等级 " + levelRequirements[33] + "体 " + strengthRequirements[33] + "其它：",
		"需：等级 " + levelRequirements[34] + "体 " + strengthRequirements[34] + "其它：",
		"需：等级 " + levelRequirements[35] + "体 " + strengthRequirements[35] + "其它：",
		"需：等级 " + levelRequirements[36] + "体 " + strengthRequirements[36] + "其它：",
		"需：等级 " + levelRequirements[37] + "体 " + strengthRequirements[37] + "其它：",
		"需：等级 " + levelRequirements[38] + "体 " + strengthRequirements[38] + "其它：",
		"需：等级 " + levelRequirements[39] + "体 " + strengthRequirements[39] + "其它：",
		"需：等级 " + levelRequirements[40] + "体 " + strengthRequirements[40] + "其它：",
		"生命加" + baseValues[41],
		"生命加" + baseValues[42],
		"生命加" + baseValues[43],
		"法力加" + baseValues[44],
		"法力加" + baseValues[45],
		"法力加" + baseValues[46],
		"生命法值恢复" + baseValues[47] + "%"
	};
	// 1: axe, 0: helmet, 2: armour, 3: boots, 4: life potion, 5: mana potion, 6: life and mana potion
	public static final byte[] itemTypes = {
		-1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
		4, 4, 4,
		5, 5, 5,
		6
	};
	public static final byte[] levelTable = {-1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4};
	/**
	 * Text colour per rarity 0 to 5, read by getRarityColor; index 0 is also used for
	 * non-equipment and for empty body slots.
	 */
	public static final int[] colors = {0xffffff, 0x00ff00, 0x33ccff, 0xcc99cc, 0xff0066, 0xffcc00};
	/**
	 * One row per rarity. Entries 0 and 1 are the inclusive range of total bonus points
	 * generateItem shares out, entry 2 the percentage describeItem shows for weapons. Row 0 always
	 * rolls a total of 0.
	 */
	public static final byte[][] ratios = {
		{0, 0, 0},
		{1, 2, 3},
		{2, 4, 6},
		{4, 7, 9},
		{7, 10, 12},
		{10, 16, 15}};
	/**
	 * Shared generator for item rolls and equip rolls, seeded from the clock so each run differs.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * Indexed by skill id 0 to 6, like skillDescriptions, skillRequiredLevels, Game.skills and
	 * skillLevels.
	 */
	public static final String[] skillNames = {"支配斧头", "铁布衫", "变身", "重击", "击晕", "专心", "旋风"};
	public static final String[] skillDescriptions = {
		"更合理利用斧头，增加伤害与命中率。",
		"增加防御。\n",
		"变成鬼魂，逃避恶鬼或从恶鬼得到线索。",
		"有力的重击，击退敌人。\n",
		"成功的攻击将使敌人晕眩。\n",
		"提高伤害并暂时性地增加防御。\n",
		"猛烈的旋转攻击。\n"
	};
	public static final byte[] skillRequiredLevels = {1, 5, 10, 15, 20, 25, 30};
	/**
	 * Each entry is an Object[] with a Byte command type at 0, its fields, and a trailing Integer
	 * state added by enqueueCommand; processCommands and drawCommands only look at element 0.
	 */
	public static Vector commandQueue = new Vector();
	/**
	 * Lines per page in speaker dialogs (command type 1).
	 */
	public static byte lineCount = 2;
	/**
	 * Minimum height of a speaker dialog, the same formula drawTextBox uses for lineCount lines
	 * without a title: 2 lines of height h, one 2-pixel gap and 8 pixels of padding; with h = 14
	 * that is 38.
	 */
	public static short menuHeight = (short) (lineCount * menuFont.getHeight() + (lineCount - 1) * 2 + 4 + 4);
	/**
	 * Rows of menuFont that fit in a full-height box: (height - 8 + 2) / (h + 2). With height 208
	 * and h 14 this is 202 / 16 = 12. It is computed once when the class loads, from whatever
	 * Game.screenHeight holds then.
	 */
	public static byte visibleRows = (byte) ((Game.screenHeight - 4 - 4 + 2) / (menuFont.getHeight() + 2));

	public static boolean debugEnabled = false;
	/**
	 * One strip of small icons shared by drawSoftKeys, drawCursor and drawScrollArrows; each clips
	 * to one cell and shifts the strip left so that cell lands in the clip: soft keys at 0 and 9,
	 * up arrow at 18, down arrow at 27, cursor at 36.
	 */
	public static Image buttonsImage;
	/**
	 * Working copy of Game.stats for the stats and equipment screens; the equipment screen changes
	 * only this copy until the player confirms.
	 */
	private short[] statsCopy;
	// the rolled weapon and armour bonuses as the equipment screen found them
	private short weaponAttackCopy;
	/**
	 * A separate array, because applyEquipmentBonus writes the armour rolls into Game.armorBonus
	 * in place; BACK installs this saved array as Game.armorBonus.
	 */
	private short[] armorBonusCopy;
	/**
	 * Ticks key 21 has been seen held on the start menu; at 51 the clear-data prompt opens and the
	 * count restarts.
	 */
	private int idleTicks;
	private boolean submenuOpened;
	/**
	 * Meaning depends on the screen: list row on items, shop and skills, body slot 0-3 on
	 * equipment, menu entry on menus, and a skill id while allocating skill points.
	 */
	private int selectedIndex;
	public static byte savedDifficulty;
	public byte difficulty;
	/**
	 * pageData, pageNames, saveBytes and resourceBytes are filled by parseResource, handed to
	 * Game.installData, and set to null again in loadGameData's finally block.
	 */
	private Object[] pageData;
	private String[] pageNames;
	private byte[] saveBytes;
	private byte[] resourceBytes;
	/**
	 * Download base address, resolved once and kept for later loads in the same run; loadGameData
	 * appends the resource id and query text to it.
	 */
	public static String serverAddress;
	private int[] wornIndex;
	private String message;
	/**
	 * Message drawLoading shows when showingAlert is set on the loader screen.
	 */
	private String errorText;
	/**
	 * Sent with each download; after a downloaded package parses, it takes the int the server sent
	 * before the package bytes.
	 */
	public static int syncSequence;
	public String[] helpLines;
	/**
	 * Skill id bound to key 7; updateSkills sets -1 to clear a binding. The other three fields do
	 * the same for keys *, 0 and #.
	 */
	public static byte hotkey7Slot;
	public static byte hotkeyStarSlot;
	public static byte hotkey0Slot;
	public static byte hotkeyHashSlot;
	/**
	 * Key chosen for each row of skillIds while editing: 0 none, 1 key 7, 2 key *, 3 key 0, 4 key
	 * #.
	 */
	private byte[] hotkeySlots;
	/**
	 * True lists shopItems with Game.shopPrices, false lists Game.inventory at half price for
	 * selling.
	 */
	private boolean buyMode;
	/**
	 * True while the in-game menu slides in; updateMainMenu ignores keys and drawMainMenu moves
	 * rows by slideOffset until they reach their place.
	 */
	private boolean slidingIn;
	/**
	 * Rows in the item or shop list being shown; kept in step with removals by removeItem.
	 */
	private int itemCount;
	private Image menuItemImage;
	/**
	 * Index of the option last picked in a choice command (type 8), read by code outside this
	 * class.
	 */
	public static int chosenOption;
	/**
	 * 0 downloading, 1 saving or installing, 2 loading; drawLoading picks its message from it, and
	 * only state 0 lets BACK cancel.
	 */
	private int loadState;
	/**
	 * Thread running run(). Setting it to null cancels a load: run() and loadGameData compare it
	 * with the current thread and return early once they differ.
	 */
	private Thread loaderThread;
	private Game game;
	private Image logoImage;
	/**
	 * Logo progress: 0 first logo, 1 second logo, 2 prompt image, 3 ready to leave; drawLogo sets
	 * 3 and updateLogo acts on it.
	 */
	private byte splashPhase = 0;
	/**
	 * Row in the item action menu: 0 equip or use, 1 discard.
	 */
	private int submenuIndex;
	private int slideOffset;
	/**
	 * Rows shown per page of the current list; the default 7 is replaced by skill, item, shop and
	 * help screens.
	 */
	private int visibleRowCount;
	/**
	 * Index of the first row shown; navigateList and removeItem keep selectedIndex within
	 * scrollTop .. scrollTop + visibleRowCount - 1.
	 */
	private int scrollTop;
	/**
	 * Music toggle on the settings screen, but also reused: showHelp stores the help-or-about
	 * choice here, and prepareHelp sets it to make run() reload the map from the bundled package.
	 */
	public boolean musicOn;
	public boolean soundFxOn;
	public boolean vibrationOn;
	/**
	 * Body items and inventory side by side for the equipment screen; the constructor comment
	 * gives the layout.
	 */
	private int[] equipSlots;
	/**
	 * Unspent skill points while editing; written to Game.totalSkillPoints only when allocation
	 * finishes.
	 */
	private short skillPoints;
	/**
	 * Set by the loader thread when it finishes a step or fails; the next updateLoader copies it
	 * into inputLock once and clears it.
	 */
	private boolean saving;
	/**
	 * checkRequirements appends failure messages here, so they pile up until the text is reset
	 * when the result dialog closes.
	 */
	private String alertDetail;
	private String alertTitle;
	/**
	 * Packed items offered by the shop, in the same order as Game.shopIds and Game.shopPrices.
	 */
	private int[] shopItems;
	/**
	 * Selected row on the settings screen, moved by navigateCursor with usesCursor true.
	 */
	public int cursorIndex;
	public boolean clearDataConfirm;
	public boolean clearing;
	private boolean showingAlert;
	public boolean quitConfirm;
	public boolean aboutScreen;
	public boolean noSaveData;
	private boolean actionMenuOpen;
	public boolean startConfirm;
	/**
	 * True while the items screen shows the outcome of using, equipping or failing to equip an
	 * item; the next FIRE or CONFIRM clears it with the texts.
	 */
	private boolean resultShown;
	public boolean settingsScreen = false;
	/**
	 * True while the skill screen shows the point panel for the skill in selectedIndex, a skill id
	 * there.
	 */
	private boolean allocatingSkill;
	/**
	 * Ids of the skills Game.hasSkill reports, in id order; skill screen rows index into it.
	 */
	private int[] skillIds;
	/**
	 * Working copy of Game.skills indexed by skill id, copied back only when allocation is
	 * committed.
	 */
	private byte[] skillLevels;
	private static Image splashImage;
	private long startTime;
	/**
	 * 0 logo, 1 start menu, 3 loader, 4 in-game menu, 5 stats, 6 equipment, 7 skills, 8 items, 9
	 * shop, 12 paused; update, render, isOpaque and releaseAll switch on it.
	 */
	public byte screenType;
	/**
	 * Skill ids the player chose for each key but that still wait for the point panel; -1 means
	 * nothing is waiting.
	 */
	private byte pendingSlot7;
	private byte pendingSlotStar;
	private byte pendingSlot0;
	private byte pendingSlotHash;
	/**
	 * Experience needed for the next level, set once when the stats screen opens.
	 */
	private long experience;

	/**
	 * Only types 0, 1, 4, 5, 6, 7, 8 and 9 do extra setup here; the loader (3) and pause (12)
	 * screens use the defaults set first. Game.instance must already exist, because it is captured
	 * in game and read by the setup branches.
	 */
	public GameScreen(byte screenType) {
		aboutScreen = false;
		startConfirm = false;
		noSaveData = false;
		this.clearDataConfirm = false;
		clearing = false;
		idleTicks = 0;
		// Starts in the loading state, so a loader screen shows its loading text until run() moves
		// it on.
		loadState = 2;
		errorText = "";
		this.scrollTop = 0;
		visibleRowCount = 7;
		skillLevels = new byte[7];
		// -1 means no hotkey choice is waiting for allocation.
		this.pendingSlot7 = -1;
		this.pendingSlotStar = -1;
		this.pendingSlot0 = -1;
		this.pendingSlotHash = -1;
		alertDetail = "";
		alertTitle = "";
		buyMode = true;
		message = "";
		this.screenType = screenType;
		game = Game.instance;
		if (screenType == 0) {
			try {
				// A missing image leaves logoImage null and drawLogo skips drawing it.
				logoImage = Image.createImage("/logo.png");
			} catch (Exception ex) {
			}
			// drawLogo and updateLogo time their phases from this moment: 2000 ms for the second
			// logo, 3800 ms for the prompt, 5800 ms for the loading dialog.
			startTime = System.currentTimeMillis();
		} else if (screenType == 1) {
			Game.initSplash();
			try {
				// Kept in a static field so later start menus reuse it; releaseAll for type 1
				// drops it and the next start menu loads it again.
				if (splashImage == null)
					splashImage = Image.createImage("/splash.png");
			} catch (Exception ex) {
			}
		} else if (screenType == 4) {
			try {
				menuItemImage = Image.createImage("/menuItem.png");
			} catch (Exception ex) {
			}
			selectedIndex = 0;
			// Each new in-game menu starts with its slide-in animation from offset 0.
			slidingIn = true;
			slideOffset = 0;
		} else if (screenType == 5) {
			// Refreshes derived stats 4-10 in Game.stats before the copy, so the screen shows
			// current values.
			recalculateStats(Game.stats, Game.equipment, Game.level);
			statsCopy = new short[Game.stats.length];
			System.arraycopy(Game.stats, 0, statsCopy, 0, Game.stats.length);
			// Level 4 gives 5 * 5 * 5 = 125 experience needed.
			experience = expForLevel(Game.level);
		} else if (screenType == 6) {
			recalculateStats(Game.stats, Game.equipment, Game.level);
			statsCopy = new short[Game.stats.length];
			System.arraycopy(Game.stats, 0, statsCopy, 0, Game.stats.length);
			// equipSlots holds the four worn items at 0-3 and the 16 inventory slots at 4-19.
			// wornIndex maps each body slot to an index in equipSlots, or -1 for none, starting
			// with each worn item in its own place.
			equipSlots = new int[20];
			equipSlots[0] = Game.equipment[0];
			equipSlots[1] = Game.equipment[1];
			equipSlots[2] = Game.equipment[2];
			equipSlots[3] = Game.equipment[3];
			System.arraycopy(Game.inventory, 0, equipSlots, 4, 16);
			wornIndex = new int[] { 0, 1, 2, 3 };
			// The preview rolls Game.weaponAttack and Game.armorBonus anew; BACK puts these back.
			weaponAttackCopy = Game.weaponAttack;
			armorBonusCopy = new short[3];
			System.arraycopy(Game.armorBonus, 0, armorBonusCopy, 0, 3);
			// recalculateStats reads slots 0 to 3 only, which here are the four worn items, so the
			// preview starts equal to the real stats with nothing changed.
			recalculateStats(statsCopy, equipSlots, Game.level);
		} else if (screenType == 7) {
			Game.maxValue = 127;
			skillPoints = Game.totalSkillPoints;
			System.arraycopy(Game.skills, 0, skillLevels, 0, Game.skills.length);
			// Collects the owned skill ids into the ten-slot scratch array and then trims it to
			// the count found; with skills 0, 3 and 4 owned, skillIds becomes {0, 3, 4}.
			int index = 0;
			skillIds = new int[10];
			for (int i = 0; i < 7; ++i) {
				if (Game.hasSkill((byte) i)) {
					skillIds[index++] = i;
				}
			}
			int[] newIds = new int[index];
			System.arraycopy(skillIds, 0, newIds, 0, index);
			skillIds = newIds;
			// Marks each listed skill with the key it is bound to now; the first matching key wins
			// if a skill is bound twice.
			hotkeySlots = new byte[skillIds.length];
			for (int i = 0; i < skillIds.length; ++i) {
				if (hotkey7Slot == skillIds[i])
					hotkeySlots[i] = 1;
				else if (hotkeyStarSlot == skillIds[i])
					hotkeySlots[i] = 2;
				else if (hotkey0Slot == skillIds[i])
					hotkeySlots[i] = 3;
				else if (hotkeyHashSlot == skillIds[i])
					hotkeySlots[i] = 4;
			}
			// Rows of bitmap text between 4-pixel margins: with height 208 and line height 12 this
			// is 200 / 14 = 14.
			visibleRowCount = (Game.screenHeight - 8) / (textFont.lineHeight() + 2);
		} else if (screenType == 8) {
			recalculateStats(Game.stats, Game.equipment, Game.level);
			// countItems also packs the inventory so rows 0 to itemCount - 1 hold the items.
			itemCount = countItems();
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// Four more rows than the plain formula gives, because the items list uses the bitmap
			// font's line height while this counts with menuFont.
			visibleRowCount = (Game.screenHeight - font.getHeight() - 6) / (font.getHeight() + 2) + 4;
		} else if (screenType == 9) {
			visibleRowCount = (Game.screenHeight - menuFont.getHeight() - 6) / (menuFont.getHeight() + 2) + 2;
			shopItems = new int[Game.shopIds.length];
			for (int i = 0; i < Game.shopIds.length; ++i) {
				// Equipment ids get new rolled bonuses at the shop's rarity for that row; other
				// items are just the id with quantity 0, which buyItem turns into 1.
				byte itemType = itemTypes[Game.shopIds[i]];
				if (itemType >= 0 && itemType <= 3) {
					shopItems[i] = generateItem(Game.shopIds[i], Game.shopRatios[i]);
				} else {
					// not equipment: the item is just its id
					shopItems[i] = Game.shopIds[i] << 24;
				}
			}
			// The shop opens on the buy or sell choice, drawn as an overlay (see isOpaque).
			actionMenuOpen = true;
		}
	}

	/**
	 * XORs bytes at even offsets into the high byte and bytes at odd offsets into the low byte; an
	 * odd final byte goes to the high byte. {1, 2, 3, 4} gives high 1 ^ 3 = 2 and low 2 ^ 4 = 6,
	 * so 0x0206. parseResource requires the whole package to give 0, so a valid package carries
	 * bytes that cancel the rest.
	 */
	public static short checksum(byte[] data) {
		byte high = 0;
		byte low = 0;
		for (int i = 0; i < data.length; i += 2) {
			if (i < data.length - 1) {
				high ^= data[i];
				low ^= data[i + 1];
			} else {
				high ^= data[i];
			}
		}
		// Masking low with 255 keeps a negative byte from sign-extending over the high byte in the
		// OR.
		return (short) ((high << 8) | (((short) low) & 255));
	}

	/**
	 * Money is checked first and deducted only at the end, so every refusal (full stack, full
	 * inventory) returns before gold changes and shows a message through showingAlert.
	 */
	private void buyItem() {
		int shopEntry = shopItems[selectedIndex];
		byte itemId = (byte) (shopEntry >> 24 & 255);
		byte itemType = getItemType(shopEntry);
		int price = Game.shopPrices[selectedIndex];
		if (Game.gold < price) {
			showingAlert = true;
			message = "金钱不足。";
			return;
		}
		if (itemType < 0 || itemType > 3) {
			// a stackable item
			int i = 0;
			// Looks for the first inventory entry with the same id and adds one to its stack,
			// refusing at 99; breaking out leaves i below 16 so no new slot is used.
			while (i < 16) {
				int item = Game.inventory[i];
				if ((byte) (item >> 24 & 255) != itemId) {
					i++;
					continue;
				}
				int quantity = getItemQuantity(item);
				if (quantity >= 99) {
					showingAlert = true;
					message = "物品已达到最大数量。";
					return;
				}
				Game.inventory[i] = setItemQuantity(item, quantity + 1);
				break;
			}
			// not in the inventory yet
			if (i == 16) {
				int count = countItems();
				if (count == 16) {
					showingAlert = true;
					message = "物品已满。";
					return;
				}
				// A stackable shop entry has only the id in the top byte, so this gives id << 24 |
				// 1 << 16; id 41 becomes 0x29010000.
				Game.inventory[count] = setItemQuantity(shopEntry, 1);
			}
		} else {
			// not a stackable item
			int count = countItems();
			if (count == 16) {
				showingAlert = true;
				message = "物品已满。";
				return;
			}
			// The rarity comes from bits 20-23 of the shop entry. The player gets the entry as
			// listed, and the shop row is replaced by a fresh roll of the same id and rarity, so
			// the next copy has new bonuses.
			int newItem = generateItem(itemId, (byte) (shopEntry >> 20 & 15));
			Game.inventory[count] = shopEntry;
			// put a new instance into the shop
			shopItems[selectedIndex] = newItem;
		}
		// Reached only on success, after the item was stacked or placed.
		Game.gold -= price;
	}

	/**
	 * Derives stats 4 to 10 from primary stats 0-3 and the level, then adds each worn item's third
	 * bonus. With stats {20, 15, 12, 10} and level 3: 4 = 60 + 30 = 90, 5 = 15 + 9 = 24, 6 = 15 +
	 * 2 = 17, 7 = 3 + 6 = 9, 8 = 12 + 7 = 19, 9 = 12, 10 = 12. The random weapon and armour rolls
	 * are kept apart in Game and are not added here.
	 */
	public static void recalculateStats(short[] stats, int[] slots, short level) {
		stats[4] = (short) ((stats[0] * 3) + (level * 10));
		stats[5] = (short) ((stats[3] * 3 / 2) + (level * 3));
		stats[6] = (short) ((stats[1] + (stats[2] / 5)));
		stats[7] = (short) ((stats[1] / 5 + (stats[2] / 2)));
		stats[8] = (short) (stats[2] + (stats[1] / 2));
		stats[9] = stats[2];
		// Stat 10 follows stats[2] but stops at 100.
		if (stats[2] < 100)
			stats[10] = stats[2];
		else
			stats[10] = 100;
		// Bits 2-7 of the weapon in slot 1 add to stat 8, those of the other three slots to stat
		// 9; an empty slot is 0 and adds nothing. slots must have at least four entries.
		for (int i = 0; i < 4; ++i) {
			boolean isWeapon = i == 1;
			if (isWeapon) {
				stats[8] += (slots[i] >> 2) & 63;
			} else {
				stats[9] += (slots[i] >> 2) & 63;
			}
		}
	}

	/**
	 * Adds, or removes when unequipping, an item's first two packed bonuses on stats, and rolls or
	 * clears the matching random value in Game. A weapon changes stats 1 and 2 and
	 * Game.weaponAttack; other slots change stats 0 and 3 and one Game.armorBonus entry. Each
	 * equip rolls again, so taking an item off and on can give a different value.
	 */
	public static void applyEquipmentBonus(int slot, int equipmentItem, boolean unequipping, short[] stats) {
		boolean isWeapon = slot == 1;
		int itemId = (equipmentItem >> 24) & 255;
		// 0 is the empty item; there is nothing to add or remove.
		if (equipmentItem == 0)
			return;
		if (isWeapon) {
			if (unequipping)
				Game.weaponAttack = 0;
			else
				Game.weaponAttack = (short) (randomRange(baseValues[itemId], valueRanges[itemId]));
			stats[1] += ((equipmentItem >> 14) & 63) * (unequipping ? -1 : 1);
			stats[2] += ((equipmentItem >> 8) & 63) * (unequipping ? -1 : 1);
		} else {
			if (unequipping) {
				// Helmet slot 0 uses armorBonus[0], armour slot 2 uses [1] and boots slot 3 uses
				// [2]; slot 1 never reaches here.
				switch (slot) {
				case 0: Game.armorBonus[0] = 0; break;
				case 2: Game.armorBonus[1] = 0; break;
				case 3: Game.armorBonus[2] = 0; break;
				}
			} else {
				switch (slot) {
				case 0: Game.armorBonus[0] = (short) (randomRange(baseValues[itemId], valueRanges[itemId])); break;
				case 2: Game.armorBonus[1] = (short) (randomRange(baseValues[itemId], valueRanges[itemId])); break;
				case 3: Game.armorBonus[2] = (short) (randomRange(baseValues[itemId], valueRanges[itemId])); break;
				}
			}
			stats[0] += ((equipmentItem >> 14) & 63) * (unequipping ? -1 : 1);
			stats[3] += ((equipmentItem >> 8) & 63) * (unequipping ? -1 : 1);
		}
	}

	/**
	 * slot is an item type 0-3, which is also its body slot. Checks agility (weapons only), then
	 * level, then stats[0], and stops at the first failure, appending its message to alertDetail
	 * and returning false; true means every check passed.
	 */
	public boolean checkRequirements(int slot, int itemId) {
		if (slot == 1 && Game.stats[2] < agilityRequirements[itemId])
			alertDetail += "玩家身手不够灵敏！";
		else if (Game.level < levelRequirements[itemId])
			alertDetail += "玩家等级不够高！";
		else if (Game.stats[0] < strengthRequirements[itemId])
			alertDetail += "玩家体质不够强壮！";
		else
			return true;
		return false;
	}

	/**
	 * Moves the selection with UP/DOWN, wrapping at both ends. scrollTop moves just enough to keep
	 * the selection among the visibleRowCount rows shown. With 5 rows and scrollTop 2, moving
	 * to 7 sets scrollTop to 3.
	 */
	private boolean navigateList(int itemCount) {
		if (Game.instance.isPressed(UP, true)) {
			--selectedIndex;
			if (selectedIndex < 0)
				selectedIndex = itemCount - 1;
			if (selectedIndex < scrollTop)
				scrollTop = selectedIndex;
			else if (selectedIndex >= scrollTop + visibleRowCount)
				scrollTop = selectedIndex - visibleRowCount + 1;
			return true;
		} else if (Game.instance.isPressed(DOWN, true)) {
			++selectedIndex;
			if (selectedIndex >= itemCount)
				selectedIndex = 0;
			if (selectedIndex < scrollTop)
				scrollTop = selectedIndex;
			else if (selectedIndex >= scrollTop + visibleRowCount)
				scrollTop = selectedIndex - visibleRowCount + 1;
			return true;
		}
		return false;
	}

	/**
	 * Like navigateList but without scrolling, for short lists. horizontal adds LEFT and RIGHT as
	 * moves, and usesCursor moves cursorIndex instead of selectedIndex. A true result tells the
	 * caller the key was used this tick.
	 */
	public boolean navigateCursor(boolean horizontal, int itemCount, boolean usesCursor) {
		int currentIndex = usesCursor ? cursorIndex : selectedIndex;
		if (Game.instance.isPressed(UP, true) || (horizontal && Game.instance.isPressed(LEFT, true))) {
			--currentIndex;
			if (currentIndex < 0)
				currentIndex = itemCount - 1;
			if (usesCursor)
				cursorIndex = currentIndex;
			else
				selectedIndex = currentIndex;
			return true;
		} else if (Game.instance.isPressed(DOWN, true) || (horizontal && Game.instance.isPressed(RIGHT, true))) {
			++currentIndex;
			if (currentIndex >= itemCount)
				currentIndex = 0;
			if (usesCursor)
				cursorIndex = currentIndex;
			else
				selectedIndex = currentIndex;
			return true;
		}
		return false;
	}

	/**
	 * Drops only what the current type loaded or built. Type 1 clears the static splashImage, so
	 * the next start menu reloads it. Nulling loaderThread for type 3 also cancels a running load,
	 * since run() checks it against the current thread.
	 */
	public void releaseAll() {
		switch (screenType) {
		case 0:
			logoImage = null;
			break;
		case 1:
			splashImage = null;
			break;
		case 3:
			loaderThread = null;
			break;
		case 4:
			menuItemImage = null;
			break;
		case 5:
			statsCopy = null;
			break;
		case 6:
			statsCopy = null;
			wornIndex = null;
			equipSlots = null;
			break;
		case 7:
			skillIds = null;
			hotkeySlots = null;
			break;
		case 8:
			alertDetail = null;
			break;
		case 9:
			shopItems = null;
			break;
		}
	}

	/**
	 * Installs the map package resourceId. pkgId is the installed package and bytes its stored
	 * data, which are put back through Game.storeResource first. The package is read from the
	 * application resources when bundled; otherwise it is fetched from the server. It is parsed,
	 * then installed through Game.installData. Returns true on success or when cancelled, false
	 * after an error, which leaves errorText and showingAlert set for the loader screen.
	 */
	private boolean loadGameData(short resourceId, short pkgId, byte[] bytes) {
		int curSyncSequence;
		byte[] pkgData;
		boolean installedBundled = false;
		boolean resourceBundled = false;
		try {
			// State 1 makes drawLoading show the saving message while the stored data is written
			// back.
			loadState = 1;
			Game.storeResource(pkgId, bytes);
			if (resourceExists(pkgId)) {
				installedBundled = true;
			}
			pkgData = null;
			// Starts from the current sequence so a bundled load keeps it unchanged.
			curSyncSequence = syncSequence;
			if (resourceExists(resourceId)) {
				loadState = 2;
				InputStream is = getClass().getResourceAsStream("/" + resourceId + ".pkg");
				pkgData = readStream(new DataInputStream(is));
				is.close();
				resourceBundled = true;
			}
			// The condition reduces to pkgId >= 0 and not both packages bundled. The server is
			// then contacted even for a bundled package, but its body is only read when the
			// package is not bundled.
			if (pkgId >= 0 && (!resourceBundled || (!installedBundled && resourceBundled))) {
				// State 0 shows the download message and is the only state where updateLoader lets
				// BACK cancel.
				loadState = 0;
				if (serverAddress == null) {
					// Resolves the download address with a GET. A 200 or 302 reply supplies it in
					// the wansaddr header, or else as the trimmed UTF-8 body.
					HttpConnection con = openConnection("http://resolver.example:7000/wans/resolve2?an=HoR1.0&mt=MT-V300&pt=http");
					try {
						con.setRequestMethod("GET");
						int responseCode = con.getResponseCode();
						if (responseCode == 200 || responseCode == 302) {
							serverAddress = con.getHeaderField("wansaddr");
							if (serverAddress == null) {
								DataInputStream dis = con.openDataInputStream();
								byte[] body = readStream(dis);
								dis.close();
								serverAddress = new String(body, "UTF-8").trim();
							}
						}
					} finally {
						try {
							con.close();
						} catch (Throwable t) {
						}
					}
				}
				// No address after resolving ends the load with the server-busy message.
				if (serverAddress == null) {
					throw new Exception("服务器忙，请稍后重试。");
				}
				// if this has been cancelled, get out.
				if (this.loaderThread != Thread.currentThread()) {
					return true;
				}
				// The address is used as a prefix and the resource id is appended directly,
				// followed by the version and the current sync sequence.
				HttpConnection hc = openConnection(serverAddress + resourceId + "&version=810&sequence=" + syncSequence);
				try {
					int responseCode = hc.getResponseCode();
					// Any status outside 200-299 counts as the server being busy.
					if (responseCode < 200 || responseCode >= 300) {
						throw new Exception("服务器忙，请稍后重试。");
					}
					// The reply starts with the new sync sequence as an int, followed by the
					// package. readStream returns null past 100000 bytes, which then fails in
					// parseResource.
					if (!resourceBundled) {
						DataInputStream dis = hc.openDataInputStream();
						curSyncSequence = dis.readInt();
						pkgData = readStream(dis);
						dis.close();
					}
				} finally {
					if (hc != null) {
						hc.close();
					}
				}
			}
			// The sequence is stored only after the package parsed, so a bad download leaves the
			// old one in place.
			parseResource(pkgData, resourceId);
			syncSequence = curSyncSequence;
			Game.finishLoad();
			// Checked again after Game.finishLoad so a cancelled load does not go on to install.
			if (this.loaderThread != Thread.currentThread()) {
				return true;
			}
			loadState = 1;
			saving = true;
			// A false result from installData ends with the storage message.
			if (!Game.installData(resourceBytes, pageNames, pageData, saveBytes)) {
				throw new Exception("数据安装失败，可能是存储空间不足，请删除部分程序后再试。");
			}
			return true;
		} catch (IOException e) {
			errorText = "服务器忙，请稍后重试。";
			showingAlert = true;
			saving = true;
		} catch (Exception e) {
			errorText = e.getMessage();
			showingAlert = true;
			saving = true;
		} finally {
			// Runs on every exit, so the parsed buffers can be collected even after a failure.
			resourceBytes = null;
			pageNames = null;
			pageData = null;
			saveBytes = null;
		}
		return false;
	}

	/**
	 * Types without a case draw nothing here.
	 */
	public void render(Graphics g) {
		switch (this.screenType) {
		case 0:
			drawLogo(g);
			break;
		case 1:
			drawSplash(g);
			break;
		case 3:
			drawLoading(g);
			break;
		case 4:
			drawMainMenu(g);
			break;
		case 5:
			drawStats(g);
			break;
		case 6:
			drawEquipment(g);
			break;
		case 7:
			drawSkills(g);
			break;
		case 8:
			drawItems(g);
			break;
		case 9:
			drawShop(g);
			break;
		case 12:
			drawPaused(g);
			break;
		default:
		}
	}

	/**
	 * Draws a 2-pixel frame (grey outside, black inside) and tiles gridImage over the inside,
	 * clipped to it. The clip is saved and restored because callers draw text afterwards with
	 * their own clip.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean tile) {
		if (gridImage == null) {
			try {
				gridImage = Image.createImage("/grid.png");
			} catch (Exception e) {
			}
		}
		g.setColor(0x666666);
		g.drawRect(x, y, w - 1, h - 1);

		g.setColor(0x000000);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);

		if (gridImage == null)
			return;
		// save clipping.
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipwidth = g.getClipWidth();
		int clipheight = g.getClipHeight();

		g.clipRect(x + 2, y + 2, w - 4, h - 4);
		// Steps by the image size from the inner corner; the last row and column may overhang and
		// are cut by the clip.
		for (int i = x + 2; i < x + w - 2; i += gridImage.getWidth()) {
			for (int j = y + 2; j < y + h - 2; j += gridImage.getHeight()) {
				g.drawImage(gridImage, i, j, Graphics.TOP | Graphics.LEFT);
			}
		}
		// restore saved clip.
		g.setClip(clipx, clipy, clipwidth, clipheight);
	}

	/**
	 * The text arguments are only tested for null; a non-null one draws its icon. The left
	 * argument's icon goes in the bottom-right corner and the right argument's in the bottom-left.
	 */
	public static void drawSoftKeys(Graphics g, String leftText, String rightText) {
		if (buttonsImage == null) {
			try {
				buttonsImage = Image.createImage("/buttons.png");
			} catch (Exception e) {
			}
			if (buttonsImage == null)
				return;
		}
		// save clipping.
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipwidth = g.getClipWidth();
		int clipheight = g.getClipHeight();
		if (leftText != null) {
			// The 9 by 9 clip selects the strip's first cell.
			g.setClip(Game.screenWidth - 9, Game.screenHeight - 9, 9, 9);
			g.drawImage(buttonsImage, Game.screenWidth - 9, Game.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
		}
		if (rightText != null) {
			g.setClip(0, Game.screenHeight - 9, 9, 9);
			// Drawing the strip at x = -9 brings its second cell (pixels 9-17) under the clip at x
			// 0.
			g.drawImage(buttonsImage, -9, Game.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
		}
		// restore saved clip.
		g.setClip(clipx, clipy, clipwidth, clipheight);
	}

	/**
	 * While the buy or sell choice is open only that overlay is drawn, and isOpaque reports the
	 * shop as not opaque then. Otherwise the list is on the left and the selected item's details
	 * and price on the right.
	 */
	public void drawShop(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		if (actionMenuOpen) {
			drawOptionList(g, new String[] {"买入", "卖出"}, 5, selectedIndex);
			drawSoftKeys(g, "确认", "返回");
			return;
		}
		drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, false);
		if (itemCount == 0) {
			String message = "没有道具。";
			drawText(g, message, (Game.screenWidth - menuFont.stringWidth(message)) / 2, (Game.screenHeight - menuFont.getHeight()) / 2, 0xffff);
			drawSoftKeys(g, null, "返回");
			return;
		}

		int itemListLineHeight = textFont.lineHeight() + 2;
		// The list column is as wide as a sample long name with its count, plus 8 pixels.
		int divideX = textFont.textWidth("冬虫夏草x99") + 8;
		int infoLeft = divideX + 4;
		int infoTop = itemListLineHeight + 4;
		drawFontText(g, textFont, "金" + Game.gold, 4, 4, 0xffff);
		g.setColor(0xcc99cc);
		g.drawLine(divideX, 4, divideX, Game.screenHeight - 4);
		g.drawLine(4, infoTop, divideX, infoTop);

		// In buy mode the price comes from Game.shopPrices for the row; in sell mode getItemPrice
		// gives half the base price.
		int item = buyMode ? shopItems[selectedIndex] : Game.inventory[selectedIndex];

		String itemDescription = getItemDescription(item);
		int color = getRarityColor(item);
		int itemPrice = buyMode ? Game.shopPrices[selectedIndex] : getItemPrice(item);
		String description = itemDescription + "\n" + "价格：" + itemPrice;
		String[] wrappedLines = wrapText(description, textFont, Game.screenWidth - 2 - infoLeft);
		for (int i = 0; i < wrappedLines.length; ++i) {
			drawFontText(g, textFont, wrappedLines[i], infoLeft, 4 + (itemListLineHeight * i), color);
		}

		// Draws only the visible rows, scrollTop up to visibleRowCount of them, and stops at
		// itemCount.
		for (int i = this.scrollTop; i < itemCount && i < this.scrollTop + visibleRowCount; ++i) {
			int row = buyMode ? shopItems[i] : Game.inventory[i];
			String itemName = getItemName(row);
			int quantity = getItemQuantity(row);
			if (quantity > 1)
				itemName += " " + quantity;

			drawFontText(g, textFont, itemName, 4, infoTop + 4 + ((i - this.scrollTop) * itemListLineHeight), getRarityColor(row));

			if (i == selectedIndex) {
				int x = 6 + textFont.textWidth(itemName);
				int y = infoTop + 4 + (i - this.scrollTop) * itemListLineHeight + (textFont.lineHeight() - 10) / 2;
				// Makes the cursor bob: frameCounter / 100 modulo 10 gives 0 to 9, minus 5 and
				// made positive gives offsets 5, 4, 3, 2, 1, 0, 1, 2, 3, 4; a cycle of 2 gives 3
				// pixels.
				long cycle = (Game.instance.frameCounter / 100L) % 10L;
				int vibration = (int) (cycle - 5L);
				if (vibration <= 0)
					vibration = -vibration;
				drawCursor(g, x + vibration, y);
			}
		}

		// Arrows show when rows are hidden above or below the visible range.
		boolean scrollUp = this.scrollTop > 0;
		boolean scrollDown = this.scrollTop + visibleRowCount < itemCount;
		if (scrollUp || scrollDown)
			drawScrollArrows(g, divideX - 10, Game.screenHeight - 16, scrollUp, scrollDown);

		// A buy or sell refusal is shown over the list until BACK closes it in updateShop.
		if (this.showingAlert) {
			drawDialog(g, "提示", this.message, false);
			drawSoftKeys(g, null, "返回");
		} else {
			drawSoftKeys(g, this.buyMode ? "买入" : "卖出", "返回");
		}
	}

	/**
	 * Shows statsCopy, which the constructor derived, with the current life and qi from Game; the
	 * right column gets half of the space left over.
	 */
	public void drawStats(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, false);

		int lineHeight = textFont.lineHeight() + 2;

		int attributeColumnWidth = textFont.textWidth("级<99>") + 4;
		String lifeLine = "命 " + Game.life + "/" + statsCopy[4];
		String qiLine = "气 " + Game.qi + "/" + statsCopy[5];
		int valuesWidth = textFont.textWidth(lifeLine);
		int qiWidth = textFont.textWidth(qiLine);
		if (qiWidth > valuesWidth) {
			valuesWidth = qiWidth;
		}
		// Example: width 176, first column 40, widest value 60 gives (176 - 40 - 60 - 8) / 2 = 34,
		// a divider at 176 - 34 - 60 - 5 = 77 and the right column at 111.
		int valueColumnWidth = (Game.screenWidth - attributeColumnWidth - valuesWidth - 8) / 2;
		int columnDividerX = (Game.screenWidth - valueColumnWidth - valuesWidth) - 5;
		int rightColumnX = columnDividerX + valueColumnWidth;

		int labelWidth = textFont.textWidth("命");
		drawFontText(g, textFont, "天生子 " + Game.level + "级", 4, 4, 0xffff);
		String expLine = "经验 " + Game.exp + "/" + experience;

		drawFontText(g, textFont, expLine, 4, textFont.lineHeight() + 6, 0xffff);

		String gold = "金钱 " + Game.gold;
		drawFontText(g, textFont, gold, Game.screenWidth - 4 - textFont.textWidth(gold), 4, 0xffff);
		// a line under the first two rows, then the column divider
		g.setColor(0xcc99cc);
		g.drawLine(4, 4 + (lineHeight * 2), Game.screenWidth - 4, 4 + (lineHeight * 2));
		g.drawLine(columnDividerX, 4 + (lineHeight * 2), columnDividerX, Game.screenHeight - 4);

		// primary attributes
		drawFontText(g, textFont, "体", 4, 10 + lineHeight * 2, 0xffff);
		drawFontText(g, textFont, statsCopy[0] + "", 8 + labelWidth, 10 + lineHeight * 2, 0xffff);
		drawFontText(g, textFont, "力", 4, 10 + lineHeight * 3, 0xffff);
		drawFontText(g, textFont, "" + statsCopy[1], 8 + labelWidth, 10 + lineHeight * 3, 0xffff);
		drawFontText(g, textFont, "敏", 4, 10 + lineHeight * 4, 0xffff);
		drawFontText(g, textFont, "" + statsCopy[2], 8 + labelWidth, 10 + lineHeight * 4, 0xffff);
		drawFontText(g, textFont, "毅", 4, 10 + lineHeight * 5, 0xffff);
		drawFontText(g, textFont, "" + statsCopy[3], 8 + labelWidth, 10 + lineHeight * 5, 0xffff);
		drawFontText(g, textFont, "攻速", 4, 10 + lineHeight * 6, 0xffff);
		drawFontText(g, textFont, "" + statsCopy[10], 8 + labelWidth * 2, 10 + lineHeight * 6, 0xffff);

		// secondary attributes
		drawFontText(g, textFont, "命 " + Game.life + "/" + statsCopy[4], rightColumnX + 1, 8 + (lineHeight * 2), 0xffff);
		drawFontText(g, textFont, "气 " + Game.qi + "/" + statsCopy[5], rightColumnX + 1, 8 + (lineHeight * 3), 0xffff);
		// Attack and defence add the rolled weapon and armour values, which recalculateStats
		// leaves out of the stats.
		drawFontText(g, textFont, "攻 " + (statsCopy[6] + Game.weaponAttack), rightColumnX + 1, 8 + (lineHeight * 4), 0xffff);
		drawFontText(g, textFont, "防 " + (statsCopy[7] + Game.armorBonus[0] + Game.armorBonus[1] + Game.armorBonus[2]), rightColumnX + 1, 8 + (lineHeight * 5), 0xffff);
		drawFontText(g, textFont, "准 " + statsCopy[8], rightColumnX + 1, 8 + (lineHeight * 6), 0xffff);
		drawFontText(g, textFont, "闪 " + statsCopy[9], rightColumnX + 1, 8 + (lineHeight * 7), 0xffff);
		drawSoftKeys(g, "确认", "取消");
	}

	/**
	 * Draws the four body slots around a diamond at the top and, at the bottom, the selected
	 * item's bonuses next to the base stats and the change the preview makes (statsCopy minus
	 * Game.stats), which can be negative.
	 */
	public void drawEquipment(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, false);

		int lineHeight = textFont.lineHeight() + 2;
		int equipmentListHeight = 6 * lineHeight;
		// The detail area is six text lines tall and sits against the bottom margin.
		int detailsTop = Game.screenHeight - 8 - equipmentListHeight;
		int detailsTextTop = detailsTop + 4;

		// The two stat columns are sized from a sample of the widest attack line.
		int columnDividerX = Game.screenWidth - textFont.textWidth("攻 155+999攻 155+999") - 4;
		int attributesDividerX = columnDividerX + ((Game.screenWidth - 4 - columnDividerX) / 2);

		// Spreads the four slot rows evenly over the space above the detail area.
		int lineSpacing = (detailsTop - 8 - 4 * textFont.lineHeight()) / 3;
		for (int i = 0; i < 4; ++i) {
			String equipmentName = getEquipName(i);
			int equipmentColor = getEquipColor(i);
			// One character per slot index 0-3 (head, hand, body, feet), in the same order as item
			// types 0-3.
			char equipmentLocation = "头手身脚".charAt(i);
			int x = 4;
			// Slot 1 is left-aligned, slot 2 right-aligned, and slots 0 and 3 centred, which gives
			// the diamond layout.
			if (i != 0 && i != 3) {
				if (i == 2) {
					x = Game.screenWidth - textFont.textWidth(equipmentLocation + " < " + equipmentName + " >") - 4;
				}
			} else {
				x = Game.screenWidth / 2 - textFont.textWidth(equipmentLocation + " < " + equipmentName + " >") / 2;
			}
			int y = 4 + i * (lineSpacing + textFont.lineHeight());
			drawFontText(g, textFont, equipmentLocation + " < ", x, y, (i == selectedIndex) ? 0xff3300 : 0xffff);
			x += textFont.textWidth(equipmentLocation + " < ");
			drawFontText(g, textFont, equipmentName, x, y, equipmentColor);
			x += textFont.textWidth(equipmentName);
			drawFontText(g, textFont, " >", x, y, (i == selectedIndex) ? 0xff3300 : 0xffff);
		}

		g.setColor(0xcc99cc);
		g.drawLine(4, detailsTop, Game.screenWidth - 4, detailsTop);
		g.drawLine(columnDividerX, detailsTop, columnDividerX, Game.screenHeight - 4);
		g.drawLine(attributesDividerX, detailsTop, attributesDividerX, Game.screenHeight - 4);

		int item = getEquipId(selectedIndex);
		int color = getEquipColor(selectedIndex);
		if (item != 0) {
			String[] wrappedLines = wrapText(describeItem(item, false, false), textFont, columnDividerX - 8);
			for (int i = 0; i < wrappedLines.length; ++i) {
				drawFontText(g, textFont, wrappedLines[i], 4, detailsTextTop + (lineHeight * i), color);
			}
		}

		// Each line shows the base value and the change, so a lower preview shows as a plus sign
		// followed by a negative number.
		drawFontText(g, textFont, "体 " + Game.stats[0] + "+" + (statsCopy[0] - Game.stats[0]), columnDividerX + 4, detailsTextTop, 0xffff);
		drawFontText(g, textFont, "力 " + Game.stats[1] + "+" + (statsCopy[1] - Game.stats[1]), columnDividerX + 4, detailsTextTop + lineHeight, 0xffff);
		drawFontText(g, textFont, "敏 " + Game.stats[2] + "+" + (statsCopy[2] - Game.stats[2]), columnDividerX + 4, detailsTextTop + lineHeight * 2, 0xffff);
		drawFontText(g, textFont, "毅 " + Game.stats[3] + "+" + (statsCopy[3] - Game.stats[3]), columnDividerX + 4, detailsTextTop + lineHeight * 3, 0xffff);
		drawFontText(g, textFont, "攻速 ", columnDividerX + 4, detailsTextTop + lineHeight * 4, 0xffff);
		drawFontText(g, textFont, Game.stats[10] + "+" + (statsCopy[10] - Game.stats[10]), columnDividerX + 4, detailsTextTop + lineHeight * 5, 0xffff);

		// Attack pairs the preview's stat 6 with the current weapon roll, which the screen
		// re-rolls while the player cycles.
		drawFontText(g, textFont, "攻" + statsCopy[6] + "+" + Game.weaponAttack, attributesDividerX + 4, detailsTextTop, 0xffff);
		drawFontText(g, textFont, "防 " + statsCopy[7] + "+" + (Game.armorBonus[0] + Game.armorBonus[1] + Game.armorBonus[2]), attributesDividerX + 4, detailsTextTop + lineHeight, 0xffff);
		drawFontText(g, textFont, "准 " + Game.stats[8] + "+" + (statsCopy[8] - Game.stats[8]), attributesDividerX + 4, detailsTextTop + lineHeight * 2, 0xffff);
		drawFontText(g, textFont, "闪 " + Game.stats[9] + "+" + (statsCopy[9] - Game.stats[9]), attributesDividerX + 4, detailsTextTop + lineHeight * 3, 0xffff);

		// Shown when confirming would leave more than 16 items out of the body slots.
		if (showingAlert) {
			drawDialog(g, "物品已满", "物品已满，无法卸下装备。", false);
			drawSoftKeys(g, "确认", null);
		} else {
			drawSoftKeys(g, "确认", "取消");
		}
	}

	/**
	 * Left column lists the inventory; right column describes the selected item. The action menu
	 * and the result dialog are drawn on top.
	 */
	public void drawItems(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, false);
		if (itemCount != 0) {
			int lineHeight = textFont.lineHeight() + 2;
			// The list column is as wide as a sample long name with a count, plus 8 pixels.
			int divideX = textFont.textWidth("十香返生丸x99") + 8;
			int infoLeft = divideX + 4;
			g.setColor(0xcc99cc);
			g.drawLine(divideX, 4, divideX, Game.screenHeight - 4);
			int item = Game.inventory[selectedIndex];
			String description = getItemDescription(item) + "\n价格：" + getItemPrice(item);
			int color = getRarityColor(item);
			String[] wrappedLines = wrapText(description, textFont, Game.screenWidth - 2 - infoLeft);
			for (int i = 0; i < wrappedLines.length; ++i) {
				drawFontText(g, textFont, wrappedLines[i], infoLeft, 4 + lineHeight * i, color);
			}
			for (int i = this.scrollTop; i < itemCount && i < this.scrollTop + visibleRowCount; ++i) {
				int row = Game.inventory[i];
				String itemName = getItemName(row);
				int quantity = getItemQuantity(row);
				if (quantity > 1)
					itemName += " " + quantity;
				drawFontText(g, textFont, itemName, 4, 4 + (i - this.scrollTop) * lineHeight, getRarityColor(row));
				// The bobbing cursor is hidden while the action menu is open, so only the menu's
				// own cursor shows.
				if (i == selectedIndex && !actionMenuOpen) {
					int x = 4 + textFont.textWidth(itemName) - 5;
					int y = 4 + (i - this.scrollTop) * lineHeight + (textFont.lineHeight() - 10) / 2;
					long cycle = (Game.instance.frameCounter / 100L) % 10L;
					int vibration = (int) (cycle - 5L);
					if (vibration <= 0)
						vibration = -vibration;
					drawCursor(g, x + vibration, y);
				}
			}
			boolean scrollUp = this.scrollTop > 0;
			boolean scrollDown = this.scrollTop + visibleRowCount < itemCount;
			if (scrollUp || scrollDown)
				drawScrollArrows(g, divideX - 10, Game.screenHeight - 16, scrollUp, scrollDown);
			if (actionMenuOpen) {
				byte itemType = getItemType(item);
				// The first action reads equip for item types 0-3 and use for anything else.
				drawOptionList(g, new String[] {itemType >= 0 && itemType <= 3 ? "装备" : "使用", "丢弃"}, 5, submenuIndex);
				if (!resultShown) {
					drawSoftKeys(g, "确认", "返回");
				}
			} else if (!resultShown) {
				drawSoftKeys(g, "操作", "返回");
			}
		} else {
			int x = (Game.screenWidth - menuFont.stringWidth("没有道具。")) / 2;
			drawText(g, "没有道具。", x, (Game.screenHeight - menuFont.getHeight()) / 2, 0xffff);
			if (!resultShown) {
				drawSoftKeys(g, null, "返回");
			}
		}
		// The result dialog is drawn last so it sits over the list and the action menu.
		if (resultShown) {
			drawDialog(g, alertTitle, alertDetail, false);
			drawSoftKeys(g, "确认", null);
		}
	}

	/**
	 * The list shows owned skills and the description pane the selected one's level, text, level
	 * requirement and hotkey. When allocatingSkill is set, a full panel for spending points is
	 * drawn over all of this.
	 */
	public void drawSkills(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, false);
		if (skillIds.length == 0) {
			String message = "没有技能。";
			drawText(g, message, (Game.screenWidth - menuFont.stringWidth(message)) / 2, (Game.screenHeight - menuFont.getHeight()) / 2, 0xffff);
			drawSoftKeys(g, null, "返回");
			return;
		}

		int lineHeight = textFont.lineHeight() + 2;
		int listWidth = textFont.textWidth("佛山无影脚") + 8;
		int descriptionLeft = listWidth + 4;
		int descriptionBottom = Game.screenHeight - 2 - lineHeight - 4;
		int descriptionHotkeyY = descriptionBottom + 4;

		for (int i = this.scrollTop; i < skillIds.length && i < this.scrollTop + visibleRowCount; ++i) {
			// The selected row is red, a skill bound to any of the four keys is cyan, others are
			// grey.
			drawFontText(g, textFont, skillNames[skillIds[i]], 4, 4 + ((i - this.scrollTop) * lineHeight),
					(i == selectedIndex) ? 0xff3300 : ((skillIds[i] != hotkey7Slot && skillIds[i] != hotkeyStarSlot && skillIds[i] != hotkey0Slot && skillIds[i] != hotkeyHashSlot) ? 0xb1b1b1 : 0xffff));
		}

		g.setColor(0xcc99cc);
		g.drawLine(listWidth, 4, listWidth, Game.screenHeight - 4);
		g.drawLine(listWidth, descriptionBottom, Game.screenWidth - 4, descriptionBottom);

		// selectedIndex is a row here, so it is turned into a skill id through skillIds before the
		// tables are indexed.
		String description = "技能等级 " + Game.skills[skillIds[selectedIndex]] + "\n" + skillDescriptions[skillIds[selectedIndex]] + "要求：等级>=" + skillRequiredLevels[skillIds[selectedIndex]];
		String[] wrappedLines = wrapText(description, textFont, Game.screenWidth - 4 - descriptionLeft);
		for (int i = 0; i < wrappedLines.length; ++i) {
			drawFontText(g, textFont, wrappedLines[i], descriptionLeft, 4 + (lineHeight * i), 0xffff);
		}

		String hotkeysString;
		// The stored codes 1-4 map to keys 7, *, 0 and # as in updateSkills.
		if (hotkeySlots[selectedIndex] == 1)
			hotkeysString = "热键  <7>";
		else if (hotkeySlots[selectedIndex] == 2)
			hotkeysString = "热键  <*>";
		else if (hotkeySlots[selectedIndex] == 3)
			hotkeysString = "热键  <0>";
		else if (hotkeySlots[selectedIndex] == 4)
			hotkeysString = "热键  <#>";
		else
			hotkeysString = "热键  <无>";
		drawFontText(g, textFont, hotkeysString, descriptionLeft, descriptionHotkeyY, 0xff3300);

		boolean scrollUp = this.scrollTop > 0;
		boolean scrollDown = this.scrollTop + visibleRowCount < skillIds.length;
		if (scrollUp || scrollDown)
			drawScrollArrows(g, listWidth - 10, Game.screenHeight - 16, scrollUp, scrollDown);

		if (showingAlert) {
			drawDialog(g, alertTitle, alertDetail, false);
			drawSoftKeys(g, "确认", null);
		} else {
			drawSoftKeys(g, "确认", "取消");
		}

		// The point panel covers the whole screen and shows the unspent points and the working
		// level of the skill in selectedIndex, which holds a skill id in this mode.
		if (allocatingSkill) {
			drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, false);

			drawFontText(g, textFont, skillNames[selectedIndex], (Game.screenWidth - textFont.textWidth(skillNames[selectedIndex])) / 2, 2, 0xffff);
			lineHeight = textFont.lineHeight() + 2;
			g.drawLine(4, lineHeight, Game.screenWidth - 4, lineHeight);

			drawFontText(g, textFont, "技能可分配点数：" + skillPoints, 4, lineHeight + 2, 0xffff);
			drawFontText(g, textFont, "调整技能级别：", 4, lineHeight + 2 + textFont.lineHeight(), 0xffff);
			drawFontText(g, textFont, "<" + skillLevels[selectedIndex] + ">", 4 + textFont.textWidth("调整技能级别："), lineHeight + 2 + textFont.lineHeight(), 0xff3300);

			drawSoftKeys(g, "确认", "取消");
		} else {
			drawSoftKeys(g, "确认", "取消");
		}
	}

	/**
	 * Shows the menu a page of itemsPerPage rows at a time. Rows slide in from the left after
	 * opening or wrapping past either end; the settings, about and quit views replace the page,
	 * and nothing is drawn once a submenu opened.
	 */
	public void drawMainMenu(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if (settingsScreen) {
			drawSettings(g);
			return;
		}
		if (aboutScreen) {
			drawAbout(g);
			return;
		}
		if (quitConfirm) {
			drawDialog(g, "退出游戏", "此操作将退出游戏操作界面，是否继续？", false);
			drawSoftKeys(g, "确认", "取消");
			return;
		}
		if (submenuOpened) {
			return;
		}
		int xPos = (Game.screenWidth - menuItemImage.getWidth()) / 2;
		// Centres the page vertically: a full page has itemsPerPage rows, a short last page has
		// length % itemsPerPage. With six titles the second page would have 6 % 4 = 2 rows.
		int yPos = (Game.screenHeight - (((menuTitles.length - ((selectedIndex / itemsPerPage) * itemsPerPage)) >= itemsPerPage) ? itemsPerPage : (menuTitles.length % itemsPerPage)) * menuItemImage.getHeight()) / 2;

		// Page bounds: selectedIndex 5 gives rows 4 to 7.
		int startIndex = (selectedIndex / itemsPerPage) * itemsPerPage;
		int endIndex = ((selectedIndex / itemsPerPage) + 1) * itemsPerPage > menuTitles.length ? menuTitles.length : ((selectedIndex / itemsPerPage) + 1) * itemsPerPage;

		int imageWidth = menuItemImage.getWidth();
		// The up and down arrows above the page are hidden during the slide.
		if (!slidingIn) {
			drawScrollArrows(g, xPos + ((imageWidth - 10) / 2) - 5, yPos - (menuItemImage.getHeight() / 2) - 5, false, true);
			drawScrollArrows(g, xPos + ((imageWidth - 10) / 2) + 5, yPos - (menuItemImage.getHeight() / 2), true, false);
		}

		for (int i = startIndex; i < endIndex; ++i) {
			String menuItem = menuTitles[i];
			int itemWidth = textFont.textWidth(menuItem);
			int textXPos = (Game.screenWidth - itemWidth) / 2;
			int textYPos = yPos + ((menuItemImage.getHeight() - textFont.lineHeight()) / 2);
			int textColor = i == selectedIndex ? 0xff00ff : 0xffff;
			if (menuItemImage != null) {
				if (slidingIn) {
					// Each row starts off-screen to the left, further out the lower it is, and
					// moves 55 pixels per frame until it is clamped at xPos. With width 100 the
					// fourth row starts at -100 - 300 + 12 = -388 and is clamped when slideOffset
					// is 8.
					int xMenuItemPos = -imageWidth - ((i - startIndex) * imageWidth) + ((i - startIndex) * 4) + (slideOffset * 55);
					if (xMenuItemPos >= xPos)
						xMenuItemPos = xPos;
					g.drawImage(menuItemImage, xMenuItemPos, yPos, Graphics.TOP | Graphics.LEFT);
					drawFontText(g, textFont, menuItem, xMenuItemPos + (imageWidth - itemWidth) / 2, textYPos, textColor);
					if (i == endIndex - 1) {
						// The slide advances once per frame, on the last row, and stops when that
						// row, which starts furthest out, is in place.
						++slideOffset;
						if (xMenuItemPos == xPos) {
							slidingIn = false;
							slideOffset = 0;
						}
					}
				} else {
					g.drawImage(menuItemImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
					drawFontText(g, textFont, menuItem, textXPos, textYPos, textColor);
				}
			}

			if (menuItemImage != null)
				yPos += menuItemImage.getHeight();

			// The cursor appears only once the slide has ended.
			if ((i == selectedIndex) && !slidingIn) {
				int xCursorPos = textXPos + itemWidth + 5;
				int yCursorPos = textYPos;
				long cycle = (Game.instance.frameCounter / 100L) % 10L;
				int vibration = (int) (cycle - 5L);
				if (vibration <= 0)
					vibration = -vibration;
				drawCursor(g, xCursorPos + vibration, yCursorPos);
			}
		}
		// The arrows below the page and the soft keys wait until the slide has ended.
		if (slidingIn)
			return;
		drawScrollArrows(g, xPos + ((imageWidth - 10) / 2) - 5, yPos - 5, false, true);
		drawScrollArrows(g, xPos + ((imageWidth - 10) / 2) + 5, yPos, true, false);
		drawSoftKeys(g, "确认", "取消");
	}

	/**
	 * Draws the cursor cell, 12 by 10 pixels, found 36 pixels into the icon strip.
	 */
	public static void drawCursor(Graphics g, int x, int y) {
		if (buttonsImage == null) {
			try {
				buttonsImage = Image.createImage("/buttons.png");
			} catch (Exception e) {
			}
			if (buttonsImage == null)
				return;
		}
		// save clipping.
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipwidth = g.getClipWidth();
		int clipheight = g.getClipHeight();

		// The clip keeps just the cursor cell of the strip visible.
		g.setClip(x, y, 12, 10);
		g.drawImage(buttonsImage, x - 36, y, Graphics.TOP | Graphics.LEFT);
		// restore saved clip.
		g.setClip(clipx, clipy, clipwidth, clipheight);
	}

	/**
	 * Pages through helpLines, which showHelp filled; the title is chosen by musicOn, where
	 * showHelp stored whether help was asked for.
	 */
	public void drawAbout(Graphics g) {
		drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, true);
		int textX = 4;
		int textY = 4;
		g.setFont(menuFont);
		String title = musicOn ? "帮助" : "关于";
		// Both titles are two characters, so the help title's width centres either one.
		drawText(g, title, Game.screenWidth / 2 - (menuFont.stringWidth("帮助") / 2), textY, 0xffff33);
		textY += (menuFont.getHeight() + 2);
		g.setColor(0xcc99cc);
		g.drawLine(textX, textY, Game.screenWidth - 4, textY);
		textY += 4;
		// Draws at most visibleRowCount lines from scrollTop; updateAbout moves scrollTop by whole
		// pages.
		for (int i = scrollTop; i < scrollTop + visibleRowCount && i < helpLines.length; ++i) {
			drawText(g, helpLines[i], textX, textY, 0xffff);
			textY += (menuFont.getHeight() + 2);
		}
		drawScrollArrows(g, Game.screenWidth / 2 - 5, Game.screenHeight - 16, this.scrollTop > 0, this.scrollTop + visibleRowCount < helpLines.length);
		drawSoftKeys(g, null, "返回");
	}

	/**
	 * Clears to black and shows the message for loadState, or errorText once the loader failed.
	 */
	public void drawLoading(Graphics g) {
		int width = Game.screenWidth;
		int height = Game.screenHeight;
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// Only the download state offers the cancel soft key, matching the BACK check in
		// updateLoader.
		if (!showingAlert) {
			if (loadState == 0) {
				drawDialog(g, "请稍候", "正在下载数据...", false);
				drawSoftKeys(g, null, "取消");
			} else if (loadState == 1) {
				drawDialog(g, "请稍候", "正在保存数据...", false);
			} else {
				drawDialog(g, "请稍候", "正在载入...", false);
			}
		} else {
			drawDialog(g, "提示", errorText, false);
			drawSoftKeys(g, "确认", null);
		}
	}

	/**
	 * Phases 0 and 1 show the logo on white and phase 2 the prompt image on black. Two seconds
	 * into phase 2 this method blanks the screen, shows the loading dialog and sets phase 3, which
	 * updateLogo then acts on.
	 */
	public void drawLogo(Graphics g) {
		g.setColor(splashPhase == 2 ? 0 : 0xffffff);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		if (logoImage != null) {
			if (splashPhase < 2) {
				g.drawImage(logoImage, (Game.screenWidth - logoImage.getWidth()) / 2, (Game.screenHeight - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (splashPhase == 2) {
				// Time is counted from the 3800 ms mark, so the loading dialog appears 5800 ms
				// after the screen was built.
				long elapsedTime = System.currentTimeMillis() - startTime - 3800L;
				g.drawImage(logoImage, (Game.screenWidth - logoImage.getWidth()) / 2, (Game.screenHeight - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				if (elapsedTime >= 2000L) {
					g.setColor(0);
					g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					g.setColor(0xff0000);
					g.setFont(menuFont);
					drawDialog(g, null, "正在载入，请稍候...", false);
					splashPhase = 3;
				}
			}
		}
	}

	/**
	 * The start menu: splash image at the top, current title in yellow near the bottom, then at
	 * most one overlay, checked in priority order. clearing is tested before the confirm flags so
	 * the deleting message replaces the question for one frame.
	 */
	public void drawSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		if (splashImage != null)
			g.drawImage(splashImage, (Game.screenWidth - splashImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
		// LEFT, RIGHT, UP and DOWN cycle selectedIndex through the six titles in updateStartMenu.
		String submenuTitle = mainMenuItems[selectedIndex];
		int titleWidth = textFont.textWidth(submenuTitle);
		textFont.drawText(g, submenuTitle,
			(Game.screenWidth - titleWidth) / 2,
			Game.screenHeight - 38,
			0xffff00);
		if (settingsScreen)
			drawSettings(g);
		else if (aboutScreen)
			drawAbout(g);
		else if (clearing)
			drawDialog(g, "清除", "正在删除数据...", false);
		else if (startConfirm) {
			drawDialog(g, "开始游戏", "此操作将删除所有存盘数据，确认？", false);
			drawSoftKeys(g, "确认", "取消");
		} else if (noSaveData) {
			drawDialog(g, "继续游戏", "没有存盘数据！", false);
			drawSoftKeys(g, "确认", null);
		} else if (clearDataConfirm) {
			drawDialog(g, "清除", "此操作将删除下载数据，确认？", false);
			drawSoftKeys(g, "确认", "取消");
		} else {
			drawSoftKeys(g, "确认", null);
		}
	}

	/**
	 * A centred box sized to its text, showing up to 100 lines from the first; the return value is
	 * the one described for drawTextBox.
	 */
	public static int drawDialog(Graphics g, String title, String text, boolean atBottom) {
		return drawTextBox(g, title, text, atBottom, true, 0, 0, 0, 0, 100);
	}

	/**
	 * Wraps text in menuFont and draws lines from lineStart onward, at most maxLines, inside a
	 * panel. With fitText the width hugs the text and the panel is centred; otherwise the panel
	 * spans the screen. With atBottom the panel sits at the bottom; otherwise it is centred
	 * vertically. With g null nothing is drawn and only the result is computed. The result is the
	 * panel's top y, or (next line index << 16) | y while lines remain; callers keep bits 16-23 as
	 * the next page start.
	 */
	public static int drawTextBox(Graphics g, String title, String text, boolean atBottom, boolean fitText, int spaceLeft, int spaceRight, int desiredHeight, int lineStart, int maxLines) {
		String[] lines = wrapTextFont(text, menuFont, Game.screenWidth - 4 - 4 - spaceLeft - spaceRight);
		// Null text draws nothing and returns -1.
		if (lines == null)
			return -1;
		int maxWidth = 0;
		// Shows the lines left, at most maxLines: 10 lines from start 8 with maxLines 4 gives 2.
		int lineCount = lineStart + maxLines < lines.length ? maxLines : lines.length - lineStart;
		int width;
		if (fitText) {
			for (int i = lineStart; i < lineStart + lineCount; ++i) {
				int stringWidth = menuFont.stringWidth(lines[i]);
				if (stringWidth > maxWidth)
					maxWidth = stringWidth;
			}
			if (title != null) {
				int stringWidth = menuFont.stringWidth(title);
				if (stringWidth > maxWidth)
					maxWidth = stringWidth;
			}
			width = maxWidth + spaceLeft + spaceRight + 4 + 4;
		} else {
			width = Game.screenWidth;
		}
		// n lines of height h with 2-pixel gaps plus 8 pixels of padding; a title adds h + 6.
		// Three lines at h 14 give 42 + 4 + 8 = 54.
		int height = lineCount * menuFont.getHeight() + (lineCount - 1) * 2 + 4 + 4;
		if (title != null) {
			height += menuFont.getHeight() + 6;
		}
		if (height < desiredHeight)
			height = desiredHeight;
		int x;
		if (fitText) {
			x = (Game.screenWidth - width) / 2;
		} else {
			x = 0;
		}
		// Bottom-aligned by default, halved to centre when atBottom is false.
		int y = Game.screenHeight - height;
		if (!atBottom)
			y = y / 2;
		if (g != null)
			drawPanel(g, x, y, width, height, true);
		int xCursor = x + spaceLeft + 4;
		int yCursor = y + 4;
		if (g != null)
			g.setFont(menuFont);
		if (title != null) {
			if (g != null)
				drawText(g, title, (Game.screenWidth + spaceLeft - spaceRight - menuFont.stringWidth(title)) / 2, yCursor, 0xffff33);
			yCursor += (menuFont.getHeight() + 2);
			if (g != null) {
				g.setColor(0xcc99cc);
				g.drawLine(xCursor, yCursor, x + width - spaceRight - 4, yCursor);
			}
			yCursor += 4;
		}
		for (int i = lineStart; i < lineStart + lineCount; ++i) {
			if (g != null)
				drawText(g, lines[i], xCursor, yCursor, 0xffff);
			yCursor += (menuFont.getHeight() + 2);
		}
		// Bits 16-23 carry where the next page starts, so at most 255 lines can be paged this way;
		// callers take the y from the low 16 bits.
		if (lineStart + lineCount < lines.length)
			return ((lineStart + lineCount) << 16 | y);
		else
			return y;
	}

	/**
	 * Screen 12, closed by FIRE or CONFIRM in updateSettings.
	 */
	public void drawPaused(Graphics g) {
		String text = "游戏暂停中";
		drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, false);
		drawText(g, text, (Game.screenWidth - menuFont.stringWidth(text)) / 2, (Game.screenHeight - menuFont.getHeight()) / 2, 0xff0000);
		drawSoftKeys(g, "确定", null);
	}

	/**
	 * Vertical list in a centred panel with 10 pixels of padding; the selected option is red with
	 * a bobbing cursor after it.
	 */
	public static void drawOptionList(Graphics g, String[] options, int spacing, int selectedOption) {
		int height = options.length * menuFont.getHeight() + (options.length - 1) * spacing;
		// The panel width is taken from options[0] alone.
		int width = menuFont.stringWidth(options[0]);
		int x = (Game.screenWidth - width - 20) / 2;
		int y = (Game.screenHeight - height - 20) / 2;

		drawPanel(g, x, y, width + 20, height + 20, false);
		for (int j = 0; j < options.length; ++j) {
			int optionY = y + 10 + j * (menuFont.getHeight() + spacing);
			drawText(g, options[j], x + 10, optionY, selectedOption == j ? 0xff3300 : 0xffff);
			if (j == selectedOption) {
				int cursorX = x + 10 + menuFont.stringWidth(options[j]) + 2;
				int cursorY = optionY + ((menuFont.getHeight() - 10) / 2);
				long cycle = (Game.instance.frameCounter / 100L) % 10L;
				int vibration = (int) (cycle - 5L);
				if (vibration <= 0)
					vibration = -vibration;
				drawCursor(g, cursorX + vibration, cursorY);
			}
		}
	}

	/**
	 * Each arrow is a 9 by 9 cell drawn through its own clip: up at y + 2 from the cell at 18,
	 * down at y + 9 from the cell at 27.
	 */
	public static void drawScrollArrows(Graphics g, int x, int y, boolean scrollUp, boolean scrollDown) {
		if (buttonsImage == null) {
			try {
				buttonsImage = Image.createImage("/buttons.png");
			} catch (Exception e) {
			}
			if (buttonsImage == null)
				return;
		}
		// save clipping.
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipwidth = g.getClipWidth();
		int clipheight = g.getClipHeight();

		if (scrollUp) {
			g.setClip(x, y + 2, 9, 9);
			g.drawImage(buttonsImage, x - 18, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (scrollDown) {
			g.setClip(x, y + 9, 9, 9);
			g.drawImage(buttonsImage, x - 27, y + 9, Graphics.TOP | Graphics.LEFT);
		}
		// restore saved clip.
		g.setClip(clipx, clipy, clipwidth, clipheight);
	}

	public void drawSettings(Graphics g) {
		// Room for the title and one setting row: two font heights, 6 pixels for the rule and 8 of
		// padding.
		int height = 2 * menuFont.getHeight() + 6 + 4 + 4;
		int y = (Game.screenHeight - height) / 2;
		drawPanel(g, 0, y, Game.screenWidth, height, true);

		int xString = 4;
		int yString = y + 4;
		g.setFont(menuFont);
		drawText(g, "游戏设置", (Game.screenWidth / 2) - (menuFont.stringWidth("游戏设置") / 2), yString, 0xffff33);
		yString += (menuFont.getHeight() + 2);
		g.setColor(0xcc99cc);
		g.drawLine(xString, yString, Game.screenWidth - 4, yString);
		yString += 4;

		xString += 15;
		// One pass for the one entry of settingTypes.
		for (int i = 0; i < 1; ++i) {
			int color = cursorIndex == i ? 0xff3300 : 0xffff;
			String string = "";
			switch (settingTypes[i]) {
			case 0: string = "音乐：< " + (musicOn ? "开" : "关") + " >"; break;
			case 1: string = "音效：< " + (soundFxOn ? "开" : "关") + " >"; break;
			case 2: string = "振动：< " + (vibrationOn ? "开" : "关") + " >"; break;
			case 3: {
				String label = "难度：< ";
				if (difficulty == 0)
					label += "入门级";
				else if (difficulty == 1)
					label += "熟练级";
				else if (difficulty == 2)
					label += "专家级";
				else if (difficulty == 3)
					label += "骨灰级";
				string = label + " >";
			} break;
			}
			drawText(g, string, xString, yString, color);
			yString += menuFont.getHeight() + 2;
		}
		drawSoftKeys(g, "确认", "取消");
	}

	/**
	 * Draws the text in black one pixel down and right first as a shadow, then in its colour on
	 * top; drawText does the same with the system font.
	 */
	public static void drawFontText(Graphics g, BitmapFont bitmapFont, String text, int x, int y, int color) {
		bitmapFont.drawText(g, text, x + 1, y + 1, 0);
		bitmapFont.drawText(g, text, x, y, color);
	}

	public static void drawText(Graphics g, String string, int xPos, int yPos, int strColor) {
		g.setColor(0);
		g.drawString(string, xPos + 1, yPos + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(strColor);
		g.drawString(string, xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shifts every entry after selectedIndex one place down, clears the last slot and keeps the
	 * selection visible. If the removed row was the last one, the selection moves up; removing the
	 * only item leaves selectedIndex -1 with itemCount 0.
	 */
	private void removeItem() {
		for (int i = selectedIndex + 1; i < Game.inventory.length; ++i) {
			Game.inventory[i - 1] = Game.inventory[i];
		}
		--itemCount;
		Game.inventory[Game.inventory.length - 1] = 0;
		// An empty slot at the selection means the last row was removed.
		if (Game.inventory[selectedIndex] == 0)
			--selectedIndex;
		if (selectedIndex < this.scrollTop)
			this.scrollTop = selectedIndex;
		else if (selectedIndex >= this.scrollTop + visibleRowCount)
			this.scrollTop = selectedIndex - visibleRowCount + 1;
	}

	/**
	 * Steps the first command once and returns false when the queue is empty. A finished command
	 * is removed and Game.instance.advance() is called. The state ints of types 1, 2 and 8 keep a
	 * tick counter in bits 0-15, the next page start that drawCommands wrote in bits 16-23, and
	 * the page being shown in bits 24-31.
	 */
	public static boolean processCommands() {
		if (commandQueue.size() == 0)
			return false;
		Object[] command = (Object[]) commandQueue.elementAt(0);
		switch ((Byte) command[0]) {
		case 1:
			// dialog text: wait for a key, then page on or finish
			{
				// Entry: [1] speaker index, [2] text, [3] side, [4] state.
				int state = (Integer) command[4];
				if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
					Game.instance.inputLock = true;
				} else {
					// No further page ends the dialog; otherwise the next start moves to bits
					// 24-31 for the next draw. State 0x00020000 becomes 0x02020000.
					int nextPage = (state >> 16) & 0xff;
					if (nextPage == 0) {
						commandQueue.removeElementAt(0);
						Game.instance.advance();
					} else {
						state = (state & 0xffffff) | (nextPage << 24);
					}
				}
				command[4] = new Integer(state);
			} break;
		case 2:
			// message, optionally closing itself after a number of seconds
			{
				// Entry: [1] text, [2] seconds before closing or -1 to wait for a key, [3] state.
				byte duration = (Byte) command[2];
				int state = (Integer) command[3];
				if (duration != -1) {
					// With Game.speed 50 and a 2-second duration, the message closes on the tick
					// where the counter passes 40.
					int counter = state & 0xffff;
					if (counter * Game.speed > duration * 1000) {
						commandQueue.removeElementAt(0);
						Game.instance.advance();
						break;
					}
					// The counter lives in bits 0-15, leaving the page bits as they were.
					state = (state & ~0xffff) | (counter + 1);
				}
				if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
					Game.instance.inputLock = false;
				} else {
					int nextPage = (state >> 16) & 0xff;
					if (nextPage == 0) {
						commandQueue.removeElementAt(0);
						Game.instance.advance();
					} else {
						state = (state & 0xffffff) | (nextPage << 24);
					}
				}
				command[3] = new Integer(state);
			} break;
		case 3:
			{
				// Entry: [1] and [2] tile x and y; the command stays at the head while
				// Game.instance.moveTo returns true.
				int x = ((Byte) command[1]).byteValue() * Game.instance.tileWidth;
				int y = ((Byte) command[2]).byteValue() * Game.instance.tileHeight;
				if (!Game.instance.moveTo(x, y, false)) {
					commandQueue.removeElementAt(0);
					Game.instance.advance();
				}
			} break;
		case 4:
			// move a sprite
			{
				// Entry: [1] sprite index, [2] direction, [3] distance in tiles, [4] animated, [5]
				// step count.
				Sprite sprite = Game.instance.sprites[((Byte) command[1]).byteValue() & 0xff];
				byte direction = (Byte) command[2];
				byte distance = (Byte) command[3];
				boolean animated = (Boolean) command[4];
				// Without animation the sprite is placed at once, with the direction field used as
				// x in 16-pixel units and the distance as y in 8-pixel units.
				if (!animated) {
					sprite.setPosition(direction * 16, distance * 8);
					commandQueue.removeElementAt(0);
					Game.instance.advance();
					break;
				}
				int steps = (Integer) command[5];
				int distanceX = distance * Game.instance.tileWidth;
				int distanceY = distance * Game.instance.tileHeight;
				if (sprite.kind != 2) {
					// The first tick sets the count to 1 + distanceY / sprite.unitSpeed, later ticks
					// count it down, and the command ends at 0. Distance 2, tileHeight 16 and
					// speed 4 give 9 animated ticks.
					if (steps == 0)
						steps = 1 + distanceY / sprite.unitSpeed;
					else
						--steps;
					command[5] = new Integer(steps);
					if (steps > 0) {
						sprite.setDirection(direction, false);
						sprite.update();
						if (animated)
							Game.instance.setFocus(sprite, false);
						break;
					}
					commandQueue.removeElementAt(0);
					Game.instance.advance();
					break;
				}
				// Kind 2 jumps diagonally in one tick: 0 up-right, 1 down-right, 2 down-left, 3
				// up-left.
				switch (direction) {
				case 0: sprite.move(distanceX, -distanceY); break;
				case 1: sprite.move(distanceX, distanceY); break;
				case 2: sprite.move(-distanceX, distanceY); break;
				case 3: sprite.move(-distanceX, -distanceY); break;
				}
				commandQueue.removeElementAt(0);
				Game.instance.advance();
			} break;
		case 5:
			// spin a sprite
			{
				// Entry: [1] sprite index, [2] turns done; the sprite turns once per tick with an
				// effect, four times, then the command ends.
				Sprite sprite = Game.instance.sprites[((Byte) command[1]).byteValue() & 0xff];
				int turns = (Integer) command[2];
				if (turns < 4) {
					int animation;
					// Turns from direction 0 to 1, 1 to 2, 3 to 0 and any other to 3.
					switch (sprite.direction) {
					case 0: animation = 1; break;
					case 1: animation = 2; break;
					case 3: animation = 0; break;
					default: animation = 3; break;
					}
					sprite.setDirection((byte) animation, true);
					Game.instance.spawnEffect((byte) 8, sprite, sprite.direction, (byte) 1, (byte) 1, Game.instance.effectSeed);
					command[2] = new Integer(turns + 1);
					break;
				}
				commandQueue.removeElementAt(0);
				Game.instance.advance();
			} break;
		case 6:
			// move the hero to another place, loading a new map if needed
			{
				// Removed first, so a save-failure message queued below becomes the new head.
				commandQueue.removeElementAt(0);
				Game.instance.advance();
				short target = (Short) command[1];
				// Entry: [1] target header, whose bits 4-15 are the map package id and whose low
				// bits run() reads as the map number, [2] and [3] tile x and y. A load is needed
				// when the package differs from the one loaded.
				boolean loadRequired = (target >> 4 & 0xfff) != Game.instance.loadedHeader;
				byte tileX = (Byte) command[2];
				byte tileY = (Byte) command[3];
				Game.instance.flushSave();
				// The game is saved only before switching packages; if that fails the message is
				// queued and the hero does not move.
				if (loadRequired && !Game.instance.writeSave()) {
					enqueueCommand(new Object[] {
						new Byte((byte) 2),
						"存盘失败，存储空间可能不足。",
						new Byte((byte) -1)});
					return true;
				}
				Game.saveHeader = target;
				Sprite hero = Game.instance.sprites[0];
				hero.setDirection(hero.direction, true);
				// Puts the sprite's bottom on the tile row's bottom: tile height 16, row 4 and
				// sprite height 24 give 80 - 24 = 56.
				hero.setPosition(Game.instance.tileWidth * tileX, Game.instance.tileHeight * (tileY + 1) - hero.getSpriteHeight());
				// Same package: the map state is dropped and a loader with prepareHelp set reloads
				// from the bundled package. Another package: Game state is cleared and a
				// start-menu screen is set before the loader, which may download.
				if (!loadRequired) {
					Game.instance.inGame = false;
					Game.cache.clear();
					Game.instance.releaseAll();
					System.gc();
					Game.instance.imageCache.clear();
					System.gc();
					GameScreen newScreen = new GameScreen((byte) 3);
					newScreen.prepareHelp();
					Game.instance.setScreen(newScreen, true);
					break;
				}
				Game.instance.clearPlayer();
				Game.instance.clearState();
				Game.instance.setScreen(new GameScreen((byte) 1), true);
				Game.instance.setScreen(new GameScreen((byte) 3), true);
			} break;
		case 7:
			{
				// Indices below 51 are sprites and 51 and above are objects, the same split
				// drawCommands uses.
				int target = ((Byte) command[1]).byteValue() & 0xff;
				if (target < 51 && !Game.instance.setFocus(Game.instance.sprites[target], false)
						|| target >= 51 && !Game.instance.setFocusOnObject(Game.instance.objects[target], false)) {
					commandQueue.removeElementAt(0);
					Game.instance.advance();
				}
			} break;
		case 8:
			// choice menu answered with the number keys
			{
				// Entry: [1] text, [2] option count, [3] state. Option i answers to key code 12 +
				// i; confirm only turns pages and never ends the command.
				byte options = (Byte) command[2];
				// Option i answers to key code 12 + i, and its index is stored in
				// chosenOption. The break leaves only this loop, so the state below is still
				// written back.
				for (byte i = 0; i < options; ++i) {
					if (Game.instance.isPressed((byte) (12 + i), true)) {
						chosenOption = i;
						commandQueue.removeElementAt(0);
						Game.instance.advance();
						break;
					}
				}
				int state = (Integer) command[3];
				if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
					Game.instance.inputLock = false;
				} else {
					int nextPage = (state >> 16) & 0xff;
					if (nextPage != 0) {
						state = (state & 0xffffff) | (nextPage << 24);
					}
				}
				command[3] = new Integer(state);
			} break;
		case 9:
			{
				// Entry: [1] frame; drawCommands alternates black and white by its parity, and the
				// command ends on the tick where frame reaches 6.
				int frame = (Integer) command[1];
				command[1] = new Integer(frame + 1);
				if (frame > 5) {
					commandQueue.removeElementAt(0);
					Game.instance.advance();
				}
			} break;
		// Opens the shop and removes the command without calling advance.
		case 10:
			commandQueue.removeElementAt(0);
			Game.instance.setScreen(new GameScreen((byte) 9), true);
			break;
		case 11:
			{
				// Entry: [1] fade in or out, [2] frame; the command ends on the tick where frame
				// reaches 4.
				int frame = (Integer) command[2];
				command[2] = new Integer(frame + 1);
				if (frame >= 4) {
					commandQueue.removeElementAt(0);
					Game.instance.advance();
				}
			} break;
		default:
		}
		return true;
	}

	/**
	 * Confirm on the quit prompt: clears the game state and returns to the start menu; BACK only
	 * closes the prompt.
	 */
	public void cancelExit() {
		if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
			if (Game.instance.isPressed(BACK, true)) {
				quitConfirm = false;
			} else {
				Game.instance.inputLock = false;
			}
		} else {
			quitConfirm = false;
			Game.instance.clearState();
			Game.instance.setScreen(new GameScreen((byte) 1), true);
		}
	}

	/**
	 * Splits at newlines, dropping a carriage return before one, and wherever the next character
	 * would pass maxWidth; a line never starts empty of width because the first character is
	 * always taken. An empty string gives an empty array, and a final newline adds no empty line.
	 */
	public static String[] wrapText(String text, BitmapFont bitmapFont, int maxWidth) {
		if (text == null) {
			return null;
		}
		Vector vector = new Vector();
		int beginIndex = 0;
		int currentLineWidth = 0;
		int strLength = text.length();
		for (int i = 0; i < strLength; i++) {
			char currentCharacter = text.charAt(i);
			// Newlines end a line even when it is short and start the width count again.
			if (currentCharacter == '\n') {
				if (i > 0 && text.charAt(i - 1) == '\r') {
					vector.addElement(text.substring(beginIndex, i - 1));
				} else {
					vector.addElement(text.substring(beginIndex, i));
				}
				beginIndex = i + 1;
				currentLineWidth = 0;
			} else {
				int currentCharacterWidth = bitmapFont.textWidth("" + currentCharacter);
				// A punctuation mark that would start a line is moved down together with the
				// character before it: if "ABC" fits but "ABC," does not, the lines become "AB"
				// and "C,".
				if ((currentLineWidth != 0) && (currentLineWidth + currentCharacterWidth > maxWidth)) {
					// punctuation does not start a line: break one character earlier
					if (",.?:\"!;，。？：“”！；".indexOf(currentCharacter) >= 0) {
						currentCharacter = text.charAt(--i);
						currentCharacterWidth = bitmapFont.textWidth("" + currentCharacter);
					}
					vector.addElement(text.substring(beginIndex, i));
					beginIndex = i;
					currentLineWidth = currentCharacterWidth;
				} else {
					currentLineWidth += currentCharacterWidth;
				}
			}
		}

		// Adds the last line only when it has width, so trailing text after the final newline is
		// kept.
		if (currentLineWidth > 0) {
			vector.addElement(text.substring(beginIndex));
		}

		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	/**
	 * Same wrapping as wrapText, measuring with a system Font's charWidth instead of the bitmap
	 * font.
	 */
	public static String[] wrapTextFont(String text, Font font, int maxWidth) {
		if (text == null) {
			return null;
		}
		Vector vector = new Vector();
		int beginIndex = 0;
		int currentLineWidth = 0;
		int strLength = text.length();
		for (int i = 0; i < strLength; i++) {
			char currentCharacter = text.charAt(i);
			if (currentCharacter == '\n') {
				if (i > 0 && text.charAt(i - 1) == '\r') {
					vector.addElement(text.substring(beginIndex, i - 1));
				} else {
					vector.addElement(text.substring(beginIndex, i));
				}
				beginIndex = i + 1;
				currentLineWidth = 0;
			} else {
				int currentCharacterWidth = font.charWidth(currentCharacter);
				if ((currentLineWidth != 0) && (currentLineWidth + currentCharacterWidth > maxWidth)) {
					if (",.?:\"!;，。？：“”！；".indexOf(currentCharacter) >= 0) {
						currentCharacter = text.charAt(--i);
						currentCharacterWidth = font.charWidth(currentCharacter);
					}
					vector.addElement(text.substring(beginIndex, i));
					beginIndex = i;
					currentLineWidth = currentCharacterWidth;
				} else {
					currentLineWidth += currentCharacterWidth;
				}
			}
		}
		if (currentLineWidth > 0) {
			vector.addElement(text.substring(beginIndex));
		}

		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	/**
	 * False for the in-game menu, and for the shop while its buy or sell choice is open, since
	 * both are drawn as overlays.
	 */
	public boolean isOpaque() {
		switch (screenType) {
		case 0:
		case 1:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
			return true;
		case 4:
			return false;
		case 9:
			return !actionMenuOpen;
		default:
			return true;
		}
	}

	/**
	 * Rolls an equipment item. The int layout used throughout is: bits 24-31 item id, bits 20-23
	 * rarity, bits 14-19 first bonus, bits 8-13 second bonus, bits 2-7 third bonus. A total drawn
	 * from ratios[rarity][0..1] is split among the three bonuses in proportion to three random
	 * weights. The rounding remainder is shared out so the parts always add up to the total. With
	 * total 10 and equal weights each part is 3 with remainder 1, giving 3, 4, 3. rarity must be 0-5,
	 * the rows of ratios.
	 */
	public static int generateItem(byte itemID, byte rarity) {
		// Rarity 2 rolls a total of 2 to 4 points.
		int total = randomRange(ratios[rarity][0], ratios[rarity][1]);
		int a = randomRange(0, 99), b = randomRange(0, 99), c = randomRange(0, 99);
		int ra = (total * a) / (a + b + c);
		int rb = (total * b) / (a + b + c);
		int rc = (total * c) / (a + b + c);
		// Integer division can lose up to two points; they go back in so the three parts add up to
		// the total.
		int r = total - (ra + rb + rc);
		ra += (r / 3);
		rb += (r / 3);
		rc += (r / 3);
		if (r % 3 == 1) {
			rb++;
		} else if (r % 3 == 2) {
			ra++;
			rc++;
		}
		System.out.println("clr=" + rarity);
		// Each bonus is masked to 6 bits; the largest total in ratios is 16, so no bonus reaches
		// that limit.
		return
			(itemID & 0xff) << 24 |
			(rarity & 0xf) << 20 |
			(ra & 0x3f) << 14 |
			(rb & 0x3f) << 8 |
			(rc & 0x3f) << 2;
	}

	/**
	 * Looks up the item in a body slot through wornIndex. -1 or an empty entry gives colour 0
	 * here, "无" in getEquipName and 0 in getEquipId.
	 */
	private int getEquipColor(int position) {
		if (wornIndex[position] != -1 && equipSlots[wornIndex[position]] != 0)
			return getRarityColor(equipSlots[wornIndex[position]]);
		return colors[0];
	}

	/**
	 * Returns 0 for no item, which drawEquipment uses to skip the detail text.
	 */
	private int getEquipId(int position) {
		if (wornIndex[position] == -1)
			return 0;
		return equipSlots[wornIndex[position]];
	}

	private String getEquipName(int position) {
		if (wornIndex[position] != -1 && equipSlots[wornIndex[position]] != 0)
			return getItemName(equipSlots[wornIndex[position]]);
		return "无";
	}

	/**
	 * Reads in 256-byte chunks until end of stream and returns null once 100000 bytes have been
	 * read.
	 */
	public static byte[] readStream(DataInputStream dis) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int total = 0;
		byte[] tempList = new byte[256];
		int size;
		while ((size = dis.read(tempList)) != -1) {
			total += size;
			// The cap is on the running total, so a stream of exactly 100000 bytes also returns
			// null.
			if (total >= 100000) {
				return null;
			}
			baos.write(tempList, 0, size);
		}
		byte[] newData = baos.toByteArray();
		baos.close();
		return newData;
	}

	public static HttpConnection openConnection(String url) throws IOException {
		// route through the proxy, passing the real host in X-Online-Host
		String target = url;
		String originalHost = null;
		if (proxyHost != null) {
			// Searching from index 7 skips the scheme's own slashes.
			int slash = url.indexOf('/', 7);
			if (slash >= 0) {
				target = url.substring(0, 7) + proxyHost + url.substring(slash);
				originalHost = url.substring(7, slash);
			}
		}
		HttpConnection con = (HttpConnection) Connector.open(target);
		if (originalHost != null) {
			con.setRequestProperty("X-Online-Host", originalHost);
		}
		if (userAgent != null)
			con.setRequestProperty("User-Agent", userAgent);
		con.setRequestProperty("Content-Language", "en-US");
		con.setRequestProperty("Connection", "close");
		return con;
	}

	/**
	 * Weapons give attack range, strength, agility and accuracy bonuses on one line, plus the
	 * rarity percentage when description is true and the rarity is not 0. Other equipment gives
	 * defence range and three bonuses.
	 */
	public static String describeItem(int item, boolean oneLine, boolean description) {
		int itemId = (item >> 24) & 0xff;
		if (itemTypes[itemId] == 1) {
			String s = "攻+" + baseValues[itemId] + "~" + valueRanges[itemId];
			s += "力+" + ((item >> 14) & 63);
			s += "敏+" + ((item >> 8) & 63);
			s += "准+" + ((item >> 2) & 63);
			if (description) {
				int rarity = (item >> 20) & 15;
				if (rarity != 0)
					s += "愤击+" + ratios[rarity][2] + "%";
			}
			return s;
		}
		String s = "防+" + baseValues[itemId] + "~" + valueRanges[itemId];
		int bonus = (item >> 14) & 63;
		// oneLine only changes the first and third separators; the line before the second bonus
		// always breaks.
		s += (oneLine ? "  " : "\n");
		s += "体+" + bonus;
		s += "\n毅+" + ((item >> 8) & 63);
		bonus = (item >> 2) & 63;
		s += (oneLine ? "  " : "\n");
		return s + "闪+" + bonus;
	}

	/**
	 * Stackable types 4-6 keep their count in bits 16-23; every other item counts as 1.
	 */
	public static int getItemQuantity(int itemIdentifier) {
		byte itemType = itemTypes[(itemIdentifier >> 24) & 0xff];
		if (itemType != 4 && itemType != 5 && itemType != 6)
			return 1;
		return (itemIdentifier >> 16) & 0xff;
	}

	/**
	 * Equipment takes the colour of its rarity; everything else uses colours[0].
	 */
	public static int getRarityColor(int itemIdentifier) {
		byte itemType = itemTypes[(itemIdentifier >> 24) & 0xff];
		if (itemType >= 0 && itemType <= 3)
			return colors[(itemIdentifier >> 20) & 0xf];
		return colors[0];
	}

	/**
	 * Equipment descriptions get the one-line bonus text appended; potion texts are used as
	 * stored.
	 */
	public static String getItemDescription(int item) {
		int itemId = (item >> 24) & 0xff;
		byte itemType = itemTypes[itemId];
		String description = itemDescriptions[itemId];
		if (itemType >= 0 && itemType <= 3) {
			description += describeItem(item, true, true);
		}
		return description;
	}

	public static String getItemName(int itemIdentifier) {
		return itemNames[(itemIdentifier >> 24) & 0xff];
	}

	/**
	 * Equipment adds ten percent per rarity step, then everything is halved: id 3 (150) at rarity
	 * 2 gives 150 + 30 = 180, sold for 90; id 41 (20) sells for 10.
	 */
	public int getItemPrice(int item) {
		byte itemType = getItemType(item);
		int basePrice = prices[(item >> 24) & 0xff];
		if (itemType >= 0 && itemType <= 3)
			basePrice += basePrice * ((item >> 20) & 0xf) / 10;
		return basePrice / 2;
	}

	public static byte getItemType(int item) {
		return itemTypes[(item >> 24) & 0xff];
	}

	/**
	 * Computed in int and widened to long: level 9 needs 10 * 10 * 10 = 1000.
	 */
	public static long expForLevel(short currentLevel) {
		return (currentLevel + 1) * (currentLevel + 1) * (currentLevel + 1);
	}

	/**
	 * Turns a whole page per key press; scrollTop starts at 0 in showHelp and moves by
	 * visibleRowCount, so it returns to 0 exactly. BACK leaves help and drops the wrapped lines.
	 */
	public void updateAbout() {
		if (Game.instance.isPressed(UP, true) || Game.instance.isPressed(LEFT, true)) {
			if (scrollTop > 0)
				scrollTop -= visibleRowCount;
		} else if (Game.instance.isPressed(DOWN, true) || Game.instance.isPressed(RIGHT, true)) {
			if (scrollTop + visibleRowCount < helpLines.length)
				scrollTop += visibleRowCount;
		} else if (Game.instance.isPressed(BACK, true)) {
			aboutScreen = false;
			helpLines = null;
		} else {
			Game.instance.inputLock = false;
		}
	}

	/**
	 * Wraps the help or about text to the screen width and opens the view; help is stored in
	 * musicOn for the title in drawAbout.
	 */
	public void showHelp(boolean help) {
		this.musicOn = help;
		scrollTop = 0;
		// The rows that fit below the title line: height minus padding, title and rule, divided by
		// the line pitch.
		visibleRowCount = (Game.screenHeight - 4 - 4 - menuFont.getHeight() - 10 + 2) / (menuFont.getHeight() + 2);
		helpLines = wrapTextFont(help
				? "游戏简介：天生子得到神石，铸成神斧，用神斧之光照耀大地，找到地狱之门，与孤魂恶鬼展开殊死搏斗，每一层地狱的恶鬼因地狱不同而各异，天生子凭借神斧威力，以超常得勇敢和智慧，打破一层层地狱。\n天生子可通过变身神功变成鬼魂，短时间内逃避恶鬼围攻。在打败秦广王蒋、卞城王毕、平等王陆之后，集齐了3个地狱水晶，准备前往地府之心取回神石。\n\n游戏规则：这是一款离线ARPG游戏。\n\n操作说明：\n[1]键-快速补充命值\n[3]键-快速补充气值\n[5]键-确认选择，或者攻击\n[7]键-设置的技能快捷键\n[*]键-设置的技能快捷键\n[0]键-设置的技能快捷键\n[#]键-设置的技能快捷键\n[2/4/6/8]-控制人物走动，以及相关选项的选择\n[左软键]-呼出菜单或者返回\n[右软键]-确定\n[方向键]-在游戏中控制人物走动；在菜单界面中，上下键切换不同的设置项，左右键设置不同的值。\n\n技巧提示：\n1、体、力、敏、毅为基本属性，当玩家装备道具的时候，命和气增加的值会根据道具的基本值自动算出。\n2、给技能设置一快捷键后，再给技能分配上大于0的等级，就可以用该快捷键使用你选定的技能了。\n\n客服信息：\n客服电话：\n000-00000000\n客服EMAIL：\nsupport@publisher.example"
				: "示例无线代理发行\n发行商网站：\nhttp://www.publisher.example\n客服电话：\n000-00000000\n客服EMAIL：\nsupport@publisher.example\n版权所有：\n示例信息技术有限公司\n示例游戏工作室\n游戏版本：V1.1",
				menuFont, Game.screenWidth - 4 - 4);
		aboutScreen = true;
	}

	/**
	 * Starts the editor from the committed settings, so leaving with BACK discards the changes.
	 */
	public void openSettings() {
		soundFxOn = savedSoundFx;
		musicOn = savedMusic;
		vibrationOn = savedVibration;
		difficulty = savedDifficulty;
		cursorIndex = 0;
		settingsScreen = true;
	}

	/**
	 * Tests for "/<id>.pkg" among the application's resources; any failure counts as missing.
	 */
	private boolean resourceExists(final short resourceId) {
		try {
			InputStream is = getClass().getResourceAsStream("/" + resourceId + ".pkg");
			if (is == null) {
				return false;
			}
			is.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Types with no case, such as a future screen, do nothing each tick; type 12 is the pause
	 * screen handled by updateSettings.
	 */
	public void update() {
		switch (screenType) {
		case 0:
			updateLogo();
			break;
		case 1:
			updateStartMenu();
			break;
		case 3:
			updateLoader();
			break;
		case 4:
			updateMainMenu();
			break;
		case 5:
			updateStats();
			break;
		case 6:
			updateEquipment();
			break;
		case 7:
			updateSkills();
			break;
		case 8:
			updateItems();
			break;
		case 9:
			updateShop();
			break;
		case 12:
			updateSettings();
			break;
		}
	}

	/**
	 * Two stages: the buy or sell choice, then the list. BACK on the list returns to the choice,
	 * and BACK on the choice closes the shop.
	 */
	public void updateShop() {
		if (actionMenuOpen) {
			if (navigateCursor(false, 2, false))
				return;
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				if (Game.instance.isPressed(BACK, true)) {
					Game.instance.setScreen(null, true);
				}
			} else {
				// Buy lists every shop row; sell lists the packed inventory.
				actionMenuOpen = false;
				switch (selectedIndex) {
				case 0:
					buyMode = true;
					itemCount = shopItems.length;
					break;
				case 1:
					buyMode = false;
					itemCount = countItems();
					break;
				}
				selectedIndex = 0;
			}
			return;
		}
		// The list takes keys only when it has items and no message is open.
		if (itemCount != 0 && !showingAlert) {
			if (navigateList(itemCount))
				return;
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				if (Game.instance.isPressed(BACK, true)) {
					actionMenuOpen = true;
					selectedIndex = 0;
					scrollTop = 0;
				}
			} else if (buyMode) {
				buyItem();
			} else {
				sellItem();
			}
		} else if (Game.instance.isPressed(BACK, true)) {
			if (itemCount == 0) {
				// nothing to sell: back to the buy/sell choice
				actionMenuOpen = true;
				selectedIndex = 0;
				scrollTop = 0;
			} else {
				// closing a message
				showingAlert = false;
			}
		} else {
			Game.instance.inputLock = false;
		}
	}

	/**
	 * Read-only screen; FIRE, CONFIRM and BACK all close it.
	 */
	public void updateStats() {
		if (!Game.instance.isPressed(CONFIRM, true) && !Game.instance.isPressed(FIRE, true)) {
			if (Game.instance.isPressed(BACK, true)) {
				Game.instance.setScreen(null, true);
			} else {
				Game.instance.inputLock = false;
			}
		} else {
			Game.instance.setScreen(null, true);
		}
	}

	/**
	 * UP and DOWN pick a body slot; LEFT and RIGHT cycle that slot through the matching items in
	 * equipSlots, backward or forward, with an empty choice after the last. Each change takes the
	 * old item off and puts the new one on statsCopy, re-rolling Game's attack and armour values.
	 * A requirement failure leaves the slot unchanged. CONFIRM commits everything, BACK puts back
	 * the saved rolls.
	 */
	public void updateEquipment() {
		if (showingAlert) {
			if (Game.instance.isPressed(CONFIRM, true)) {
				showingAlert = false;
			} else {
				Game.instance.inputLock = false;
			}
			return;
		}
		if (navigateCursor(false, 4, false))
			return;
		// LEFT looks backward through equipSlots from the current item.
		if (Game.instance.isPressed(LEFT, true)) {
			int current = wornIndex[selectedIndex];
			// With an item worn, the search starts just before it; without one it starts from the
			// end.
			if (current != -1 && equipSlots[current] != 0) {
				int i = current - 1;
				while (i >= 0) {
					int itemId = equipSlots[i] >> 24 & 0xff;
					if (itemTypes[itemId] != selectedIndex) {
						i--;
						continue;
					}
					if (!checkRequirements(itemTypes[itemId], itemId)) {
						return;
					}
					wornIndex[selectedIndex] = i;
					applyEquipmentBonus(selectedIndex, equipSlots[current], true, statsCopy);
					applyEquipmentBonus(selectedIndex, equipSlots[i], false, statsCopy);
					break;
				}
				// No earlier matching item: the slot becomes empty.
				if (i < 0) {
					wornIndex[selectedIndex] = -1;
					applyEquipmentBonus(selectedIndex, equipSlots[current], true, statsCopy);
				}
			} else {
				// From an empty slot, the last matching item in equipSlots is worn.
				for (int i = equipSlots.length - 1; i >= 0; i--) {
					int itemId = equipSlots[i] >> 24 & 0xff;
					if (itemTypes[itemId] == selectedIndex) {
						if (!checkRequirements(itemTypes[itemId], itemId)) {
							return;
						}
						wornIndex[selectedIndex] = i;
						applyEquipmentBonus(selectedIndex, equipSlots[i], false, statsCopy);
						break;
					}
				}
			}
			// Recomputes the derived stats of statsCopy from the items now chosen.
			refreshEquipStats();
		} else if (Game.instance.isPressed(RIGHT, true)) {
			int current = wornIndex[selectedIndex];
			if (current != -1 && equipSlots[current] != 0) {
				int i = current + 1;
				while (i < equipSlots.length) {
					int itemId = equipSlots[i] >> 24 & 0xff;
					if (itemTypes[itemId] != selectedIndex) {
						i++;
						continue;
					}
					if (!checkRequirements(itemTypes[itemId], itemId)) {
						return;
					}
					wornIndex[selectedIndex] = i;
					applyEquipmentBonus(selectedIndex, equipSlots[current], true, statsCopy);
					applyEquipmentBonus(selectedIndex, equipSlots[i], false, statsCopy);
					break;
				}
				if (i >= equipSlots.length) {
					wornIndex[selectedIndex] = -1;
					applyEquipmentBonus(selectedIndex, equipSlots[current], true, statsCopy);
				}
			} else {
				for (int i = 0; i < equipSlots.length; i++) {
					int itemId = equipSlots[i] >> 24 & 0xff;
					if (itemTypes[itemId] == selectedIndex) {
						if (!checkRequirements(itemTypes[itemId], itemId)) {
							return;
						}
						wornIndex[selectedIndex] = i;
						applyEquipmentBonus(selectedIndex, equipSlots[i], false, statsCopy);
						break;
					}
				}
			}
			refreshEquipStats();
		} else {
			// Collects every non-empty entry not worn into a new 16-slot inventory, in equipSlots
			// order. More than 16 (possible with four items taken off and a full inventory) shows
			// the full-inventory message instead of committing.
			if (Game.instance.isPressed(CONFIRM, true) || Game.instance.isPressed(FIRE, true)) {
				// collect everything that is not equipped back into the inventory
				int[] items = new int[16];
				// count keeps growing past 16 so the size check can see the overflow.
				int count = 0;
				for (int i = 0; i < equipSlots.length; i++) {
					if (equipSlots[i] != 0) {
						boolean equipped = false;
						for (int j = 0; j < wornIndex.length; j++) {
							if (wornIndex[j] == i) {
								equipped = true;
								break;
							}
						}
						if (!equipped) {
							if (count < items.length) {
								items[count] = equipSlots[i];
							}
							count++;
						}
					}
				}
				// Nothing is committed while the alert is up; the player has to change the choice
				// first.
				if (count > 16) {
					showingAlert = true;
					return;
				}
				// Commits the preview stats, the worn items and the new inventory, then recomputes
				// the derived stats from the committed equipment.
				System.arraycopy(statsCopy, 0, Game.stats, 0, Game.stats.length);
				for (int i = 0; i < 4; i++) {
					Game.equipment[i] = wornIndex[i] == -1 ? 0 : equipSlots[wornIndex[i]];
				}
				Game.inventory = items;
				recalculateStats(Game.stats, Game.equipment, Game.level);
				Game.instance.setScreen(null, true);
				return;
			}
			// Only statsCopy was changed, so restoring the rolls is all that is needed to leave
			// things as they were.
			if (Game.instance.isPressed(BACK, true)) {
				Game.weaponAttack = weaponAttackCopy;
				Game.armorBonus = armorBonusCopy;
				Game.instance.setScreen(null, true);
			} else {
				Game.instance.inputLock = false;
			}
		}
	}

	/**
	 * Order of handling: action menu first, then the result dialog, then the empty list, then the
	 * list itself. Confirming an action closes the menu before use or discard runs.
	 */
	public void updateItems() {
		if (actionMenuOpen) {
			if (Game.instance.isPressed(UP, true)) {
				submenuIndex--;
				if (submenuIndex < 0) {
					submenuIndex = 1;
				}
			} else if (Game.instance.isPressed(DOWN, true)) {
				submenuIndex++;
				if (submenuIndex >= 2) {
					submenuIndex = 0;
				}
			} else if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				if (Game.instance.isPressed(BACK, true)) {
					actionMenuOpen = false;
				}
			} else {
				actionMenuOpen = false;
				switch (submenuIndex) {
				case 0:
					useItem();
					break;
				case 1:
					removeItem();
					break;
				}
			}
			return;
		}
		// The result dialog takes only FIRE or CONFIRM and resets both texts, which also clears
		// messages checkRequirements appended.
		if (resultShown) {
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				Game.instance.inputLock = false;
			} else {
				alertDetail = "";
				alertTitle = "";
				resultShown = false;
			}
			return;
		}
		// With nothing to show, only BACK works.
		if (itemCount == 0) {
			if (Game.instance.isPressed(BACK, true)) {
				Game.instance.setScreen(null, true);
			} else {
				Game.instance.inputLock = false;
			}
		} else {
			if (navigateList(itemCount))
				return;
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				if (Game.instance.isPressed(BACK, true)) {
					Game.instance.setScreen(null, true);
				}
			} else {
				// The action menu always opens on its first entry.
				actionMenuOpen = true;
				submenuIndex = 0;
			}
		}
	}

	/**
	 * Three modes besides the empty list: an alert, the point panel, and the list where LEFT and
	 * RIGHT pick a key per skill. Confirming the list checks that each key is used once and that
	 * the level allows each skill, stores the choices as pending, and opens the panel for each
	 * changed key in the order 7, *, 0, #; with no changed key the bindings are saved at once.
	 */
	public void updateSkills() {
		if (skillIds.length == 0) {
			if (Game.instance.isPressed(BACK, true)) {
				Game.instance.setScreen(null, true);
			} else {
				Game.instance.inputLock = false;
			}
		} else if (showingAlert) {
			if (Game.instance.isPressed(CONFIRM, true)) {
				alertTitle = "";
				alertDetail = "";
				showingAlert = false;
			} else {
				Game.instance.inputLock = false;
			}
		} else if (allocatingSkill) {
			// Confirming the panel settles the first waiting key: it is bound if the skill has at
			// least level 1, otherwise it and its pending value are cleared. Then the next waiting
			// key gets the panel, or everything is committed.
			if (Game.instance.isPressed(CONFIRM, true) || Game.instance.isPressed(FIRE, true)) {
				// accept the hotkey unless the skill has no level
				if (hotkey7Slot != pendingSlot7 && pendingSlot7 >= 0) {
					// skillLevels is indexed by skill id, and selectedIndex holds the skill id in
					// this mode.
					if (skillLevels[selectedIndex] < 1) {
						pendingSlot7 = -1;
						hotkey7Slot = -1;
					} else {
						hotkey7Slot = pendingSlot7;
					}
				} else if (hotkeyStarSlot != pendingSlotStar && pendingSlotStar >= 0) {
					if (skillLevels[selectedIndex] < 1) {
						pendingSlotStar = -1;
						hotkeyStarSlot = -1;
					} else {
						hotkeyStarSlot = pendingSlotStar;
					}
				} else if (hotkey0Slot != pendingSlot0 && pendingSlot0 >= 0) {
					if (skillLevels[selectedIndex] < 1) {
						pendingSlot0 = -1;
						hotkey0Slot = -1;
					} else {
						hotkey0Slot = pendingSlot0;
					}
				} else if (hotkeyHashSlot != pendingSlotHash && pendingSlotHash >= 0) {
					if (skillLevels[selectedIndex] < 1) {
						pendingSlotHash = -1;
						hotkeyHashSlot = -1;
					} else {
						hotkeyHashSlot = pendingSlotHash;
					}
				}
				// go on with the next pending hotkey, or commit
				if (hotkey7Slot != pendingSlot7 && pendingSlot7 >= 0) {
					selectedIndex = pendingSlot7;
				} else if (hotkeyStarSlot != pendingSlotStar && pendingSlotStar >= 0) {
					selectedIndex = pendingSlotStar;
				} else if (hotkey0Slot != pendingSlot0 && pendingSlot0 >= 0) {
					selectedIndex = pendingSlot0;
				} else if (hotkeyHashSlot != pendingSlotHash && pendingSlotHash >= 0) {
					selectedIndex = pendingSlotHash;
				} else {
					// No key is waiting: points and levels are copied to Game and the screen
					// closes.
					Game.totalSkillPoints = skillPoints;
					System.arraycopy(skillLevels, 0, Game.skills, 0, skillLevels.length);
					allocatingSkill = false;
					selectedIndex = 0;
					Game.instance.setScreen(null, true);
				}
				return;
			}
			// LEFT gives a point back and RIGHT spends one; a level stays within 0 to 10 and the
			// unspent points never exceed Game.totalSkillPoints.
			if (Game.instance.isPressed(LEFT, true)) {
				if (skillPoints + 1 <= Game.totalSkillPoints && skillLevels[selectedIndex] - 1 >= 0) {
					skillPoints++;
					skillLevels[selectedIndex]--;
				}
			} else if (Game.instance.isPressed(RIGHT, true)) {
				if (skillPoints - 1 >= 0 && skillLevels[selectedIndex] + 1 <= 10) {
					skillPoints--;
					skillLevels[selectedIndex]++;
				}
			} else if (Game.instance.isPressed(BACK, true)) {
				allocatingSkill = false;
			} else {
				Game.instance.inputLock = false;
			}
		} else {
			if (navigateList(skillIds.length))
				return;
			if (Game.instance.isPressed(LEFT, true)) {
				// Cycles the row's key code through 0 to 4 in either direction; the byte wraps
				// from -1 to 4 and from 5 to 0.
				hotkeySlots[selectedIndex]--;
				if (hotkeySlots[selectedIndex] == -1)
					hotkeySlots[selectedIndex] = 4;
			} else if (Game.instance.isPressed(RIGHT, true)) {
				hotkeySlots[selectedIndex]++;
				if (hotkeySlots[selectedIndex] == 5)
					hotkeySlots[selectedIndex] = 0;
			} else {
				if (Game.instance.isPressed(CONFIRM, true) || Game.instance.isPressed(FIRE, true)) {
					// Each trying variable holds the skill id bound to that key, or -1 for none.
					int tryingSlot7 = -1;
					int tryingSlotStar = -1;
					int tryingSlot0 = -1;
					int tryingSlotHash = -1;
					// The first duplicate key or level shortfall stops the scan and shows its
					// alert; nothing is stored then.
					for (int i = 0; i < hotkeySlots.length; ++i) {
						if (hotkeySlots[i] == 1) {
							if (tryingSlot7 != -1) {
								showingAlert = true;
								alertTitle = "热键7冲突";
								alertDetail = "有重复热键，请检查。";
								break;
							}
							if (Game.level < skillRequiredLevels[skillIds[i]]) {
								alertTitle = skillNames[skillIds[i]] + "设置";
								alertDetail = "等级不够，请检查。";
								showingAlert = true;
								break;
							}
							tryingSlot7 = skillIds[i];
						} else if (hotkeySlots[i] == 2) {
							if (tryingSlotStar != -1) {
								showingAlert = true;
								alertTitle = "热键*冲突";
								alertDetail = "有重复热键，请检查。";
								break;
							}
							if (Game.level < skillRequiredLevels[skillIds[i]]) {
								alertTitle = skillNames[skillIds[i]] + "设置";
								alertDetail = "等级不够，请检查。";
								showingAlert = true;
								break;
							}
							tryingSlotStar = skillIds[i];
						} else if (hotkeySlots[i] == 3) {
							if (tryingSlot0 != -1) {
								alertTitle = "热键0冲突";
								alertDetail = "有重复热键，请检查。";
								showingAlert = true;
								break;
							}
							if (Game.level < skillRequiredLevels[skillIds[i]]) {
								alertTitle = skillNames[skillIds[i]] + "设置";
								alertDetail = "等级不够，请检查。";
								showingAlert = true;
								break;
							}
							tryingSlot0 = skillIds[i];
						} else if (hotkeySlots[i] == 4) {
							if (tryingSlotHash != -1) {
								alertTitle = "热键#冲突";
								alertDetail = "有重复热键，请检查。";
								showingAlert = true;
								break;
							}
							if (Game.level < skillRequiredLevels[skillIds[i]]) {
								alertTitle = skillNames[skillIds[i]] + "设置";
								alertDetail = "等级不够，请检查。";
								showingAlert = true;
								break;
							}
							tryingSlotHash = skillIds[i];
						}
					}
					if (!showingAlert) {
						// store what the player tried to set
						pendingSlot7 = (byte) tryingSlot7;
						pendingSlotStar = (byte) tryingSlotStar;
						pendingSlot0 = (byte) tryingSlot0;
						pendingSlotHash = (byte) tryingSlotHash;
						// a changed hotkey lets the player allocate points first
						if (hotkey7Slot != pendingSlot7 && pendingSlot7 >= 0) {
							selectedIndex = pendingSlot7;
							allocatingSkill = true;
							return;
						}
						if (hotkeyStarSlot != pendingSlotStar && pendingSlotStar >= 0) {
							selectedIndex = pendingSlotStar;
							allocatingSkill = true;
							return;
						}
						if (hotkey0Slot != pendingSlot0 && pendingSlot0 >= 0) {
							selectedIndex = pendingSlot0;
							allocatingSkill = true;
							return;
						}
						if (hotkeyHashSlot != pendingSlotHash && pendingSlotHash >= 0) {
							selectedIndex = pendingSlotHash;
							allocatingSkill = true;
							return;
						}
						// No key changed: the choices are stored at once. If the selected row has
						// no key the screen closes, otherwise the panel opens for that row.
						hotkey7Slot = (byte) tryingSlot7;
						hotkeyStarSlot = (byte) tryingSlotStar;
						hotkey0Slot = (byte) tryingSlot0;
						hotkeyHashSlot = (byte) tryingSlotHash;
						if (hotkeySlots[selectedIndex] == 0) {
							allocatingSkill = false;
							Game.instance.setScreen(null, true);
							return;
						}
						allocatingSkill = true;
					}
					return;
				}
				if (Game.instance.isPressed(BACK, true)) {
					Game.instance.setScreen(null, true);
				} else {
					Game.instance.inputLock = false;
				}
			}
		}
	}

	/**
	 * Keys are ignored while the menu slides in. openSubmenu sets submenuOpened, so the next update
	 * of this menu after a submenu closes the menu itself.
	 */
	public void updateMainMenu() {
		if (slidingIn) {
			game.inputLock = true;
			return;
		}
		if (settingsScreen) {
			updateGameSettings();
			return;
		}
		if (aboutScreen) {
			updateAbout();
			return;
		}
		if (quitConfirm) {
			cancelExit();
			return;
		}
		if (submenuOpened) {
			game.setScreen(null, true);
			return;
		}
		// UP and LEFT move back, DOWN and RIGHT forward; wrapping past either end restarts the
		// slide so the other page comes in.
		if (game.isPressed(UP, true)) {
			--selectedIndex;
			if (selectedIndex < 0) {
				slidingIn = true;
				selectedIndex = menuTitles.length - 1;
			}
		} else if (game.isPressed(DOWN, true)) {
			++selectedIndex;
			if (selectedIndex >= menuTitles.length) {
				slidingIn = true;
				selectedIndex = 0;
			}
		} else if (game.isPressed(LEFT, true)) {
			--selectedIndex;
			if (selectedIndex < 0) {
				slidingIn = true;
				selectedIndex = menuTitles.length - 1;
			}
		} else if (game.isPressed(RIGHT, true)) {
			++selectedIndex;
			if (selectedIndex >= menuTitles.length) {
				slidingIn = true;
				selectedIndex = 0;
			}
		} else if (!game.isPressed(FIRE, true) && !game.isPressed(CONFIRM, true)) {
			if (game.isPressed(BACK, true)) {
				game.setScreen(null, true);
			} else {
				game.inputLock = true;
			}
		} else {
			openSubmenu(selectedIndex);
		}
	}

	/**
	 * Starts the loading thread on the first tick; later ticks handle the failure message, and
	 * BACK during a download cancels by dropping loaderThread and returning to the start menu.
	 */
	public void updateLoader() {
		if (loaderThread == null) {
			loaderThread = new Thread(this);
			loaderThread.start();
		}
		// After a failure, FIRE or CONFIRM leaves for the start menu; other ticks pass the saving
		// flag to inputLock once.
		if (showingAlert) {
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				Game.instance.inputLock = saving;
				saving = false;
			} else {
				loaderThread = null;
				Game.instance.clearState();
				Game.instance.setScreen(new GameScreen((byte) 1), true);
			}
		} else if (loadState == 0 && Game.instance.isPressed(BACK, true)) {
			// Nulling loaderThread makes run() and loadGameData stop at their next thread check.
			loaderThread = null;
			Game.instance.clearState();
			Game.instance.setScreen(new GameScreen((byte) 1), true);
			savedMusic = soundFxOn;
			Game.instance.playMusic(0, 0);
		} else {
			Game.instance.inputLock = saving;
			saving = false;
		}
	}

	/**
	 * Timed phases since construction: after 2000 ms the second logo, after 3800 ms the prompt
	 * image. drawLogo sets phase 3; this then sets the start menu, loads the common package and
	 * world, and starts the music. A failure to load is ignored.
	 */
	public void updateLogo() {
		if (System.currentTimeMillis() - startTime > 2000L && splashPhase == 0) {
			try {
				logoImage = Image.createImage("/logo2.png");
			} catch (Exception e) {
			}
			splashPhase = 1;
			return;
		}
		// Clears the old image and collects before loading the prompt image, so two images are not
		// held at once.
		if (System.currentTimeMillis() - startTime > 3800L && splashPhase == 1) {
			splashPhase = 2;
			try {
				logoImage = null;
				System.gc();
				logoImage = Image.createImage("/press5.png");
			} catch (Exception e) {
			}
			return;
		}
		if (splashPhase != 3)
			return;
		if (splashPhase == 3) {
			game.setScreen(new GameScreen((byte) 1), true);
			try {
				Game.instance.loadPackage("/2000.pkg");
				Game.instance.initWorld();
			} catch (IOException e) {
			}
			Game.instance.playMusic(0, 0);
		}
	}

	/**
	 * Overlays are handled before the menu itself. The confirm dialogs act over two ticks:
	 * confirming sets clearing, drawSplash shows the working message for a frame, and the next
	 * update does the work.
	 */
	public void updateStartMenu() {
		if (settingsScreen) {
			updateGameSettings();
			return;
		}
		if (aboutScreen) {
			updateAbout();
			return;
		}
		if (startConfirm) {
			// Confirmed on the previous tick: the new game is started and the loader opens.
			if (clearing) {
				clearing = false;
				startConfirm = false;
				Game.newGame();
				game.setScreen(new GameScreen((byte) 3), true);
			}
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				if (game.isPressed(BACK, true)) {
					startConfirm = false;
				} else {
					Game.instance.inputLock = false;
				}
			} else {
				// Wait one tick so the deleting message is drawn before the work starts.
				clearing = true;
			}
			return;
		}
		if (noSaveData) {
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				Game.instance.inputLock = false;
			} else {
				noSaveData = false;
			}
			return;
		}
		if (clearDataConfirm) {
			if (clearing) {
				clearing = false;
				clearDataConfirm = false;
				// Deletes record 2 and three record stores; a store that does not exist throws and
				// is skipped.
				Game.deleteRecord((byte) 2);
				try {
					RecordStore.deleteRecordStore(Game.recordStoreName);
				} catch (Exception e) {
				}
				try {
					RecordStore.deleteRecordStore("dir");
				} catch (Exception e) {
				}
				try {
					RecordStore.deleteRecordStore("file");
				} catch (Exception e) {
				}
			}
			if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
				if (game.isPressed(BACK, true)) {
					clearDataConfirm = false;
				} else {
					Game.instance.inputLock = false;
				}
			} else {
				clearing = true;
			}
			return;
		}
		if (navigateCursor(true, mainMenuItems.length, false))
			return;
		if (!game.isPressed(FIRE, true) && !game.isPressed(CONFIRM, true)) {
			// holding key 21 long enough offers to clear the downloaded data
			if (game.isPressed(21, false)) {
				// idleTicks is not reset when the key is let go, so held ticks add up across
				// presses until they pass 50.
				idleTicks++;
				if (idleTicks > 50) {
					idleTicks = 0;
					clearDataConfirm = true;
				}
			} else {
				game.inputLock = false;
			}
		} else {
			// Selected entries: 0 new game, asking first if record 1 holds a save; 1 continue,
			// refused without one; 2 settings; 3 help; 4 about; 5 quit.
			switch (selectedIndex) {
			case 0:
				if (Game.readRecord((byte) 1) != null) {
					startConfirm = true;
					break;
				}
				Game.newGame();
				game.setScreen(new GameScreen((byte) 3), true);
				break;
			case 1:
				if (Game.readRecord((byte) 1) == null) {
					noSaveData = true;
					break;
				}
				game.setScreen(new GameScreen((byte) 3), true);
				break;
			case 2:
				openSettings();
				break;
			case 3:
				showHelp(true);
				break;
			case 4:
				showHelp(false);
				break;
			// Quit stops the music and clears the application's game thread reference.
			case 5:
				Game.instance.stopMusic(0);
				MainMIDlet.instance.gameThread = null;
				break;
			}
		}
	}

	/**
	 * The pause screen's update: FIRE or CONFIRM closes it and clears the paused flag.
	 */
	public void updateSettings() {
		if (Game.instance.isPressed(FIRE, true) || Game.instance.isPressed(CONFIRM, true)) {
			Game.instance.setScreen(null, true);
			MainMIDlet.paused = false;
		}
	}

	/**
	 * Fills black borders on all four sides, each amount / 512 of the screen: amount 50 on a
	 * 176-pixel-wide screen gives 17 pixels per side, 250 gives 85.
	 */
	private static void drawFade(Graphics g, int value) {
		int amount = value >> 24 & 0xff;
		// The amount is read from the top byte of value, where drawCommands shifts it.
		int sideWidth = Game.screenWidth * amount / 512;
		int sideHeight = Game.screenHeight * amount / 512;
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, sideHeight);
		g.fillRect(0, Game.screenHeight - sideHeight, Game.screenWidth, sideHeight);
		g.fillRect(0, 0, sideWidth, Game.screenHeight);
		g.fillRect(Game.screenWidth - sideWidth, 0, sideWidth, Game.screenHeight);
	}

	/**
	 * Paints the first command and, for the paged text types, writes back the next page start that
	 * drawTextBox returned, which processCommands uses when the player confirms.
	 */
	public static void drawCommands(Graphics g) {
		if (commandQueue.size() == 0)
			return;
		Object[] command = (Object[]) commandQueue.elementAt(0);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		switch ((Byte) command[0]) {
		case 1:
			{
				// Speaker dialogs sit at the bottom with 24 pixels kept free on the speaker's side
				// for the portrait.
				byte speaker = (Byte) command[1];
				byte side = (Byte) command[3];
				int state = (Integer) command[4];
				// At least menuHeight tall, lineCount lines per page, starting at the page held in
				// bits 24-31 of the state.
				int result = drawTextBox(g, null, (String) command[2], true, false, side == 0 ? 24 : 0,
						side == 0 ? 0 : 24, menuHeight, state >> 24, lineCount);
				// Keeps the other state bits and replaces bits 16-23 with the next page start, or
				// 0 when this is the last page.
				command[4] = new Integer(state & ~0xff0000 | result & 0xff0000);
				int y = result & 0xffff;
				int index = speaker & 0xff;
				// The portrait is drawn 5 pixels above the top edge of the box.
				y -= 5;
				// Indices under 51 are sprites and the rest are objects, the same split
				// processCommands uses for focus.
				if (index < 51) {
					Sprite sprite = Game.instance.sprites[speaker & 0xff];
					if (index != 0 && sprite != null) {
						sprite.setSpeaking(true);
					}
					if (sprite != null) {
						int x;
						if (side == 0) {
							x = 3;
						} else {
							x = Game.screenWidth - 3 - sprite.getSpriteWidth();
						}
						// Kind 0 and kind 1 speakers use fixed frames 5 and 15; other kinds show
						// their current animation frame.
						if (sprite.kind == 0) {
							sprite.sheet.drawFrame(g, 5, x, y);
						} else if (sprite.kind == 1) {
							sprite.sheet.drawFrame(g, 15, x, y);
						} else {
							sprite.sheet.drawFrame(g, sprite.frames[sprite.frameIndex], x, y);
						}
					}
				} else {
					// Object entries are byte arrays; byte 2 is the frame drawn and byte 8 the
					// width used for right-side placement.
					byte[] object = Game.instance.objects[index];
					if (object != null) {
						int x;
						if (side == 0) {
							x = 3;
						} else {
							x = Game.screenWidth - 3 - object[8];
						}
						Game.instance.objectSprites.drawFrame(g, object[2], x, y);
					}
				}
				drawSoftKeys(g, "确定", null);
			} break;
		case 2:
			{
				int state = (Integer) command[3];
				// Plain messages are centred and sized to their text, with visibleRows lines per
				// page.
				int result = drawTextBox(g, null, (String) command[1], false, true, 0, 0, 0, state >> 24, visibleRows);
				command[3] = new Integer(state & ~0xff0000 | result & 0xff0000);
				drawSoftKeys(g, "确定", null);
			} break;
		case 6:
			g.setColor(0);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			drawDialog(g, "请稍候", "正在载入...", false);
			break;
		case 8:
			{
				int state = (Integer) command[3];
				int result = drawTextBox(g, null, (String) command[1], false, true, 0, 0, 0, state >> 24, visibleRows);
				command[3] = new Integer(state & ~0xff0000 | result & 0xff0000);
				// The page soft key appears only when more pages remain; the last page is closed
				// by the number keys.
				if ((result & 0xff0000) != 0) {
					drawSoftKeys(g, "翻页", null);
				}
			} break;
		case 9:
			// Alternates black and white each tick by the frame's parity.
			if (((Integer) command[1]).intValue() % 2 == 0) {
				g.setColor(0);
			} else {
				g.setColor(0xffffff);
			}
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			break;
		case 11:
			{
				boolean fadeIn = (Boolean) command[1];
				int frame = (Integer) command[2];
				// Fade in draws amounts 50, 100 ... 250 for frames 0 to 4; fade out draws 250 down
				// to 50.
				if (fadeIn) {
					drawFade(g, 50 * (frame + 1) << 24);
					break;
				}
				drawFade(g, 50 * (5 - frame) << 24);
			} break;
		default:
		}
	}

	/**
	 * Package layout: "RPG", a status byte, the total length as an int and two skipped shorts. A
	 * non-zero status carries an error text that is shown. Then the length must match, the
	 * checksum must be 0, and there follow a length-prefixed block for resourceBytes, a skipped
	 * short, a page count, that many names, and that many length-prefixed pages. Every read
	 * failure becomes the bad-format message.
	 */
	private void parseResource(byte[] data, short resourceId) throws Exception {
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			// package signature "RPG"
			if (data[0] == 82 && data[1] == 80 && data[2] == 71) {
				stream.skip(3L);
				// A non-zero status is reported before the length or checksum are checked.
				byte status = stream.readByte();
				int length = stream.readInt();
				stream.readShort();
				stream.readShort();
				if (status != 0) {
					throw new Exception(stream.readUTF());
				}
				// The length field counts the whole package, header included.
				if (data.length != length) {
					throw new IOException();
				}
				if (checksum(data) != 0) {
					throw new IOException();
				}
				// Lengths are unsigned shorts, so a block can hold up to 65535 bytes.
				resourceBytes = new byte[stream.readShort() & 0xffff];
				stream.readFully(resourceBytes);
				int saveIndex = -1;
				Vector names = new Vector();
				stream.readShort();
				short count = stream.readShort();
				for (int i = 0; i < count; i++) {
					String name = stream.readUTF();
					names.addElement(name);
					// A page named save is taken out of the page list and installed as the save
					// data; without one, Game.createSaveData builds the save for this resource.
					if (name.equals("save")) {
						saveIndex = i;
					}
				}
				Vector pages = new Vector();
				for (int i = 0; i < count; i++) {
					byte[] page = new byte[stream.readShort() & 0xffff];
					stream.readFully(page);
					pages.addElement(page);
				}
				if (saveIndex != -1) {
					saveBytes = (byte[]) pages.elementAt(saveIndex);
					names.removeElementAt(saveIndex);
					pages.removeElementAt(saveIndex);
				} else {
					saveBytes = Game.createSaveData(resourceId);
				}
				pageNames = new String[names.size()];
				pageData = new Object[pages.size()];
				names.copyInto(pageNames);
				pages.copyInto(pageData);
				return;
			}
			// Data without the RPG signature also ends as the bad-format message.
			throw new IOException();
		} catch (IOException e) {
			throw new Exception("地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！");
		}
	}

	/**
	 * Prints the heap in use after a collection, under the given label.
	 */
	public static void logMemory(String label) {
		System.gc();
		System.out.println(label + ": " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
	}

	/**
	 * Sets submenuOpened for every entry, so once the opened screen or overlay is gone,
	 * updateMainMenu's next tick closes this menu. The settings, about and quit overlays are
	 * checked in updateMainMenu before submenuOpened, so they keep working first.
	 */
	private void openSubmenu(int index) {
		submenuOpened = true;
		switch (index) {
		case 0:
			this.game.setScreen(new GameScreen((byte) 5), true);
			break;
		case 1:
			this.game.setScreen(new GameScreen((byte) 6), true);
			break;
		case 2:
			this.game.setScreen(new GameScreen((byte) 7), true);
			break;
		case 3:
			this.game.setScreen(new GameScreen((byte) 8), true);
			break;
		case 4:
			{
				// Saves at once and queues a message with duration -1, which waits for a key.
				boolean saved = Game.instance.writeSave();
				enqueueCommand(new Object[] {
					new Byte((byte) 2),
					saved ? "游戏保存成功" : "存盘失败，存储空间可能不足。",
					new Byte((byte) -1)});
			} break;
		case 5:
			Game.instance.advance();
			openSettings();
			break;
		case 6:
			Game.instance.advance();
			showHelp(true);
			break;
		case 7:
			quitConfirm = true;
			break;
		}
	}

	/**
	 * Returns a value from min to max inclusive: nextInt % n lies in -(n-1) .. n-1 and is made
	 * positive, so randomRange(3, 6) gives 3 to 6. max must be at least min.
	 */
	public static int randomRange(int min, int max) {
		int offset = random.nextInt() % (max - min + 1);
		if (offset < 0) {
			offset = -offset;
		}
		return min + offset;
	}

	// compacts the inventory and returns the number of items in it
	public static int countItems() {
		int count = 0;
		int gaps = 0;
		// Moves each filled slot down by the number of empty slots seen before it: [A, 0, B, 0, C]
		// becomes [A, B, C, 0, 0] and returns 3.
		for (int i = 0; i < Game.inventory.length; i++) {
			if (Game.inventory[i] != 0) {
				count++;
				if (gaps != 0) {
					Game.inventory[i - gaps] = Game.inventory[i];
					Game.inventory[i] = 0;
				}
			} else {
				gaps++;
			}
		}
		return count;
	}

	/**
	 * Loader thread body. With musicOn set by prepareHelp, it reloads the current map from the
	 * bundled common package and starts the game. Otherwise it checks the saved map's package
	 * against the installed one and downloads and installs it when they differ, then completes the
	 * load. Only the thread still in loaderThread restores the music setting, calls finishLoad and
	 * plays music; the screen closes only on success.
	 */
	public void run() {
		try {
			this.loadState = 2;
			Game.instance.stopMusic(0);
			// The music setting is parked in soundFxOn and switched off while loading; the finally
			// block puts it back.
			soundFxOn = savedMusic;
			savedMusic = false;
			if (musicOn) {
				Game.instance.releaseMap();
				System.gc();
				Game.instance.loadPackage("/2000.pkg");
				Game.instance.loadCommonData();
				Game.instance.scriptIndex = 0;
				// The low four bits of the save header pick the map inside the package.
				Game.instance.loadMap(Game.saveHeader & 0xf);
				if (!Game.instance.restoreScript()) {
					Game.instance.startScript(Game.instance.startScriptId);
				}
				Game.cache.clear();
				System.gc();
				Game.instance.setFocus(Game.instance.sprites[0], true);
				Game.instance.startGame();
			} else {
				// The package id is in bits 4-15 of the save header; the installed one is the
				// first short of the stored map header, -1 when there is none.
				Game.instance.prepareLoad();
				short mapId = (short) (Game.saveHeader >> 4 & 0xfff);
				byte[] header = Game.readMapHeader();
				short installedId = header == null ? (short) -1 : Game.readShort(header, 0);
				// A false result from loadGameData means the failure message is already set.
				if (mapId != installedId && !loadGameData(mapId, installedId, Game.readRecord((byte) 2))) {
					return;
				}
				// Stops without closing the screen if the load was cancelled while it ran.
				if (loaderThread != Thread.currentThread()) {
					return;
				}
				this.loadState = 2;
				saving = true;
				Game.instance.completeLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorText = "载入数据错误！";
			showingAlert = true;
			saving = true;
			return;
		} finally {
			// A cancelled thread skips this, leaving settings and music to the code that cancelled
			// it.
			if (loaderThread == Thread.currentThread()) {
				savedMusic = soundFxOn;
				Game.finishLoad();
				Game.instance.playMusic(0, 0);
			}
		}
		// Reached only after success, since errors and cancellation return first.
		Game.instance.setScreen(null, true);
	}

	/**
	 * Copies the command and appends an Integer state of 0 as its last element, so every command
	 * has a state slot for processCommands and drawCommands to rewrite.
	 */
	public static void enqueueCommand(Object[] command) {
		Object[] entry = new Object[command.length + 1];
		System.arraycopy(command, 0, entry, 0, command.length);
		entry[command.length] = new Integer(0);
		commandQueue.addElement(entry);
		Game.instance.advance();
	}

	/**
	 * Equipment rows are removed, stacks lose one, and the gold paid is half the base price; types
	 * other than 0-6 are not removed but still pay.
	 */
	private void sellItem() {
		int item = Game.inventory[selectedIndex];
		byte itemType = getItemType(item);
		int price = getItemPrice(item);
		if (itemType >= 0 && itemType <= 3) {
			removeItem();
		} else if (itemType == 4 || itemType == 5 || itemType == 6) {
			int quantity = getItemQuantity(item);
			if (quantity > 1) {
				Game.inventory[selectedIndex] = setItemQuantity(item, quantity - 1);
			} else {
				removeItem();
			}
		}
		// Gold is added after the item is gone, using the price read before removal.
		Game.gold += price;
	}

	/**
	 * Keeps the id byte, clears bits 0-23 and puts the count in bits 16-23; id 41 with count 5
	 * gives 0x29050000. Rarity and bonuses are lost, so it suits only stackable items.
	 */
	public static int setItemQuantity(int item, int quantity) {
		return item & ~0xffffff | quantity << 16;
	}

	/**
	 * Marks a loader built for a move inside the same package, so run() reloads the map instead of
	 * checking for a download.
	 */
	public void prepareHelp() {
		musicOn = true;
		loadState = 2;
	}

	/**
	 * LEFT and RIGHT change the selected setting; on and off settings flip, difficulty cycles 0 to
	 * 3. Confirm commits, starts or stops the music and calls finishLoad; BACK closes without
	 * saving.
	 */
	public void updateGameSettings() {
		if (navigateCursor(false, 1, true))
			return;
		if (Game.instance.isPressed(LEFT, true)) {
			switch (settingTypes[cursorIndex]) {
			case 0:
				musicOn = !musicOn;
				break;
			case 1:
				soundFxOn = !soundFxOn;
				break;
			case 2:
				vibrationOn = !vibrationOn;
				break;
			// Difficulty wraps from 0 down to 3.
			case 3:
				difficulty--;
				if (difficulty < 0) {
					difficulty = 3;
				}
				break;
			}
		} else if (Game.instance.isPressed(RIGHT, true)) {
			switch (settingTypes[cursorIndex]) {
			case 0:
				musicOn = !musicOn;
				break;
			case 1:
				soundFxOn = !soundFxOn;
				break;
			case 2:
				vibrationOn = !vibrationOn;
				break;
			case 3:
				difficulty++;
				if (difficulty > 3) {
					difficulty = 0;
				}
				break;
			}
		} else if (!Game.instance.isPressed(FIRE, true) && !Game.instance.isPressed(CONFIRM, true)) {
			if (Game.instance.isPressed(BACK, true)) {
				settingsScreen = false;
			} else {
				Game.instance.inputLock = false;
			}
		} else {
			savedMusic = musicOn;
			if (savedMusic) {
				Game.instance.playMusic(0, 0);
			} else {
				Game.instance.stopMusic(0);
			}
			savedSoundFx = soundFxOn;
			savedVibration = vibrationOn;
			savedDifficulty = difficulty;
			Game.finishLoad();
			settingsScreen = false;
		}
	}

	/**
	 * Builds the four worn items, 0 for an empty slot, and recomputes the preview's derived stats
	 * from them.
	 */
	private void refreshEquipStats() {
		int[] slots = new int[4];
		for (int i = 0; i < 4; i++) {
			if (wornIndex[i] == -1) {
				slots[i] = 0;
			} else {
				slots[i] = equipSlots[wornIndex[i]];
			}
		}
		recalculateStats(statsCopy, slots, Game.level);
	}

	/**
	 * Equipment goes into its slot: the previously worn item takes the inventory row, or the row
	 * is removed if nothing was worn. The report compares stats before and after, each with the
	 * rolled attack and armour values added. Potions are consumed and their gain reported. A
	 * requirement failure only shows why.
	 */
	private void useItem() {
		int item = Game.inventory[selectedIndex];
		byte itemType = getItemType(item);
		// Item types 0-3 are both equipment kinds and body slot numbers.
		if (itemType >= 0 && itemType <= 3) {
			if (!checkRequirements(itemType, item >> 24 & 0xff)) {
				alertTitle = getItemName(item) + "未能装备";
				alertDetail = alertDetail + "\n请认真查看\"需求\"！";
				resultShown = true;
				return;
			}
			// The new item is written into Game.equipment before the stats are recalculated from
			// it.
			int previous = Game.equipment[itemType];
			Game.equipment[itemType] = item;
			short[] stats = new short[Game.stats.length];
			System.arraycopy(Game.stats, 0, stats, 0, Game.stats.length);
			// The old array, replaced below, becomes the baseline with the bonuses worn until now.
			Game.stats[6] += Game.weaponAttack;
			Game.stats[7] += Game.armorBonus[0] + Game.armorBonus[1] + Game.armorBonus[2];
			// Swapping puts the old item into the row the new one came from, so the list keeps its
			// length.
			if (previous != 0) {
				applyEquipmentBonus(itemType, previous, true, stats);
				Game.inventory[selectedIndex] = previous;
			} else {
				removeItem();
			}
			applyEquipmentBonus(itemType, item, false, stats);
			recalculateStats(stats, Game.equipment, Game.level);
			// Lists every stat that changed as a signed difference, or the no-change text when
			// none did.
			StringBuffer changes = new StringBuffer();
			for (int i = 0; i < stats.length; i++) {
				if (i == 6) {
					stats[i] += Game.weaponAttack;
				}
				if (i == 7) {
					stats[i] += Game.armorBonus[0] + Game.armorBonus[1] + Game.armorBonus[2];
				}
				// Game.stats still holds the old array with the old rolls added, so the comparison
				// covers the random values too.
				if (Game.stats[i] < stats[i]) {
					changes.append(attributeNames[i] + " +" + (stats[i] - Game.stats[i]) + "，");
				} else if (Game.stats[i] > stats[i]) {
					changes.append(attributeNames[i] + " " + (stats[i] - Game.stats[i]) + "，");
				}
			}
			if (changes.length() > 0) {
				changes.deleteCharAt(changes.length() - 1);
			} else {
				changes.append("无变化");
			}
			alertTitle = getItemName(item) + "已装备";
			alertDetail = changes.toString();
			// The rolls are taken off again so the stored stats keep them apart, as
			// recalculateStats does.
			stats[6] -= Game.weaponAttack;
			stats[7] -= Game.armorBonus[0] + Game.armorBonus[1] + Game.armorBonus[2];
			Game.stats = stats;
			resultShown = true;
			return;
		}
		// Potions restore through consumeItem; a type 6 result carries life in the low half and qi
		// in the high half, split again by the casts.
		if (itemType == 4 || itemType == 5 || itemType == 6) {
			int gained = consumeItem(selectedIndex);
			resultShown = true;
			alertTitle = getItemName(item) + "已使用";
			if (itemType == 4) {
				alertDetail = "生命 +" + gained;
			} else if (itemType == 5) {
				alertDetail = "内力 +" + gained;
			} else if (itemType == 6) {
				alertDetail = "生命 +" + (short) gained + "，内力 +" + (short) (gained >> 16);
			}
			// consumeItem clears the slot when the stack runs out, and the row is then removed.
			if (Game.inventory[selectedIndex] == 0) {
				removeItem();
			}
		}
	}

	// uses one item from the slot; returns the amount restored (life in the low and qi in the high half for both)
	public static int consumeItem(int slot) {
		int item = Game.inventory[slot];
		// The potion's amount comes from baseValues by item id.
		short amount = baseValues[item >> 24 & 0xff];
		byte itemType = getItemType(item);
		int gained;
		// Types 4 and 5 add a flat amount, capped at the maximum in stats 4 or 5.
		if (itemType == 4) {
			short lifeBefore = Game.life;
			Game.life += amount;
			if (Game.life > Game.stats[4]) {
				Game.life = Game.stats[4];
			}
			gained = Game.life - lifeBefore;
		} else if (itemType == 5) {
			short qiBefore = Game.qi;
			Game.qi += amount;
			if (Game.qi > Game.stats[5]) {
				Game.qi = Game.stats[5];
			}
			gained = Game.qi - qiBefore;
		} else {
			short lifeBefore = Game.life;
			short qiBefore = Game.qi;
			// The combined potion restores a percentage of each maximum: max life 200 with amount
			// 60 gives 120 life.
			int lifeGain = Game.stats[4] * amount / 100;
			int qiGain = Game.stats[5] * amount / 100;
			Game.life += lifeGain;
			if (Game.life > Game.stats[4]) {
				Game.life = Game.stats[4];
			}
			Game.qi += qiGain;
			if (Game.qi > Game.stats[5]) {
				Game.qi = Game.stats[5];
			}
			gained = ((Game.qi - qiBefore) << 16) + (Game.life - lifeBefore);
		}
		// One item is used; the last one empties the slot to 0 for the caller to remove.
		int quantity = getItemQuantity(item);
		if (--quantity == 0) {
			Game.inventory[slot] = 0;
		} else {
			Game.inventory[slot] = setItemQuantity(item, quantity);
		}
		return gained;
	}
}
