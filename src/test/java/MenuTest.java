/*
 * Drives the start and main menus through the harness: each test waits for a state and menu stage,
 * sends keys or menu choices, then checks MainCanvas fields and the saved options array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The sound prompt, the title, help and about, the cheat and the exit.
 */
public class MenuTest extends GameHarness
{
	@Test
	public void soundPromptSavesTheAnswerAndPlaysMenuMusic() throws Exception
	{
		this.awaitMenu(5, 5);
		// Choice 1 answers yes to the sound prompt at stage 5, and the answer is stored in
		// options()[0].
		this.choose(1);
		this.awaitState(4);
		assertEquals(1, this.num("MainCanvas", "soundOn"));
		assertEquals(1, options()[0]);
		// The menu track is index 3; both conditions are polled because the player object is only
		// checked for being set.
		this.await(() -> this.num("MainCanvas", "currentMusicIndex") == 3 && this.get("MainCanvas", "musicPlayer") != null);
	}

	@Test
	public void anyKeyOnTheTitleOpensTheMainMenu() throws Exception
	{
		this.awaitMenu(5, 5);
		this.choose(2);
		this.awaitState(4);
		// Choice 2 declines, stored as 0.
		assertEquals(0, options()[0]);
		this.key('0');
		this.awaitMenu(5, 0);
		// With no level done the main menu opens on entry 1.
		assertEquals(1, this.num("MainCanvas", "menuSelection"));
	}

	@Test
	public void helpAndAboutOpenAndGoBack() throws Exception
	{
		this.toMainMenu(false);
		this.choose(4);
		this.awaitMenu(5, 13);
		this.key(LEFT_SOFT);
		this.awaitMenu(5, 0);
		this.choose(5);
		this.awaitState(10);
		// The About text carries the MIDlet-Version of the manifest after its VERSION marker.
		assertTrue(((String[])this.get("MainCanvas", "strings"))[72].contains("^VERSION 1.0.0^"));
		this.await(() -> this.num("MainCanvas", "creditsOffset") < 60);
		this.key(LEFT_SOFT);
		this.awaitMenu(5, 0);
	}

	@Test
	public void cheatKeysUnlockEveryLevelAndAgainRestoreTheSavedCount() throws Exception
	{
		this.toMainMenu(false);
		// Each call toggles: the first unlocks all seven levels, the second restores the saved
		// count of 1.
		this.cheat();
		assertEquals(7, this.num("MainCanvas", "unlockedLevels"));
		// A wrong key in the sequence starts it over.
		this.key('1');
		this.key('0');
		this.key('3');
		this.key('7');
		this.key('9');
		// Still 7, because the broken sequence unlocked nothing.
		assertEquals(7, this.num("MainCanvas", "unlockedLevels"));
		this.cheat();
		assertEquals(1, this.num("MainCanvas", "unlockedLevels"));
	}

	@Test
	public void exitAsksThenSavesAndEndsTheMidlet() throws Exception
	{
		// The true argument answers the sound prompt yes, which options()[0] reads back after the
		// exit saves.
		this.toMainMenu(true);
		this.choose(6);
		this.awaitMenu(5, 4);
		this.key(LEFT_SOFT);
		this.awaitMenu(5, 0);
		this.choose(6);
		this.awaitMenu(5, 4);
		this.key(RIGHT_SOFT);
		// The emulator's current MIDlet changing away from this one marks the end.
		this.await(() -> MIDletBridge.getCurrentMIDlet() != this.midlet);
		assertEquals(0, this.num("MainCanvas", "state"));
		assertEquals(1, options()[0]);
	}
}
