import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Running, jumping, landing on ground and on a one-way platform, walls, the camera, the HUD.
 */
public class PlayTest extends GameHarness
{
	@Test
	public void playerRunsJumpsLandsAndIsStoppedByWalls() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		assertEquals(24, this.player("x") >> 8);
		assertEquals(96, this.player("y") >> 8);
		// Three hearts at NORMAL, drawn from x 43 every 10 pixels, and no fourth.
		assertEquals(0xE00000, pixel(45, 7));
		assertEquals(0xE00000, pixel(65, 7));
		assertTrue(pixel(75, 7) != 0xE00000);
		// The one-way platform over columns 7 to 10 is passed from below and landed on.
		this.runTo(136);
		this.key(UP);
		this.await(() -> this.player("y") >> 8 == 64 && this.player("state") == 0);
		this.runTo(200);
		this.await(() -> this.player("y") >> 8 == 96);
		assertTrue(this.num("MainCanvas", "cameraX") < 0);
		// Key 3 jumps the pit to the right, and the wall at column 22 stops the run.
		this.runTo(212);
		this.jumpRight(262);
		assertEquals(96, this.player("y") >> 8);
		this.runTo(346);
		this.press(RIGHT);
		this.frames(4);
		this.release(RIGHT);
		assertEquals(346, this.player("x") >> 8);
		final int view = -this.num("MainCanvas", "cameraX") >> 8;
		assertTrue(view < 346 && 346 < view + 128);
	}
}
