/*
 * Drives MainMIDlet in the emulator and checks the start menu by sampling screen pixels and
 * reading fields of the top screen. The tests run in name order and share one session, opened once
 * in start() and closed in stop(). Each test starts where the one before left off: b_ relies on
 * the menu that a_ waits for, and h_ must come last because it ends the game thread. Statics such
 * as GameScreen.savedDifficulty and the record stores also carry over from test to test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;

import com.tordetix.hor.MainMIDlet;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start menu's jobs, from the logo sequence to quitting, through MainMIDlet in the emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {
	/**
	 * Masking drops the alpha byte, so 0xffc04040 compares as 0xc04040.
	 */
	static int pixel(int x, int y) {
		return EmulatorHarness.screen().getRGB(x, y) & 0xffffff;
	}

	static boolean hasStore(String name) {
		// MIDP returns null when there are no record stores at all, hence the null check.
		String[] stores = RecordStore.listRecordStores();
		return stores != null && java.util.Arrays.asList(stores).contains(name);
	}

	@BeforeClass
	public static void start() throws Exception {
		EmulatorHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		EmulatorHarness.stop();
	}

	@Test
	public void a_logosThenLoadingThenStartMenu() throws Exception {
		// screen() may still be null before the first frame. The same pixel must show three
		// colours in turn, which checks the order of the logo sequence.
		assertTrue(EmulatorHarness.waitFor(() -> EmulatorHarness.screen() != null && pixel(88, 110) == 0xc04040, 3000));
		assertTrue(EmulatorHarness.waitFor(() -> pixel(88, 110) == 0x40a040, 4000));
		assertTrue(EmulatorHarness.waitFor(() -> pixel(88, 110) == 0x4060c0, 4000));
		assertTrue(EmulatorHarness.waitFor(() -> top().screenType == 1, 5000));
		// Gives the menu time to finish drawing before the fixed points are sampled.
		Thread.sleep(300);
		assertEquals(0x806030, pixel(88, 50));
		assertEquals(0x909090, pixel(172, 215));
	}

	@Test
	public void b_entriesWrapBothWays() throws Exception {
		// Entries run 0 to 5. LEFT from 0 wraps to 5, and DOWN from 5 wraps to 0. UP then gives 5,
		// and two RIGHTs go 5, 0, 1.
		EmulatorHarness.press(LEFT);
		assertEquals(5, field(top(), "selectedIndex"));
		EmulatorHarness.press(DOWN);
		assertEquals(0, field(top(), "selectedIndex"));
		EmulatorHarness.press(UP);
		EmulatorHarness.press(RIGHT);
		EmulatorHarness.press(RIGHT);
		assertEquals(1, field(top(), "selectedIndex"));
	}

	@Test
	public void c_settingsKeptOnConfirmDroppedOnBack() throws Exception {
		// Entry 2 opens settings. CONFIRM stores the difficulty in savedDifficulty. Reopening,
		// changing it and leaving with BACK must leave the stored 2 in place.
		select(2);
		EmulatorHarness.press(SELECT);
		assertTrue(top().settingsScreen);
		EmulatorHarness.press(RIGHT);
		EmulatorHarness.press(RIGHT);
		assertEquals(2, top().difficulty);
		EmulatorHarness.press(CONFIRM);
		assertFalse(top().settingsScreen);
		assertEquals(2, GameScreen.savedDifficulty);
		EmulatorHarness.press(SELECT);
		EmulatorHarness.press(LEFT);
		EmulatorHarness.press(BACK);
		assertFalse(top().settingsScreen);
		assertEquals(2, GameScreen.savedDifficulty);
		// a restart reads the kept settings back
		GameScreen.savedDifficulty = 0;
		// Zeroing the static first means the assert can pass only if initSplash sets it again.
		Game.initSplash();
		assertEquals(2, GameScreen.savedDifficulty);
	}

	@Test
	public void d_helpAndAboutPageAndClose() throws Exception {
		// Entries 3 and 4 open the same about screen, with musicOn true and false respectively.
		select(3);
		EmulatorHarness.press(SELECT);
		assertTrue(top().aboutScreen);
		assertTrue(top().musicOn);
		EmulatorHarness.press(DOWN);
		int page = (Integer) field(top(), "scrollTop");
		assertTrue(page > 0);
		EmulatorHarness.press(UP);
		assertEquals(0, field(top(), "scrollTop"));
		EmulatorHarness.press(BACK);
		assertFalse(top().aboutScreen);
		select(4);
		EmulatorHarness.press(SELECT);
		assertTrue(top().aboutScreen);
		assertFalse(top().musicOn);
		EmulatorHarness.press(BACK);
		assertFalse(top().aboutScreen);
	}

	@Test
	public void e_continueWithoutSave() throws Exception {
		// Passes only while no save exists, so the notice appears instead of a loaded game.
		select(1);
		EmulatorHarness.press(SELECT);
		assertTrue(top().noSaveData);
		EmulatorHarness.press(CONFIRM);
		assertFalse(top().noSaveData);
	}

	@Test
	public void f_holdingStarClearsDownloadedData() throws Exception {
		// Creates an empty store named "dir" so the clear has something to delete. The first hold
		// is cancelled, and the store must survive; the second hold is confirmed, and the store
		// must go. waitFor allows the clear to finish after the key press.
		RecordStore.openRecordStore("dir", true).closeRecordStore();
		EmulatorHarness.hold(STAR, 5600);
		assertTrue(top().clearDataConfirm);
		EmulatorHarness.press(BACK);
		assertFalse(top().clearDataConfirm);
		assertTrue(hasStore("dir"));
		EmulatorHarness.hold(STAR, 5600);
		EmulatorHarness.press(CONFIRM);
		assertTrue(EmulatorHarness.waitFor(() -> !top().clearDataConfirm, 1000));
		assertFalse(hasStore("dir"));
	}

	@Test
	public void g_pauseAndResumeShowPausedScreen() throws Exception {
		EmulatorHarness.pause();
		EmulatorHarness.resume();
		// screenType 12 is the paused screen shown on resume; CONFIRM returns to menu type 1.
		assertEquals(12, top().screenType);
		EmulatorHarness.press(CONFIRM);
		assertEquals(1, top().screenType);
		assertFalse(MainMIDlet.paused);
	}

	@Test
	public void h_quitEndsTheMidlet() throws Exception {
		// The thread is captured first because quitting sets gameThread to null.
		Thread thread = MainMIDlet.instance.gameThread;
		select(5);
		EmulatorHarness.press(SELECT);
		assertNull(MainMIDlet.instance.gameThread);
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
