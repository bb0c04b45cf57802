import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The arena of level 2 and the wrap zone of level 3.
 */
public class ZoneTest extends GameHarness
{
	@Test
	public void arenaLocksTheWayUntilItsEnemyIsShot() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(1);
		this.teleport(360, 96);
		assertEquals(0, this.tile(34, 3));
		// The arena spans columns 24 to 34. A tile inside it, the sides close.
		this.runTo(412);
		this.await(() -> this.num("MainCanvas", "progressMax") == 3);
		assertNotNull(this.get("MainCanvas", "cameraTarget"));
		assertEquals(1, this.tile(24, 3));
		assertEquals(1, this.tile(34, 3));
		assertEquals(1, this.actors("ENEMY").length);
		this.frames(6);
		final int view = -this.num("MainCanvas", "cameraX") >> 8;
		assertTrue(view >= 384 && view + 128 <= 544);
		// Each shot that hits takes one hit point off the bar.
		for(int i = 0; i < 200 && this.num("MainCanvas", "progressMax") != 0; ++i)
		{
			if(this.get("GameObject", "heldObject") == null && this.player("state") != 9)
			{
				this.key(FIRE);
			}
			this.frames(1);
			assertTrue(this.num("GameObject", "deaths") == 0);
		}
		assertEquals(0, this.num("MainCanvas", "progressMax"));
		assertNull(this.get("MainCanvas", "cameraTarget"));
		assertEquals(0, this.tile(34, 3));
		this.runTo(570);
	}

	@Test
	public void wrapZoneRepeatsItsColumnsThenSnapsBack() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(2);
		this.teleport(232, 96);
		this.runTo(270);
		this.await(() -> this.num("MainCanvas", "progressMax") == 20);
		assertEquals(16, this.num("MainCanvas", "wrapLeft"));
		assertEquals(26, this.num("MainCanvas", "wrapRight"));
		// Column 31 shows column 21 of the zone, where a one-way platform lies.
		assertEquals(2, this.tile(31, 4));
		this.press(RIGHT);
		try
		{
			this.await(() -> this.num("MainCanvas", "progressValue") >= 10);
			assertNotNull(this.get("MainCanvas", "wrapActor"));
			this.await(() -> this.get("MainCanvas", "wrapActor") == null);
			final int x = this.player("x") >> 8;
			assertTrue(x >= 256 && x < 432);
			assertEquals(0, this.num("MainCanvas", "progressMax"));
			assertEquals(0, this.tile(31, 4));
			this.await(() -> this.player("x") >> 8 > 480);
		}
		finally
		{
			this.release(RIGHT);
		}
	}
}
