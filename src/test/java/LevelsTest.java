/*
 * Loads each of the seven levels in turn from one main menu, checks the level fields and the
 * ground under column 0, runs the player in, then quits back so the next pass starts from the menu
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Every shipped level loads with its map, tiles, objects and player, and can be played.
 */
public class LevelsTest extends GameHarness
{
	@Test
	public void everyLevelLoadsAndPlays() throws Exception
	{
		this.toMainMenu(false);
		for(int level = 0; level < 7; ++level)
		{
			this.playLevel(level);
			assertEquals(level, this.num("MainCanvas", "currentLevel"));
			// The seed is the level index modulo 3, so levels 0, 3 and 6 share seed 0.
			assertEquals(level % 3, this.num("MainCanvas", "levelSeed"));
			assertEquals(8, this.num("MainCanvas", "mapHeight"));
			assertNotNull(this.get("MainCanvas", "baseTiles"));
			assertNotNull(this.get("MainCanvas", "overlayTiles"));
			assertEquals(1, this.tile(0, 6));
			this.runTo(60);
			// Position is read with its low 8 bits dropped, giving pixels; 96 is the ground top.
			assertEquals(96, this.player("y") >> 8);
			this.quitToMainMenu();
		}
	}
}
