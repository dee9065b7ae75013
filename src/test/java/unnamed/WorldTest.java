/*
 * Checks gameplay in the running emulator. start() boots and enters play once, and later tests act
 * on that same Game in name order. Sprites are placed in tile units: posX comparisons use
 * multiples of 16. Keys are driven through the harness, and Game statics and top-screen fields are
 * read, some through field(). Tests that need a quiet map switch sprites[2] and [3] off, then back
 * on. The save made in i_ is what j_ later asks about.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world's jobs: new game, walking, monsters, the in-game menu, saving and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	static Game game;

	@BeforeClass
	public static void start() throws Exception {
		boot();
		play();
		game = Game.instance;
	}

	@AfterClass
	public static void stop() throws Exception {
		EmulatorHarness.stop();
	}

	@Test
	public void a_newGameShowsTheFirstMapWithTheHero() throws Exception {
		// 1000 is the same number n_ reads back from an installed package header. levelWidth is 20
		// tiles of 16 px, so 320.
		assertEquals(1000, game.loadedHeader);
		assertEquals(1, Game.level);
		assertEquals(Game.stats[4], Game.life);
		assertEquals(20 * 16, game.levelWidth);
		// Screen position is world position minus camera, plus an (8, 12) offset into the hero's
		// sprite.
		assertEquals(0xe03030, EmulatorHarness.screen().getRGB(hero().posX - Game.cameraX + 8, hero().posY - Game.cameraY + 12) & 0xffffff);
	}

	@Test
	public void b_heroWalksFourWaysStopsAtWallsCameraFollows() throws Exception {
		// The monsters are switched off so they cannot block the walk.
		game.sprites[2].alive = game.sprites[3].alive = false;
		// Each row holds a key and the expected signs of the x and y change; every key moves on
		// both axes, e.g. UP raises x and lowers y.
		int[][] signs = {{UP, 1, -1}, {RIGHT, 1, 1}, {DOWN, -1, 1}, {LEFT, -1, -1}};
		for (int[] s : signs) {
			place(hero(), 8, 8);
			int x = hero().posX, y = hero().posY;
			hold(s[0], 500);
			assertEquals(s[1], Integer.signum(hero().posX - x));
			assertEquals(s[2], Integer.signum(hero().posY - y));
		}
		place(hero(), 2, 3);
		// 1500 ms is long enough to reach the wall from (2, 3); a further 500 ms must not move the
		// hero at all.
		hold(LEFT, 1500);
		int x = hero().posX, y = hero().posY;
		hold(LEFT, 500);
		assertEquals(x, hero().posX);
		assertEquals(y, hero().posY);
		// The stop point keeps x, and the feet at y + height - 16, at least one 16-px tile from
		// the map edge.
		assertTrue(x >= 16 && y + hero().getSpriteHeight() - 16 >= 16);
		// Row 14 is near the bottom, so the camera must clamp to levelHeightPx - screenHeight.
		place(hero(), 10, 14);
		assertTrue(waitFor(() -> Game.cameraY == game.levelHeightPx - Game.screenHeight, 3000));
		game.sprites[2].alive = game.sprites[3].alive = true;
	}

	@Test
	public void c_chaserComesFleerKeepsAway() throws Exception {
		Sprite chaser = game.sprites[2], fleer = game.sprites[3];
		// The chaser starts 4 tiles right of the hero and must move left. The fleer starts 3 + 1
		// tiles away, Manhattan, and must stay beyond 3 tiles plus 3 px.
		place(hero(), 9, 12);
		place(chaser, 13, 12);
		place(fleer, 12, 13);
		Thread.sleep(2500);
		assertTrue(chaser.posX < 13 * 16);
		assertTrue(Math.abs(fleer.posX - hero().posX) + Math.abs(fleer.posY - hero().posY) > 3 * 16 + 3);
	}

	@Test
	public void d_menuSlidesInWithEightEntriesBackCloses() throws Exception {
		press(BACK);
		assertEquals(4, top().screenType);
		// Waits out the menu's slide-in before selecting the eighth entry, index 7.
		Thread.sleep(1000);
		select(7);
		press(BACK);
		assertTrue(game.screens.isEmpty());
	}

	@Test
	public void e_statsShowLevelExpAndAttributes() throws Exception {
		menu(0);
		assertEquals(5, top().screenType);
		// experience is a long, so the boxed value must be compared with 8L.
		assertEquals(8L, field(top(), "experience"));
		press(BACK);
		assertTrue(waitFor(() -> game.screens.isEmpty(), 1000));
	}

	@Test
	public void f_equipmentPreviewConfirmAndBack() throws Exception {
		// BACK discards the preview: slot 1 keeps its item and weaponAttack is unchanged. Only
		// CONFIRM on slot 0 equips item 11. Item ids sit in the top 8 bits, hence >> 24.
		short attack = Game.weaponAttack;
		menu(1);
		select(1);
		short[] preview = (short[]) field(top(), "statsCopy");
		short hit = preview[8];
		press(RIGHT);
		assertTrue(((String) field(top(), "alertDetail")).length() > 0);
		assertEquals(hit, preview[8]);
		press(LEFT);
		press(LEFT);
		assertEquals(-1, ((int[]) field(top(), "wornIndex"))[1]);
		press(BACK);
		assertTrue(waitFor(() -> game.screens.isEmpty(), 1000));
		assertNotEquals(0, Game.equipment[1]);
		assertEquals(attack, Game.weaponAttack);
		menu(1);
		select(0);
		press(RIGHT);
		press(CONFIRM);
		assertTrue(waitFor(() -> game.screens.isEmpty(), 1000));
		assertEquals(11, Game.equipment[0] >> 24);
	}

	@Test
	public void g_itemsUseEquipThrowAway() throws Exception {
		// life is lowered to 5 so that healing shows. Using item 41 must raise it and leave a
		// quantity of 2.
		Game.life = 5;
		menu(3);
		assertEquals(41, Game.inventory[0] >> 24);
		press(SELECT);
		press(SELECT);
		assertTrue(Game.life > 5);
		assertEquals(2, GameScreen.getItemQuantity(Game.inventory[0]));
		press(CONFIRM);
		// Scans for item id 21 to equip it; the scan assumes one is in the inventory.
		int armour = 0;
		while (Game.inventory[armour] >> 24 != 21)
			armour++;
		select(armour);
		press(SELECT);
		press(SELECT);
		assertEquals(21, Game.equipment[2] >> 24);
		press(CONFIRM);
		int count = GameScreen.countItems();
		press(SELECT);
		press(DOWN);
		press(SELECT);
		assertEquals(count - 1, GameScreen.countItems());
		press(BACK);
		// A fresh 16-slot array holds no items, so the list must report an itemCount of 0.
		Game.inventory = new int[16];
		menu(3);
		assertEquals(0, field(top(), "itemCount"));
		press(BACK);
	}

	@Test
	public void h_skillsHotkeyPointsAndAlerts() throws Exception {
		menu(2);
		// After two assignments, hotkey slot 0 and skills[0] become 1. The second pass checks two
		// different alertDetail texts, each dismissed with CONFIRM.
		assertEquals(7, ((int[]) field(top(), "skillIds")).length);
		press(RIGHT);
		press(CONFIRM);
		press(RIGHT);
		press(CONFIRM);
		assertTrue(waitFor(() -> game.screens.isEmpty(), 1000));
		assertEquals(0, GameScreen.hotkey7Slot);
		assertEquals(1, Game.skills[0]);
		menu(2);
		select(1);
		press(LEFT);
		press(LEFT);
		press(LEFT);
		press(CONFIRM);
		assertEquals("等级不够，请检查。", field(top(), "alertDetail"));
		press(CONFIRM);
		press(LEFT);
		press(CONFIRM);
		assertEquals("有重复热键，请检查。", field(top(), "alertDetail"));
		press(CONFIRM);
		press(BACK);
	}

	@Test
	public void i_saveQuitContinue() throws Exception {
		// The game is saved at tile (5, 9). Gold and position then change without a save, and
		// continuing from the title must restore the saved values.
		place(hero(), 5, 9);
		menu(4);
		assertEquals("游戏保存成功", ((Object[]) GameScreen.commandQueue.elementAt(0))[1]);
		press(CONFIRM);
		int gold = Game.gold, x = hero().posX;
		Game.gold += 500;
		place(hero(), 9, 9);
		menu(7);
		press(CONFIRM);
		assertEquals(1, top().screenType);
		select(1);
		press(SELECT);
		settle();
		assertEquals(gold, Game.gold);
		assertEquals(x, hero().posX);
		assertEquals(0, GameScreen.hotkey7Slot);
	}

	@Test
	public void j_startOverSaveAsksFirst() throws Exception {
		menu(7);
		press(CONFIRM);
		select(0);
		press(SELECT);
		assertTrue(top().startConfirm);
		press(BACK);
		// BACK leaves record 1 intact. Confirming the start over resets the hotkey to -1 and gold
		// to 100.
		assertNotNull(Game.readRecord((byte) 1));
		press(SELECT);
		press(CONFIRM);
		settle();
		assertEquals(-1, GameScreen.hotkey7Slot);
		assertEquals(100, Game.gold);
	}

	@Test
	public void k_optionsAndHelpInTheMenu() throws Exception {
		menu(5);
		assertTrue(top().settingsScreen);
		press(BACK);
		assertTrue(waitFor(() -> game.screens.isEmpty(), 1000));
		menu(6);
		assertTrue(top().aboutScreen);
		press(BACK);
		assertTrue(waitFor(() -> game.screens.isEmpty(), 1000));
	}

	@Test
	public void l_blockingByWallsObjectsAndUnits() throws Exception {
		// Rectangles are x1, y1, x2, y2 in pixels. Column 0 is wall and tile (1, 1) is open. x 290
		// to 306 reaches into the last columns of the 320-px map.
		assertTrue(game.isBlocked(0, 16, 16, 32, (byte) 0));
		assertFalse(game.isBlocked(16, 16, 32, 32, (byte) 0));
		assertTrue(game.isBlocked(290, 20, 306, 36, (byte) 0));
		place(hero(), 8, 8);
		place(game.sprites[2], 9, 8);
		hero().setDirection((byte) 1, true);
		// With the chaser one tile to the right, a 4-px step must be stopped by the sprite.
		hero().move(4, 0);
		assertTrue(game.isBlockedBySprite(hero()));
	}

	@Test
	public void m_distanceMapCountsStepsAroundWalls() throws Exception {
		game.sprites[2].alive = false;
		place(hero(), 2, 3);
		Thread.sleep(300);
		// The map is indexed [y][x] from the hero's tile (2, 3), which counts 1; its neighbour
		// counts 2, and walls stay 0.
		assertEquals(1, Game.distanceMap[3][2]);
		assertEquals(2, Game.distanceMap[3][3]);
		assertEquals(0, Game.distanceMap[0][0]);
		// round the wall of row 5, columns 4 to 9
		assertEquals(1 + 2 + 4, Game.distanceMap[6][5]);
		game.sprites[2].alive = true;
	}

	@Test
	public void n_packageInstalledAndReadBackBrokenOneRefused() throws Exception {
		// Calls the private parser by reflection. The two-byte record {3, -24} is 1000 as a
		// big-endian short: 3 * 256 + 232.
		GameScreen loader = new GameScreen((byte) 3);
		java.lang.reflect.Method parse = GameScreen.class.getDeclaredMethod("parseResource", byte[].class, short.class);
		parse.setAccessible(true);
		byte[] pkg = GameScreen.readStream(new java.io.DataInputStream(getClass().getResourceAsStream("/1000.pkg")));
		parse.invoke(loader, pkg, (short) 1000);
		String[] names = (String[]) field(loader, "pageNames");
		assertTrue(Game.installData((byte[]) field(loader, "resourceBytes"), names, (Object[]) field(loader, "pageData"), new byte[] {3, -24}));
		assertEquals(1000, Game.readShort(Game.readMapHeader(), 0));
		assertArrayEquals(new byte[] {3, -24}, Game.readRecord((byte) 2));
		assertEquals("map0", names[0]);
		// Dropping the last byte must make the parser throw; reflection wraps the error, so its
		// message is read from getCause().
		byte[] broken = java.util.Arrays.copyOf(pkg, pkg.length - 1);
		try {
			parse.invoke(loader, broken, (short) 1000);
			fail();
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().startsWith("地图格式不正确"));
		}
	}
}
