/*
 * Starts new games from the main menu with a chosen difficulty, goes through the story screen at
 * state 14 into play at state 8, and checks the level list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game with the difficulty and the story, and the level list.
 */
public class NewGameTest extends GameHarness
{
	@Test
	public void newGameSavesTheDifficultyScrollsTheStoryAndPlaysLevelOne() throws Exception
	{
		this.toMainMenu(false);
		// Difficulty entry 3, HARD, is saved as 2 in options()[1], so saved difficulties count
		// from 0.
		this.newGame(3);
		assertEquals(2, options()[1]);
		this.choose(1);
		this.awaitState(14);
		this.await(() -> this.num("MainCanvas", "creditsOffset") < 60);
		// FIRE leaves the scrolling story, and play comes through state 6.
		this.key(FIRE);
		this.awaitState(6);
		this.awaitState(8);
		assertEquals(0, this.num("MainCanvas", "currentLevel"));
		assertEquals(48, this.num("MainCanvas", "mapWidth"));
		assertNotNull(this.get("MainCanvas", "baseTiles"));
		// HARD leaves the player two hearts.
		assertEquals(2, this.player("hitPoints"));
		this.frames(2);
		// Hearts sit every 10 pixels from x 43, so two hearts light x 45 and 55 but not 65.
		assertEquals(0xE00000, pixel(55, 7));
		assertTrue(pixel(65, 7) != 0xE00000);
	}

	@Test
	public void theStoryEndingStartsLevelOne() throws Exception
	{
		this.toMainMenu(false);
		this.newGame(2);
		this.choose(1);
		this.awaitState(14);
		// With no key the story still ends on its own in play.
		this.awaitState(8);
		assertEquals(0, this.num("MainCanvas", "currentLevel"));
	}

	@Test
	public void levelListOffersOnlyUnlockedLevels() throws Exception
	{
		this.toMainMenu(false);
		this.newGame(2);
		// Only level 1 is unlocked, so DOWN and UP both leave the selection at 1.
		this.key(DOWN);
		assertEquals(1, this.num("MainCanvas", "menuSelection"));
		this.key(UP);
		assertEquals(1, this.num("MainCanvas", "menuSelection"));
		this.key(LEFT_SOFT);
		this.awaitMenu(5, 7);
		this.key(LEFT_SOFT);
		this.awaitMenu(5, 0);
		// Index 2 is a wrap-zone level, 64 columns wide, with the player at its start x 24.
		this.playLevel(2);
		assertEquals(2, this.num("MainCanvas", "currentLevel"));
		assertEquals(64, this.num("MainCanvas", "mapWidth"));
		assertEquals(24, this.player("x") >> 8);
	}
}
