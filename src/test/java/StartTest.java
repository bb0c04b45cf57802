import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The loading bar, the intro and the sound prompt.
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

	@Test
	public void fontSheetFromAnEmbeddedImageDrawsAMirroredModule() throws Exception
	{
		this.awaitState(1);
		// The font is the sheet built from one embedded PNG. Module 1 is drawn, mirrored by bit 0 of
		// the last argument.
		final Object font = ((Object[])this.get("MainCanvas", "spriteSets"))[1];
		font.getClass().getMethod("drawFrame", Graphics.class, int.class, int.class, int.class, int.class).invoke(font, Image.createImage(8, 8).getGraphics(), 1, 0, 0, 1);
	}
}
