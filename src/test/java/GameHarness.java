import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game the way the host does: MicroEmulator's Headless runner with a memory record
 * store, on a daemon thread of this JVM. The game's classes are reached through the MIDlet's own
 * class loader, and keys go in through the canvas. Each test gets a fresh emulator.
 */
public abstract class GameHarness
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int TIMEOUT = 20000;
	protected MIDlet midlet;

	@Before
	public void startGame() throws Exception
	{
		this.awaitEndedGame();
		final Thread thread = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GloftRRRA"}));
		thread.setDaemon(true);
		thread.start();
		this.awaitMidlet(null);
	}

	@After
	public void stopGame() throws Exception
	{
		if(this.midlet != null && MIDletBridge.getCurrentMIDlet() == this.midlet)
		{
			// State 0 ends the game loop, which saves the options and destroys the MIDlet. A frame
			// running meanwhile may set another state, so it is set until the MIDlet is gone.
			this.await(() ->
			{
				this.set("MainCanvas", "state", 0);
				return MIDletBridge.getCurrentMIDlet() != this.midlet;
			});
		}
	}

	/**
	 * A game that ended starts the emulator's launcher from its own thread. Until that thread is
	 * gone, the launcher could take the display from the next game.
	 */
	private void awaitEndedGame() throws InterruptedException
	{
		// A game hung in the host is not waited for past the timeout, so it fails its own test only.
		for(final long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			boolean running = false;
			for(final Thread thread : Thread.getAllStackTraces().keySet())
			{
				running |= thread.getName().startsWith("MIDletThread");
			}
			if(!running)
			{
				return;
			}
		}
	}

	/**
	 * Ends the program through its own exit path, then starts it again in the same emulator, so
	 * the record stores are kept.
	 */
	protected void restartProgram() throws Exception
	{
		final MIDlet previous = this.midlet;
		this.stopGame();
		this.awaitEndedGame();
		final Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
		common.setAccessible(true);
		common.getType().getMethod("initMIDlet", boolean.class).invoke(common.get(null), true);
		this.awaitMidlet(previous);
	}

	private void awaitMidlet(final MIDlet previous) throws Exception
	{
		this.await(() ->
		{
			final MIDlet current = MIDletBridge.getCurrentMIDlet();
			return current != null && current != previous && current.getClass().getName().equals("GloftRRRA") && current.getClass().getField("game").get(null) != null;
		});
		this.midlet = MIDletBridge.getCurrentMIDlet();
	}

	protected Class<?> type(final String name) throws Exception
	{
		return Class.forName(name, false, this.midlet.getClass().getClassLoader());
	}

	protected Object get(final String type, final String field) throws Exception
	{
		final Field f = this.type(type).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	protected int num(final String type, final String field) throws Exception
	{
		final Object value = this.get(type, field);
		return value instanceof Boolean ? (((Boolean)value).booleanValue() ? 1 : 0) : ((Number)value).intValue();
	}

	protected void set(final String type, final String field, final Object value) throws Exception
	{
		this.type(type).getField(field).set(null, value);
	}

	/**
	 * An instance field of an object of the game, such as the player's x.
	 */
	protected static int field(final Object object, final String field) throws Exception
	{
		return object.getClass().getField(field).getInt(object);
	}

	protected Object player() throws Exception
	{
		return this.get("GameObject", "player");
	}

	protected int player(final String field) throws Exception
	{
		return field(this.player(), field);
	}

	/**
	 * Holds key 3, the jump to the right, until the player passes x, then waits for the landing.
	 */
	protected void jumpRight(final int x) throws Exception
	{
		this.hold('3', () -> this.player("x") >> 8 >= x);
		this.await(() -> this.player("state") == 0);
	}

	/**
	 * Actors of the pool with the given name that are bound to an object.
	 */
	protected Object[] actors(final String name) throws Exception
	{
		final Object[] actors = ((Object[])this.get("MainCanvas", "actors")).clone();
		int count = 0;
		for(int i = 0; i < actors.length; ++i)
		{
			if(field(actors[i], "index") != -1 && name.equals(actors[i].getClass().getField("name").get(actors[i])))
			{
				actors[count++] = actors[i];
			}
		}
		return java.util.Arrays.copyOf(actors, count);
	}

	/**
	 * Holds the game between two frames while the player is put at x, y in pixels, standing
	 * still, and the view is centred on it.
	 */
	protected void teleport(final int x, final int y) throws Exception
	{
		this.set("MainCanvas", "suspended", Boolean.TRUE);
		this.frames(2);
		final Object player = this.player();
		player.getClass().getMethod("setPosition", int.class, int.class).invoke(player, x << 8, y << 8);
		player.getClass().getField("velocityY").setInt(player, 0);
		this.set("MainCanvas", "cameraX", Math.min(0, 64 - x << 8));
		this.set("MainCanvas", "targetCamX", Math.min(0, 64 - x << 8));
		this.set("MainCanvas", "suspended", Boolean.FALSE);
		this.frames(2);
	}

	/**
	 * The options record the game keeps in record store R4.
	 */
	protected static byte[] options() throws Exception
	{
		final RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("R4", false);
		try
		{
			return store.enumerateRecords(null, null, false).nextRecord();
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	protected int tile(final int column, final int row) throws Exception
	{
		return ((Integer)this.type("MainCanvas").getMethod("getTileAt", int.class, int.class).invoke(null, column, row)).intValue();
	}

	protected Object canvas() throws Exception
	{
		return this.midlet.getClass().getField("game").get(null);
	}

	protected void call(final String method) throws Exception
	{
		final Method m = this.canvas().getClass().getMethod(method);
		m.invoke(this.canvas());
	}

	/**
	 * The RGB colour the emulator's display shows at x, y.
	 */
	protected static int pixel(final int x, final int y)
	{
		final int[] rgb = new int[1];
		final J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
		display.getDisplayImage().getRGB(rgb, 0, 1, display.getDisplayPaintable().x + x, display.getDisplayPaintable().y + y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	protected void await(final Callable<Boolean> condition) throws Exception
	{
		final long end = System.currentTimeMillis() + TIMEOUT;
		while(!this.holds(condition))
		{
			if(System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A condition that reads the player while a restart has none yet does not hold.
	 */
	private boolean holds(final Callable<Boolean> condition) throws Exception
	{
		try
		{
			return condition.call().booleanValue();
		}
		catch(final NullPointerException e)
		{
			return false;
		}
	}

	protected void awaitState(final int state) throws Exception
	{
		this.await(() -> this.num("MainCanvas", "state") == state);
	}

	protected void awaitMenu(final int state, final int menu) throws Exception
	{
		this.awaitState(state);
		this.await(() -> this.num("MainCanvas", "menuScreen") == menu);
	}

	/**
	 * Presses a key until a frame has taken it, or a state change has cleared the keys. The key
	 * is pressed only once a frame has seen it up, so that it counts as new. It stays held until
	 * release.
	 */
	protected void press(final int code) throws Exception
	{
		final Method map = this.type("MainCanvas").getDeclaredMethod("mapKey", int.class);
		map.setAccessible(true);
		final int bit = ((Integer)map.invoke(null, code)).intValue();
		this.await(() -> (this.num("MainCanvas", "prevKeys") & bit) == 0);
		this.canvas().getClass().getMethod("keyPressed", int.class).invoke(this.canvas(), code);
		this.await(() -> (this.num("MainCanvas", "prevKeys") & bit) != 0 || this.num("MainCanvas", "heldKeys") == 0);
		// The frame that took the key ends before the test goes on.
		this.await(() -> this.num("MainCanvas", "painting") == 0);
	}

	protected void release(final int code) throws Exception
	{
		this.canvas().getClass().getMethod("keyReleased", int.class).invoke(this.canvas(), code);
	}

	protected void key(final int code) throws Exception
	{
		this.press(code);
		this.release(code);
		// A release that no frame saw pressed drops every held key at the end of the next frame.
		this.await(() -> this.num("MainCanvas", "releasedKeys") == 0);
	}

	/**
	 * Holds a key until the condition holds.
	 */
	protected void hold(final int code, final Callable<Boolean> until) throws Exception
	{
		this.press(code);
		try
		{
			// A held key repeats, as on a phone, so a state change that clears the keys does
			// not end the hold.
			final Method repeat = this.canvas().getClass().getMethod("keyRepeated", int.class);
			this.await(() ->
			{
				repeat.invoke(this.canvas(), code);
				return until.call();
			});
		}
		finally
		{
			this.release(code);
		}
	}

	protected void frames(final int count) throws InterruptedException
	{
		Thread.sleep(125L * count);
	}

	/**
	 * Moves the highlight of the menu shown to the entry, then presses fire.
	 */
	protected void choose(final int entry) throws Exception
	{
		for(int i = 0; i < 10 && this.num("MainCanvas", "menuSelection") != entry; ++i)
		{
			this.key(DOWN);
		}
		assertTrue(this.num("MainCanvas", "menuSelection") == entry);
		this.key(FIRE);
	}

	/**
	 * From the start: sound on or off at the prompt, then a key on the title.
	 */
	protected void toMainMenu(final boolean sound) throws Exception
	{
		this.awaitMenu(5, 5);
		this.choose(sound ? 1 : 2);
		this.awaitState(4);
		this.key(FIRE);
		this.awaitMenu(5, 0);
	}

	/**
	 * On the main menu: keys 1, 3, 7 and 9, which offer every level, or again the saved count.
	 */
	protected void cheat() throws Exception
	{
		this.key('1');
		this.key('3');
		this.key('7');
		this.key('9');
	}

	/**
	 * From the main menu: NEW GAME and the difficulty entry, 1 EASY to 3 HARD, up to the level
	 * list.
	 */
	protected void newGame(final int difficulty) throws Exception
	{
		this.choose(1);
		this.awaitMenu(5, 7);
		this.choose(difficulty);
		this.awaitMenu(5, 1);
	}

	/**
	 * From the main menu: the cheat when the level is not unlocked, NEW GAME, NORMAL, and the
	 * level from the list. Level index 0 goes through the story.
	 */
	protected void playLevel(final int level) throws Exception
	{
		if(level >= this.num("MainCanvas", "unlockedLevels"))
		{
			this.cheat();
		}
		this.newGame(2);
		this.choose(level + 1);
		if(level == 0)
		{
			this.awaitState(14);
			this.key(FIRE);
		}
		this.awaitState(8);
		this.frames(2);
	}

	/**
	 * From play: the pause menu, MAIN MENU, and YES.
	 */
	protected void quitToMainMenu() throws Exception
	{
		this.key(RIGHT_SOFT);
		this.awaitMenu(9, 3);
		this.choose(5);
		this.awaitMenu(9, 6);
		this.key(RIGHT_SOFT);
		this.awaitMenu(5, 0);
	}

	/**
	 * Holds a direction until the player's x in pixels passes the given one.
	 */
	protected void runTo(final int x) throws Exception
	{
		final boolean right = this.player("x") >> 8 < x;
		this.hold(right ? RIGHT : LEFT, () -> right ? this.player("x") >> 8 >= x : this.player("x") >> 8 <= x);
	}
}
