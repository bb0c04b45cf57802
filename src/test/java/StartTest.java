import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J1: the loading bar, the intro and the sound prompt.
 */
public class StartTest extends GameHarness
{
	@Test
	public void startShowsLoadingIntroAndSoundPrompt() throws Exception
	{
		this.awaitState(1);
		final String[] strings = (String[])this.get("MainCanvas", "strings");
		assertTrue(strings.length >= 81 && strings[79].length() > 0 && strings[80].length() > 0);
		assertTrue(this.get("MainCanvas", "spriteSets") != null && this.num("MainCanvas", "menuStage") == 11);
		this.awaitMenu(5, 5);
		assertEquals(2, this.num("MainCanvas", "menuSelection"));
	}
}
