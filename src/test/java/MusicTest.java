import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The menu track, the level track by seed, and no music with the sound off.
 */
public class MusicTest extends GameHarness
{
	@Test
	public void levelsPlayTheirSeedsTrackAndSoundOffStopsTheMusic() throws Exception
	{
		this.toMainMenu(true);
		this.await(() -> this.num("MainCanvas", "currentMusicIndex") == 3);
		this.playLevel(1);
		this.await(() -> this.num("MainCanvas", "currentMusicIndex") == 1 && this.get("MainCanvas", "musicPlayer") != null);
		assertEquals(1, this.num("MainCanvas", "levelSeed"));
		// Pausing stops the level track, and the sound entry turns the sound off.
		this.key(RIGHT_SOFT);
		this.awaitMenu(9, 3);
		assertNull(this.get("MainCanvas", "musicPlayer"));
		this.choose(2);
		assertEquals(0, this.num("MainCanvas", "soundOn"));
		this.choose(1);
		this.awaitState(8);
		this.frames(4);
		assertNull(this.get("MainCanvas", "musicPlayer"));
	}
}
