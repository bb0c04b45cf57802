/*
 * Checks the in-play pause menu at stage 9, entry by entry, and how suspend and resume of the
 * MIDlet affect frames and the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pause menu, and suspend and resume.
 */
public class PauseTest extends GameHarness
{
	@Test
	public void pauseMenuResumesTogglesSoundRestartsAndLeaves() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		this.runTo(80);
		// RIGHT_SOFT in play opens the pause menu; choice 1 resumes play.
		this.key(RIGHT_SOFT);
		this.awaitMenu(9, 3);
		this.choose(1);
		this.awaitState(8);
		// The canvas hidden in play opens the pause menu too.
		this.call("hideNotify");
		this.call("showNotify");
		this.awaitMenu(9, 3);
		// Choice 2 flips the sound, off at start, to on.
		this.choose(2);
		assertEquals(1, this.num("MainCanvas", "soundOn"));
		this.choose(3);
		// Choice 3 opens stage 13, the same help stage the main menu uses.
		this.awaitMenu(9, 13);
		this.key(LEFT_SOFT);
		this.awaitMenu(9, 3);
		// Restart asks first; NO goes back, YES starts the level again.
		this.choose(4);
		this.awaitMenu(9, 12);
		this.key(LEFT_SOFT);
		this.awaitMenu(9, 3);
		this.choose(4);
		this.awaitMenu(9, 12);
		this.key(RIGHT_SOFT);
		this.awaitState(8);
		// YES puts the player back at the level's start x 24.
		assertEquals(24, this.player("x") >> 8);
		this.key(RIGHT_SOFT);
		this.awaitMenu(9, 3);
		this.choose(5);
		// Choice 5 asks at stage 6 and LEFT_SOFT answers no.
		this.awaitMenu(9, 6);
		this.key(LEFT_SOFT);
		this.awaitMenu(9, 3);
		this.choose(6);
		// Choice 6 asks at stage 4, and RIGHT_SOFT answers yes and ends the MIDlet.
		this.awaitMenu(9, 4);
		this.key(RIGHT_SOFT);
		this.await(() -> MIDletBridge.getCurrentMIDlet() != this.midlet);
	}

	@Test
	public void suspendStopsFramesAndResumeInPlayOpensThePauseMenu() throws Exception
	{
		this.toMainMenu(false);
		this.choose(4);
		this.awaitMenu(5, 13);
		this.midlet.getClass().getMethod("pauseApp").invoke(this.midlet);
		// Two frames pass before the tick is read, so any frame already under way is done; four
		// more must leave it unchanged.
		this.frames(2);
		final int tick = this.num("MainCanvas", "screenTick");
		this.frames(4);
		assertEquals(tick, this.num("MainCanvas", "screenTick"));
		MIDletBridge.getMIDletAccess(this.midlet).startApp();
		this.await(() -> this.num("MainCanvas", "screenTick") > 2);
		this.key(LEFT_SOFT);
		this.awaitMenu(5, 0);
		this.playLevel(0);
		MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
		final int frame = this.num("MainCanvas", "frameCount");
		this.frames(4);
		// One frame may still land after the pause, hence the margin of 1.
		assertTrue(this.num("MainCanvas", "frameCount") <= frame + 1);
		MIDletBridge.getMIDletAccess(this.midlet).startApp();
		// Resuming in play opens the pause menu rather than play itself.
		this.awaitMenu(9, 3);
		this.choose(1);
		this.awaitState(8);
		this.runTo(60);
	}
}
