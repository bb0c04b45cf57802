import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sound, difficulty, unlocked levels and the last level come back from record store R4
 * when the program starts again.
 */
public class OptionsTest extends GameHarness
{
	@Test
	public void optionsComeBackAfterARestartOfTheProgram() throws Exception
	{
		this.toMainMenu(false);
		this.newGame(1);
		this.choose(1);
		this.awaitState(14);
		this.key(FIRE);
		this.awaitState(8);
		this.teleport(this.num("MainCanvas", "mapWidth") * 16 - 60, 96);
		this.hold(RIGHT, () -> this.num("GameObject", "levelDone") == 1);
		this.awaitState(15);
		this.restartProgram();
		this.awaitMenu(5, 5);
		assertEquals(0, this.num("MainCanvas", "soundOn"));
		assertEquals(0, this.num("MainCanvas", "difficulty"));
		assertEquals(2, this.num("MainCanvas", "unlockedLevels"));
		assertEquals(1, this.num("MainCanvas", "lastLevel"));
		this.choose(2);
		this.awaitState(4);
		this.key(FIRE);
		this.awaitMenu(5, 0);
		// With a level done the main menu starts on CONTINUE.
		assertEquals(2, this.num("MainCanvas", "menuSelection"));
	}
}
