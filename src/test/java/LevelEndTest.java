import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The level end and the result screen, and continue.
 */
public class LevelEndTest extends GameHarness
{
	/**
	 * Puts the player before the exit at the far end of the level and runs into it.
	 */
	private void reachExit() throws Exception
	{
		final int exit = this.num("MainCanvas", "mapWidth") * 16 - 40;
		this.teleport(exit - 20, 96);
		this.hold(RIGHT, () -> this.num("GameObject", "levelDone") == 1);
		this.awaitState(15);
		this.await(() -> this.num("MainCanvas", "screenTick") > 0);
	}

	@Test
	public void exitShowsTheResultSavesProgressAndLoadsTheNextLevel() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		this.runTo(200);
		this.await(() -> this.num("GameObject", "score") == 1);
		this.reachExit();
		assertEquals("LEVEL 1 CLEARED", this.get("MainCanvas", "titleText"));
		assertEquals(2, this.num("MainCanvas", "unlockedLevels"));
		assertEquals(2, options()[2]);
		assertEquals(1, options()[3]);
		// A key shows every line at once, and the next one loads the next level.
		this.key(FIRE);
		this.await(() -> this.num("MainCanvas", "screenTick") > 30);
		// One scored item of four, no deaths: a rating of 60, grade B.
		final Method grade = this.type("MainCanvas").getDeclaredMethod("computeGrade");
		grade.setAccessible(true);
		assertEquals(Character.valueOf('B'), grade.invoke(null));
		this.key(FIRE);
		this.awaitState(8);
		assertEquals(1, this.num("MainCanvas", "currentLevel"));
		assertEquals(0, this.num("GameObject", "deaths"));
	}

	@Test
	public void lastLevelEndsOnTheEndScreenThenTheMainMenu() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(6);
		this.reachExit();
		this.key(FIRE);
		this.key(FIRE);
		this.awaitMenu(5, 10);
		this.key(RIGHT_SOFT);
		this.awaitMenu(5, 0);
	}

	@Test
	public void continueLoadsTheLevelAfterTheLastCompleted() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		this.reachExit();
		this.key(FIRE);
		this.key(FIRE);
		this.awaitState(8);
		this.quitToMainMenu();
		this.choose(2);
		this.awaitState(8);
		assertEquals(1, this.num("MainCanvas", "currentLevel"));
	}
}
