import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A stomp or a shot defeats an enemy, a touch costs a heart, and a hazard or no hearts kill.
 */
public class EnemyTest extends GameHarness
{
	/**
	 * Puts the player near the first enemy of level 1 and waits until the enemy is bound.
	 */
	private Object nearEnemy(final int dx) throws Exception
	{
		this.teleport(420, 96);
		this.await(() -> this.actors("ENEMY").length > 0);
		final Object enemy = this.actors("ENEMY")[0];
		this.teleport((field(enemy, "x") >> 8) + dx, 96);
		return enemy;
	}

	@Test
	public void stompDefeatsAnEnemyAndItsTouchCostsAHeart() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		final Object enemy = this.nearEnemy(0);
		// Standing in the enemy costs one heart, then a second of not being hurt.
		this.await(() -> this.player("hitPoints") == 2);
		this.frames(4);
		assertEquals(2, this.player("hitPoints"));
		assertEquals(3, this.num("GameObject", "lives"));
		this.frames(8);
		this.teleport(field(enemy, "x") >> 8, 60);
		this.await(() -> field(enemy, "index") == -1);
		assertTrue(this.player("velocityY") < 0 || this.player("y") >> 8 < 90);
		assertTrue(this.player("hitPoints") >= 1);
	}

	@Test
	public void oneShotAtATimeDefeatsAnEnemy() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		final Object enemy = this.nearEnemy(-50);
		this.frames(6);
		this.key(FIRE);
		this.key(FIRE);
		int shots = 0;
		for(final Object shot : (Object[])this.get("MainCanvas", "dynamicActors"))
		{
			shots += field(shot, "index") != -1 ? 1 : 0;
		}
		assertEquals(1, shots);
		this.await(() -> field(enemy, "index") == -1 && this.get("GameObject", "heldObject") == null);
	}

	@Test
	public void noHeartsKillsAndNoLivesRestartsAfresh() throws Exception
	{
		this.toMainMenu(false);
		this.playLevel(0);
		this.runTo(80);
		this.await(() -> this.num("GameObject", "coins") == 2);
		this.player().getClass().getField("hitPoints").setInt(this.player(), 1);
		this.nearEnemy(0);
		this.await(() -> this.num("GameObject", "deaths") == 1 && this.player("x") >> 8 == 24);
		assertEquals(2, this.num("GameObject", "lives"));
		assertEquals(2, this.num("GameObject", "coins"));
		// The last life lost in the pit starts the level afresh: lives, coins and items come back.
		this.set("GameObject", "lives", 1);
		this.runTo(232);
		this.await(() -> this.num("GameObject", "deaths") == 2 && this.player("x") >> 8 == 24 && this.player("state") == 0);
		assertEquals(3, this.num("GameObject", "lives"));
		assertEquals(0, this.num("GameObject", "coins"));
		this.runTo(80);
		this.await(() -> this.num("GameObject", "coins") == 2);
	}
}
