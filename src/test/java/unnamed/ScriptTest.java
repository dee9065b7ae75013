package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scripts, map changes and downloads from the map server stand-in (stubs/MapServer.java). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static Game game;
	/**
	 * The map server process; serve replaces it and stop kills it.
	 */
	static Process server;

	@BeforeClass
	public static void start() throws Exception {
		boot();
		assertEquals("127.0.0.1:7000", GameScreen.proxyHost);
		game = Game.instance;
		select(0);
		press(SELECT);
		// Unlike play, no messages are closed, so test a can watch the first script run.
		assertTrue(waitFor(() -> game.inGame && !GameScreen.commandQueue.isEmpty(), 8000));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.destroy();
		EmulatorHarness.stop();
	}

	/** Starts the stand-in on a port of its own, serving dir; the game's requests go to it. */
	static void serve(String dir, int port) throws Exception {
		// Waits for the old process to end so its port is closed before another starts.
		if (server != null)
			server.destroyForcibly().waitFor();
		// Runs the source file with this JVM's own java launcher.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MapServer.java", dir, "" + port).start();
		// Blocks until the server writes its first line, so no request is sent before it is ready.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		GameScreen.proxyHost = "127.0.0.1:" + port;
	}

	/** Puts the hero on a tile facing a direction, with the monsters out of the way. */
	static void stand(int tileX, int tileY, int direction) {
		synchronized (game) {
			Sprite hero = game.sprites[0];
			// Puts a 24-pixel-tall hero with its feet on the tile.
			hero.setPosition(tileX * 16, (tileY + 1) * 16 - 24);
			hero.setDirection((byte) direction, true);
			// Kind 1 sprites in slots 1 to 50 are removed so no fight interrupts the script.
			for (int i = 1; i < 51; i++)
				if (game.sprites[i] != null && game.sprites[i].kind == 1)
					game.sprites[i].alive = false;
		}
	}

	static byte head() {
		Vector q = GameScreen.commandQueue;
		// 0 stands for an empty queue, which tests wait for as "script over".
		return q.isEmpty() ? 0 : (Byte) ((Object[]) q.elementAt(0))[0];
	}

	static void talk() throws Exception {
		synchronized (game) {
			// Moves sprite 1 next to tile 5,4 so the hero, facing direction 0, can talk to it.
			game.sprites[1].setPosition(6 * 16, 40);
		}
		stand(5, 4, 0);
		press(SELECT);
		// The first SELECT shows a message (code 1), the second brings the choice (code 8).
		assertEquals(1, head());
		press(SELECT);
		assertEquals(8, head());
	}

	/** The NPC's look around was seen before: choosing it again only says so. */
	static void assertTourRemembered() throws Exception {
		talk();
		press('2');
		assertEquals("你已经看过四周了。", ((Object[]) GameScreen.commandQueue.elementAt(0))[1]);
		press(CONFIRM);
	}

	@Test
	public void a_firstScriptFadesThenShowsAMessageThatCloses() throws Exception {
		assertEquals(11, head());
		assertTrue(waitFor(() -> head() == 2, 2000));
		assertTrue(waitFor(() -> head() == 0, 4500));
		// a dialog whose speaker slot is empty shows no portrait
		synchronized (game) {
			// A message entry with slot 0; drawing it onto an offscreen 176x220 image must not
			// throw.
			GameScreen.enqueueCommand(new Object[] {(byte) 1, (byte) 40, "……", (byte) 0});
			GameScreen.drawCommands(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
		}
		press(CONFIRM);
		assertEquals(0, head());
	}

	@Test
	public void b_talkChoiceTourRememberedAfterSaveAndContinue() throws Exception {
		talk();
		press('2');
		StringBuilder seen = new StringBuilder();
		// Writes each head code as 'a' plus the code, once per run of equal codes, until code 2 or
		// 8 s; codes 3, 7, 4, 5, 9 give "dhefj", and empty-queue letters are dropped.
		for (long end = System.currentTimeMillis() + 8000; head() != 2 && System.currentTimeMillis() < end; Thread.sleep(10))
			if (seen.length() == 0 || seen.charAt(seen.length() - 1) != (char) ('a' + head()))
				seen.append((char) ('a' + head()));
		assertEquals("dhefj", seen.toString().replace("a", ""));
		press(CONFIRM);
		assertTrue(game.writeSave());
		// Menu entry 7 and its confirm go back to the start menu, where index 1 continues from the
		// save just written.
		menu(7);
		press(CONFIRM);
		select(1);
		press(SELECT);
		settle();
		assertTourRemembered();
	}

	@Test
	public void c_shopBuySellTooLittleGoldThenTheScriptGoesOn() throws Exception {
		talk();
		press('1');
		assertEquals(9, top().screenType);
		press(SELECT);
		// The first item costs 20.
		int gold = Game.gold, count = GameScreen.getItemQuantity(Game.inventory[0]);
		press(SELECT);
		assertEquals(gold - 20, Game.gold);
		assertEquals(count + 1, GameScreen.getItemQuantity(Game.inventory[0]));
		// a second life-and-qi potion goes on the first one's stack
		Game.gold = 1000;
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(SELECT);
		press(SELECT);
		int potion = 0;
		// Finds the slot of item 47, wherever buying put it.
		while (Game.inventory[potion] >> 24 != 47)
			potion++;
		assertEquals(2, GameScreen.getItemQuantity(Game.inventory[potion]));
		// 10 gold is too little for the next buy.
		Game.gold = 10;
		press(SELECT);
		assertEquals("金钱不足。", field(top(), "message"));
		press(BACK);
		press(BACK);
		press(DOWN);
		press(SELECT);
		int item = Game.inventory[0];
		press(SELECT);
		// Selling the first slot's item adds exactly its price.
		assertEquals(10 + top().getItemPrice(item), Game.gold);
		press(BACK);
		press(BACK);
		// Closing the shop lets the script go on with its farewell message.
		assertTrue(waitFor(() -> game.screens.isEmpty() && head() == 1, 1000));
		assertEquals("欢迎再来。", ((Object[]) GameScreen.commandQueue.elementAt(0))[2]);
		press(CONFIRM);
	}

	@Test
	public void d_doorToMapOneAndBack() throws Exception {
		stand(17, 2, 0);
		press(SELECT);
		// The low four bits of saveHeader hold the current map number.
		assertTrue(waitFor(() -> (Game.saveHeader & 0xf) == 1 && game.inGame && game.screens.isEmpty(), 5000));
		assertEquals(14 * 16, game.levelWidth);
		assertEquals(32, game.sprites[0].posX);
		stand(2, 2, 3);
		press(SELECT);
		assertTrue(waitFor(() -> (Game.saveHeader & 0xf) == 0 && game.inGame && game.screens.isEmpty(), 5000));
		assertEquals(17 * 16, game.sprites[0].posX);
	}

	@Test
	public void e_badChecksumRefusedInstalledMapKept() throws Exception {
		Path dir = Files.createTempDirectory("maps");
		byte[] pkg = Files.readAllBytes(java.nio.file.Paths.get("target/stubs/1100.pkg"));
		// Flips one bit of the last byte so the checksum no longer matches.
		pkg[pkg.length - 1] ^= 1;
		Files.write(dir.resolve("1100.pkg"), pkg);
		serve(dir.toString(), 7001);
		int sequence = GameScreen.syncSequence;
		stand(2, 13, 2);
		press(SELECT);
		assertTrue(waitFor(() -> game.screens.size() > 0 && (Boolean) get(top(), "showingAlert"), 5000));
		assertTrue(((String) field(top(), "errorText")).startsWith("地图格式不正确"));
		// The refused map neither advances the sync sequence nor replaces map 1000's header.
		assertEquals(sequence, GameScreen.syncSequence);
		assertEquals(1000, Game.readShort(Game.readMapHeader(), 0));
		press(CONFIRM);
		assertEquals(1, top().screenType);
		select(1);
		press(SELECT);
		settle();
		// Continuing from the start menu loads map 1000 again.
		assertEquals(1000, game.loadedHeader);
	}

	/**
	 * Gives false while the top screen has no such field, so waitFor's condition can be read on
	 * any screen.
	 */
	static Object get(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void f_serverMapFetchedPlayedAndBackWithItsState() throws Exception {
		serve("target/stubs", 7002);
		int sequence = GameScreen.syncSequence;
		stand(2, 13, 2);
		press(SELECT);
		assertTrue(waitFor(() -> game.loadedHeader == 1100 && game.inGame && game.screens.isEmpty(), 8000));
		// One successful download advances the sequence by exactly one.
		assertEquals(sequence + 1, GameScreen.syncSequence);
		assertEquals(16000, Game.readShort(Game.readRecord((byte) 1), 0));
		stand(2, 2, 3);
		press(SELECT);
		assertTrue(waitFor(() -> game.loadedHeader == 1000 && game.inGame && game.screens.isEmpty(), 8000));
		assertTourRemembered();
	}

	@Test
	public void g_serverStoppedBusyThenStartMenu() throws Exception {
		// With the server gone, the load ends in the busy alert.
		server.destroyForcibly().waitFor();
		stand(2, 13, 2);
		press(SELECT);
		assertTrue(waitFor(() -> game.screens.size() > 0 && (Boolean) get(top(), "showingAlert"), 8000));
		assertEquals("服务器忙，请稍后重试。", field(top(), "errorText"));
		// the server back while the alert shows: the load is not tried again behind it
		serve("target/stubs", 7002);
		Thread.sleep(1000);
		// After 1 s the alert (type 3) still shows: no new load was made with the server back.
		assertEquals(3, top().screenType);
		press(CONFIRM);
		assertEquals(1, top().screenType);
	}
}
