/*
 * Checks the player's moves frame by frame on real stages: walking, jumping, crouching and
 * rolling, looking down, pose widths near a wall, and grabbing and leaping between climbable
 * walls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {
	@Test
	public void walkJumpCrouchRollAndLookDown() throws Exception {
		Phone.fresh(0);
		Player2 p = Phone.player();
		int x = p.posX;
		Phone.hold(GameCanvas.KEY_RIGHT, 5);
		assertFalse(Player2.facingLeft);
		// Five frames of walking must cover at least 18 px.
		assertTrue("walked right", p.posX >= x + 18);
		Phone.frame();
		assertEquals("releasing stops", 9, p.state);
		x = p.posX;
		Phone.hold(GameCanvas.KEY_4, 5);
		assertTrue(Player2.facingLeft);
		assertTrue("walked left", p.posX <= x - 18);
		Phone.frame();

		Phone.press(GameCanvas.KEY_2);
		Phone.frames(4);
		// 216 is the floor height of stage 0; four frames into a jump the player is at least 30 px
		// above it.
		assertTrue("rising", p.posY <= 216 - 30);
		Phone.frames(20);
		assertEquals("landed", 216, p.posY);
		assertEquals(9, p.state);

		Phone.press(GameCanvas.KEY_8);
		Phone.frame();
		assertEquals("crouched", 4, p.state);
		x = p.posX;
		Phone.press(GameCanvas.KEY_4);
		Phone.frames(7);
		// A roll from the crouch moves exactly 60 px in 7 frames and ends crouched again.
		assertEquals("rolled 60 px", x - 60, p.posX);
		assertEquals("and crouches again", 4, p.state);
		int scrollY = MapView.scrollY;
		// Down is pressed and not released, so it stays held for the 12 frames of looking down.
		Phone.canvas.keyPressed(GameCanvas.KEY_DOWN);
		Phone.frames(12);
		assertEquals("looking down", 34, p.state);
		assertTrue("the view moves down", MapView.scrollY > scrollY + 20);
		Phone.canvas.keyReleased(GameCanvas.KEY_DOWN);
		Phone.frame();
		Phone.press(GameCanvas.KEY_DOWN);
		Phone.frame();
		assertEquals(4, p.state);
		Phone.press(GameCanvas.KEY_UP);
		Phone.frame();
		assertEquals("stands up", 9, p.state);

		// stage 1 ends in a wall at x 1944 above the floor at 672
		Phone.fresh(1);
		// 64 px short of the wall at x 1944; walking right must keep x plus the current pose width
		// below 1944 in every frame.
		Phone.place(1880, 672);
		int widest = 0;
		Phone.canvas.keyPressed(GameCanvas.KEY_6);
		for (int i = 0; i < 20; i++) {
			Phone.frame();
			assertTrue("clear of the wall: " + p.posX + " + " + p.width, p.posX + p.width < 1944);
			widest = Math.max(widest, p.width);
		}
		Phone.canvas.keyReleased(54);
		assertTrue("each pose has its own width", widest > 22);
	}

	@Test
	public void aJumpAtAClimbableWallGrabsItAndUpJumpsOffItToTheOtherWall() throws Exception {
		Phone.fresh(3);
		Player2 p = Phone.player();
		Phone.place(995, 456);
		// One frame holding Right faces the player toward the right wall before Up starts the
		// jump.
		Phone.hold(GameCanvas.KEY_RIGHT, 1);
		Phone.frame();
		Phone.press(GameCanvas.KEY_UP);
		for (int i = 0; i < 10 && p.state != 32; i++) {
			Phone.frame();
		}
		assertEquals("grabbed the right wall", 32, p.state);
		int y = p.posY;
		Phone.press(GameCanvas.KEY_UP);
		Phone.frames(5);
		assertTrue("jumped off it to the left", Player2.facingLeft && p.state == 5);
		for (int i = 0; i < 10 && p.state != 32; i++) {
			Phone.frame();
		}
		assertEquals("grabbed the left wall", 32, p.state);
		// posY grows downward, so a smaller y after the second grab means higher up.
		assertTrue("higher up", p.posY < y);
	}
}
