/*
 * Checks combat by driving the running game through the emulator's keys, setting game state
 * directly under the Game instance's lock and calling the game's private hit method by reflection
 * to measure single blows. start boots once and plays into the map, and the tests run in name
 * order on that one game, so each inherits the hero's level, stats, position and inventory from
 * the tests before it. GameScreen.random is replaced by a Random whose nextInt always returns
 * roll, so hit or miss is fixed by the test. face builds the standard duel, and kill, blow and
 * buff then act on it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.EmulatorHarness.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/** Fighting and growing: blows, kills, levels, monsters' attacks, potions, skills and gear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	static Game game;
	static short[] unitLife;
	static Vector<?> effects;
	/**
	 * Looked up and made accessible once in start; blow calls it with attacker, target and the
	 * target's slot.
	 */
	static Method hit;
	// every GameScreen.randomRange(0, 99) gives roll: 0 always hits, 99 misses
	static int roll;

	@BeforeClass
	public static void start() throws Exception {
		boot();
		play();
		game = Game.instance;
		unitLife = (short[]) field(game, "unitLife");
		effects = (Vector<?>) field(game, "effects");
		hit = Game.class.getDeclaredMethod("hit", Sprite.class, Sprite.class, int.class);
		hit.setAccessible(true);
		// Only nextInt is overridden; roll is a static int left at 0 until test h changes it, so
		// every earlier blow hits.
		GameScreen.random = new Random() {
			public int nextInt() { return roll; }
		};
	}

	@AfterClass
	public static void stop() throws Exception {
		EmulatorHarness.stop();
	}

	/** The hero full of life at tile 8,8 facing right-down, monster 2 fresh with life at 9,8, monster 3 gone. */
	static Sprite face(int life) {
		// Position, life and flags change together under the lock, so code that locks the game
		// never sees half of a setup.
		synchronized (game) {
			Sprite m = game.sprites[2];
			place(hero(), 8, 8);
			hero().setDirection((byte) 1, true);
			place(m, 9, 8);
			m.alive = true;
			// A chained assignment: the monster is neither aggressive nor acting, and monster 3 is
			// removed.
			m.aggressive = m.inAction = game.sprites[3].alive = false;
			m.cooldown = 0;
			unitLife[2] = (short) life;
			// stats[4] is the life maximum, as test b's refill check shows.
			Game.life = Game.stats[4];
			return m;
		}
	}

	/** Holds the key until cond holds, at most 1.5 s; whether it did. */
	static boolean pressUntil(int key, BooleanSupplier cond) throws Exception {
		// Unlike hold, the key stays down for as long as the condition needs, up to 1.5 s.
		J2SEInputMethod in = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		in.buttonPressed(button(key), '\0');
		boolean ok = waitFor(cond, 1500);
		in.buttonReleased(button(key), '\0');
		// Gives the emulator time to deliver the release before the next press.
		Thread.sleep(150);
		return ok;
	}

	/** Key 5 until the monster in slot 2 dies. */
	static void kill(Sprite m) throws Exception {
		// At most eight rounds; each waits for the last attack to end, then holds key 5 until the
		// monster dies or a new attack starts.
		for (int i = 0; i < 8 && m.alive; i++) {
			waitFor(() -> !hero().inAction, 1000);
			pressUntil(SELECT, () -> !m.alive || hero().inAction);
		}
		// The death can land a little after the last key is released.
		assertTrue(waitFor(() -> !m.alive, 1000));
	}

	/** What one blow from slot from on slot to takes off (Game.hit). */
	static int blow(int from, int to) throws Exception {
		synchronized (game) {
			// Slot 0's life is Game.life, every other slot's is unitLife; e.g. 30 before and 22
			// after returns 8.
			int before = to == 0 ? Game.life : unitLife[to];
			hit.invoke(game, game.sprites[from], game.sprites[to], to);
			return before - (to == 0 ? Game.life : unitLife[to]);
		}
	}

	/** Key 7 with the skill at the level and full qi. */
	static void buff(int skill, int level) throws Exception {
		// Binds key 7 to the skill, forces its level and refills qi so the cost can always be
		// paid; press('7') sends the character code of '7'.
		GameScreen.hotkey7Slot = (byte) skill;
		Game.skills[skill] = (byte) level;
		Game.qi = Game.stats[5];
		press('7');
	}

	@Test
	public void a_key5AttacksOneBlowOneNumberKillGivesExpAndGold() throws Exception {
		Sprite m = face(30);
		// Expected damage, e.g. stats[6] 10 and weaponAttack 3 give 11, taking life 30 down to 19,
		// since roll 0 always hits.
		int gold = Game.gold, exp = Game.exp, damage = Game.stats[6] + Game.weaponAttack - 2;
		assertTrue(pressUntil(SELECT, () -> hero().frames == Game.heroAttackLeft));
		assertTrue(waitFor(() -> unitLife[2] < 30, 1000));
		// Lets the attack animation run out before checking that the hero is idle.
		Thread.sleep(500);
		assertFalse(hero().inAction);
		assertEquals(30 - damage, unitLife[2]);
		Object[] numbers;
		synchronized (game) {
			// Floating numbers are kind 6; exactly one from team 1 shows that one blow made one
			// number.
			numbers = effects.stream().filter(e -> ((Sprite) e).kind == 6 && ((Sprite) e).team == 1).toArray();
		}
		assertEquals(1, numbers.length);
		assertEquals("" + damage, field(numbers[0], "text"));
		kill(m);
		// A kill of this monster gives 10 exp and 5 gold.
		assertEquals(exp + 10, Game.exp);
		assertEquals(gold + 5, Game.gold);
	}

	@Test
	public void b_expAtTheThresholdRaisesTheLevel() throws Exception {
		Sprite m = face(1);
		short level = Game.level, points = Game.totalSkillPoints;
		short[] stats = Game.stats.clone();
		// At 10 exp per kill, being 11 short leaves the hero one short after the blow, so the
		// level stays.
		Game.exp = (int) GameScreen.expForLevel(level) - 11;
		blow(0, 2);
		assertEquals(level, Game.level);
		face(1);
		// 10 short: this kill reaches the threshold exactly.
		Game.exp = (int) GameScreen.expForLevel(level) - 10;
		kill(m);
		assertEquals(level + 1, Game.level);
		// Each of the first four stats grows by exactly 2, life and qi are refilled to their new
		// maxima, and one skill point is added.
		for (int i = 0; i < 4; i++)
			assertEquals(stats[i] + 2, Game.stats[i]);
		assertTrue(Game.stats[4] > stats[4] && Game.stats[5] > stats[5] && Game.stats[6] > stats[6]);
		assertEquals(Game.stats[4], Game.life);
		assertEquals(Game.stats[5], Game.qi);
		assertEquals(points + 1, Game.totalSkillPoints);
	}

	@Test
	public void c_monsterNearAttacksHeroFallsToStartMenuContinueLoadsSave() throws Exception {
		synchronized (game) {
			// each attack frame lasts the threshold of Sprite.updateAI
			Sprite a = face(30);
			// E.g. stats[10] 1 and difficulty 1 give 1 + 254 / 6 = 43 updates per frame, so 44
			// updates move to frame 1.
			int threshold = 1 + 254 / ((Game.stats[10] + GameScreen.savedDifficulty) * 3);
			a.startAttack(false);
			for (int i = 0; i < threshold + 1; i++)
				a.update();
			assertEquals(1, a.frameIndex);
			assertTrue(a.inAction);
			// Drops the effects of this test attack so they cannot hit the hero later.
			effects.removeAllElements();
		}
		Sprite m = face(30);
		int gold, x;
		short life = Game.life;
		synchronized (game) {
			// Gold and position are taken after the save, so after continuing they must match the
			// save and not the 500 added next.
			assertTrue(game.writeSave());
			gold = Game.gold;
			x = hero().posX;
		}
		Game.gold += 500;
		// The monster was set non-aggressive, so this attack comes from standing next to the hero.
		assertTrue(waitFor(() -> Arrays.asList(Game.monsterAttackUp, Game.monsterAttackLeft, Game.monsterAttackRight, Game.monsterAttackDown).contains(m.frames), 3000));
		assertTrue(waitFor(() -> Game.life < life, 5000));
		// The next blow ends the game and falls back to the start menu.
		Game.life = 1;
		assertTrue(waitFor(() -> !game.inGame && game.screens.size() > 0 && top().screenType == 1, 6000));
		assertNull(hero());
		// Start menu entry 1 continues from the save.
		select(1);
		press(SELECT);
		settle();
		assertEquals(gold, Game.gold);
		assertEquals(x, hero().posX);
		assertEquals(life, Game.life);
	}

	@Test
	public void d_keys1And3DrinkTheFirstPotion() throws Exception {
		synchronized (game) {
			game.sprites[2].alive = game.sprites[3].alive = false;
			Game.inventory = new int[16];
			// Item id sits in the top byte and the count from bit 16; 41 << 24 | 2 << 16 is item
			// 41 with two.
			Game.inventory[0] = 21 << 24;
			Game.inventory[1] = 41 << 24 | 2 << 16;
			Game.inventory[2] = 44 << 24 | 1 << 16;
			Game.inventory[3] = 22 << 24;
			Game.life = 5;
			Game.qi = 0;
		}
		press('1');
		// From life 5 the potion adds 60, capped at the maximum.
		assertEquals(Math.min(65, Game.stats[4]), Game.life);
		assertEquals(41 << 24 | 1 << 16, Game.inventory[1]);
		press('3');
		assertEquals(Math.min(30, Game.stats[5]), Game.qi);
		// The last item 44 is used up and its slot removed, so item 22 moves from index 3 to 2.
		assertEquals(22 << 24, Game.inventory[2]);
		assertEquals(0, Game.inventory[3]);
		Game.qi = 0;
		// No qi potion left: key 3 does nothing.
		press('3');
		assertEquals(0, Game.qi);
		Game.inventory[1] = 0;
		Game.life = 5;
		press('1');
		assertEquals(5, Game.life);
	}

	@Test
	public void e_key7GhostOnlyWithLevelAndQiTurnsBackAfterItsTimer() throws Exception {
		Sprite h = hero();
		Object sheet = h.sheet;
		GameScreen.hotkey7Slot = 2;
		// At level 0 the skill is refused and no qi is spent.
		Game.skills[2] = 0;
		Game.qi = Game.stats[5];
		press('7');
		assertEquals(Game.stats[5], Game.qi);
		Game.skills[2] = 1;
		// At level 1, 6 qi is too little; the cost is 7.
		Game.qi = 6;
		press('7');
		assertEquals(6, Game.qi);
		Game.qi = Game.stats[5];
		press('7');
		assertEquals(Game.stats[5] - 7, Game.qi);
		assertEquals(1, h.team);
		assertSame(game.imageCache.get("_ghost"), h.sheet);
		assertEquals(4000, h.respawnDelay);
		Thread.sleep(300);
		assertEquals(1, h.team);
		// Moves the timer's start 4 s back so it runs out at once instead of after 4000 ms.
		h.respawnStart -= 4000;
		assertTrue(waitFor(() -> h.team == 0, 1000));
		assertSame(sheet, h.sheet);
	}

	@Test
	public void f_keysStarStun0KnockBackHashSpin() throws Exception {
		Sprite m = face(100), m3 = game.sprites[3];
		// Star is bound to skill 4, key 0 to skill 3, key # to skill 6.
		GameScreen.hotkeyStarSlot = 4;
		GameScreen.hotkey0Slot = 3;
		GameScreen.hotkeyHashSlot = 6;
		Game.skills[3] = Game.skills[4] = Game.skills[6] = 1;
		Game.qi = Game.stats[5];
		// A cooldown above 0 marks the stun taking hold.
		assertTrue(pressUntil(STAR, () -> m.cooldown > 0));
		synchronized (game) {
			assertTrue(effects.stream().anyMatch(e -> ((Sprite) e).kind == 7 && ((Sprite) e).target == m));
			// a stunned monster's blow comes to nothing
			int n = effects.size();
			game.spawnEffect((byte) 3, m, m.direction, (byte) 2, (byte) 1, (short) 0);
			assertEquals(n, effects.size());
		}
		int x = m.posX, y = m.posY;
		Game.qi = Game.stats[5];
		assertTrue(pressUntil('0', () -> m.posX != x));
		// Knocked back 8 pixels in x and in y, along the hero's right-down facing.
		assertEquals(x + 8, m.posX);
		assertEquals(y + 8, m.posY);
		synchronized (game) {
			face(100);
			m3.alive = true;
			m3.cooldown = m.cooldown = 50;
			// Monster 3 stands on the hero's other side, so one spin must hurt both.
			place(m3, 7, 8);
			unitLife[3] = 100;
			Game.qi = Game.stats[5];
		}
		assertTrue(pressUntil(POUND, () -> unitLife[2] < 100 && unitLife[3] < 100));
		assertFalse(hero().inAction);
	}

	@Test
	public void g_buffs1And5BetterWeaponAndArmour() throws Exception {
		face(1000);
		// Clears stats[7] and the hero's first attackSkill entry so the blows below are compared
		// on plain values.
		Game.stats[7] = 0;
		((byte[]) field(game, "attackSkill"))[0] = -1;
		int taken = blow(2, 0), dealt = blow(0, 2);
		buff(1, 1);
		// Level 1 of skill 1 takes exactly 5 off each blow taken.
		assertEquals(taken - 5, blow(2, 0));
		buff(5, 3);
		assertTrue(blow(0, 2) > dealt);
		// Clearing buffUntil ends both buffs before the gear checks.
		Arrays.fill((long[]) field(game, "buffUntil"), 0);
		GameScreen.applyEquipmentBonus(1, 1 << 24, false, Game.stats);
		int weak = blow(0, 2);
		GameScreen.applyEquipmentBonus(1, 5 << 24, false, Game.stats);
		// Swapping weapon item 1 for item 5 changes damage by exactly the difference of their base
		// values.
		assertEquals(GameScreen.baseValues[5] - GameScreen.baseValues[1], blow(0, 2) - weak);
		Game.armorBonus = new short[3];
		int bare = blow(2, 0);
		GameScreen.applyEquipmentBonus(3, 31 << 24, false, Game.stats);
		assertEquals(bare - GameScreen.baseValues[31], blow(2, 0));
		// Rebuilds stats from the real equipment and level so later tests don't keep the test
		// gear.
		GameScreen.recalculateStats(Game.stats, Game.equipment, Game.level);
	}

	@Test
	public void h_rulesHitOrMissOneHitPerEffectSkillNeedsLevelAndQi() throws Exception {
		// 10 against 3 gives 7; with 2 against 5 the result is still 1.
		assertEquals(7, Game.strike(10, 3, 10, 5));
		assertEquals(1, Game.strike(2, 5, 10, 5));
		roll = 60;
		// Here the roll decides hit or miss: 60 still hits, 70 misses.
		assertEquals(7, Game.strike(10, 3, 10, 5));
		roll = 70;
		assertEquals(-1, Game.strike(10, 3, 10, 5));
		roll = 99;
		// Roll 99 misses even with values of 1000 and 0.
		assertEquals(-1, Game.strike(10, 3, 1000, 0));
		roll = 0;
		Sprite effect = new Sprite((byte) 6, ""), target = game.sprites[1];
		// Two free slots: a target with a slotKey already claimed is refused, one with a new key
		// is accepted.
		effect.slots = new byte[] {-1, -1};
		target.slotKey = 2;
		assertTrue(effect.claimSlot(target));
		assertFalse(effect.claimSlot(target));
		target.slotKey = 3;
		assertTrue(effect.claimSlot(target));
		Sprite h = hero();
		Game.skills[3] = 0;
		Game.qi = 100;
		// Level 0 returns -1 and leaves qi as it was.
		assertEquals(-1, game.checkSkill(h, (byte) 3, true));
		assertEquals(100, Game.qi);
		Game.skills[3] = 2;
		Game.qi = 8;
		assertEquals(-1, game.checkSkill(h, (byte) 3, true));
		Game.qi = 9;
		// Level 2 costs 9 qi, taking it from 9 to 0, and returns the level; skill -1 returns 0 and
		// a monster gets 1.
		assertEquals(2, game.checkSkill(h, (byte) 3, true));
		assertEquals(0, Game.qi);
		assertEquals(0, game.checkSkill(h, (byte) -1, true));
		assertEquals(1, game.checkSkill(game.sprites[2], (byte) 3, true));
	}
}
