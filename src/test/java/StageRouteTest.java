import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays the whole campaign on the shipped stage data with the game's keys: each stage is walked
 * and jumped to its right end, which closes it and loads the next; after the boss, "level clear"
 * and the main menu. The # test key keeps the player's health up on the way.
 */
public class StageRouteTest {
	// R/L x: walk right/left to x; K y: jump until standing at y; A n: attack n times; B n: fight the boss
	static final String[] ROUTES = {
		"R180 R300 K192 R520 R600 K168 R1000 R1060 K144 R1130 K96 R1440",
		"R200 R300 R490 R540 K576 R750 R1040 R1100 K624 R1885 R1910 K624 R2160",
		"R455 K576 A6 R570 K552 R790 K504 R860 K456 L895 R900 K408 L925 R930 K360 R990 K336 R1150",
		"R160 K480 R250 K432 R380 R540 K504 R740 K456 L780 K408 R725 K360 L780 K288 R850 K240 R915 K192 R980 K144 R1150",
		"R160 K480 R380 K456 R950 R1100 K456 R1180 K408 R1375 K384 R1830 R2030 R2904",
		"B6000 R960",
	};
	static int frames;

	static void step() {
		Phone.frame();
		if (++frames % 40 == 0 && GameCanvas.state == 7) {
			Phone.canvas.keyPressed(GameCanvas.KEY_POUND);
			// lives is a byte: kept well below its limit
			Phone.game().lives = (byte)Math.min(Phone.game().lives, 9);
		}
	}

	static void steps(int n) {
		for (int i = 0; i < n; i++) {
			step();
		}
	}

	static void attack() {
		Player2 p = Phone.player();
		// waits out the player's own move and any shot in flight
		for (int k = 0; k < 40 && (p.state != 9 || !Phone.game().bullets.isEmpty()); k++) {
			step();
		}
		Phone.canvas.keyPressed(GameCanvas.KEY_5);
		steps(12);
	}

	static void walk(int x, boolean right) {
		Player2 p = Phone.player();
		int key = right ? 54 : 52;
		int last = p.posX, still = 0;
		Phone.canvas.keyPressed(key);
		for (int i = 0; i < 3000 && GameCanvas.state == 7 && (right ? p.posX < x : p.posX > x); i++) {
			if (p.state == 9) {
				Phone.canvas.keyPressed(key);
			}
			step();
			if (right ? p.posX > last : p.posX < last) {
				still = 0;
				last = p.posX;
			} else if (++still > 15) {
				// an enemy is in the way; a 31-frame round, so that the attack does not keep
				// meeting the same moment of an enemy's 30-frame cycle
				Phone.canvas.keyReleased(key);
				steps(3);
				attack();
				still = 0;
				Phone.canvas.keyPressed(key);
			}
		}
		Phone.canvas.keyReleased(key);
		step();
	}

	static void jumpTo(int y) {
		Player2 p = Phone.player();
		int x0 = p.posX;
		boolean left = Player2.facingLeft;
		for (int i = 0; i < 6 && p.posY != y; i++) {
			if (i > 0) {
				steps(40);
				walk(x0, !left);
			}
			for (int k = 0; k < 50 && p.state != 9; k++) {
				step();
			}
			Phone.press(GameCanvas.KEY_2);
			steps(6);
			for (int k = 0; k < 200 && p.state != 9; k++) {
				step();
			}
			for (int k = 0; k < 3 && p.posY != y; k++) {
				step();
			}
		}
		assertEquals("jump at x " + p.posX, y, p.posY);
	}

	static void fightBoss(int limit) {
		Player2 p = Phone.player();
		Monster boss = Phone.game().enemies[0];
		for (int i = 0; i < limit && boss.state != 7 && GameCanvas.state == 7; i++) {
			if (p.state != 9 || boss.state != 31) {
				step();
				continue;
			}
			int d = boss.posX - p.posX;
			int key = d < 0 ? 52 : 54;
			if (Math.abs(d) > 24 || d < 0 != Player2.facingLeft) {
				Phone.canvas.keyPressed(key);
				steps(Math.abs(d) > 24 ? 2 : 1);
				Phone.canvas.keyReleased(key);
				step();
			} else {
				attack();
			}
		}
		assertEquals("the boss is down", 7, boss.state);
	}

	static void run(String route) {
		for (String s : route.split(" ")) {
			int v = Integer.parseInt(s.substring(1));
			switch (s.charAt(0)) {
			case 'R': walk(v, true); break;
			case 'L': walk(v, false); break;
			case 'K': jumpTo(v); break;
			case 'A': for (int i = 0; i < v; i++) attack(); break;
			case 'B': fightBoss(v); break;
			}
			if (GameCanvas.state != 7) {
				return;
			}
		}
	}

	@Test
	public void everyStageCanBeFinishedAndLoadsTheNextThenLevelClearLeadsToTheMenu() throws Exception {
		Phone.newGame(0);
		for (int stage = 0; stage < 6; stage++) {
			assertEquals(stage, Phone.game().levelIndex);
			run(ROUTES[stage]);
			assertEquals("stage " + stage + " closes at x " + Phone.player().posX, 15, GameCanvas.state);
			assertTrue(Phone.game().stageDone);
			if (stage < 5) {
				Phone.toPlay();
			}
		}
		assertTrue(Phone.game().bossDefeated);
		Phone.until(18, 30);
		Phone.until(2, 30);
	}
}
