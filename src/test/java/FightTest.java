/*
 * Drives fights on real stages through Phone and checks them by reading enemy and player fields,
 * the bullet list and screen pixels. Most tests start from Phone.fresh(stage), pick an enemy by
 * its index in game.enemies and either play frames with key presses or set states and timers by
 * hand and call one update. Player2.transformed is static and outlives a test, so tests that set
 * it put it back to false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FightTest {
	/** Stands the player just left of the enemy, facing it. */
	private static void faceFromTheLeft(Monster e) {
		Phone.place(e.posX - 24, e.posY);
		// One frame with Right held turns the player to face right; posX is then reset because
		// that frame may have walked it forward.
		Phone.hold(GameCanvas.KEY_RIGHT, 1);
		Phone.frame();
		Phone.player().posX = e.posX - 24;
	}

	/**
	 * Bullets are int arrays in game.bullets; element 2 holds the bullet's type.
	 */
	private static boolean bulletOfType(int type) {
		Vector bullets = Phone.game().bullets;
		for (int i = 0; i < bullets.size(); i++) {
			if (((int[])bullets.elementAt(i))[2] == type) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void attackHitsAnEnemyInReachWhichShowsAHealthBarStaggersAndDies() throws Exception {
		Phone.fresh(0);
		Monster e = Phone.game().enemies[3];
		boolean staggered = false, bar = false;
		int[] pixel = new int[1];
		// Up to 30 attacks, each followed by 12 frames, stopping once the enemy reaches state 7,
		// which the test asserts as dead.
		for (int i = 0; i < 30 && e.state != 7; i++) {
			faceFromTheLeft(e);
			int health = e.life;
			Phone.press(GameCanvas.KEY_5);
			for (int k = 0; k < 12; k++) {
				Phone.frame();
				staggered |= e.state == 17;
				// The pixel at (2, 197), near the bottom-left of the 176 by 208 screen, counts as
				// the health bar when it is pure yellow or pure red.
				Phone.screen.getRGB(pixel, 0, 1, 2, 197, 1, 1);
				bar |= (pixel[0] & 0xffffff) == 0xffff00 || (pixel[0] & 0xffffff) == 0xff0000;
			}
			assertTrue(e.life <= health);
		}
		assertTrue("staggered when hit", staggered);
		assertTrue("health bar shown", bar);
		assertEquals("dead", 7, e.state);
		assertTrue(e.life <= 0);
	}

	@Test
	public void walkersPatrolAndTurnAtTheEndsOfTheirBeat() throws Exception {
		// Pairs of {stage, index in enemies} covering the walking kinds.
		int[][] cases = {{0, 3}, {0, 2}, {3, 0}, {3, 10}, {3, 11}};
		for (int[] c : cases) {
			Phone.fresh(c[0]);
			Monster e = Phone.game().enemies[c[1]];
			int min = e.posX, max = e.posX, turns = 0;
			boolean facing = e.facingLeft;
			for (int i = 0; i < 300; i++) {
				int x = e.posX, state = e.state;
				Phone.frame();
				// Step size is checked only when the enemy walks (state 21) both before and after
				// the frame, so turns and other states are not measured.
				if (state == 21 && e.state == 21) {
					assertTrue("kind " + e.kind + " steps " + (e.posX - x), Math.abs(e.posX - x) <= e.walkSpeed);
				}
				min = Math.min(min, e.posX);
				max = Math.max(max, e.posX);
				if (e.facingLeft != facing) {
					turns++;
					facing = e.facingLeft;
				}
			}
			// For example a range of 100 needs the enemy to have covered at least 50 px in 300
			// frames.
			assertTrue("kind " + e.kind + " walks its beat " + min + ".." + max, max - min >= e.range / 2);
			assertTrue("kind " + e.kind + " turns", turns >= 2);
		}
	}

	@Test
	public void everyKindAttacksAPlayerNearbyAndTheShootersFire() throws Exception {
		// stage, enemy, the bullet type it fires (0: none, it attacks by contact)
		int[][] cases = {{0, 3, 0}, {0, 2, 0}, {1, 0, 24}, {1, 12, 24}, {2, 0, 27}, {3, 10, 0}, {3, 11, 27}, {5, 0, 12}};
		for (int[] c : cases) {
			Phone.fresh(c[0]);
			Monster e = Phone.game().enemies[c[1]];
			boolean attacked = false, fired = false;
			for (int i = 0; i < 1000 && !(attacked && (c[2] == 0 || fired)); i++) {
				// Every 20 frames health is refilled and the player is put back 30 px left of the
				// enemy (60 px right for kind 3), with y rounded down to a multiple of 24.
				if (i % 20 == 0) {
					Phone.game().player.life = 200;
					Phone.place(e.kind == 3 ? e.posX + 60 : e.posX - 30, e.posY - e.posY % 24);
				}
				Phone.frame();
				// States 10 and 31 both count as an attack.
				attacked |= e.state == 10 || e.state == 31;
				fired |= c[2] != 0 && bulletOfType(c[2]);
			}
			assertTrue("kind " + e.kind + " attacks", attacked);
			assertTrue("kind " + e.kind + " fires", c[2] == 0 || fired);
		}
		// the last case is the stage-5 boss, kind 3
		Monster e = Phone.game().enemies[0];
		int close = 0;
		for (int i = 0; i < 20; i++) {
			// Each pass forces the end of the wait (state 9, timer 9) and steps the enemy once;
			// over 20 tries both outcomes, state 10 and another, must occur.
			e.setState((byte)9);
			e.timer = 9;
			Monster.animate(e);
			close += e.state == 10 ? 1 : 0;
		}
		assertTrue("after its wait kind 3 picks either attack: " + close, close > 0 && close < 20);
	}

	@Test
	public void shotsAndContactHurtThePlayerWhoRecoils() throws Exception {
		Phone.fresh(1);
		Player2 p = Phone.player();
		Monster gun = Phone.game().enemies[12];
		// Stands the player 60 px left of the gun enemy of stage 1, at y 528, to wait for its
		// first shot.
		Phone.place(gun.posX - 60, 528);
		int health = p.life;
		for (int i = 0; i < 120 && p.life == health; i++) {
			Phone.frame();
		}
		assertEquals("a shot costs 15", health - 15, p.life);
		Phone.frame();
		assertEquals("recoil", 17, p.state);

		Phone.fresh(0);
		Monster e = Phone.game().enemies[3];
		boolean hit = false;
		for (int i = 0; i < 200 && !hit; i++) {
			if (i % 10 == 0) {
				faceFromTheLeft(e);
			}
			p.life = 200;
			Phone.frame();
			// A frame counts as a contact hit only when it costs exactly the enemy's power.
			hit = p.life == 200 - e.power;
		}
		assertTrue("contact costs the enemy's damage", hit);

		Phone.place(100, 216);
		Phone.frames(20);
		p.life = 200;
		// a still shot 35 wide whose left end lies 10 px short of the player
		Phone.game().addBullet(p.posX - 10, p.posY, 12, false, 0, 0, 35, 24, 0, Phone.game().bullets);
		Phone.frame();
		// 200 less 15 is 185, the same cost as the gun's shot above.
		assertEquals("hit by the shot's width", 185, p.life);

		Phone.game().bullets.removeAllElements();
		Phone.frames(30);
		// The count runs from this addBullet until no type 27 bullet is left.
		Phone.game().addBullet(p.posX - 50, p.posY - 4, 27, false, 0, 0, 0, 0, 0, Phone.game().bullets);
		int ticks = 0;
		while (bulletOfType(27)) {
			Phone.frame();
			ticks++;
		}
		assertEquals("the beam runs through its eight ticks", 8, ticks);
	}

	@Test
	public void aStaggeredEnemyIsNotHitAgainAndTheBossStaggersInItsOwnState() throws Exception {
		Phone.fresh(0);
		Monster e = Phone.game().enemies[3];
		faceFromTheLeft(e);
		// Forcing state 17 before the attack checks that a staggered enemy takes no damage.
		e.setState((byte)17);
		int health = e.life;
		Phone.press(GameCanvas.KEY_5);
		Phone.frames(4);
		assertEquals("not hit while staggered", health, e.life);
		Phone.frames(12);
		// Waits for the enemy to walk again (state 21) so the next attack meets it out of the
		// stagger.
		while (e.state != 21) {
			Phone.frame();
		}
		health = e.life;
		faceFromTheLeft(e);
		Phone.press(GameCanvas.KEY_5);
		Phone.frames(4);
		assertEquals(health - Phone.player().power, e.life);
		assertEquals(17, e.state);

		Phone.fresh(5);
		Monster boss = Phone.game().enemies[0];
		health = boss.life;
		for (int i = 0; i < 1500 && boss.life == health; i++) {
			// The strike is started only while the boss is in state 31 with timer above 8.
			if (boss.state == 31 && boss.timer > 8) {
				faceFromTheLeft(boss);
				Phone.press(GameCanvas.KEY_5);
			}
			Phone.frame();
		}
		assertTrue(boss.life < health);
		assertEquals("the boss staggers by retreating", 36, boss.state);
	}

	@Test
	public void landedHitsFillTheGaugeWhichTurnsIntoALifeUpToThree() throws Exception {
		Phone.fresh(0);
		GameScene game = Phone.game();
		Player2 p = game.player;
		Monster e = game.enemies[3];
		// Energy 55 and attack state 10 with timer 5, with draw positions equal to the positions,
		// set up a hit that one updateCollisions call registers without playing frames.
		game.lives = 1;
		p.energy = 55;
		faceFromTheLeft(e);
		p.setState((byte)10);
		p.update();
		p.timer = 5;
		p.drawX = p.posX;
		p.drawY = p.posY;
		e.setState((byte)21);
		game.updateCollisions();
		// With one life the hit turns the gauge into a life: lives go from 1 to 2 and energy back
		// to 0.
		assertEquals(2, game.lives);
		assertEquals(0, p.energy);

		game.lives = 3;
		p.energy = 55;
		e.setState((byte)21);
		game.updateCollisions();
		assertEquals(3, game.lives);
		// At three lives no life is added and the gauge ends at 60 instead.
		assertEquals(60, p.energy);
	}

	@Test
	public void specialCostsALifeAndKnocksBackEveryEnemyInView() throws Exception {
		Phone.fresh(0);
		GameScene game = Phone.game();
		game.lives = 2;
		Monster e = game.enemies[3];
		Phone.place(200, 216);
		int health = e.life;
		Monster below = game.enemies[0];
		below.posX = 220;
		// An enemy 60 px below the 208 px view, which the special must leave at full health.
		below.posY = MapView.scrollY + 208 + 60;
		Phone.press(GameCanvas.KEY_1);
		Phone.frame();
		assertEquals(1, game.lives);
		assertEquals(13, Phone.player().state);
		assertTrue(Phone.player().invulnerable);
		boolean knocked = false;
		for (int i = 0; i < 60 && !knocked; i++) {
			Phone.frame();
			// The knockback must cost at least twice the player's power, e.g. 20 when power is 10.
			knocked = e.state == 17 && e.life <= health - 2 * Phone.player().power;
		}
		assertTrue("knocked back", knocked);
		assertEquals("not the enemy below the view", below.maxLife, below.life);
		// A second press during the special is checked only through the standing state (9) it ends
		// in after 40 frames.
		Phone.press(GameCanvas.KEY_1);
		Phone.frames(40);
		assertEquals(9, Phone.player().state);
		game.lives = 0;
		Phone.press(GameCanvas.KEY_1);
		Phone.frame();
		assertEquals("no life, no special", 9, Phone.player().state);
	}

	@Test
	public void transformCostsALifeOrAFullGaugeAndLastsWhileItsTimerRuns() throws Exception {
		Phone.fresh(0);
		GameScene game = Phone.game();
		Player2 p = game.player;
		game.lives = 2;
		p.energy = 0;
		// With energy 0 the transform costs a life: 2 becomes 1.
		Phone.press(GameCanvas.KEY_0);
		Phone.frames(7);
		assertEquals(1, game.lives);
		assertTrue(Player2.transformed);
		Phone.frames(10);
		int timer = game.spawnTimer;
		Phone.press(GameCanvas.KEY_5);
		Phone.frame();
		assertEquals("the stronger attack", 31, p.state);
		Phone.frames(10);
		// While transformed spawnTimer drops by one each frame: 1 plus 10 frames make 11.
		assertEquals(timer - 11, game.spawnTimer);
		Phone.frames(300);
		assertFalse("over when the timer runs out", Player2.transformed);

		p.energy = 60;
		Phone.press(GameCanvas.KEY_0);
		Phone.frames(7);
		assertEquals("a full gauge pays instead", 1, game.lives);
		assertTrue(Player2.transformed);
		// With a full gauge of 60 the lives stay at 1 and energy ends at -20.
		assertEquals(-20, p.energy);
	}

	@Test
	public void transformedThePlayerTakesHalfAgainFromEnemiesAndMoreFromHazards() throws Exception {
		Phone.fresh(0);
		Player2 p = Phone.player();
		Monster e = Phone.game().enemies[3];
		for (boolean transformed : new boolean[] {false, true}) {
			faceFromTheLeft(e);
			Player2.transformed = transformed;
			e.setState((byte)10);
			e.drawX = e.posX;
			e.drawY = e.posY;
			p.drawX = p.posX;
			p.drawY = p.posY;
			p.life = 200;
			p.cooldown = 0;
			Phone.game().updateCollisions();
			// Integer maths: an enemy power of 15 costs 15 normally and 15 * 3 / 2 = 22 when
			// transformed.
			assertEquals(200 - (transformed ? e.power * 3 / 2 : e.power), p.life);
		}

		Phone.fresh(1);
		p = Phone.player();
		for (boolean transformed : new boolean[] {false, true}) {
			Player2.transformed = transformed;
			// Platform 0 of stage 1 is the hazard whose first two values are the point the player
			// is put on.
			short[] hazard = Phone.game().stage.platforms[0];
			p.posX = hazard[0];
			p.posY = hazard[1];
			p.life = 200;
			p.cooldown = 0;
			Phone.game().stage.handlePlatformContact();
			// The hazard costs 20 normally and 30 when transformed.
			assertEquals(transformed ? 170 : 180, p.life);
		}
		Player2.transformed = false;
	}
}
