import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Items change the score and the HUD, and a restart after a death keeps what was taken.
 */
public class ItemsTest extends GameHarness
{
	@Test
	public void itemsCountAndStayTakenAfterADeath() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		this.runTo(80);
		this.await(() -> this.num("GameObject", "coins") == 2);
		this.frames(2);
		// The coins' units digit is frame 2 + 2, a grey of its own.
		assertEquals(0x646464, pixel(121, 7));
		this.runTo(200);
		this.await(() -> this.num("GameObject", "score") == 1);
		// The pit kills, and the level restarts with the items taken still gone.
		this.runTo(232);
		this.await(() -> this.num("GameObject", "deaths") == 1 && this.player("x") >> 8 == 24 && this.player("state") == 0);
		assertEquals(2, this.num("GameObject", "lives"));
		assertEquals(1, this.num("GameObject", "score"));
		this.runTo(80);
		this.frames(2);
		assertEquals(2, this.num("GameObject", "coins"));
		// The heart by the wall adds a fourth heart.
		assertEquals(3, this.player("hitPoints"));
		this.runTo(212);
		this.jumpRight(262);
		this.runTo(344);
		this.await(() -> this.player("hitPoints") == 4);
		this.frames(2);
		assertEquals(0xE00000, pixel(75, 7));
	}
}
