/*
 * Runs the whole game on one canvas as a state machine held in static fields. A thread started by
 * the constructor loads startup data, then repaints at most about eight times a second, and paint
 * dispatches on state to the loading, intro, title, menu, level-loading, gameplay, pause,
 * scrolling-text and result screens. Level objects are kept as packed records in objectTable and
 * bound to a pool of 35 actors only while near the camera, with 20 more slots for objects spawned
 * in play. Tiles are drawn incrementally into a wrapping 144 by 128 buffer that is copied to the
 * screen in up to four pieces, under a camera held in negative 8.8 fixed point. Packed resource
 * files are read one at a time through openResource, readResource and closeResource, and options
 * persist in the record store R4.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * State is shared through static fields by the game thread, the level loader thread and the event
 * callbacks, with no synchronization. The game thread blocks in serviceRepaints while paint runs,
 * so frame logic and drawing do not overlap on it.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Set by the constructor; gameLoop reaches repaint and serviceRepaints through it.
	 */
	private static MainCanvas instance;
	public static Random random = new Random();
	/**
	 * Screen state read by renderState: 0 ends gameLoop, 1 intro, 2 startup loading, 4 title, 5
	 * menu, 6 level loading, 8 gameplay, 9 pause, 10 and 14 scrolling text, 15 level result.
	 * Change it through setState so the per-state resets run.
	 */
	public static int state;
	/**
	 * Per-screen frame counter. setState, setMenu and hideNotify zero it, and several screens do
	 * one-time drawing at 0, so zeroing it forces a full redraw.
	 */
	public static int screenTick;
	/**
	 * Advanced only by updateActors, so it stays fixed outside gameplay; gameLoop collects garbage
	 * on frames where it is a multiple of 16, which outside gameplay means every frame while it
	 * rests on such a value.
	 */
	public static int frameCount;
	/**
	 * Set on hide and by suspend; paint draws nothing and gameLoop only yields until showNotify or
	 * refresh clears it.
	 */
	public static boolean suspended;
	/**
	 * Stops renderState from starting again before the previous paint has returned.
	 */
	public static boolean painting;
	/**
	 * Index 1 is the font and interface sheet built by loadStartup; index 0 is set to the same
	 * object.
	 */
	public static SpriteSheet[] spriteSets = new SpriteSheet[2];
	/**
	 * 24 sheets indexed like spriteRefs. Sheets with a negative file number are loaded at startup
	 * stage 2 and kept; the rest are loaded per level by loadLevel and dropped by unloadLevel,
	 * except 6 and 15.
	 */
	public static SpriteSheet[] levelSprites;
	/**
	 * Key bits of the keys 1, 3, 7 and 9 as mapKey assigns them; pressing them in this order on
	 * menu screen 0 toggles cheatActive.
	 */
	public static final int[] cheatMasks =
	{
		0x2, 0x8, 0x80, 0x200
	};
	/**
	 * Position in cheatMasks of the next key expected; any other new key on screen 0 resets it to
	 * 0.
	 */
	public static int cheatIndex;
	public static boolean cheatActive;
	/**
	 * Level-select entries reachable, counted from 1. Raised by completeLevel, set to 7 by the
	 * cheat, and stored in byte 2 of the options record.
	 */
	public static int unlockedLevels = 1;
	/**
	 * Level index loaded by the main menu's resume entry, action 14; stored in byte 3 of the
	 * options record.
	 */
	public static int lastLevel;
	/**
	 * Labels of the commands now shown; setSoftKeys compares new labels with these and rebuilds
	 * commands only when one differs.
	 */
	private static String leftLabel;
	private static String rightLabel;
	private static Command leftCommand;
	private static Command rightCommand;
	/**
	 * Graphics of the frame being painted, set at the start of renderState and nulled at its end,
	 * so drawing helpers work only inside a paint. drawCredits and drawIntro point it at
	 * creditsGraphics for their frame.
	 */
	public static Graphics screenGraphics;
	/**
	 * Pool of 35 actors for stored objects and for the fixed actors buildObjects creates. index -1
	 * marks a free actor; otherwise it holds the stored-object number, or 10000 for fixed actors.
	 */
	public static GameObject[] actors;
	/**
	 * Stack of free actor numbers: entries from freeSlotCount upward are free, so taking one reads
	 * freeSlots[freeSlotCount] and increments, and releasing decrements and writes the number
	 * back. freeSlotCount therefore counts actors in use.
	 */
	public static int[] freeSlots = new int[35];
	public static int freeSlotCount = 0;
	/**
	 * Pool for objects spawned in play. index -1 means free, otherwise the slot's own position,
	 * and flag 0x80000 marks members so releaseActor sends them to removeDynamic.
	 */
	public static GameObject[] dynamicActors;
	/**
	 * Up to 3 actors that moveCamera animates before drawing; removeTracked keeps the order of
	 * those left.
	 */
	public static GameObject[] trackedActors;
	public static int trackedCount;
	/**
	 * Per stored object: -1 when unbound, the actor number while bound, or -9999 once released for
	 * good, which blocks rebinding until buildObjects resets all 128 entries to -1.
	 */
	public static int[] actorSlots = new int[128];
	/**
	 * Number of stored records. objectOffsets needs one more entry than this, so at most 127
	 * records fit.
	 */
	public static int objectCount = 0;
	/**
	 * Actors visible this frame in ascending depth, rebuilt by moveCamera each frame; drawCount is
	 * its length.
	 */
	public static GameObject[] drawOrder;
	public static int drawCount = 0;
	/**
	 * Raw object list of the current level from /l0b, kept so restartLevel can rebuild records
	 * without reloading.
	 */
	public static byte[] levelData;
	/**
	 * x and y of stored object n at positions 2n and 2n + 1, as read from the level data.
	 */
	public static short[] objectPositions;
	/**
	 * Packed records of stored objects, cut to exact size by buildObjects. Offsets used here: +1
	 * subtype as first written, +2 and +3 position, +4 flags, +9 tag.
	 */
	public static int[] objectTable;
	/**
	 * Start of each record in objectTable; entry objectCount holds the end of the last record.
	 */
	public static short[] objectOffsets;
	/**
	 * Object each stored record is spawned into by buildObjects before allocate lays the record
	 * out.
	 */
	public static GameObject scratchObject;
	public static int tableSize;
	/**
	 * Map size in tiles; tile ids and the collision grid are indexed by column + row * mapWidth.
	 */
	public static int mapWidth;
	public static int mapHeight;
	public static short[] tileIndex;
	/**
	 * One byte per tile for the overlay and base layers: the low 7 bits pick a module of the tile
	 * images, 127 means none, and bit 0x80 picks the mirrored image.
	 */
	public static byte[] overlayIds;
	public static short[] tileData;
	public static byte[] baseIds;
	/**
	 * Two bits per tile, four tiles per byte, lowest bits first; getTileAt reads it and
	 * setTileCollision edits it with undo.
	 */
	public static byte[] collisionGrid;
	/**
	 * Tile images per module: [0] normal, [1] mirrored, built only for modules some tile uses
	 * mirrored.
	 */
	public static Image[][] baseTiles;
	public static Image[][] overlayTiles;
	/**
	 * Level whose data is loaded, 0 to 6, or -1 for none; resetLevel unloads when it differs from
	 * selectedLevel.
	 */
	public static int currentLevel;
	/**
	 * First byte of the level's levelTable entry. It picks the tile files /t and /ts and the music
	 * track, and camera offsets differ for values below 2.
	 */
	public static int levelSeed;
	/**
	 * Level the next load targets. completeLevel sets it to currentLevel + 1, and 7 or more sends
	 * the result screen to menu 10 instead of loading.
	 */
	public static int selectedLevel;
	/**
	 * Per level: a seed byte, a sheet count, then that many sheet numbers, with no index, so
	 * loadLevel walks it.
	 */
	public static byte[] levelTable;
	/**
	 * Up to 25 four-byte entries: byte 0 is the id matched against an object's first field, bytes
	 * 0 to 2 read as a 24-bit little-endian type, byte 3 is the subtype.
	 */
	public static byte[] objectTypeTable;
	/**
	 * Four bytes per sheet: [0] file number, negative for sheets preloaded from /s, [1] entry in
	 * that file, [3] mode; a mode above 0 makes the loaders drop the raw pixel arrays after
	 * loading.
	 */
	public static byte[] spriteRefs;
	/**
	 * Picks the id array loadTileImages scans for mirrored modules, 0 base and 1 overlay; set just
	 * before each call.
	 */
	public static int backgroundKind;
	/**
	 * Step counter of the loading screens; drawLoading and drawLevelLoading take one step per
	 * frame, and setState(2) or setState(6) restarts it at 0.
	 */
	public static int menuStage;
	public static Image titleBanner;
	public static Graphics bannerGraphics;
	/**
	 * RGB of the gradient centre; gradientBottom is the RGB of its edges and of the banner
	 * background.
	 */
	private static int[] gradientTop;
	private static int[] gradientBottom;
	private static int[][] levelHints;
	private static int[] randomHints;
	public static int hintString;
	/**
	 * Sheets 6 and 15 are loaded by the first level that lists them and skipped by later loads;
	 * unloadLevel keeps them.
	 */
	public static boolean sheetSixLoaded;
	public static boolean sheetFifteenLoaded;
	/**
	 * Written last by loadLevel on the loader thread; drawLevelLoading enters gameplay once it
	 * sees it set.
	 */
	public static boolean loadComplete;
	/**
	 * Old value and cell pairs pushed by setTileCollision; undoTop is the last used slot, -1 when
	 * empty.
	 */
	public static int[] collisionUndo;
	public static int undoTop;
	/**
	 * Set to 2 while moveCamera draws the world, 1 while the HUD and progress bar are drawn, and 0
	 * for the actor updates after.
	 */
	public static int renderPass;
	public static String titleText;
	/**
	 * Set when the canvas is hidden on the result screen, so its background is redrawn without
	 * zeroing screenTick, which times the line reveal.
	 */
	public static boolean redrawResult;
	public static boolean smoothCamera;
	/**
	 * Camera position being approached, in the same negative 8.8 units as cameraX.
	 */
	public static int targetCamX;
	public static int targetCamY;
	/**
	 * Focus offsets used when cameraCommand bits 0x10 and 0x20 fix the camera.
	 */
	public static int cameraLimitX;
	public static int cameraLimitY;
	/**
	 * Actor whose params describe a camera region, set by blockActorTiles and cleared by
	 * releaseFocus or a level reset; updateActors never unbinds it.
	 */
	public static GameObject cameraTarget;
	/**
	 * While set, tile lookups and tile drawing repeat the map columns between wrapLeft and
	 * wrapRight, object binding pauses, and the camera is not clamped horizontally.
	 */
	public static GameObject wrapActor;
	public static int wrapLeft;
	public static int wrapTop;
	public static int wrapRight;
	public static int wrapBottom;
	/**
	 * Top-left of the wrap region in 8.8 pixels, tile << 12, the base wrapWorld measures the
	 * player from.
	 */
	public static int wrapOriginX;
	public static int wrapOriginY;
	/**
	 * Set by updateCamera when the focus stands still; moveCamera then keeps cameraX unless a
	 * cameraTarget exists.
	 */
	public static boolean cameraIdle;
	/**
	 * Play area set by resetClip, below the 16-pixel HUD strip.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Negated view origin in 8.8: a cameraX of -(40 << 8) shows the map from pixel 40. It stays
	 * between the map's minimum and 0, except horizontally in wrap mode.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Runner drawn across the level-loading screen, using sheet 2 while loading and sheet 0 after.
	 */
	public static GameObject introObject;
	public static int cameraZoom;
	/**
	 * Progress bar range; 0 hides the bar.
	 */
	public static int progressMax;
	public static int progressValue;
	/**
	 * Tile and pixel view origin of the last redrawTiles call; -1 in the tile fields makes the
	 * next call redraw the whole buffer.
	 */
	public static int lastTileY;
	public static int lastTileX;
	public static int lastCamY;
	public static int lastCamX;
	/**
	 * 9 by 8 tiles, one tile more than the 128 by 112 view on each axis, so part tiles at the
	 * edges are covered; a tile lands at its map position modulo the buffer size.
	 */
	public static Image scrollBuffer;
	public static Graphics scrollGraphics;
	public static boolean forceFullRedraw;
	/**
	 * Index into menuLayouts of the menu shown, -1 before the first.
	 */
	public static int menuScreen;
	/**
	 * Chosen entry of menuItems, counted from 1 because entry 0 is the title.
	 */
	public static int menuSelection;
	/**
	 * Current layout: [0] title string, [1] to [length-3] items, the last two the left and right
	 * soft keys. Item and soft-key values are also the action codes handleAction takes.
	 */
	public static byte[] menuItems;
	private static byte[][] menuLayouts;
	public static boolean soundOn;
	/**
	 * 0 to 2, set by actions 35 to 37; the next-level action saves state only when it is not 0.
	 */
	public static int difficulty;
	/**
	 * Stored objects of type 65541 with params[1] of 0, counted by buildObjects and compared with
	 * the score by computeGrade.
	 */
	public static int totalItems;
	/**
	 * Selection restored on return to menu 0 or 3; setMenu saves it when those screens are left.
	 */
	public static int pendingMenuSelection;
	/**
	 * Line count of the scrolling text from wrapText; creditsOffset is the y of its first line,
	 * starting at 68 and falling 2 per frame.
	 */
	public static int creditsLength;
	public static int creditsOffset;
	private static Image splashImage;
	private static Image loadingImage;
	/**
	 * Offscreen 128 by 128 image the intro and scrolling text draw into before it is copied to the
	 * screen; nulled when those screens end and rebuilt by drawCredits when missing.
	 */
	public static Image creditsImage;
	public static Graphics creditsGraphics;
	public static Graphics savedGraphics;
	/**
	 * Intro frames so far: 0 to 19 first page, 20 to 34 second, 35 leaves for menu 5.
	 */
	private static int introFrame;
	/**
	 * Key bitmasks from mapKey: prevKeys held last frame, newKeys pressed since, heldKeys held
	 * now, releasedKeys released before any frame saw them.
	 */
	public static int prevKeys;
	public static int newKeys;
	public static int heldKeys;
	public static int releasedKeys;
	public static int currentMusicIndex;
	/**
	 * One MIDI file per entry of /d4, indexed by track number.
	 */
	public static byte[][] midiTracks;
	private static Player musicPlayer;
	private static String[] strings;
	/**
	 * Positions of '0' and 'A' in the glyph string, 26 and 0, so digits and capitals map to glyphs
	 * without a search.
	 */
	public static final int digitBase;
	public static final int letterBase;
	/**
	 * Glyph numbers of the text being drawn; a range passed to drawText holds at most 75
	 * characters.
	 */
	public static short[] glyphIndices;
	/**
	 * Only [1] is used, added to each glyph's advance, so glyphs sit one pixel closer than their
	 * box width.
	 */
	public static final int[] letterSpacing;
	public static int lastTextWidth;
	/**
	 * Line ends from wrapText: lineBreaks[0] is -1 and line k runs from lineBreaks[k] + 1 to
	 * lineBreaks[k + 1], so up to 99 lines fit.
	 */
	private static short[] lineBreaks;
	/**
	 * Page drawWrappedText shows, from 1; only the intro advances it, and it is set back to 1 when
	 * the intro ends.
	 */
	private static int currentTextPage;
	public static String currentResourceName;
	/**
	 * Entries in the open file's header, one more than its readable entries because the last
	 * offset marks the end.
	 */
	public static int resourceCount;
	/**
	 * Entry the unbuffered stream is positioned at; readResource only moves forward from it.
	 */
	public static int resourceReadPos;
	public static int[] resourceOffsets;
	/**
	 * Entry bytes when the file was opened with preload, else null.
	 */
	public static byte[][] resourceData;
	public static InputStream resourceStream;

	/**
	 * Creates both actor pools with every index at -1 so all start free, the scroll and offscreen
	 * images, and the tables below.
	 */
	static
	{
		actors = new GameObject[35];
		for(int i = 0; i < 35; ++i)
		{
			MainCanvas.actors[i] = new GameObject();
			MainCanvas.actors[i].index = -1;
		}
		dynamicActors = new GameObject[20];
		for(int i = 0; i < 20; ++i)
		{
			MainCanvas.dynamicActors[i] = new GameObject();
			MainCanvas.dynamicActors[i].index = -1;
		}
		trackedActors = new GameObject[3];
		objectPositions = new short[256];
		objectOffsets = new short[128];
		scratchObject = new GameObject();
		tableSize = 0;
		backgroundKind = 0;
		gradientTop = new int[]
		{
			69, 214, 174
		};
		gradientBottom = new int[]
		{
			0, 1, 21
		};
		// One row per level index 0 to 6, holding the hint string shown at loading stage 0 and
		// from stage 40. A -1 entry would draw from randomHints instead.
		levelHints = new int[][]
		{
			{
				60, 59
			},
			{
				59, 49
			},
			{
				50, 57
			},
			{
				59, 58
			},
			{
				58, 53
			},
			{
				49, 50
			},
			{
				58, 58
			}
		};
		randomHints = new int[]
		{
			50, 57, 58, 60
		};
		loadComplete = false;
		renderPass = 0;
		smoothCamera = true;
		cameraLimitX = 0;
		cameraLimitY = 0;
		cameraIdle = false;
		cameraZoom = 0;
		progressMax = 0;
		progressValue = 0;
		scrollBuffer = Image.createImage(9*16, 8*16);
		scrollGraphics = scrollBuffer.getGraphics();
		forceFullRedraw = false;
		menuScreen = -1;
		// One layout per menu screen in the menuItems form: title, items, left soft key, right
		// soft key. Layouts of four entries hold a single item.
		menuLayouts = new byte[][]
		{
			{
				46,
				1,
				14,
				16,
				4,
				5,
				6,
				46,
				39
			},
			{
				46,
				7,
				8,
				9,
				10,
				11,
				12,
				13,
				38,
				39
			},
			{
				2,
				16,
				38,
				40
			},
			{
				46,
				19,
				16,
				4,
				20,
				21,
				6,
				38,
				39
			},
			{
				46,
				22,
				24,
				23
			},
			{
				31,
				32,
				33,
				46,
				39
			},
			{
				46,
				25,
				27,
				26
			},
			{
				46,
				35,
				36,
				37,
				38,
				39
			},
			{
				46,
				46,
				39
			},
			{
				46,
				67,
				46,
				39
			},
			{
				46,
				68,
				46,
				70
			},
			{
				67,
				64,
				66,
				65
			},
			{
				46,
				28,
				30,
				29
			},
			{
				46,
				62,
				38,
				46
			}
		};
		soundOn = true;
		difficulty = 1;
		pendingMenuSelection = 1;
		creditsLength = 0;
		creditsOffset = 0;
		splashImage = null;
		loadingImage = null;
		creditsImage = Image.createImage(128, 128);
		creditsGraphics = creditsImage.getGraphics();
		introFrame = 0;
		// Found by searching the same glyph string drawText searches, so both agree if that string
		// changes.
		digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&".indexOf('0');
		letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&".indexOf('A');
		glyphIndices = new short[75];
		letterSpacing = new int[]
		{
			-1, -1
		};
		lineBreaks = new short[100];
		currentTextPage = 1;
	}

	/**
	 * Shows the canvas and starts the game thread, which may start running before the constructor
	 * returns.
	 */
	public MainCanvas()
	{
		this.setCommandListener(this);
		instance = this;
		Display.getDisplay(GloftRRRA.midlet).setCurrent(this);
		new Thread(this).start();
	}

	public final void refresh()
	{
		if(MainCanvas.suspended)
		{
			MainCanvas.suspended = false;
			// Setting the current canvas again makes the host send hideNotify after showNotify,
			// which would leave the game suspended. The resume is handled as a hide and a show
			// instead, so in play it opens the pause menu.
			this.hideNotify();
			this.showNotify();
		}
		this.repaint();
	}

	/**
	 * The startup sheet is loaded before the state leaves 0; setState(2) then starts the staged
	 * loading drawn by drawLoading, and gameLoop returns only after state becomes 0.
	 */
	public final void run()
	{
		Thread.yield();
		MainCanvas.loadStartup();
		MainCanvas.setState(2);
		MainCanvas.gameLoop();
	}

	/**
	 * Frame logic runs inside paint through renderState, so a skipped paint also skips that
	 * frame's updates and key handling.
	 */
	public final void paint(Graphics graphics)
	{
		if(MainCanvas.suspended || MainCanvas.painting)
		{
			return;
		}
		MainCanvas.painting = true;
		MainCanvas.renderState(graphics);
		MainCanvas.painting = false;
	}

	/**
	 * Only marks the game suspended; it resumes when showNotify or refresh clears the flag.
	 */
	public static void suspend()
	{
		MainCanvas.suspended = true;
	}

	/**
	 * Music is stopped and the display detached before assets are released.
	 */
	public static void shutdown()
	{
		stopMusic();
		Display.getDisplay(GloftRRRA.midlet).setCurrent(null);
		MainCanvas.releaseAssets();
	}

	/**
	 * Each pass requests one paint and waits in serviceRepaints until it is done, then yields
	 * until 125 ms have passed since the frame began. While suspended it only yields.
	 */
	private static void gameLoop()
	{
		MainCanvas.frameCount = 0;
		while(MainCanvas.state != 0)
		{
			Thread.yield();
			if(MainCanvas.suspended)
			{
				continue;
			}
			final long frameStart = System.currentTimeMillis();
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();
			// The second test ends the wait if the clock moves backwards.
			while(System.currentTimeMillis() - frameStart < 125L && System.currentTimeMillis() >= frameStart)
			{
				Thread.yield();
			}
			if(MainCanvas.frameCount % 16 == 0)
			{
				Thread.yield();
				System.gc();
				Thread.yield();
			}
		}
		// Reached once action 23 sets state 0, so options are saved before the MIDlet is
		// destroyed.
		MainCanvas.saveOptions(true);
		GloftRRRA.midlet.destroyApp(true);
	}

	/**
	 * Replaces both soft-key commands when either label changes and does nothing otherwise, so it
	 * can be called every frame. Null labels or no game displayable leave the commands as they
	 * are, and exceptions are swallowed.
	 */
	private static void setSoftKeys(final String left, final String right)
	{
		try
		{
			if(left == null || right == null || GloftRRRA.game == null)
			{
				return;
			}
			final Displayable screen = GloftRRRA.game;
			if(MainCanvas.leftLabel == null || MainCanvas.rightLabel == null || left.compareTo(MainCanvas.leftLabel) != 0 || right.compareTo(MainCanvas.rightLabel) != 0)
			{
				if(MainCanvas.leftCommand != null)
				{
					screen.removeCommand(MainCanvas.leftCommand);
					MainCanvas.leftCommand = null;
				}
				if(MainCanvas.rightCommand != null)
				{
					screen.removeCommand(MainCanvas.rightCommand);
					MainCanvas.rightCommand = null;
				}
				MainCanvas.leftLabel = left;
				MainCanvas.rightLabel = right;
				// commandAction maps both back to soft-key bits.
				MainCanvas.rightCommand = new Command(right, Command.OK, 1);
				MainCanvas.leftCommand = new Command(left, Command.SCREEN, 1);
				screen.addCommand(MainCanvas.rightCommand);
				screen.addCommand(MainCanvas.leftCommand);
			}
			return;
		}
		catch(final Exception ex)
		{
			return;
		}
	}

	/**
	 * Soft-key commands become key codes 21 and 22, which mapKey turns into the soft-key bits
	 * 32768 and 65536, so screens handle commands and keys alike.
	 */
	public final void commandAction(final Command command, final Displayable displayable)
	{
		// Cleared first so a key still held does not merge with the injected one.
		MainCanvas.clearKeys();
		if(command == MainCanvas.leftCommand)
		{
			this.keyPressed(21);
			return;
		}
		if(command == MainCanvas.rightCommand)
		{
			this.keyPressed(22);
			return;
		}
	}

	/**
	 * Any hide suspends the game and drops held keys. Gameplay turns into the pause menu with
	 * music stopped, so returning shows that menu instead of live play.
	 */
	public final void hideNotify()
	{
		MainCanvas.clearKeys();
		MainCanvas.suspended = true;
		// The result screen keeps screenTick, which times its reveal, and asks for a redraw
		// instead; other screens restart at tick 0, which makes the pause menu repaint its
		// background.
		if(MainCanvas.state == 15)
		{
			MainCanvas.redrawResult = true;
		}
		else
		{
			MainCanvas.screenTick = 0;
		}
		switch(MainCanvas.state)
		{
		// No break: from gameplay it falls through so the pause menu also starts on its first
		// entry.
		case 8:
			MainCanvas.stopMusic();
			MainCanvas.setMenu(3, 1);
			MainCanvas.setState(9);
		case 9:
			MainCanvas.menuSelection = 1;
			break;
		}
	}

	/**
	 * hudChanged makes drawGameplay repaint the HUD strip on its next frame.
	 */
	public final void showNotify()
	{
		MainCanvas.suspended = false;
		GameObject.hudChanged = true;
	}

	/**
	 * Builds the sheet drawText uses: its description is entry 0 of /d1, and image /F becomes
	 * module 0 of palette 1. Any failure leaves spriteSets unset.
	 */
	private static void loadStartup()
	{
		try
		{
			System.gc();
			MainCanvas.openResource("/d1", true);
			System.gc();
			MainCanvas.spriteSets[1] = new SpriteSheet();
			MainCanvas.spriteSets[1].images = new Image[2][1][2];
			// This runs before startApp returns. The host looks up images by name through the
			// MIDlet it has started, which is not this one yet, so /F is read like the other
			// resources.
			MainCanvas.spriteSets[1].images[1][0][0] = Image.createImage("a".getClass().getResourceAsStream("/F"));
			MainCanvas.spriteSets[1].load(MainCanvas.readResource(0, false), 0);
			// Both indices name the same sheet.
			MainCanvas.spriteSets[0] = MainCanvas.spriteSets[1];
			MainCanvas.closeResource();
			System.gc();
			return;
		}
		catch(final Exception ex)
		{
			return;
		}
	}

	/**
	 * Startup loading takes one stage per frame so the screen and bar update between steps. Stages
	 * 3, 4, 7 and 9 load nothing but still advance the bar.
	 */
	private static void drawLoading()
	{
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		MainCanvas.screenGraphics.setColor(0);
		MainCanvas.screenGraphics.fillRect(0, 0, 128, 128);
		// Stage 0 reads saved options, then /d2 entries in order: level table, object types,
		// sprite references and strings.
		if(MainCanvas.menuStage == 0)
		{
			try
			{
				MainCanvas.loadingImage = Image.createImage("/g");
			}
			catch(final Exception ex)
			{
			}
			MainCanvas.saveOptions(false);
			MainCanvas.openResource("/d2", true);
			System.gc();
			MainCanvas.levelTable = MainCanvas.readResource(0, false);
			MainCanvas.objectTypeTable = MainCanvas.readResource(1, false);
			MainCanvas.spriteRefs = MainCanvas.readResource(2, false);
			MainCanvas.loadStrings(MainCanvas.readResource(3, false));
			MainCanvas.closeResource();
		}
		else if(MainCanvas.menuStage == 1)
		{
			MainCanvas.loadMidiTracks();
		}
		else if(MainCanvas.menuStage == 2)
		{
			// Stage 2 preloads each sheet with a negative file number from /s. With a mode above 0
			// every palette is rendered and the raw arrays dropped, and each entry is discarded
			// once read.
			MainCanvas.levelSprites = new SpriteSheet[24];
			MainCanvas.openResource("/s", true);
			for(int sprite = 0, ref = 0; sprite < 24; ++sprite, ref += 4)
			{
				if(MainCanvas.spriteRefs[ref] < 0)
				{
					MainCanvas.levelSprites[sprite] = new SpriteSheet();
					MainCanvas.levelSprites[sprite].mode = MainCanvas.spriteRefs[ref + 3];
					MainCanvas.levelSprites[sprite].load(MainCanvas.readResource(MainCanvas.spriteRefs[ref + 1], false), 0);
					if(MainCanvas.levelSprites[sprite] != null && MainCanvas.spriteRefs[ref + 3] > 0)
					{
						for(int palette = 0; palette < MainCanvas.levelSprites[sprite].paletteCount; ++palette)
						{
							MainCanvas.levelSprites[sprite].renderPalette(palette, 0, -1, -1);
						}
						MainCanvas.levelSprites[sprite].pixelData = null;
						MainCanvas.levelSprites[sprite].rowOffsets = null;
						MainCanvas.levelSprites[sprite].palettes = null;
						System.gc();
					}
					MainCanvas.discardResource(MainCanvas.spriteRefs[ref + 1]);
				}
			}
			MainCanvas.introObject = new GameObject();
			MainCanvas.introObject.sprite = MainCanvas.levelSprites[0];
			MainCanvas.closeResource();
			// Sheet 2 shares sheet 1's frame images; drawLevelLoading runs introObject with sheet
			// 2.
			MainCanvas.copyFrames(MainCanvas.levelSprites[1], MainCanvas.levelSprites[2]);
		}
		else if(MainCanvas.menuStage == 5)
		{
			MainCanvas.drawOrder = new GameObject[35];
			MainCanvas.collisionUndo = new int[400];
			MainCanvas.undoTop = -1;
		}
		else if(MainCanvas.menuStage == 6)
		{
			// A currentLevel of -1 differs from any selectedLevel, so resetLevel calls
			// unloadLevel, which reads the spriteRefs and levelSprites filled in stages 0 and 2.
			MainCanvas.currentLevel = -1;
			MainCanvas.resetLevel();
		}
		else if(MainCanvas.menuStage != 7)
		{
			if(MainCanvas.menuStage == 8)
			{
				try
				{
					MainCanvas.splashImage = Image.createImage("/sp");
				}
				catch(final Exception ex2)
				{
				}
			}
			else if(MainCanvas.menuStage == 10)
			{
				// Last stage hands over to the intro.
				MainCanvas.setState(1);
				MainCanvas.introFrame = 0;
			}
		}
		++MainCanvas.menuStage;
		try
		{
			if(MainCanvas.loadingImage == null)
			{
				MainCanvas.loadingImage = Image.createImage("/g");
			}
			MainCanvas.screenGraphics.drawImage(MainCanvas.loadingImage, 64, 51, Graphics.HCENTER | Graphics.VCENTER);
		}
		catch(final Exception ex3)
		{
		}
		// The bar grows by a tenth of 112 per stage: after stage 5 menuStage is 6 and the width is
		// 112 * 5 / 10 = 56; after stage 10 it is full.
		final int width = 112 * (MainCanvas.menuStage - 1) / 10;
		MainCanvas.screenGraphics.setColor(16741378);
		MainCanvas.screenGraphics.fillRect(2, 112, width, 3);
	}

	/**
	 * Switches screens and resets what the new state expects. 2 and 6 restart loading at stage 0
	 * and drop the splash image; 6 also clears level progress and stops music; 8 clears keys so
	 * the key that began play is not read as new. Soft keys go blank until the new screen sets its
	 * own.
	 */
	public static void setState(final int state)
	{
		if(state == 6 || state == 2)
		{
			if(state == 6)
			{
				GameObject.levelDone = false;
				GameObject.resetState();
				MainCanvas.menuSelection = 1;
				MainCanvas.stopMusic();
			}
			if(MainCanvas.splashImage != null)
			{
				MainCanvas.splashImage = null;
				System.gc();
			}
			MainCanvas.menuStage = 0;
			MainCanvas.screenTick = 0;
			GameObject.deaths = 0;
		}
		if(state == 8)
		{
			MainCanvas.screenTick = 0;
			MainCanvas.clearKeys();
			MainCanvas.menuSelection = 1;
			GameObject.hudChanged = true;
		}
		MainCanvas.state = state;
		MainCanvas.pendingMenuSelection = 1;
		MainCanvas.setSoftKeys(" ", " ");
	}

	/**
	 * Points the target's palette 0 frames at the source's palette 0 images so both draw the same
	 * pictures. A source without images leaves the target unchanged.
	 */
	private static void copyFrames(final SpriteSheet source, final SpriteSheet target)
	{
		if(source.images == null)
		{
			return;
		}
		final int length = source.images[0].length;
		target.images = new Image[1][length][2];
		for(int i = 0; i < length; ++i)
		{
			target.images[0][i][0] = source.images[0][i][0];
			target.images[0][i][1] = source.images[0][i][1];
		}
	}

	private static void renderState(final Graphics screenGraphics)
	{
		// Keys down now but not last frame: prevKeys 0x20 and heldKeys 0x24 give newKeys 0x04.
		MainCanvas.newKeys = ~MainCanvas.prevKeys & MainCanvas.heldKeys;
		MainCanvas.prevKeys = MainCanvas.heldKeys;
		MainCanvas.screenGraphics = screenGraphics;
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		switch(MainCanvas.state)
		{
		case 1:
			MainCanvas.drawIntro();
			break;
		case 2:
			MainCanvas.drawLoading();
			break;
		case 4:
			MainCanvas.drawPressStart();
			break;
		case 5:
			MainCanvas.drawMenuScreen();
			break;
		case 6:
			MainCanvas.drawLevelLoading();
			break;
		case 8:
			MainCanvas.drawGameplay();
			break;
		case 9:
			MainCanvas.drawPauseMenu();
			break;
		case 10:
		case 14:
			MainCanvas.drawCredits();
			break;
		case 15:
			MainCanvas.drawLevelResult();
			break;
		}
		// keys released before their press was seen are dropped only after this frame
		if(MainCanvas.releasedKeys != 0)
		{
			MainCanvas.heldKeys = 0;
		}
		MainCanvas.releasedKeys = 0;
		MainCanvas.screenGraphics = null;
	}

	/**
	 * Below level index 6 the next level is unlocked, made the resume level and saved.
	 * unlockedLevels counts entries from 1, so finishing index 2 makes it at least 4, the next
	 * level's entry.
	 */
	public static void completeLevel()
	{
		if(MainCanvas.currentLevel < 6)
		{
			if(MainCanvas.unlockedLevels < MainCanvas.currentLevel + 2)
			{
				MainCanvas.unlockedLevels = MainCanvas.currentLevel + 2;
			}
			MainCanvas.lastLevel = MainCanvas.currentLevel + 1;
			saveOptions(true);
		}
		// Set even after the last level, so a value of 7 tells drawLevelResult to show the ending
		// menu instead of loading.
		MainCanvas.selectedLevel = MainCanvas.currentLevel + 1;
		MainCanvas.setState(15);
		MainCanvas.screenTick = 0;
	}

	/**
	 * Binds the first stored object whose table field 9 equals tag to the next free actor. Returns
	 * null if no object matches or the match was already released, and the slot is taken only on
	 * success.
	 */
	public static GameObject findActorByTag(final int tag)
	{
		final int actorIndex = MainCanvas.freeSlots[MainCanvas.freeSlotCount];
		int i;
		for(i = 0; i < MainCanvas.objectCount; ++i)
		{
			if(tag == MainCanvas.objectTable[MainCanvas.objectOffsets[i] + 9])
			{
				if(MainCanvas.actorSlots[i] == -9999)
				{
					return null;
				}
				MainCanvas.actors[actorIndex].bind(i);
				MainCanvas.actors[actorIndex].index = i;
				MainCanvas.actorSlots[i] = actorIndex;
				MainCanvas.freeSlotCount++;
				MainCanvas.actors[actorIndex].reset();
				break;
			}
		}
		if(i < MainCanvas.objectCount)
		{
			return MainCanvas.actors[actorIndex];
		}
		return null;
	}

	/**
	 * Takes the next free actor, copies the first 11 params and spawns it with index -1;
	 * buildObjects then marks it 10000 so it belongs to no stored record.
	 */
	private static GameObject createActor(final int type, final int subtype, final int x, final int y, final int[] params)
	{
		final int actorIndex = MainCanvas.freeSlots[MainCanvas.freeSlotCount];
		MainCanvas.freeSlotCount++;
		System.arraycopy(params, 0, MainCanvas.actors[actorIndex].params, 0, 11);
		MainCanvas.actors[actorIndex].index = -1;
		MainCanvas.actors[actorIndex].spawn(type, subtype, x, y);
		return MainCanvas.actors[actorIndex];
	}

	/**
	 * Frees an actor for good. Dynamic actors go to removeDynamic. A pooled one is found by linear
	 * search, its slot pushed back on freeSlots, its record marked -9999 so updateActors never
	 * rebinds it, and allocate is called at its record offset, as when buildObjects first laid the
	 * record out.
	 */
	public static void releaseActor(final GameObject gameObject)
	{
		if(gameObject == null)
		{
			return;
		}
		if((gameObject.flags & 0x80000) != 0x0)
		{
			MainCanvas.removeDynamic(gameObject);
			return;
		}
		// Flag 0x10000000 sets bit 0x1 of the object's entry in GameObject.flagTable.
		if((gameObject.flags & 0x10000000) != 0x0)
		{
			GameObject.flagTable[gameObject.index] |= 0x1;
		}
		int slot;
		for(slot = 0; slot < 35 && MainCanvas.actors[slot] != gameObject; ++slot)
		{
		}
		// An object not in the pool pushes no slot.
		if(slot == 35)
		{
			return;
		}
		MainCanvas.freeSlotCount--;
		MainCanvas.freeSlots[MainCanvas.freeSlotCount] = slot;
		if(gameObject == GameObject.heldObject)
		{
			GameObject.heldObject = null;
		}
		MainCanvas.actorSlots[gameObject.index] = -9999;
		gameObject.allocate(MainCanvas.objectOffsets[gameObject.index]);
		MainCanvas.removeTracked(gameObject);
	}

	/**
	 * Unbinds an actor that left the active area; its record goes back to -1 so it can be rebound
	 * later. The caller has already pushed the slot onto freeSlots.
	 */
	private static void deactivateActor(final GameObject gameObject)
	{
		if(gameObject == null)
		{
			return;
		}
		try
		{
			MainCanvas.actorSlots[gameObject.index] = -1;
			gameObject.allocate(MainCanvas.objectOffsets[gameObject.index]);
			MainCanvas.removeTracked(gameObject);
		}
		catch(final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Frees a dynamic slot by setting index -1; objects without flag 0x80000 are ignored.
	 */
	public static void removeDynamic(final GameObject gameObject)
	{
		if(gameObject == null || (gameObject.flags & 0x80000) == 0x0)
		{
			return;
		}
		if(gameObject == GameObject.heldObject)
		{
			GameObject.heldObject = null;
		}
		gameObject.index = -1;
	}

	/**
	 * Fills the first free dynamic slot, or returns null when all 20 are used. params are zeroed
	 * except params[1], which gets facing.
	 */
	public static GameObject spawnDynamic(final int type, final int subtype, final int x, final int y, final int facing)
	{
		int i;
		for(i = 0; i < 20 && MainCanvas.dynamicActors[i].index != -1; ++i)
		{
		}
		if(i == 20)
		{
			return null;
		}
		for(int j = 0; j < MainCanvas.dynamicActors[i].params.length; ++j)
		{
			MainCanvas.dynamicActors[i].params[j] = 0;
		}
		MainCanvas.dynamicActors[i].params[1] = facing;
		// Spawned with index -1 like createActor, then given its slot number so the pool sees it
		// as used.
		MainCanvas.dynamicActors[i].index = -1;
		MainCanvas.dynamicActors[i].spawn(type, subtype, x, y);
		MainCanvas.dynamicActors[i].index = i;
		MainCanvas.dynamicActors[i].flags |= 0x80000;
		return MainCanvas.dynamicActors[i];
	}

	/**
	 * Removes one occurrence and shifts later entries down; an absent object changes nothing.
	 */
	private static void removeTracked(final GameObject gameObject)
	{
		for(int i = 0; i < MainCanvas.trackedCount; ++i)
		{
			if(MainCanvas.trackedActors[i] == gameObject)
			{
				for(int j = i; j < MainCanvas.trackedCount - 1; ++j)
				{
					MainCanvas.trackedActors[j] = MainCanvas.trackedActors[j + 1];
				}
				MainCanvas.trackedCount--;
				return;
			}
		}
	}

	/**
	 * Releases the per-level sheets, those with a non-negative file number other than 6 and 15,
	 * and drops all level arrays.
	 */
	private static void unloadLevel()
	{
		for(int i = 0; i < 24; ++i)
		{
			if(MainCanvas.spriteRefs[i * 4] >= 0 && i != 6 && i != 15)
			{
				if(MainCanvas.levelSprites[i] != null)
				{
					MainCanvas.levelSprites[i].release();
					MainCanvas.levelSprites[i] = null;
				}
			}
		}
		MainCanvas.tileIndex = null;
		MainCanvas.overlayIds = null;
		MainCanvas.baseTiles = null;
		MainCanvas.overlayTiles = null;
		MainCanvas.tileData = null;
		MainCanvas.baseIds = null;
		MainCanvas.collisionGrid = null;
		MainCanvas.levelData = null;
		MainCanvas.currentLevel = -1;
		MainCanvas.objectTable = null;
		System.gc();
	}

	/**
	 * Clears camera, actors and records for a new start. Level files are unloaded only when
	 * another level is selected, so a restart keeps tiles, sheets and levelData.
	 */
	private static void resetLevel()
	{
		MainCanvas.cameraX = 0;
		MainCanvas.cameraY = 0;
		MainCanvas.targetCamX = 0;
		MainCanvas.targetCamY = 0;
		MainCanvas.progressMax = 0;
		// keepScore lets the score survive the reset.
		if(!GameObject.keepScore)
		{
			GameObject.score = 0;
		}
		MainCanvas.forceFullRedraw = false;
		if(MainCanvas.currentLevel != MainCanvas.selectedLevel)
		{
			unloadLevel();
		}
		GameObject.clearObjects();
		for(int i = 0; i < 35; ++i)
		{
			MainCanvas.actors[i].index = -1;
		}
		for(int i = 0; i < 20; ++i)
		{
			MainCanvas.dynamicActors[i].index = -1;
		}
		MainCanvas.cameraTarget = null;
		MainCanvas.wrapActor = null;
		MainCanvas.objectTable = null;
		MainCanvas.objectCount = 0;
		MainCanvas.cameraZoom = 256;
		MainCanvas.lastTileX = -1;
		MainCanvas.lastTileY = -1;
		MainCanvas.lastCamX = -1;
		MainCanvas.lastCamY = -1;
		System.gc();
	}

	/**
	 * Restarts the loaded level: collision edits are undone before the records are rebuilt from
	 * levelData, then the camera is snapped onto the focus.
	 */
	public static void restartLevel()
	{
		MainCanvas.resetLevel();
		MainCanvas.flushUndo();
		MainCanvas.buildObjects();
		MainCanvas.lastTileX = (MainCanvas.lastTileY = -1);
		GameObject.unlinkCamera();
		MainCanvas.setState(8);
		MainCanvas.updateCamera(true);
		MainCanvas.cameraX = MainCanvas.targetCamX;
		MainCanvas.cameraY = MainCanvas.targetCamY;
		MainCanvas.lastTileY = MainCanvas.lastTileX = -1;
	}

	/**
	 * Rebuilds all object state from levelData. Every actor slot is freed, each object either
	 * becomes a fixed actor at once or is laid out as a record in objectTable, and the table is
	 * then cut to its used length.
	 */
	private static void buildObjects()
	{
		for(int i = 0; i < 35; ++i)
		{
			MainCanvas.freeSlots[i] = i;
		}
		MainCanvas.freeSlotCount = 0;
		MainCanvas.totalItems = 0;
		MainCanvas.tableSize = 0;
		MainCanvas.objectTable = new int[5000];
		int pos = 0;
		if(MainCanvas.levelData == null)
		{
			return;
		}
		final int[] fields = new int[17];
		final int[] params = new int[14];
		for(int i = 0; i < 128; ++i)
		{
			MainCanvas.actorSlots[i] = -1;
		}
		while(pos < MainCanvas.levelData.length)
		{
			for(int i = 0; i < 17; ++i)
			{
				fields[i] = 0;
			}
			// Each object is a byte count followed by that many 16-bit little-endian fields,
			// sign-extended by the short cast. Example: 03, 05 00, 10 00, 20 00 gives id 5, x 16,
			// y 32 and all params 0.
			final int fieldCount = MainCanvas.levelData[pos++] & 255;
			for(int i = 0; i < fieldCount; ++i)
			{
				fields[i] = (short)((MainCanvas.levelData[pos++] & 255) + ((MainCanvas.levelData[pos++] & 255) << 8));
			}
			final int typeId = fields[0];
			final int x = fields[1];
			final int y = fields[2];
			for(int i = 0; i < 14; ++i)
			{
				params[i] = fields[i + 3];
			}
			int typeEntry;
			// Linear search of the 25 type entries by id; an unknown id skips the object.
			for(typeEntry = 0; typeEntry < 100 && typeId != (MainCanvas.objectTypeTable[typeEntry] & 255); typeEntry += 4)
			{
			}
			if(typeEntry < 100)
			{
				// The low byte of this 24-bit value is the id itself: bytes 05 00 01 read as
				// 65541.
				final int type = MainCanvas.readInt(MainCanvas.objectTypeTable, typeEntry) & 16777215;
				final byte subtype = MainCanvas.objectTypeTable[typeEntry + 3];
				if(type == 65541 && params[1] == 0)
				{
					++MainCanvas.totalItems;
				}
				// Types 196608 and 65538, or bit 0x4 in params[2], become fixed actors; all others
				// are stored as records and bound later by updateActors.
				if(type != 196608 && type != 65538 && (params[2] & 4) == 0)
				{
					MainCanvas.objectPositions[2 * MainCanvas.objectCount] = (short)x;
					MainCanvas.objectPositions[2 * MainCanvas.objectCount + 1] = (short)y;
					System.arraycopy(params, 0, MainCanvas.scratchObject.params, 0, 11);
					MainCanvas.scratchObject.index = MainCanvas.objectCount;
					MainCanvas.scratchObject.spawn(type, subtype, x, y);
					// The subtype is written at +1 before allocate lays out the rest; allocate
					// returns the offset just past the record, which becomes the next record's
					// start.
					MainCanvas.objectTable[MainCanvas.tableSize + 1] = subtype;
					MainCanvas.objectOffsets[MainCanvas.objectCount] = (short)MainCanvas.tableSize;
					MainCanvas.tableSize = MainCanvas.scratchObject.allocate(MainCanvas.tableSize);
					MainCanvas.objectOffsets[MainCanvas.objectCount + 1] = (short)MainCanvas.tableSize;
					++MainCanvas.objectCount;
					continue;
				}
				MainCanvas.createActor(type, subtype, x, y, params).index = 10000;
			}
		}
		// The 5000-int work table is copied down to the part actually used.
		final int[] trimmed = new int[MainCanvas.objectOffsets[MainCanvas.objectCount]];
		System.arraycopy(MainCanvas.objectTable, 0, trimmed, 0, MainCanvas.objectOffsets[MainCanvas.objectCount]);
		MainCanvas.objectTable = null;
		MainCanvas.objectTable = new int[MainCanvas.objectOffsets[MainCanvas.objectCount]];
		System.arraycopy(trimmed, 0, MainCanvas.objectTable, 0, MainCanvas.objectOffsets[MainCanvas.objectCount]);
		System.gc();
	}

	/**
	 * Loads the map from /l0a0 followed by level + 1, such as /l0a01 for level 0: entry 1 header,
	 * 3 overlay ids, 4 base ids, 5 collision grid, read in ascending order as the unbuffered
	 * stream requires. The object list comes from entry 2 * level of /l0b.
	 */
	private static void loadLevelData()
	{
		MainCanvas.openResource(new StringBuffer().append("/l0a0").append(MainCanvas.currentLevel + 1).toString(), false);
		System.gc();
		MainCanvas.readResource(0, false);
		final byte[] header = MainCanvas.readResource(1, false);
		MainCanvas.readResource(2, false);
		MainCanvas.overlayIds = MainCanvas.readResource(3, false);
		MainCanvas.baseIds = MainCanvas.readResource(4, false);
		MainCanvas.collisionGrid = MainCanvas.readResource(5, false);
		System.gc();
		MainCanvas.closeResource();
		System.gc();
		// Width and height are little-endian shorts at header offsets 0 and 2.
		MainCanvas.mapWidth = MainCanvas.readShort(header, 0);
		MainCanvas.mapHeight = MainCanvas.readShort(header, 2);
		System.gc();
		MainCanvas.openResource("/l0b", false);
		MainCanvas.levelData = MainCanvas.readResource(MainCanvas.currentLevel * 2, false);
		System.gc();
		MainCanvas.closeResource();
		System.gc();
		MainCanvas.cameraX = 0;
		MainCanvas.cameraY = 0;
	}

	/**
	 * Loads a tile sheet and returns its images as [module][normal, mirrored]. Mirrored images are
	 * built only for modules that a tile in the array chosen by backgroundKind uses with bit 0x80;
	 * others get null. A failure before the array is made returns null.
	 */
	private static Image[][] loadTileImages(final String name, final int currentPalette)
	{
		Image[][] images = null;
		System.gc();
		try
		{
			MainCanvas.openResource(name, true);
			final SpriteSheet sheet;
			(sheet = new SpriteSheet()).load(MainCanvas.readResource(0, false), 0);
			MainCanvas.closeResource();
			sheet.moduleFlags = new byte[sheet.sizes.length];
			byte[] ids = null;
			if(MainCanvas.backgroundKind == 0)
			{
				ids = MainCanvas.baseIds;
			}
			else if(MainCanvas.backgroundKind == 1)
			{
				ids = MainCanvas.overlayIds;
			}
			for(int i = 0; i < ids.length; ++i)
			{
				int module;
				// Module 0 is never flagged, so its mirrored slot stays null.
				if((ids[i] & 128) == 128 && (module = ids[i] & 127) > 0 && module < sheet.sizes.length)
				{
					sheet.moduleFlags[module] = 1;
				}
			}
			// Half the length of sizes is taken as the module count.
			images = new Image[sheet.sizes.length / 2][2];
			sheet.currentPalette = currentPalette;
			for(int i = 0; i < sheet.sizes.length / 2; ++i)
			{
				images[i][0] = sheet.images[currentPalette][i][0];
				if(sheet.moduleFlags[i] == 1)
				{
					if(sheet.images[currentPalette][i][1] == null)
					{
						images[i][1] = (sheet.images[currentPalette][i][1] = sheet.getModuleImage(i, 1));
						continue;
					}
					images[i][1] = sheet.images[currentPalette][i][1];
					continue;
				}
				images[i][1] = null;
			}
			// The image references were copied into images before the sheet is released.
			sheet.release();
		}
		catch(final Exception ex)
		{
		}
		System.gc();
		System.gc();
		return images;
	}

	/**
	 * Title screen: the prompt shows for 5 of every 10 ticks, and any new key opens the main menu.
	 */
	private static void drawPressStart()
	{
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		try
		{
			if(MainCanvas.splashImage == null)
			{
				MainCanvas.splashImage = Image.createImage("/sp");
			}
		}
		catch(final Exception ex)
		{
		}
		MainCanvas.screenGraphics.drawImage(MainCanvas.splashImage, 0, 0, 0);
		if(MainCanvas.screenTick % 10 < 5)
		{
			MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getString(48), 64, 104, Graphics.HCENTER | Graphics.TOP, 0, 0);
		}
		++MainCanvas.screenTick;
		if(MainCanvas.newKeys != 0)
		{
			MainCanvas.setState(5);
			// With more than one level open the menu opens on entry 2, whose action 14 resumes
			// lastLevel; setMenu applies this because opening screen 0 restores
			// pendingMenuSelection.
			MainCanvas.pendingMenuSelection = MainCanvas.unlockedLevels > 1 ? 2 : 1;
			MainCanvas.setMenu(0, 1);
			System.gc();
		}
	}

	/**
	 * Runs on the thread from startLoadThread while drawLevelLoading keeps painting. loadComplete
	 * is set as the last step, and drawLevelLoading waits for it.
	 */
	public static void loadLevel()
	{
		MainCanvas.resetLevel();
		MainCanvas.currentLevel = MainCanvas.selectedLevel;
		MainCanvas.loadLevelData();
		MainCanvas.loadLevelFile(MainCanvas.currentLevel);
		System.gc();
		int pos = 0;
		int level = 0;
		// Skips earlier levels, each entry being 2 bytes plus its sheet count: if level 0 lists 3
		// sheets, level 1 starts at byte 5.
		while(level++ < MainCanvas.currentLevel)
		{
			pos += 2 + MainCanvas.levelTable[pos + 1];
		}
		MainCanvas.levelSeed = MainCanvas.levelTable[pos++];
		final byte spriteCount = MainCanvas.levelTable[pos++];
		byte openFile = -1;
		for(int i = 0; i < spriteCount; ++i)
		{
			final byte sprite;
			int ref = (sprite = MainCanvas.levelTable[pos++]) << 2;
			if(MainCanvas.spriteRefs[ref] >= 0)
			{
				// The file is reopened only when the file number changes and the stream moves only
				// forward, so within a run of sheets from one file the entries must ascend; an
				// earlier entry reads as null.
				if(openFile != MainCanvas.spriteRefs[ref])
				{
					openFile = MainCanvas.spriteRefs[ref];
					MainCanvas.openResource(new StringBuffer().append("/s").append(MainCanvas.spriteRefs[ref]).toString(), false);
				}
				if(MainCanvas.levelSprites[sprite] == null)
				{
					MainCanvas.levelSprites[sprite] = new SpriteSheet();
				}
				MainCanvas.levelSprites[sprite].mode = MainCanvas.spriteRefs[ref + 3];
				++ref;
				// Sheets 6 and 15 load once and are kept; the flags make later levels skip them.
				if((sprite != 6 || !MainCanvas.sheetSixLoaded) && (sprite != 15 || !MainCanvas.sheetFifteenLoaded))
				{
					if(sprite == 6)
					{
						MainCanvas.sheetSixLoaded = true;
					}
					if(sprite == 15)
					{
						MainCanvas.sheetFifteenLoaded = true;
					}
					MainCanvas.levelSprites[sprite].load(MainCanvas.readResource(MainCanvas.spriteRefs[ref], false), 0);
					// Sheet 14 shares sheet 13's frames, so 13 must already be loaded when 14 is
					// read.
					if(sprite == 14)
					{
						MainCanvas.copyFrames(MainCanvas.levelSprites[13], MainCanvas.levelSprites[14]);
					}
				}
			}
		}
		MainCanvas.closeResource();
		// With all files closed, per-level sheets with a mode above 0 drop their raw pixel arrays.
		int sprite = 0;
		int modeRef = 3;
		while(sprite < 24)
		{
			if(MainCanvas.levelSprites[sprite] != null && MainCanvas.spriteRefs[sprite * 4] >= 0 && MainCanvas.spriteRefs[modeRef] > 0)
			{
				MainCanvas.levelSprites[sprite].pixelData = null;
				MainCanvas.levelSprites[sprite].rowOffsets = null;
				MainCanvas.levelSprites[sprite].palettes = null;
				System.gc();
			}
			++sprite;
			modeRef += 4;
		}
		// backgroundKind is set before each call because loadTileImages picks its id array from
		// it: base ids for /t, overlay ids for /ts.
		MainCanvas.backgroundKind = 0;
		MainCanvas.baseTiles = MainCanvas.loadTileImages(new StringBuffer().append("/t").append(MainCanvas.levelSeed).toString(), 0);
		System.gc();
		MainCanvas.backgroundKind = 1;
		MainCanvas.overlayTiles = MainCanvas.loadTileImages(new StringBuffer().append("/ts").append(MainCanvas.levelSeed).toString(), 0);
		System.gc();
		MainCanvas.buildObjects();
		MainCanvas.lastTileY = -1;
		MainCanvas.lastTileX = -1;
		GameObject.unlinkCamera();
		MainCanvas.undoTop = -1;
		MainCanvas.loadComplete = true;
	}

	/**
	 * Loads on a separate thread so drawLevelLoading keeps animating; the only handshake is
	 * loadComplete.
	 */
	private static void startLoadThread()
	{
		new Thread(new Runnable()
		{
			public final void run()
			{
				MainCanvas.loadLevel();
			}
		}).start();
	}

	/**
	 * Drops sheets, buffers and tile images before exit by nulling their entries.
	 */
	private static void releaseAssets()
	{
		for(int i = 0; i < 24; ++i)
		{
			if(MainCanvas.levelSprites[i] != null)
			{
				MainCanvas.levelSprites[i].release();
			}
			MainCanvas.levelSprites[i] = null;
		}
		MainCanvas.scrollBuffer = null;
		MainCanvas.titleBanner = null;
		if(MainCanvas.baseTiles != null)
		{
			for(int i = 0; i < MainCanvas.baseTiles.length; ++i)
			{
				if(MainCanvas.baseTiles[i] != null)
				{
					for(int j = 0; j < MainCanvas.baseTiles[i].length; ++j)
					{
						MainCanvas.baseTiles[i][j] = null;
					}
				}
			}
		}
		if(MainCanvas.overlayTiles != null)
		{
			for(int i = 0; i < MainCanvas.overlayTiles.length; ++i)
			{
				if(MainCanvas.overlayTiles[i] != null)
				{
					for(int j = 0; j < MainCanvas.overlayTiles[i].length; ++j)
					{
						MainCanvas.overlayTiles[i][j] = null;
					}
				}
			}
		}
		for(int i = 0; i < MainCanvas.spriteSets.length; ++i)
		{
			if(MainCanvas.spriteSets[i] != null)
			{
				MainCanvas.spriteSets[i].release();
			}
		}
		if(MainCanvas.actors[2] != null && MainCanvas.actors[2].sprite != null)
		{
			MainCanvas.actors[2].sprite.release();
		}
	}

	/**
	 * Returns the two collision bits of a tile, 0 to 3. Rows outside the map, and columns outside
	 * it when no wrap is set, give 1; with a wrap, columns beyond the region fold back into it
	 * first. A lookup that throws, as before the grid exists, gives 0.
	 */
	public static int getTileAt(final int column, final int row)
	{
		if((column < 0 || column >= MainCanvas.mapWidth) && MainCanvas.wrapActor == null)
		{
			return 1;
		}
		if(row < 0 || row >= MainCanvas.mapHeight)
		{
			return 1;
		}
		// Folding with wrapLeft 10 and wrapRight 20: column 25 becomes 10 + 15 % 10 = 15 and
		// column 5 becomes 20 - 5 % 10 = 15.
		int mapColumn = column;
		if(MainCanvas.wrapActor != null)
		{
			if(column > MainCanvas.wrapRight)
			{
				mapColumn = MainCanvas.wrapLeft + (column - MainCanvas.wrapLeft) % (MainCanvas.wrapRight - MainCanvas.wrapLeft);
			}
			else if(column < MainCanvas.wrapLeft)
			{
				mapColumn = MainCanvas.wrapRight - (MainCanvas.wrapLeft - column) % (MainCanvas.wrapRight - MainCanvas.wrapLeft);
			}
		}
		if(mapColumn < 0 || mapColumn >= MainCanvas.mapWidth)
		{
			return 1;
		}
		final int cell = mapColumn + row * MainCanvas.mapWidth;
		try
		{
			// two collision bits per tile, four tiles per byte
			final int shift = cell % 4 * 2;
			return (MainCanvas.collisionGrid[cell / 4] & 3 << shift) >> shift;
		}
		catch(final Exception ex)
		{
			return 0;
		}
	}

	private static void setTileCollision(final int column, final int row, final int value)
	{
		// Example: column 1, row 3 on a map 4 wide is cell 13, byte 3, shift 2, mask 0x0C.
		final int cell = column + row * MainCanvas.mapWidth;
		final int shift = cell % 4 * 2;
		final int mask = 3 << shift;
		// Each edit pushes the old two-bit value and then the cell index, two slots per edit, so
		// the 400-slot collisionUndo holds at most 200 edits between flushes.
		MainCanvas.collisionUndo[++MainCanvas.undoTop] = (MainCanvas.collisionGrid[cell / 4] & mask) >> shift;
		MainCanvas.collisionUndo[++MainCanvas.undoTop] = cell;
		MainCanvas.collisionGrid[cell / 4] &= ~mask;
		MainCanvas.collisionGrid[cell / 4] |= (value & 3) << shift;
	}

	/**
	 * Pops edits newest first, each as cell then old value, so a cell edited twice ends with its
	 * value from before the first edit; undoTop ends at -1.
	 */
	private static void flushUndo()
	{
		while(MainCanvas.undoTop >= 0)
		{
			final int cell = MainCanvas.collisionUndo[MainCanvas.undoTop--];
			final int shift = cell % 4 * 2;
			MainCanvas.collisionGrid[cell / 4] &= ~(3 << shift);
			MainCanvas.collisionGrid[cell / 4] |= MainCanvas.collisionUndo[MainCanvas.undoTop--] << shift;
		}
	}

	/**
	 * Hands entry level of /d3 to GameObject.loadLevelInfo after clearing the old info.
	 */
	private static void loadLevelFile(final int level)
	{
		GameObject.levelInfo = null;
		MainCanvas.openResource("/d3", true);
		System.gc();
		GameObject.loadLevelInfo(MainCanvas.readResource(level, false));
		MainCanvas.closeResource();
	}

	/**
	 * true writes sound, difficulty, unlocked levels and last level into the first record of R4,
	 * adding one if none exists; false loads them back when a record exists. Bytes 4 and 5 of the
	 * record stay 0. Failures are ignored, so defaults stay in use.
	 */
	private static void saveOptions(final boolean save)
	{
		RecordStore store = null;
		try
		{
			RecordEnumeration records = null;
			store = RecordStore.openRecordStore("R4", true);
			records = store.enumerateRecords(null, null, false);
			if(save)
			{
				final byte[] record;
				(record = new byte[6])[0] = (MainCanvas.soundOn ? ((byte)1) : ((byte)0));
				record[1] = (byte)MainCanvas.difficulty;
				record[2] = (byte)MainCanvas.unlockedLevels;
				record[3] = (byte)MainCanvas.lastLevel;
				if(records.hasNextElement())
				{
					store.setRecord(records.nextRecordId(), record, 0, record.length);
				}
				else
				{
					store.addRecord(record, 0, record.length);
				}
			}
			else if(records.hasNextElement())
			{
				final byte[] record;
				MainCanvas.soundOn = (record = store.getRecord(records.nextRecordId()))[0] != 0;
				MainCanvas.difficulty = record[1];
				MainCanvas.unlockedLevels = record[2];
				MainCanvas.lastLevel = record[3];
			}
			records.destroy();
		}
		catch(final Exception ex)
		{
		}
		// Closed in its own try so a failure above still closes the store.
		try
		{
			if(store != null)
			{
				store.closeRecordStore();
			}
		}
		catch(final Exception ex2)
		{
		}
		System.gc();
	}

	/**
	 * Draws the frozen game once, then only the menu over it each frame. The first frame sets the
	 * camera target to the camera, redraws the buffer, darkens the scene with diagonal lines every
	 * 3 pixels and fills black bands 32 pixels tall at top and bottom.
	 */
	private static void drawPauseMenu()
	{
		if(MainCanvas.screenTick == 0)
		{
			MainCanvas.targetCamX = MainCanvas.cameraX;
			MainCanvas.targetCamY = MainCanvas.cameraY;
			MainCanvas.redrawTiles(-MainCanvas.cameraX >> 8, -MainCanvas.cameraY >> 8);
			MainCanvas.drawBackground();
			MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
			MainCanvas.screenGraphics.setColor(0);
			for(int i = -128; i < 128; i += 3)
			{
				MainCanvas.screenGraphics.drawLine(i, 0, i + 128, 128);
			}
			MainCanvas.screenGraphics.fillRect(0, 0, 128, 32);
			MainCanvas.screenGraphics.fillRect(0, 96, 128, 32);
			++MainCanvas.screenTick;
		}
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		MainCanvas.drawMenuItems(true);
		MainCanvas.handleInput();
	}

	/**
	 * Reveals title, score, deaths and grade at ticks 0, 11, 21 and 31. A key before tick 30 jumps
	 * there so all lines appear; the next key continues.
	 */
	private static void drawLevelResult()
	{
		if(MainCanvas.screenTick == 0 || MainCanvas.redrawResult)
		{
			MainCanvas.redrawResult = false;
			MainCanvas.titleText = MainCanvas.getLocalizedString(42);
			// The '*' in string 42 becomes the 1-based level number: at level index 2 it reads 3.
			final int marker = MainCanvas.titleText.indexOf('*');
			MainCanvas.titleText = new StringBuffer().append(MainCanvas.titleText.substring(0, marker)).append(MainCanvas.currentLevel + 1).append(MainCanvas.titleText.substring(marker + 1, MainCanvas.titleText.length())).toString();
			MainCanvas.targetCamX = MainCanvas.cameraX;
			MainCanvas.targetCamY = MainCanvas.cameraY;
			MainCanvas.moveCamera();
			MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
			MainCanvas.screenGraphics.setColor(0);
			for(int i = -128; i < 128; i += 3)
			{
				MainCanvas.screenGraphics.drawLine(i, 0, i + 128, 128);
			}
			MainCanvas.screenGraphics.fillRect(0, 0, 128, 32);
			MainCanvas.screenGraphics.fillRect(0, 96, 128, 32);
		}
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.titleText, 64, 40, Graphics.HCENTER | Graphics.TOP, 0, 0);
		if(MainCanvas.screenTick > 10)
		{
			MainCanvas.drawText(MainCanvas.screenGraphics, new StringBuffer().append(MainCanvas.getLocalizedString(43)).append(": ").append(GameObject.score).toString(), 64, 60, Graphics.HCENTER | Graphics.TOP, 0, 0);
		}
		if(MainCanvas.screenTick > 20)
		{
			MainCanvas.drawText(MainCanvas.screenGraphics, new StringBuffer().append(MainCanvas.getLocalizedString(44)).append(": ").append(GameObject.deaths).toString(), 64, 75, Graphics.HCENTER | Graphics.TOP, 0, 0);
		}
		if(MainCanvas.screenTick > 30)
		{
			MainCanvas.drawText(MainCanvas.screenGraphics, new StringBuffer().append(MainCanvas.getLocalizedString(45)).append(": ").append(computeGrade()).toString(), 64, 90, Graphics.HCENTER | Graphics.TOP, 0, 0);
		}
		MainCanvas.setSoftKeysByIndex(-1, 41);
		// 81952 is the right soft key 65536, the bit 16384 of codes -5 and 20, and key 5 at 32.
		if((MainCanvas.newKeys & 81952) != 0)
		{
			if(MainCanvas.screenTick < 30)
			{
				MainCanvas.screenTick = 30;
			}
			else
			{
				GameObject.deaths = 0;
				// 7 or more means the last level was finished.
				if(MainCanvas.selectedLevel >= 7)
				{
					MainCanvas.setState(5);
					MainCanvas.setMenu(10, 1);
				}
				else
				{
					MainCanvas.setState(6);
					GameObject.score = 0;
				}
			}
		}
		++MainCanvas.screenTick;
	}

	/**
	 * Starts at 100 for every item, 80 for more than half, else 60, and subtracts 20 per death; 80
	 * and up is A, 60 and up B. Example: 6 of 10 items and one death give 80 - 20 = 60, a B.
	 */
	private static char computeGrade()
	{
		int rating;
		if(GameObject.score == MainCanvas.totalItems)
		{
			rating = 100;
		}
		else if(GameObject.score * 100 / MainCanvas.totalItems > 50)
		{
			rating = 80;
		}
		else
		{
			rating = 60;
		}
		final int grade;
		if((grade = rating - 20 * GameObject.deaths) >= 80)
		{
			return 'A';
		}
		if(grade >= 60)
		{
			return 'B';
		}
		return 'C';
	}

	/**
	 * Binds stored objects to actors as they become active and frees them as they leave, then
	 * animates every bound and dynamic actor without flag 0x200000. An exception ends the pass
	 * silently.
	 */
	private static void updateActors()
	{
		try
		{
			++MainCanvas.frameCount;
			if(MainCanvas.lastCamX == MainCanvas.cameraX && MainCanvas.lastCamY == MainCanvas.cameraY && MainCanvas.cameraX != 0)
			{
				return;
			}
			if(MainCanvas.wrapActor == null)
			{
				// Binding pauses while a wrap region is set, so the actor set stays fixed until
				// wrapWorld.
				for(int i = 0; i < MainCanvas.objectCount; ++i)
				{
					final int objectFlags;
					// Released records and records with flag 0x4000000 are skipped.
					if(MainCanvas.actorSlots[i] != -9999 && ((objectFlags = MainCanvas.objectTable[MainCanvas.objectOffsets[i] + 4]) & 0x4000000) == 0)
					{
						final int x;
						final int y;
						// A bound object's live position counts, otherwise the stored one.
						if(MainCanvas.actorSlots[i] >= 0)
						{
							x = MainCanvas.actors[MainCanvas.actorSlots[i]].x;
							y = MainCanvas.actors[MainCanvas.actorSlots[i]].y;
						}
						else
						{
							x = MainCanvas.objectTable[MainCanvas.objectOffsets[i] + 2];
							y = MainCanvas.objectTable[MainCanvas.objectOffsets[i] + 3];
						}
						final boolean active;
						if((objectFlags & 0x100000) == 0)
						{
							active = GameObject.checkActive(i, MainCanvas.objectTable[MainCanvas.objectOffsets[i]], x, y, MainCanvas.objectOffsets[i]);
						}
						else
						{
							// Flag 0x100000 uses a plain window 96 pixels past each edge of the
							// 128 by 112 view: at view x 200, pixel x 104 to 423 is active.
							active = x >> 8 < 128 - (MainCanvas.cameraX >> 8) + 96 && x >> 8 >= -(MainCanvas.cameraX >> 8) - 96 && y >> 8 < 112 - (MainCanvas.cameraY >> 8) + 96 && y >> 8 >= -(MainCanvas.cameraY >> 8) - 96;
						}
						if(active && MainCanvas.actorSlots[i] == -1)
						{
							// Flag 0x40000 defers reset until the whole scan is done.
							final int slot = MainCanvas.freeSlots[MainCanvas.freeSlotCount];
							MainCanvas.freeSlotCount++;
							try
							{
								MainCanvas.actors[slot].bind(i);
								MainCanvas.actors[slot].flags |= 0x40000;
							}
							catch(final Exception ex)
							{
							}
							MainCanvas.actors[slot].index = i;
							MainCanvas.actorSlots[i] = slot;
						}
						else if(!active && MainCanvas.actorSlots[i] >= 0 && MainCanvas.actors[MainCanvas.actorSlots[i]] != MainCanvas.cameraTarget)
						{
							// The camera target stays bound even when inactive.
							MainCanvas.freeSlotCount--;
							MainCanvas.freeSlots[MainCanvas.freeSlotCount] = MainCanvas.actorSlots[i];
							MainCanvas.deactivateActor(MainCanvas.actors[MainCanvas.actorSlots[i]]);
						}
					}
				}
				for(int i = 0; i < 35; ++i)
				{
					if((MainCanvas.actors[i].flags & 0x40000) != 0)
					{
						MainCanvas.actors[i].reset();
						MainCanvas.actors[i].flags &= ~0x40000;
					}
				}
			}
			for(int i = 0; i < 35; ++i)
			{
				if((MainCanvas.actors[i].flags & 0x200000) == 0 && MainCanvas.actors[i].index != -1)
				{
					MainCanvas.actors[i].animate();
				}
			}
			// Dynamic actors are never bound or unbound here, only animated.
			for(int i = 0; i < 20; ++i)
			{
				if((MainCanvas.dynamicActors[i].flags & 0x200000) == 0 && MainCanvas.dynamicActors[i].index != -1)
				{
					MainCanvas.dynamicActors[i].animate();
				}
			}
			return;
		}
		catch(final Exception ex2)
		{
			return;
		}
	}

	/**
	 * Runs update on each actor in use, including those animate skipped, after the frame is drawn.
	 */
	private static void updateAnimations()
	{
		for(int i = 0; i < 35; ++i)
		{
			if(MainCanvas.actors[i].index != -1)
			{
				MainCanvas.actors[i].update();
			}
		}
		for(int i = 0; i < 20; ++i)
		{
			if(MainCanvas.dynamicActors[i].index != -1)
			{
				MainCanvas.dynamicActors[i].update();
			}
		}
	}

	/**
	 * Gameplay frame: actors animate first, then the camera is placed and the world drawn, then
	 * the HUD, and update runs last so its effects show next frame. The right soft key opens the
	 * pause menu.
	 */
	private static void drawGameplay()
	{
		MainCanvas.updateActors();
		// If an actor changed the state, the frame ends here.
		if(MainCanvas.state != 8)
		{
			return;
		}
		MainCanvas.updateCamera(false);
		MainCanvas.renderPass = 2;
		MainCanvas.moveCamera();
		MainCanvas.renderPass = 1;
		// The HUD lies outside the play-area clip, so it is drawn only when it changed instead of
		// every frame.
		if(GameObject.hudChanged)
		{
			MainCanvas.drawHud();
			GameObject.hudChanged = false;
		}
		MainCanvas.drawProgressBar();
		MainCanvas.setSoftKeys(" ", MainCanvas.getLocalizedString(70));
		MainCanvas.renderPass = 0;
		MainCanvas.updateAnimations();
		if((MainCanvas.newKeys & 65536) != 0)
		{
			MainCanvas.stopMusic();
			MainCanvas.setMenu(3, 1);
			MainCanvas.setState(9);
			return;
		}
	}

	/**
	 * Menus 5, 8, 9, 10 and 13 draw on black, others over the splash image.
	 */
	private static void drawMenuScreen()
	{
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		MainCanvas.screenGraphics.setColor(0);
		MainCanvas.screenGraphics.fillRect(0, 0, 128, 128);
		if(MainCanvas.menuScreen != 8 && MainCanvas.menuScreen != 5 && MainCanvas.menuScreen != 9 && MainCanvas.menuScreen != 10 && MainCanvas.menuScreen != 13)
		{
			try
			{
				if(MainCanvas.splashImage == null)
				{
					MainCanvas.splashImage = Image.createImage("/sp");
				}
			}
			catch(final Exception ex)
			{
			}
			MainCanvas.screenGraphics.drawImage(MainCanvas.splashImage, 0, 0, 0);
		}
		MainCanvas.drawMenuItems(false);
		MainCanvas.handleInput();
		++MainCanvas.screenTick;
	}

	/**
	 * paused is true when drawing over the paused game. Screen 2 never shows its title.
	 */
	private static void drawMenuItems(final boolean paused)
	{
		// Title at y 10, or 44 on screen 5.
		if(MainCanvas.menuScreen != 2)
		{
			MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(MainCanvas.menuItems[0]), 64, (MainCanvas.menuScreen == 5) ? 44 : 10, Graphics.HCENTER | Graphics.TOP, 0, 0);
		}
		// Screens 10 and 13 show their single item as wrapped text around the middle.
		if(MainCanvas.menuScreen == 10)
		{
			MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(MainCanvas.menuItems[1]), 64, 64, 12, 24, Graphics.HCENTER | Graphics.VCENTER, 1, 0);
		}
		else if(MainCanvas.menuScreen != 12 && MainCanvas.menuScreen != 6 && (MainCanvas.menuScreen != 4 || !paused) && MainCanvas.menuScreen != 11 && MainCanvas.menuScreen != 2)
		{
			if(MainCanvas.menuScreen == 13)
			{
				MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(MainCanvas.menuItems[1]), 64, 64, 12, 24, Graphics.HCENTER | Graphics.VCENTER, 1, 0);
			}
			else if(MainCanvas.menuScreen == 3 || MainCanvas.menuScreen == 8 || MainCanvas.menuScreen == 5 || MainCanvas.menuScreen == 9 || paused)
			{
				// Screens 3, 5, 8 and 9, and other menus drawn paused, list all items 13 pixels
				// apart with the selected one highlighted; screen 5 also puts arrows from sheet 0
				// beside the choice.
				for(int i = 1; i < MainCanvas.menuItems.length - 2; ++i)
				{
					MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(MainCanvas.menuItems[i]), 64, ((MainCanvas.menuScreen == 5) ? 44 : ((MainCanvas.menuScreen == 2) ? 46 : 20)) + i * 13, Graphics.HCENTER | Graphics.TOP, 0, i == MainCanvas.menuSelection ? 1 : 0);
					if(MainCanvas.menuScreen == 5 && i == MainCanvas.menuSelection)
					{
						MainCanvas.spriteSets[0].drawAttachments(MainCanvas.screenGraphics, 80, 64 - MainCanvas.lastTextWidth / 2 - 10, 44 + i * 13, 0, 0, 0);
						MainCanvas.spriteSets[0].drawAttachments(MainCanvas.screenGraphics, 78, 64 + MainCanvas.lastTextWidth / 2 + 10, 44 + i * 13, 0, 0, 0);
					}
				}
			}
			else
			{
				// Other screens show only the selected item at y 104, with arrows switching frames
				// each tick. Four-entry layouts hold one item and get no arrows, nor does level
				// select with one level open.
				MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(MainCanvas.menuItems[MainCanvas.menuSelection]), 64, 104, Graphics.HCENTER | Graphics.TOP, 0, 0);
				final int width = MainCanvas.lastTextWidth;
				if(MainCanvas.menuItems.length > 4 && (MainCanvas.menuScreen != 1 || MainCanvas.unlockedLevels != 1))
				{
					MainCanvas.spriteSets[1].drawAttachments(MainCanvas.screenGraphics, 78 + MainCanvas.screenTick % 2, 64 - width / 2 - 5, 104, 0, 0, 0);
					MainCanvas.spriteSets[1].drawAttachments(MainCanvas.screenGraphics, 80 + MainCanvas.screenTick % 2, 64 + width / 2 + 5, 104, 0, 0, 0);
				}
			}
		}
		else
		{
			// Layouts reaching here hold one item, drawn at y 64.
			for(int i = 1; i < MainCanvas.menuItems.length - 2; ++i)
			{
				MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(MainCanvas.menuItems[i]), 64, 64, Graphics.HCENTER | Graphics.TOP, 0, i == MainCanvas.menuSelection ? 1 : 0);
			}
		}
		// The last two layout entries become the soft-key labels.
		MainCanvas.setSoftKeysByIndex(MainCanvas.menuItems[MainCanvas.menuItems.length - 2], MainCanvas.menuItems[MainCanvas.menuItems.length - 1]);
	}

	private static void setSoftKeysByIndex(final int left, final int right)
	{
		String leftText = "";
		String rightText = "";
		if(left != -1)
		{
			leftText = MainCanvas.getLocalizedString(left);
		}
		if(right != -1)
		{
			rightText = MainCanvas.getLocalizedString(right);
		}
		MainCanvas.setSoftKeys(leftText, rightText);
	}

	/**
	 * Menu keys: 1024, 4096, 4 and 16 move back, 2048, 8192, 64 and 256 move forward, each soft
	 * key triggers its layout entry unless it is 46, and 16384 or 32 triggers the selected item.
	 */
	private static void handleInput()
	{
		if(MainCanvas.menuScreen == 0)
		{
			if((MainCanvas.newKeys & MainCanvas.cheatMasks[MainCanvas.cheatIndex]) != 0)
			{
				// Checked after the fourth matching key, when cheatIndex is 3 before the
				// increment.
				if(MainCanvas.cheatIndex++ > 2)
				{
					MainCanvas.cheatActive = !MainCanvas.cheatActive;
					MainCanvas.cheatIndex = 0;
					if(MainCanvas.cheatActive)
					{
						MainCanvas.unlockedLevels = 7;
					}
					else
					{
						// Turning the cheat off reloads the saved options, restoring the stored
						// unlocked count.
						MainCanvas.saveOptions(false);
					}
				}
			}
			else if(MainCanvas.newKeys != 0)
			{
				MainCanvas.cheatIndex = 0;
			}
		}
		if((MainCanvas.newKeys & 5140) != 0)
		{
			MainCanvas.menuSelection--;
			// Selection wraps within items 1 to length - 3; on level select without the cheat it
			// wraps inside the unlocked entries, and on the main menu entry 2 is skipped while one
			// level is open.
			if(MainCanvas.menuScreen == 1 && !MainCanvas.cheatActive && MainCanvas.menuSelection <= 0)
			{
				MainCanvas.menuSelection = MainCanvas.unlockedLevels;
			}
			if(MainCanvas.menuScreen == 0 && MainCanvas.unlockedLevels == 1 && MainCanvas.menuSelection == 2)
			{
				MainCanvas.menuSelection--;
			}
			if(MainCanvas.menuSelection <= 0)
			{
				MainCanvas.menuSelection = MainCanvas.menuItems.length - 3;
			}
		}
		else if((MainCanvas.newKeys & 10560) != 0)
		{
			MainCanvas.menuSelection++;
			if(MainCanvas.menuScreen == 1 && !MainCanvas.cheatActive && MainCanvas.menuSelection > MainCanvas.unlockedLevels)
			{
				MainCanvas.menuSelection = 1;
			}
			if(MainCanvas.menuScreen == 0 && MainCanvas.unlockedLevels == 1 && MainCanvas.menuSelection == 2)
			{
				MainCanvas.menuSelection++;
			}
			if(MainCanvas.menuSelection > MainCanvas.menuItems.length - 3)
			{
				MainCanvas.menuSelection = 1;
			}
		}
		else if((MainCanvas.newKeys & 32768) != 0)
		{
			if(MainCanvas.menuItems[MainCanvas.menuItems.length - 2] != 46)
			{
				MainCanvas.handleAction(MainCanvas.menuItems[MainCanvas.menuItems.length - 2]);
			}
		}
		else if((MainCanvas.newKeys & 65536) != 0)
		{
			if(MainCanvas.menuItems[MainCanvas.menuItems.length - 1] != 46)
			{
				MainCanvas.handleAction(MainCanvas.menuItems[MainCanvas.menuItems.length - 1]);
			}
		}
		else if((MainCanvas.newKeys & 16416) != 0)
		{
			MainCanvas.handleAction(MainCanvas.menuItems[MainCanvas.menuSelection]);
		}
	}

	/**
	 * Carries out a menu action; codes with bit 65536 are ignored. 8 to 13 load levels 1 to 6, 35
	 * to 37 set difficulty, 32 and 33 set sound on or off after the intro, 39 and 40 repeat the
	 * selected item's action, and 23 sets state 0, which ends gameLoop.
	 */
	private static void handleAction(final int action)
	{
		if((action & 65536) != 0)
		{
			return;
		}
		switch(action & 65535)
		{
		case 1:
			MainCanvas.setMenu(7, 1);
			return;
		case 4:
			MainCanvas.setMenu(13, 1);
			return;
		case 5:
			MainCanvas.setState(10);
			MainCanvas.prepareCredits();
			return;
		case 6:
			MainCanvas.setMenu(4, 1);
			return;
		// Level select's first entry shows the state-14 scrolling text, which then loads level 0.
		case 7:
			MainCanvas.setState(14);
			MainCanvas.prepareCredits();
			return;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			MainCanvas.selectedLevel = (action & 65535) - 7;
			GameObject.resetState();
			MainCanvas.setState(6);
			return;
		case 14:
			MainCanvas.selectedLevel = MainCanvas.lastLevel;
			GameObject.resetState();
			MainCanvas.setState(6);
			return;
		case 16:
			MainCanvas.soundOn = !MainCanvas.soundOn;
			if(!MainCanvas.soundOn)
			{
				MainCanvas.stopMusic();
			}
			MainCanvas.screenTick = 0;
			MainCanvas.saveOptions(true);
			return;
		case 19:
			MainCanvas.setState(8);
			MainCanvas.screenTick = 0;
			return;
		case 20:
			MainCanvas.setMenu(12, 1);
			return;
		case 21:
			MainCanvas.setMenu(6, 1);
			MainCanvas.screenTick = 0;
			return;
		case 23:
			MainCanvas.setState(0);
			return;
		case 24:
		case 27:
			if(MainCanvas.state == 9)
			{
				MainCanvas.setMenu(3, 1);
				MainCanvas.screenTick = 0;
				return;
			}
			MainCanvas.setMenu(0, 1);
			return;
		case 26:
			MainCanvas.setState(5);
			MainCanvas.setMenu(0, 1);
			GameObject.saveState();
			MainCanvas.playMusic(3);
			return;
		case 29:
			{
				// Restart keeps savedLives and savedCoins across resetState, and lives comes back
				// from savedLives unless it is 0.
				final int savedLives = GameObject.savedLives;
				final int savedCoins = GameObject.savedCoins;
				GameObject.resetState();
				MainCanvas.restartLevel();
				GameObject.savedLives = savedLives;
				if(GameObject.savedLives != 0)
				{
					GameObject.lives = GameObject.savedLives;
				}
				GameObject.savedCoins = savedCoins;
				return;
			}
		case 30:
			MainCanvas.setMenu(3, 1);
			MainCanvas.screenTick = 0;
			return;
		case 32:
		case 33:
			MainCanvas.soundOn = ((action & 65535) == 32);
			MainCanvas.saveOptions(true);
			MainCanvas.setState(4);
			MainCanvas.playMusic(3);
			MainCanvas.screenTick = 0;
			return;
		case 35:
		case 36:
		case 37:
			MainCanvas.difficulty = (action & 65535) - 35;
			MainCanvas.saveOptions(true);
			MainCanvas.setMenu(1, 1);
			return;
		// Back: level select goes to difficulty, difficulty to the main menu, pause back to play,
		// and screens 2 and 13 to pause or the main menu by state.
		case 38:
			if(MainCanvas.menuScreen == 1)
			{
				MainCanvas.setMenu(7, 1);
				return;
			}
			if(MainCanvas.menuScreen == 7)
			{
				MainCanvas.setMenu(0, 1);
				return;
			}
			if(MainCanvas.menuScreen == 3)
			{
				MainCanvas.setState(8);
				MainCanvas.screenTick = 0;
				return;
			}
			if(MainCanvas.menuScreen == 2 || MainCanvas.menuScreen == 13)
			{
				if(MainCanvas.state == 9)
				{
					MainCanvas.setMenu(3, 1);
					MainCanvas.screenTick = 0;
					return;
				}
				MainCanvas.setMenu(0, 1);
				return;
			}
			break;
		case 39:
		case 40:
			MainCanvas.handleAction(MainCanvas.menuItems[MainCanvas.menuSelection]);
			return;
		case 63:
			MainCanvas.setMenu(8, 1);
			return;
		// Moves currentLevel on with music stopped and restarts; state is saved only when
		// difficulty is not 0.
		case 65:
			MainCanvas.stopMusic();
			GameObject.resetState();
			MainCanvas.currentLevel++;
			if(MainCanvas.difficulty != 0)
			{
				GameObject.saveState();
			}
			MainCanvas.restartLevel();
			return;
		case 66:
			MainCanvas.setState(5);
			MainCanvas.setMenu(0, 1);
			GameObject.saveState();
			MainCanvas.playMusic(3);
			break;
		// Saves progress and returns to the main menu with menu music.
		case 67:
		case 68:
		case 70:
			GameObject.saveState();
			MainCanvas.setMenu(0, 1);
			MainCanvas.playMusic(3);
			return;
		default:
			break;
		}
	}

	/**
	 * Wraps string 72 for state 10 or 71 for state 14 at 24 characters and starts it at y 68.
	 */
	private static void prepareCredits()
	{
		if(MainCanvas.state == 10)
		{
			MainCanvas.creditsLength = MainCanvas.wrapText(MainCanvas.getLocalizedString(72), 0, 24);
		}
		else if(MainCanvas.state == 14)
		{
			MainCanvas.creditsLength = MainCanvas.wrapText(MainCanvas.getLocalizedString(71), 0, 24);
		}
		MainCanvas.creditsOffset = 68;
	}

	private static void drawCredits()
	{
		if(MainCanvas.creditsImage == null)
		{
			MainCanvas.creditsImage = Image.createImage(128, 128);
			MainCanvas.creditsGraphics = MainCanvas.creditsImage.getGraphics();
		}
		// Helpers draw to screenGraphics, so it is pointed at the offscreen image while
		// savedGraphics keeps the screen.
		MainCanvas.savedGraphics = MainCanvas.screenGraphics;
		MainCanvas.screenGraphics = MainCanvas.creditsGraphics;
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		MainCanvas.screenGraphics.setColor(0);
		MainCanvas.screenGraphics.fillRect(0, 0, 128, 128);
		MainCanvas.screenGraphics.setClip(0, 30, 128, 68);
		for(int i = 0; i < MainCanvas.creditsLength; ++i)
		{
			if(MainCanvas.creditsOffset + 15 * i > 20 && MainCanvas.creditsOffset + 15 * i < 78)
			{
				if(MainCanvas.state == 10)
				{
					MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(72), MainCanvas.lineBreaks[i] + 1, MainCanvas.lineBreaks[i + 1], 64, MainCanvas.creditsOffset + 15 * i, Graphics.HCENTER | Graphics.TOP, 1, 0);
				}
				else
				{
					MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getLocalizedString(71), MainCanvas.lineBreaks[i] + 1, MainCanvas.lineBreaks[i + 1], 64, MainCanvas.creditsOffset + 15 * i, Graphics.HCENTER | Graphics.VCENTER, 1, 0);
				}
			}
		}
		MainCanvas.savedGraphics.drawImage(MainCanvas.creditsImage, 0, 0, 0);
		MainCanvas.creditsOffset -= 2;
		// Past the last line, state 10 starts again from the bottom and state 14 loads level 0.
		if(MainCanvas.creditsOffset + MainCanvas.creditsLength * 15 < 20)
		{
			if(MainCanvas.state != 10)
			{
				MainCanvas.selectedLevel = 0;
				GameObject.resetState();
				MainCanvas.setState(6);
				MainCanvas.savedGraphics = null;
				MainCanvas.creditsImage = null;
				MainCanvas.creditsGraphics = null;
				return;
			}
			MainCanvas.creditsOffset = 68;
		}
		MainCanvas.screenGraphics.setClip(0, 113, 128, 15);
		if(MainCanvas.state == 10)
		{
			// In state 10 only the left soft key leaves, back to the main menu keeping its
			// selection.
			MainCanvas.setSoftKeysByIndex(38, -1);
			if((MainCanvas.newKeys & 32768) != 0)
			{
				MainCanvas.setMenu(0, MainCanvas.menuSelection);
				MainCanvas.setState(5);
				MainCanvas.savedGraphics = null;
				MainCanvas.creditsImage = null;
				MainCanvas.creditsGraphics = null;
				return;
			}
		}
		else
		{
			// State 14 skips to level 0 on the same keys the result screen uses.
			MainCanvas.setSoftKeysByIndex(-1, 41);
			if((MainCanvas.newKeys & 81952) != 0)
			{
				MainCanvas.selectedLevel = 0;
				GameObject.resetState();
				MainCanvas.setState(6);
				MainCanvas.savedGraphics = null;
				MainCanvas.creditsImage = null;
				MainCanvas.creditsGraphics = null;
			}
		}
	}

	/**
	 * Redraws the 16-pixel HUD: player icon, lives minus one as a digit, a heart per hit point
	 * from x 43 every 10 pixels, and coins as two digits. Digit n is frame 2 + n of sheet 0, so 37
	 * coins draw frames 5 and 9.
	 */
	private static void drawHud()
	{
		MainCanvas.screenGraphics.setClip(0, 0, 128, 16);
		MainCanvas.screenGraphics.setColor(0);
		MainCanvas.screenGraphics.fillRect(0, 0, 128, 16);
		GameObject.player.sprite.drawAttachments(MainCanvas.screenGraphics, 0, 3, 2, 0, 0, 0);
		MainCanvas.levelSprites[0].drawAttachments(MainCanvas.screenGraphics, 12, 20, 13, 0, 0, 0);
		MainCanvas.levelSprites[0].drawAttachments(MainCanvas.screenGraphics, 2 + (GameObject.lives - 1), 30, 13, 0, 0, 0);
		for(int i = 0; i < GameObject.player.hitPoints; ++i)
		{
			MainCanvas.levelSprites[0].drawAttachments(MainCanvas.screenGraphics, 0, 43 + i * 10, 13, 0, 0, 0);
		}
		MainCanvas.levelSprites[0].drawAttachments(MainCanvas.screenGraphics, 1, 88, 13, 0, 0, 0);
		MainCanvas.levelSprites[0].drawAttachments(MainCanvas.screenGraphics, 12, 100, 13, 0, 0, 0);
		MainCanvas.levelSprites[0].drawAttachments(MainCanvas.screenGraphics, 2 + GameObject.coins / 10, 112, 13, 0, 0, 0);
		MainCanvas.levelSprites[0].drawAttachments(MainCanvas.screenGraphics, 2 + GameObject.coins % 10, 120, 13, 0, 0, 0);
	}

	/**
	 * Red below a third of progressMax, yellow below two thirds, else green, filled 112 *
	 * progressValue / progressMax wide: with max 90, value 45 is yellow and 56 pixels wide.
	 */
	private static void drawProgressBar()
	{
		if(MainCanvas.progressMax == 0)
		{
			return;
		}
		MainCanvas.setClipRect(0, 16, 128, 112);
		if(MainCanvas.progressValue < MainCanvas.progressMax / 3)
		{
			MainCanvas.screenGraphics.setColor(16711680);
		}
		else if(MainCanvas.progressValue < MainCanvas.progressMax * 2 / 3)
		{
			MainCanvas.screenGraphics.setColor(16776960);
		}
		else
		{
			MainCanvas.screenGraphics.setColor(65280);
		}
		MainCanvas.screenGraphics.fillRect(8, 119, 112 * MainCanvas.progressValue / MainCanvas.progressMax, 6);
		MainCanvas.screenGraphics.setColor(0);
		MainCanvas.screenGraphics.drawRect(8, 119, 112, 6);
	}

	/**
	 * viewX and viewY are the view origin in pixels. Only tiles the view has moved onto since the
	 * last call are drawn into the scroll buffer. A move of a whole buffer width or height, the
	 * first call after lastTileX and lastTileY are set to -1, or forceFullRedraw redraws all 9 by 8
	 * tiles.
	 */
	private static void redrawTiles(final int viewX, final int viewY)
	{
		final int tileX = viewX >> 4;
		final int tileY = viewY >> 4;
		final int oldTileX = MainCanvas.lastCamX >> 4;
		final int oldTileY = MainCanvas.lastCamY >> 4;
		if(MainCanvas.forceFullRedraw)
		{
			MainCanvas.redrawRegion(tileX, tileY, tileX + 9, tileY + 8);
			MainCanvas.forceFullRedraw = false;
		}
		else
		{
			// Same tile as before: only the pixel origin is recorded.
			if(tileX == MainCanvas.lastTileX && tileY == MainCanvas.lastTileY)
			{
				MainCanvas.lastTileX = tileX;
				MainCanvas.lastTileY = tileY;
				MainCanvas.lastCamX = viewX;
				MainCanvas.lastCamY = viewY;
				return;
			}
			// First call, or a move of a whole buffer width or height: all 9 by 8 tiles.
			if((MainCanvas.lastTileX == -1 && MainCanvas.lastTileY == -1) || Math.abs(tileX - oldTileX) >= 9 || Math.abs(tileY - oldTileY) >= 8)
			{
				MainCanvas.redrawRegion(tileX, tileY, tileX + 9, tileY + 8);
			}
			else
			{
				// only the newly exposed column band and row band are redrawn
				final int lowX = (viewX >= MainCanvas.lastCamX) ? oldTileX : tileX;
				final int lowY = (viewY >= MainCanvas.lastCamY) ? oldTileY : tileY;
				final int highX = tileX + oldTileX - lowX;
				final int highY = tileY + oldTileY - lowY;
				// Example: view x from 0 to 16 with no vertical move gives lowX 0, highX 1,
				// columns 9 to 10, so only column 9 is redrawn and the row band is empty.
				int columnStart = (MainCanvas.lastCamX < viewX) ? (lowX + 9) : lowX;
				int columnEnd = columnStart - lowX + highX;
				// When the tile column is unchanged but the pixel origin moved, the edge column on
				// the side of the move is still redrawn.
				if(columnStart == columnEnd)
				{
					if(viewX > MainCanvas.lastCamX)
					{
						--columnStart;
					}
					else if(viewX < MainCanvas.lastCamX)
					{
						++columnEnd;
					}
				}
				final int columnTop = (MainCanvas.lastCamY <= viewY) ? highY : lowY;
				MainCanvas.redrawRegion(columnStart, columnTop, columnEnd, columnTop + 8);
				// The row band spans highX to lowX + 9, leaving out the column band just drawn.
				int rowStart = (MainCanvas.lastCamY < viewY) ? (lowY + 8) : lowY;
				int rowEnd = (MainCanvas.lastCamY < viewY) ? (highY + 8) : highY;
				if(rowStart == rowEnd)
				{
					if(viewY > MainCanvas.lastCamY)
					{
						--rowStart;
					}
					else if(viewY < MainCanvas.lastCamY)
					{
						++rowEnd;
					}
				}
				MainCanvas.redrawRegion(highX, rowStart, lowX + 9, rowEnd);
			}
		}
		MainCanvas.lastTileX = tileX;
		MainCanvas.lastTileY = tileY;
		MainCanvas.lastCamX = viewX;
		MainCanvas.lastCamY = viewY;
	}

	/**
	 * Draws map tile number tile into the scroll buffer: the overlay layer first, then the base
	 * layer over it. Bit 0x80 of either id picks the mirrored image and transform; a base module
	 * without a mirrored image falls back to its normal one.
	 */
	private static void drawTile(final Graphics graphics, final int tile, final int x, final int y)
	{
		if(MainCanvas.overlayIds != null && MainCanvas.baseIds != null)
		{
			final int overlay = MainCanvas.overlayIds[tile] & 0x7f;
			int overlayTransform = SpriteSheet.normalTransform;
			if((MainCanvas.overlayIds[tile] & 0x80) == 128)
			{
				overlayTransform = SpriteSheet.mirrorTransform;
			}
			if(overlay != 127 && MainCanvas.overlayTiles[overlay] != null)
			{
				if(overlayTransform == SpriteSheet.normalTransform)
				{
					MainCanvas.drawImageRegion(graphics, MainCanvas.overlayTiles[overlay][0], 0, 0, 16, 16, overlayTransform, x, y, 3);
				}
				else
				{
					MainCanvas.drawImageRegion(graphics, MainCanvas.overlayTiles[overlay][1], 0, 0, 16, 16, overlayTransform, x, y, 3);
				}
			}
			final int base = MainCanvas.baseIds[tile] & 0x7f;
			int baseTransform = SpriteSheet.normalTransform;
			if((MainCanvas.baseIds[tile] & 0x80) == 128)
			{
				baseTransform = SpriteSheet.mirrorTransform;
			}
			if(base != 127 && MainCanvas.baseTiles[base] != null)
			{
				if(baseTransform == SpriteSheet.normalTransform)
				{
					MainCanvas.drawImageRegion(graphics, MainCanvas.baseTiles[base][0], 0, 0, 16, 16, baseTransform, x, y, 3);
					return;
				}
				if(MainCanvas.baseTiles[base][1] == null)
				{
					MainCanvas.drawImageRegion(graphics, MainCanvas.baseTiles[base][0], 0, 0, 16, 16, baseTransform, x, y, 3);
					return;
				}
				MainCanvas.drawImageRegion(graphics, MainCanvas.baseTiles[base][1], 0, 0, 16, 16, baseTransform, x, y, 3);
			}
		}
	}

	/**
	 * Draws columns left to right-1 and rows top to bottom-1 into the scroll buffer at their
	 * wrapped positions. The right edge is clamped to the map only when no wrap region is active.
	 * An empty range draws nothing.
	 */
	private static void redrawRegion(final int left, int top, int right, int bottom)
	{
		// Top is clamped to 0 and bottom to the map height; left is used as given.
		if(MainCanvas.wrapActor == null && right > MainCanvas.mapWidth)
		{
			right = MainCanvas.mapWidth;
		}
		if(top < 0)
		{
			top = 0;
		}
		if(bottom > MainCanvas.mapHeight)
		{
			bottom = MainCanvas.mapHeight;
		}
		if(left != right && top != bottom)
		{
			MainCanvas.scrollGraphics.setClip(0, 0, 144, 128);
			for(int tileX = left; tileX < right; ++tileX)
			{
				for(int tileY = top; tileY < bottom; ++tileY)
				{
					int mapX = tileX;
					final int mapY = tileY;
					if(MainCanvas.wrapActor != null)
					{
						if(tileX > MainCanvas.wrapRight)
						{
							mapX = MainCanvas.wrapLeft + (tileX - MainCanvas.wrapLeft) % (MainCanvas.wrapRight - MainCanvas.wrapLeft);
						}
						else if(tileX < MainCanvas.wrapLeft)
						{
							mapX = MainCanvas.wrapRight - (MainCanvas.wrapLeft - tileX) % (MainCanvas.wrapRight - MainCanvas.wrapLeft);
						}
					}
					final int tile = mapX + mapY * MainCanvas.mapWidth;
					// the scroll buffer wraps around in both directions
					final int bufferX = (tileX << 4) % 144;
					final int bufferY = (tileY << 4) % 128;
					MainCanvas.drawTile(MainCanvas.scrollGraphics, tile, bufferX, bufferY);
				}
			}
			return;
		}
	}

	/**
	 * The buffer holds the view at an offset wrapped by its size, so it is drawn in up to four
	 * pieces. At view x 20, buffer columns 20 to 143 fill screen x 0 to 123 and columns 0 to 3
	 * fill 124 to 127; rows work alike below the 16-pixel HUD.
	 */
	private static void drawBackground()
	{
		final int offsetX = -(MainCanvas.cameraX >> 8) % 144;
		final int offsetY = -(MainCanvas.cameraY >> 8) % 128;
		final int leftWidth = 144 - offsetX;
		final int rightWidth = 144 - leftWidth;
		final int topHeight = 128 - offsetY;
		final int bottomHeight = 128 - topHeight;
		MainCanvas.drawClippedImage(0, 16, leftWidth, topHeight, -offsetX, 16 - offsetY);
		MainCanvas.drawClippedImage(leftWidth, 16, rightWidth, topHeight, leftWidth, 16 - offsetY);
		MainCanvas.drawClippedImage(0, 16 + topHeight, leftWidth, bottomHeight, -offsetX, 16 + topHeight);
		MainCanvas.drawClippedImage(leftWidth, 16 + topHeight, rightWidth, bottomHeight, leftWidth, 16 + topHeight);
	}

	/**
	 * Intersects the rectangle with the clip set by resetClip and skips it when nothing is left.
	 * It then draws the whole scroll buffer at imageX, imageY under that clip.
	 */
	private static void drawClippedImage(int x, int y, int width, int height, final int imageX, final int imageY)
	{
		if(x < MainCanvas.clipX)
		{
			width = width - MainCanvas.clipX + x;
			x = MainCanvas.clipX;
		}
		if(y < MainCanvas.clipY)
		{
			height = height - MainCanvas.clipY + y;
			y = MainCanvas.clipY;
		}
		if(x + width > MainCanvas.clipX + MainCanvas.clipW)
		{
			width = MainCanvas.clipX + MainCanvas.clipW - x;
		}
		if(y + height > MainCanvas.clipY + MainCanvas.clipH)
		{
			height = MainCanvas.clipY + MainCanvas.clipH - y;
		}
		if(width <= 0 || height <= 0)
		{
			return;
		}
		MainCanvas.screenGraphics.setClip(x, y, width, height);
		MainCanvas.screenGraphics.drawImage(MainCanvas.scrollBuffer, imageX, imageY, 0);
	}

	/**
	 * Play area below the HUD strip, 128 wide and 112 high.
	 */
	private static void resetClip()
	{
		MainCanvas.clipX = 0;
		MainCanvas.clipY = 16;
		MainCanvas.clipW = 128;
		MainCanvas.clipH = 7*16;
	}

	/**
	 * Moves the camera toward its target, clamps it to the map, animates tracked actors, then
	 * draws tiles and the visible actors in depth order.
	 */
	private static void moveCamera()
	{
		// Lowest camera values that keep the map edge on screen: 40 tiles wide gives -((640 - 128)
		// << 8) = -131072.
		final int minCamX = -(MainCanvas.mapWidth * 16 - 128 << 8);
		final int minCamY = -(MainCanvas.mapHeight * 16 - 112 << 8);
		// A locked camera jumps straight to its target.
		if(GameObject.cameraLocked)
		{
			MainCanvas.cameraX = MainCanvas.targetCamX;
			MainCanvas.cameraY = MainCanvas.targetCamY;
		}
		else if(MainCanvas.smoothCamera)
		{
			if(MainCanvas.wrapActor == null)
			{
				if(MainCanvas.targetCamX > 0)
				{
					MainCanvas.targetCamX = 0;
				}
				if(MainCanvas.targetCamX < minCamX)
				{
					MainCanvas.targetCamX = minCamX;
				}
			}
			if(MainCanvas.targetCamY > 0)
			{
				MainCanvas.targetCamY = 0;
			}
			if(MainCanvas.targetCamY < minCamY)
			{
				MainCanvas.targetCamY = minCamY;
			}
			// Steps are whole pixels, capped at 60 along the longer axis, or 20 when the player
			// moves under 10 pixels a step on it and nothing is held or pending, with the shorter
			// axis scaled by the slope; 4/5 of the step is applied. Example: 100 pixels to go
			// slowly gives a 20-pixel step, of which 16 is applied.
			int dx = MainCanvas.targetCamX - MainCanvas.cameraX >> 8;
			int dy = MainCanvas.targetCamY - MainCanvas.cameraY >> 8;
			final int absDx = (dx > 0) ? dx : (-dx);
			final int absDy = (dy > 0) ? dy : (-dy);
			final int speedX = ((GameObject.player.velocityX > 0) ? GameObject.player.velocityX : (-GameObject.player.velocityX)) >> 8;
			final int speedY = ((GameObject.player.velocityY > 0) ? GameObject.player.velocityY : (-GameObject.player.velocityY)) >> 8;
			int maxStep = 60;
			if(absDx >= absDy)
			{
				if(speedX < 10 && GameObject.pendingObject == null && GameObject.heldObject == null)
				{
					maxStep = 20;
				}
				if(absDx > maxStep)
				{
					final int slope = (dy << 8) / dx;
					dy = (dx = ((dx > 0) ? maxStep : (-maxStep))) * slope >> 8;
				}
			}
			else if(absDx < absDy)
			{
				if(speedY < 10 && GameObject.pendingObject == null && GameObject.heldObject == null)
				{
					maxStep = 20;
				}
				if(absDy > maxStep)
				{
					final int slope = (dx << 8) / dy;
					dx = (dy = ((dy > 0) ? maxStep : (-maxStep))) * slope >> 8;
				}
			}
			// While the focus idles, horizontal movement waits unless a camera target region is
			// set.
			if(!MainCanvas.cameraIdle || MainCanvas.cameraTarget != null)
			{
				MainCanvas.cameraX += (dx << 8) * 4 / 5;
			}
			MainCanvas.cameraY += (dy << 8) * 4 / 5;
		}
		else
		{
			MainCanvas.cameraX = MainCanvas.targetCamX;
			MainCanvas.cameraY = MainCanvas.targetCamY;
		}
		if(MainCanvas.wrapActor == null)
		{
			if(MainCanvas.cameraX > 0)
			{
				MainCanvas.cameraX = 0;
			}
			if(MainCanvas.cameraX < minCamX)
			{
				MainCanvas.cameraX = minCamX;
			}
		}
		if(MainCanvas.cameraY > 0)
		{
			MainCanvas.cameraY = 0;
		}
		if(MainCanvas.cameraY < minCamY)
		{
			MainCanvas.cameraY = minCamY;
		}
		// Tracked actors animate after the camera moves and before drawing.
		for(int i = 0; i < MainCanvas.trackedCount; ++i)
		{
			final GameObject tracked;
			if(((tracked = MainCanvas.trackedActors[i]).flags & 0x200000) == 0 && tracked.index >= 0)
			{
				tracked.animate();
			}
		}
		final int viewX = -(MainCanvas.cameraX >> 8);
		final int viewY = -(MainCanvas.cameraY >> 8);
		MainCanvas.resetClip();
		try
		{
			MainCanvas.redrawTiles(viewX, viewY);
			MainCanvas.drawBackground();
		}
		catch(final Exception ex)
		{
		}
		try
		{
			MainCanvas.screenGraphics.setClip(MainCanvas.clipX, MainCanvas.clipY, MainCanvas.clipW, MainCanvas.clipH);
			MainCanvas.drawCount = 0;
			// visible actors are inserted into drawOrder sorted by depth
			for(int i = 0; i < 35; ++i)
			{
				final GameObject actor;
				// Visible when flag bit 31 is set or the bounds overlap the 128 by 112 view, 32768
				// and 28672 in 8.8. An actor is inserted before the first entry of equal or
				// greater depth, so among equal depths the later scanned is drawn first.
				if((actor = MainCanvas.actors[i]).index != -1 && (((actor.flags & Integer.MIN_VALUE) != 0) || (actor.bounds[0] + actor.x < 32768 - MainCanvas.cameraX && actor.bounds[2] + actor.x >= -MainCanvas.cameraX && actor.bounds[1] + actor.y < 28672 - MainCanvas.cameraY && actor.bounds[3] + actor.y >= -MainCanvas.cameraY)))
				{
					int position;
					for(position = 0; position < MainCanvas.drawCount && MainCanvas.drawOrder[position].depth < actor.depth; ++position)
					{
					}
					for(int j = MainCanvas.drawCount; j > position; --j)
					{
						MainCanvas.drawOrder[j] = MainCanvas.drawOrder[j - 1];
					}
					MainCanvas.drawOrder[position] = actor;
					++MainCanvas.drawCount;
				}
			}
			for(int i = 0; i < 20; ++i)
			{
				final GameObject actor;
				if((actor = MainCanvas.dynamicActors[i]).index != -1 && (((actor.flags & Integer.MIN_VALUE) != 0) || (actor.bounds[0] + actor.x < 32768 - MainCanvas.cameraX && actor.bounds[2] + actor.x >= -MainCanvas.cameraX && actor.bounds[1] + actor.y < 28672 - MainCanvas.cameraY && actor.bounds[3] + actor.y >= -MainCanvas.cameraY)))
				{
					int position;
					for(position = 0; position < MainCanvas.drawCount && MainCanvas.drawOrder[position].depth < actor.depth; ++position)
					{
					}
					for(int j = MainCanvas.drawCount; j > position; --j)
					{
						MainCanvas.drawOrder[j] = MainCanvas.drawOrder[j - 1];
					}
					MainCanvas.drawOrder[position] = actor;
					++MainCanvas.drawCount;
				}
			}
			for(int i = 0; i < MainCanvas.drawCount; ++i)
			{
				MainCanvas.drawOrder[i].draw(MainCanvas.screenGraphics);
			}
			return;
		}
		catch(final Exception ex2)
		{
			return;
		}
	}

	/**
	 * Level-loading screen: gradient, hint, and a runner pulling the banner across while loadLevel
	 * works on its thread, started at stage 10 after the screen has shown. When loadComplete is
	 * seen, gameplay starts with the level music and a snapped camera.
	 */
	private static void drawLevelLoading()
	{
		// Built once: background colour plus string 15 followed by dots, later revealed up to 5
		// pixels behind the runner.
		if(MainCanvas.titleBanner == null)
		{
			try
			{
				MainCanvas.titleBanner = Image.createImage(128, 9);
				MainCanvas.bannerGraphics = MainCanvas.titleBanner.getGraphics();
				MainCanvas.bannerGraphics.setClip(0, 0, 128, 9);
				MainCanvas.bannerGraphics.setColor(MainCanvas.gradientBottom[0], MainCanvas.gradientBottom[1], MainCanvas.gradientBottom[2]);
				MainCanvas.bannerGraphics.fillRect(0, 0, 128, 9);
				MainCanvas.drawText(MainCanvas.bannerGraphics, new StringBuffer().append(MainCanvas.getLocalizedString(15)).append("..............................................").toString(), 5, 2, Graphics.TOP | Graphics.LEFT, 0, 0);
			}
			catch(final Exception ex)
			{
			}
		}
		MainCanvas.drawGradient(2, MainCanvas.gradientTop, MainCanvas.gradientBottom, 85);
		// The hint comes from levelHints for the selected level and changes at stage 40.
		if(MainCanvas.menuStage == 0)
		{
			MainCanvas.hintString = MainCanvas.levelHints[MainCanvas.selectedLevel][0];
		}
		else if(MainCanvas.menuStage == 40)
		{
			MainCanvas.hintString = MainCanvas.levelHints[MainCanvas.selectedLevel][1];
		}
		// A -1 hint takes one from randomHints at random.
		if(MainCanvas.hintString == -1)
		{
			MainCanvas.hintString = MainCanvas.randomHints[GameObject.nextRandom() % 4];
		}
		MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(MainCanvas.hintString), 64, 64, 13, 18, Graphics.HCENTER | Graphics.VCENTER, 1, 0);
		// Stage 0 clears loadComplete before the loader starts, so a value left from an earlier
		// load cannot end this screen.
		if(MainCanvas.menuStage == 0)
		{
			MainCanvas.loadComplete = false;
			MainCanvas.introObject.sprite = MainCanvas.levelSprites[2];
			MainCanvas.introObject.setPosition(0, 0);
		}
		if(MainCanvas.menuStage == 10)
		{
			MainCanvas.startLoadThread();
		}
		++MainCanvas.menuStage;
		// The banner and the runner advance with the stage. At stage 40, progress is 64.
		final int progress = 128 * MainCanvas.menuStage / 80;
		if(MainCanvas.titleBanner != null)
		{
			MainCanvas.screenGraphics.setClip(0, 109, progress - 5, 9);
			MainCanvas.screenGraphics.drawImage(MainCanvas.titleBanner, 0, 109, 0);
		}
		MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
		MainCanvas.screenGraphics.setColor(0);
		if(MainCanvas.introObject.state != 3)
		{
			MainCanvas.introObject.update();
		}
		// The runner's x follows progress; y is 110 pixels in 8.8.
		MainCanvas.introObject.x = progress << 8;
		MainCanvas.introObject.y = 28160;
		MainCanvas.introObject.draw(MainCanvas.screenGraphics);
		if(MainCanvas.loadComplete)
		{
			MainCanvas.setState(8);
			MainCanvas.introObject.sprite = MainCanvas.levelSprites[0];
			MainCanvas.playMusic(MainCanvas.levelSeed);
			MainCanvas.updateCamera(true);
			MainCanvas.cameraX = MainCanvas.targetCamX;
			MainCanvas.cameraY = MainCanvas.targetCamY;
			MainCanvas.lastTileX = -1;
			MainCanvas.lastTileY = -1;
		}
	}

	/**
	 * Bands band pixels high spread out from y 64, blending from the centre colour to the edge
	 * colour over height/2/band steps. height must be at least twice band, or the step count is
	 * zero. With band 2 and height 85 there are 21 steps covering y 20 to 107.
	 */
	private static void drawGradient(final int band, final int[] centre, final int[] edge, final int height)
	{
		final int steps = height / 2 / band;
		MainCanvas.screenGraphics.setColor(edge[0], edge[1], edge[2]);
		MainCanvas.screenGraphics.fillRect(0, 0, 128, 128);
		for(int i = 0; i <= steps; ++i)
		{
			MainCanvas.screenGraphics.setColor(centre[0] + (edge[0] - centre[0]) * i / steps, centre[1] + (edge[1] - centre[1]) * i / steps, centre[2] + (edge[2] - centre[2]) * i / steps);
			MainCanvas.screenGraphics.fillRect(0, 64 - (i + 1) * band, 128, band);
			MainCanvas.screenGraphics.fillRect(0, 64 + i * band, 128, band);
		}
	}

	/**
	 * Two text pages drawn offscreen and copied to the screen: string 79 with image /u for frames
	 * 0 to 19, string 80 for 20 to 34. Frame 35 frees the offscreen image and opens menu 5.
	 */
	private static void drawIntro()
	{
		try
		{
			MainCanvas.savedGraphics = MainCanvas.screenGraphics;
			MainCanvas.screenGraphics = MainCanvas.creditsGraphics;
			if(MainCanvas.introFrame < 20)
			{
				if(MainCanvas.introFrame == 0)
				{
					MainCanvas.loadingImage = Image.createImage("/u");
				}
				MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
				MainCanvas.screenGraphics.setColor(0);
				MainCanvas.screenGraphics.fillRect(0, 0, 128, 128);
				MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(79), 64, 18, 12, 24, Graphics.HCENTER | Graphics.TOP, 1, 0);
				if(MainCanvas.loadingImage == null)
				{
					MainCanvas.loadingImage = Image.createImage("/u");
				}
				MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
				MainCanvas.screenGraphics.drawImage(MainCanvas.loadingImage, 64, 72, Graphics.HCENTER | Graphics.TOP);
			}
			else if(MainCanvas.introFrame >= 20 && MainCanvas.introFrame < 35)
			{
				MainCanvas.screenGraphics.setClip(0, 0, 128, 128);
				MainCanvas.screenGraphics.setColor(0);
				MainCanvas.screenGraphics.fillRect(0, 0, 128, 128);
				MainCanvas.drawWrappedText(MainCanvas.screenGraphics, MainCanvas.getString(80), 64, 64, 12, 24, Graphics.HCENTER | Graphics.VCENTER, 1, 0);
			}
			else if(MainCanvas.introFrame == 35)
			{
				MainCanvas.savedGraphics = null;
				MainCanvas.creditsImage = null;
				MainCanvas.creditsGraphics = null;
				MainCanvas.currentTextPage = 1;
				MainCanvas.loadingImage = null;
				System.gc();
				MainCanvas.setState(5);
				MainCanvas.setMenu(5, 1);
			}
			// Frame 35 has nulled the image, so nothing is copied then.
			if(MainCanvas.introFrame < 35)
			{
				MainCanvas.savedGraphics.drawImage(MainCanvas.creditsImage, 0, 0, 0);
			}
			++MainCanvas.introFrame;
			return;
		}
		catch(final Exception ex)
		{
			return;
		}
	}

	private static final void setClipRect(int x, int y, int width, int height)
	{
		MainCanvas.screenGraphics.setClip(x, y, width, height);
	}

	/**
	 * With heldKeys and prevKeys at 0, any key pressed after this counts as new on the next frame.
	 */
	private static void clearKeys()
	{
		MainCanvas.prevKeys = 0;
		MainCanvas.newKeys = 0;
		MainCanvas.heldKeys = 0;
	}

	/**
	 * heldKeys takes only the latest key's bit, so a second key replaces the first.
	 */
	public final void keyPressed(final int keyCode)
	{
		MainCanvas.heldKeys = mapKey(keyCode);
	}

	public final void keyRepeated(final int keyCode)
	{
		MainCanvas.heldKeys = mapKey(keyCode);
	}

	/**
	 * A key a frame saw held is cleared at once; one released before any frame saw it goes to
	 * releasedKeys so it still counts as pressed for one frame.
	 */
	public final void keyReleased(final int keyCode)
	{
		final int key = mapKey(keyCode);
		if((MainCanvas.prevKeys & key) != 0)
		{
			MainCanvas.heldKeys &= ~key;
			return;
		}
		MainCanvas.releasedKeys |= key;
	}

	/**
	 * Number keys 0 to 9 map to bits 1 to 512, star to 262144, pound to 524288. Bits 1024, 2048,
	 * 4096 and 8192 take a negative code or the value of Canvas.UP, DOWN, LEFT or RIGHT; 16384,
	 * 32768 and 65536 take -5, -6, -7 or 20, 21, 22 respectively, 21 and 22 being what
	 * commandAction sends. Other codes give 0.
	 */
	private static int mapKey(final int keyCode)
	{
		if(keyCode == Canvas.KEY_NUM0)
		{
			return 1;
		}
		if(keyCode == Canvas.KEY_NUM1)
		{
			return 2;
		}
		if(keyCode == Canvas.KEY_NUM2)
		{
			return 4;
		}
		if(keyCode == Canvas.KEY_NUM3)
		{
			return 8;
		}
		if(keyCode == Canvas.KEY_NUM4)
		{
			return 16;
		}
		if(keyCode == Canvas.KEY_NUM5)
		{
			return 32;
		}
		if(keyCode == Canvas.KEY_NUM6)
		{
			return 64;
		}
		if(keyCode == Canvas.KEY_NUM7)
		{
			return 128;
		}
		if(keyCode == Canvas.KEY_NUM8)
		{
			return 256;
		}
		if(keyCode == Canvas.KEY_NUM9)
		{
			return 512;
		}
		if(keyCode == Canvas.KEY_STAR)
		{
			return 262144;
		}
		if(keyCode == Canvas.KEY_POUND)
		{
			return 524288;
		}
		if(keyCode == -1 || keyCode == 1)
		{
			return 1024;
		}
		if(keyCode == -2 || keyCode == 6)
		{
			return 2048;
		}
		if(keyCode == -3 || keyCode == 2)
		{
			return 4096;
		}
		if(keyCode == -4 || keyCode == 5)
		{
			return 8192;
		}
		if(keyCode == -5 || keyCode == 20)
		{
			return 16384;
		}
		if(keyCode == -6 || keyCode == 21)
		{
			return 32768;
		}
		if(keyCode == -7 || keyCode == 22)
		{
			return 65536;
		}
		return 0;
	}

	/**
	 * Preloads /d4 and keeps each entry as one track; a failure leaves midiTracks null or partly
	 * filled.
	 */
	private static void loadMidiTracks()
	{
		try
		{
			MainCanvas.openResource("/d4", true);
			MainCanvas.midiTracks = new byte[MainCanvas.resourceCount - 1][];
			for(int i = 0; i < MainCanvas.resourceCount - 1; ++i)
			{
				MainCanvas.midiTracks[i] = MainCanvas.readResource(i, false);
			}
			MainCanvas.closeResource();
			return;
		}
		catch(final Exception ex)
		{
			return;
		}
	}

	/**
	 * Plays a track from memory when sound is on and the track exists; failures are ignored.
	 */
	public static void playMusic(final int track)
	{
		if(!MainCanvas.soundOn)
		{
			return;
		}
		if(MainCanvas.midiTracks[track] == null)
		{
			return;
		}
		try
		{
			if(MainCanvas.musicPlayer != null)
			{
				// The same track already STARTED keeps playing. Otherwise the current
				// player, a different track or one that has ended, is stopped and closed first.
				if(track == MainCanvas.currentMusicIndex)
				{
					if(MainCanvas.musicPlayer.getState() == Player.STARTED)
					{
						return;
					}
				}
				MainCanvas.stopMusic();
			}
			MainCanvas.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(MainCanvas.midiTracks[track]), "audio/midi");
			MainCanvas.musicPlayer.realize();
			MainCanvas.musicPlayer.start();
			MainCanvas.currentMusicIndex = track;
			return;
		}
		catch(final Exception ex)
		{
			return;
		}
	}

	private static void stopMusic()
	{
		try
		{
			if(MainCanvas.musicPlayer == null)
			{
				return;
			}
			// A STARTED player is stopped and a PREFETCHED one deallocated before close.
			if(MainCanvas.musicPlayer.getState() == Player.STARTED)
			{
				MainCanvas.musicPlayer.stop();
			}
			if(MainCanvas.musicPlayer.getState() == Player.PREFETCHED)
			{
				MainCanvas.musicPlayer.deallocate();
			}
			MainCanvas.musicPlayer.close();
			MainCanvas.musicPlayer = null;
			return;
		}
		catch(final Exception ex)
		{
			return;
		}
	}

	/**
	 * Reads the string table, 6 skipped bytes, a 16-bit count, then that many readUTF strings, and
	 * adds the MIDlet-Version value from the manifest to string 72.
	 */
	private static void loadStrings(final byte[] bytes)
	{
		if(bytes == null)
		{
			return;
		}
		try
		{
			final InputStream stream = new ByteArrayInputStream(bytes);
			final DataInputStream data;
			(data = new DataInputStream(stream)).skip(6L);
			final short count;
			MainCanvas.strings = new String[count = data.readShort()];
			for(int i = 0; i < count; ++i)
			{
				MainCanvas.strings[i] = data.readUTF();
			}
			data.close();
			stream.close();
		}
		catch(final Exception ex)
		{
		}
		String version = null;
		try
		{
			final byte[] buffer = new byte[400];
			final InputStream manifest = "a".getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
			// Reads at most 400 bytes of the manifest; the version line must lie within them.
			for(int got = 0, count; got < 400 && (count = manifest.read(buffer, got, 400 - got)) > 0; got += count)
			{
			}
			manifest.close();
			final String text = new String(buffer);
			final int start = text.indexOf("MIDlet-Version:");
			// The value starts 16 characters after the key, past the colon and a space, and ends
			// one before the newline, dropping a carriage return.
			version = text.substring(start + 16, text.indexOf("\n", start) - 1);
		}
		catch(final Exception ex2)
		{
		}
		// The version goes after a space before the '^' that follows the one starting ^VERS:
		// "A^VERS^B" becomes "A^VERS", a space, the version, then "^B".
		String about = MainCanvas.strings[72];
		final int markerEnd = about.indexOf("^VERS") + 1;
		final int insertAt = about.indexOf('^', markerEnd);
		if(version != null)
		{
			about = new StringBuffer().append(about.substring(0, insertAt)).append(" ").append(version).append(about.substring(insertAt)).toString();
		}
		MainCanvas.strings[72] = about;
	}

	/**
	 * String 16 stands for the sound entry and shows as 16 when sound is on, 17 when off.
	 */
	private static String getLocalizedString(final int id)
	{
		if(id == 16)
		{
			return MainCanvas.getString(MainCanvas.soundOn ? id : (id + 1));
		}
		return MainCanvas.getString(id);
	}

	/**
	 * Ids outside the table give an empty string.
	 */
	private static String getString(final int id)
	{
		if(id >= 0 && id < MainCanvas.strings.length)
		{
			return MainCanvas.strings[id];
		}
		return "";
	}

	/**
	 * Draws characters start to end-1 of s with the font sheet. The width is measured first so
	 * that the RIGHT, HCENTER, BOTTOM and VCENTER bits of the Graphics anchor can shift the
	 * start. Characters missing from the glyph string, including space and lower case, advance 4
	 * pixels.
	 */
	private static void drawText(final Graphics graphics, final String s, final int start, final int end, int x, int y, final int anchor, final int style, final int currentPalette)
	{
		MainCanvas.spriteSets[1].currentPalette = currentPalette;
		int width = 0;
		final byte height = MainCanvas.spriteSets[1].sizes[3];
		for(int i = start; i < end; ++i)
		{
			final char c;
			final int glyph;
			// Capitals and digits map by offset from letterBase and digitBase, 'C' to glyph 2 and
			// '7' to 33; other characters are searched, -1 when absent.
			if((c = s.charAt(i)) >= 'A' && c <= 'Z')
			{
				glyph = c - 'A' + MainCanvas.letterBase;
			}
			else if(c >= '0' && c <= '9')
			{
				glyph = c - '0' + MainCanvas.digitBase;
			}
			else
			{
				glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&".indexOf(c);
			}
			MainCanvas.glyphIndices[i - start] = (short)glyph;
			if(MainCanvas.glyphIndices[i - start] == -1)
			{
				width += 4;
			}
			else
			{
				// Advance is the glyph box width from boxData plus letterSpacing[1].
				width += MainCanvas.spriteSets[1].boxData[glyph * 4 + 2] + MainCanvas.letterSpacing[1];
			}
		}
		MainCanvas.lastTextWidth = width;
		// Anchor bits are Graphics constants; without RIGHT or HCENTER the text starts at x, and
		// without BOTTOM or VCENTER at y.
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		else if((anchor & Graphics.HCENTER) != 0)
		{
			x -= width >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		else if((anchor & Graphics.VCENTER) != 0)
		{
			y -= height >> 1;
		}
		for(int i = 0; i < end - start; ++i)
		{
			if(MainCanvas.glyphIndices[i] == -1)
			{
				x += 4;
			}
			else
			{
				MainCanvas.spriteSets[1].drawAttachments(graphics, MainCanvas.glyphIndices[i], x, y, 0, 0, 0);
				x += MainCanvas.spriteSets[1].boxData[MainCanvas.glyphIndices[i] * 4 + 2] + MainCanvas.letterSpacing[1];
			}
		}
	}

	private static void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int style, final int palette)
	{
		MainCanvas.drawText(graphics, s, 0, s.length(), x, y, anchor, style, palette);
	}

	/**
	 * Splits s from index lineStart into lines of about maxChars characters, breaking at the last
	 * space or at a '^'. A run with no space since the line start is not split. For "AB CD EF"
	 * with maxChars of 4, lineBreaks becomes -1, 5, 8 and 2 is returned.
	 */
	private static int wrapText(final String s, int lineStart, final int maxChars)
	{
		MainCanvas.lineBreaks[0] = -1;
		int pos = lineStart;
		final int length = s.length();
		int lines = 0;
		int lastSpace = 0;
		while(true)
		{
			if(pos < length && s.charAt(pos) != '^')
			{
				if(s.charAt(pos) == ' ')
				{
					lastSpace = pos;
				}
				if(pos - lineStart <= maxChars || lastSpace == lineStart)
				{
					++pos;
					continue;
				}
				pos = lastSpace;
			}
			MainCanvas.lineBreaks[lines + 1] = (short)pos;
			++lines;
			if(pos == length)
			{
				return lines;
			}
			++pos;
			lineStart = pos;
			lastSpace = pos;
		}
	}

	/**
	 * Pages text taller than 128 pixels and draws page currentTextPage, counting from 1. 12 lines
	 * of 12 pixels make 2 pages of 6. Pages advance only during the intro and split its 15 frames,
	 * so with 2 pages the switch comes at frame 28.
	 */
	private static void drawWrappedText(final Graphics graphics, final String s, final int x, int y, final int lineHeight, final int maxChars, final int anchor, final int style, final int palette)
	{
		// Example: 3 lines of 12 pixels fit one page, and VCENTER at y 64 moves the first line up
		// to 46.
		final int lineCount = MainCanvas.wrapText(s, 0, maxChars);
		final int pageCount = lineCount * lineHeight / 128 + 1;
		final int linesPerPage = lineCount / pageCount + ((lineCount % pageCount == 0) ? 0 : 1);
		int pageLines = linesPerPage;
		if(MainCanvas.currentTextPage <= pageCount)
		{
			if(MainCanvas.currentTextPage == pageCount)
			{
				pageLines = lineCount - (pageCount - 1) * linesPerPage;
			}
			if((anchor & Graphics.VCENTER) != 0)
			{
				y -= pageLines * lineHeight / 2;
			}
			int lineAnchor = Graphics.HCENTER;
			if((anchor & Graphics.LEFT) != 0)
			{
				lineAnchor = Graphics.LEFT;
			}
			else if((anchor & Graphics.RIGHT) != 0)
			{
				lineAnchor = Graphics.RIGHT;
			}
			for(int line = linesPerPage * (MainCanvas.currentTextPage - 1); line < linesPerPage * (MainCanvas.currentTextPage - 1) + pageLines; ++line)
			{
				MainCanvas.drawText(graphics, s, MainCanvas.lineBreaks[line] + 1, MainCanvas.lineBreaks[line + 1], x, y + lineHeight * (line % linesPerPage), lineAnchor | Graphics.TOP, style, palette);
			}
			if(pageCount > 1 && MainCanvas.state == 1 && MainCanvas.introFrame == 20 + 15 / pageCount * MainCanvas.currentTextPage + 15 % pageCount)
			{
				++MainCanvas.currentTextPage;
			}
		}
	}

	/**
	 * Opens a layout and picks its selection: leaving 0 or 3 stores the current one, returning to
	 * 0 or 3 from elsewhere restores it, 7 selects difficulty + 1, leaving 8 selects 3, and 5
	 * always opens on 2.
	 */
	private static void setMenu(final int screen, int selection)
	{
		if(MainCanvas.menuScreen == 0 || MainCanvas.menuScreen == 3)
		{
			MainCanvas.pendingMenuSelection = MainCanvas.menuSelection;
		}
		else if(screen == 0 || screen == 3)
		{
			selection = MainCanvas.pendingMenuSelection;
		}
		if(screen == 7)
		{
			selection = MainCanvas.difficulty + 1;
		}
		if(MainCanvas.menuScreen == 8)
		{
			selection = 3;
		}
		if(screen == 5)
		{
			selection = 2;
		}
		MainCanvas.menuItems = MainCanvas.menuLayouts[MainCanvas.menuScreen = screen];
		MainCanvas.menuSelection = selection;
		MainCanvas.screenTick = 0;
	}

	/**
	 * Sets the region in tiles from the actor's pixel position plus its params 3 to 6: at pixel x
	 * 160 with params[3] of -32, wrapLeft is (160 - 32) >> 4 = 8.
	 */
	public static void setWrapRegion(final GameObject wrapActor)
	{
		MainCanvas.wrapActor = wrapActor;
		MainCanvas.wrapLeft = (wrapActor.x >> 8) + wrapActor.params[3] >> 4;
		MainCanvas.wrapTop = (wrapActor.y >> 8) + wrapActor.params[4] >> 4;
		MainCanvas.wrapRight = (wrapActor.x >> 8) + wrapActor.params[5] >> 4;
		MainCanvas.wrapBottom = (wrapActor.y >> 8) + wrapActor.params[6] >> 4;
		MainCanvas.wrapOriginX = MainCanvas.wrapLeft << 12;
		MainCanvas.wrapOriginY = MainCanvas.wrapTop << 12;
	}

	/**
	 * Ends wrap mode: actors in use move back by whole region periods so the player lands in the
	 * first one, the camera snaps, and the wrap actor is released. With wrapLeft 8 and wrapRight
	 * 18 the period is 40960; a player at 100000 is 67232 past origin 32768, so all shift by
	 * 40960.
	 */
	public static void wrapWorld()
	{
		if(MainCanvas.wrapActor == null)
		{
			return;
		}
		final int shiftX = GameObject.player.x - MainCanvas.wrapOriginX - (GameObject.player.x - MainCanvas.wrapOriginX) % (MainCanvas.wrapRight - MainCanvas.wrapLeft << 12);
		final int shiftY = GameObject.player.y - MainCanvas.wrapOriginY - (GameObject.player.y - MainCanvas.wrapOriginY) % (MainCanvas.wrapBottom - MainCanvas.wrapTop << 12);
		for(int i = 0; i < 35; ++i)
		{
			if(MainCanvas.actors[i].index != -1)
			{
				MainCanvas.actors[i].x -= shiftX;
				MainCanvas.actors[i].y -= shiftY;
			}
		}
		for(int i = 0; i < 20; ++i)
		{
			if(MainCanvas.dynamicActors[i].index != -1)
			{
				MainCanvas.dynamicActors[i].x -= shiftX;
				MainCanvas.dynamicActors[i].y -= shiftY;
			}
		}
		// The camera is set directly, skipping moveCamera's clamps, so the vertical target is
		// clamped here first.
		MainCanvas.updateCamera(false);
		final int minCamY = -(MainCanvas.mapHeight * 16 - 112 << 8);
		if(MainCanvas.targetCamY > 0)
		{
			MainCanvas.targetCamY = 0;
		}
		if(MainCanvas.targetCamY < minCamY)
		{
			MainCanvas.targetCamY = minCamY;
		}
		MainCanvas.cameraX = MainCanvas.targetCamX;
		MainCanvas.cameraY = MainCanvas.targetCamY;
		MainCanvas.releaseActor(MainCanvas.wrapActor);
		MainCanvas.wrapActor = null;
	}

	/**
	 * Sets targetCamX and targetCamY for the focus, the player unless focusOverride is set. snap
	 * places the focus at a fixed spot; otherwise cameraCommand, the camera target region and the
	 * focus's kind and motion decide each axis, and one-shot commands are cleared at the end.
	 */
	private static void updateCamera(final boolean snap)
	{
		GameObject focus = GameObject.player;
		if(GameObject.focusOverride != null)
		{
			focus = GameObject.focusOverride;
		}
		if(snap)
		{
			// Snap puts the focus 30 pixels from the left when flag 0x1 is clear, 97 when set, and
			// 84 pixels from the top.
			final boolean notFlipped = (focus.flags & 0x1) == 0;
			MainCanvas.targetCamX = -focus.x + (notFlipped ? 7680 : 24832);
			MainCanvas.targetCamY = -focus.y + 21504;
			return;
		}
		final boolean dying = focus == GameObject.player && focus.state == 9;
		boolean xFixed = false;
		boolean yFixed = false;
		MainCanvas.cameraIdle = false;
		// Command bits: 0x1 and 0x2 centre the focus at 64 or 56 pixels, 0x4 and 0x8 hold an axis,
		// 0x10 and 0x20 place it at cameraLimitX or cameraLimitY.
		if(GameObject.cameraCommand != 0)
		{
			if((GameObject.cameraCommand & 0x1) != 0)
			{
				MainCanvas.targetCamX = -focus.x + 16384;
				xFixed = true;
			}
			if((GameObject.cameraCommand & 0x2) != 0)
			{
				MainCanvas.targetCamY = -focus.y + 14336;
				yFixed = true;
			}
			if((GameObject.cameraCommand & 0x4) != 0)
			{
				xFixed = true;
			}
			if((GameObject.cameraCommand & 0x8) != 0)
			{
				yFixed = true;
			}
			if((GameObject.cameraCommand & 0x10) != 0)
			{
				MainCanvas.targetCamX = -focus.x + MainCanvas.cameraLimitX;
				xFixed = true;
			}
			if((GameObject.cameraCommand & 0x20) != 0)
			{
				MainCanvas.targetCamY = -focus.y + MainCanvas.cameraLimitY;
				yFixed = true;
			}
		}
		// A target with params[9] of 0 fixes an axis at its params[7] or params[8] pixel offset
		// unless that is -1; mode 5 holds x when params[2] is 0 and the player moves left, or 1
		// and right; other modes hold an axis whose two extents are both 0.
		if(MainCanvas.cameraTarget != null && MainCanvas.cameraTarget.index != -1)
		{
			if(MainCanvas.cameraTarget.params[9] == 0)
			{
				if(MainCanvas.cameraTarget.params[7] != -1)
				{
					MainCanvas.targetCamX = -focus.x + (MainCanvas.cameraTarget.params[7] << 8);
					xFixed = true;
				}
				if(MainCanvas.cameraTarget.params[8] != -1)
				{
					MainCanvas.targetCamY = -focus.y + (MainCanvas.cameraTarget.params[8] << 8);
					yFixed = true;
				}
			}
			else if(MainCanvas.cameraTarget.params[9] == 5)
			{
				if(MainCanvas.cameraTarget.params[7] != -1)
				{
					if(MainCanvas.cameraTarget.params[2] == 0 && GameObject.player.velocityX < 0)
					{
						xFixed = true;
					}
					if(MainCanvas.cameraTarget.params[2] == 1 && GameObject.player.velocityX > 0)
					{
						xFixed = true;
					}
				}
				if(MainCanvas.cameraTarget.params[8] != -1)
				{
					yFixed = true;
				}
			}
			else
			{
				if(MainCanvas.cameraTarget.params[3] == 0 && MainCanvas.cameraTarget.params[5] == 0)
				{
					xFixed = true;
				}
				if(MainCanvas.cameraTarget.params[4] == 0 && MainCanvas.cameraTarget.params[6] == 0)
				{
					yFixed = true;
				}
			}
		}
		// Free x: centred at 64 pixels in several cases; an idle focus sets cameraIdle and keeps
		// the old target; otherwise the view leads in the facing direction, 32 or 96 pixels for
		// seeds below 2 and 42 or 85 for others.
		if(!xFixed)
		{
			if(focus == GameObject.player && focus.subtype == 3)
			{
				MainCanvas.targetCamX = -focus.x + 16384;
			}
			else if(GameObject.heldObject != null && GameObject.heldObject.velocityX != 0 || GameObject.pendingObject != null)
			{
				MainCanvas.targetCamX = -focus.x + 16384;
			}
			else if(focus == GameObject.player && focus.state == 9)
			{
				MainCanvas.targetCamX = -focus.x + 16384;
			}
			else if(GameObject.cameraLocked)
			{
				MainCanvas.targetCamX = -focus.x + 16384;
			}
			else if(focus.velocityX == 0 && !dying && (GameObject.lastObject == null || GameObject.lastObject.subtype == 0))
			{
				MainCanvas.cameraIdle = true;
			}
			else
			{
				final boolean notFlipped = (focus.flags & 0x1) == 0;
				if(MainCanvas.levelSeed < 2)
				{
					MainCanvas.targetCamX = -focus.x + (notFlipped ? 8192 : 24576);
				}
				else
				{
					MainCanvas.targetCamX = -focus.x + (notFlipped ? 10752 : 21760);
				}
			}
			// Keeps the focus bounds at least 10 pixels, 2560, inside both view edges, cancelling
			// idle when it must move.
			if(MainCanvas.targetCamX < -focus.x - focus.bounds[0] + 2560)
			{
				MainCanvas.targetCamX = -focus.x - focus.bounds[0] + 2560;
				MainCanvas.cameraIdle = false;
			}
			else if(MainCanvas.targetCamX - 32768 > -focus.x - focus.bounds[2] - 2560)
			{
				MainCanvas.targetCamX = -focus.x - focus.bounds[2] - 2560 + 32768;
				MainCanvas.cameraIdle = false;
			}
		}
		// Free y: 56 pixels when dying or with a pending object, an 18.5-pixel (4736) dead zone at
		// both edges for player subtype 1, fixed offsets for subtypes 3 and 7 and for a non-player
		// focus, else the margin rule.
		if(!yFixed)
		{
			if(dying)
			{
				MainCanvas.targetCamY = -focus.y + 14336;
			}
			else if(GameObject.pendingObject != null)
			{
				MainCanvas.targetCamY = -focus.y + 14336;
			}
			else if(focus == GameObject.player && focus.subtype == 1)
			{
				if(focus.y + focus.bounds[1] + MainCanvas.targetCamY < 4736)
				{
					MainCanvas.targetCamY = -focus.y - focus.bounds[1] + 4736;
				}
				else if(-MainCanvas.targetCamY + 28672 - focus.y - focus.bounds[3] < 4736)
				{
					MainCanvas.targetCamY = -(focus.y + focus.bounds[3] + 4736 - 28672);
				}
			}
			else if(focus == GameObject.player && (focus.subtype == 3 || focus.subtype == 7))
			{
				MainCanvas.targetCamY = -focus.y + 14336 + 5120;
			}
			else if(focus != GameObject.player)
			{
				MainCanvas.targetCamY = -focus.y + 14336 + 12800;
			}
			else
			{
				// The focus bottom sits margin pixels above the view bottom: with a seed below 2,
				// margin 28 puts a short focus's origin at 84 pixels, and a taller one's bottom at
				// 97.
				final int margin;
				if(MainCanvas.levelSeed < 2)
				{
					margin = 28;
				}
				else
				{
					margin = 37;
				}
				if(focus.bounds[3] < margin << 8)
				{
					MainCanvas.targetCamY = -focus.y + (112 - margin << 8);
				}
				else
				{
					MainCanvas.targetCamY = -focus.y - focus.bounds[3] + 24832;
				}
			}
		}
		// Target modes 1 and 2 keep the view inside the region given by params 3 to 6 around the
		// target, on each axis with a nonzero extent.
		if(MainCanvas.cameraTarget != null && MainCanvas.cameraTarget.index != -1 && (MainCanvas.cameraTarget.params[9] == 1 || MainCanvas.cameraTarget.params[9] == 2))
		{
			if(MainCanvas.cameraTarget.params[3] != 0 || MainCanvas.cameraTarget.params[5] != 0)
			{
				if(MainCanvas.targetCamX > -MainCanvas.cameraTarget.x - (MainCanvas.cameraTarget.params[3] << 8))
				{
					MainCanvas.targetCamX = -MainCanvas.cameraTarget.x - (MainCanvas.cameraTarget.params[3] << 8);
				}
				else if(MainCanvas.targetCamX - 32768 < -MainCanvas.cameraTarget.x - (MainCanvas.cameraTarget.params[5] << 8))
				{
					MainCanvas.targetCamX = -MainCanvas.cameraTarget.x - (MainCanvas.cameraTarget.params[5] << 8) + 32768;
				}
			}
			if(MainCanvas.cameraTarget.params[4] != 0 || MainCanvas.cameraTarget.params[6] != 0)
			{
				if(MainCanvas.targetCamY > -MainCanvas.cameraTarget.y - (MainCanvas.cameraTarget.params[4] << 8))
				{
					MainCanvas.targetCamY = -MainCanvas.cameraTarget.y - (MainCanvas.cameraTarget.params[4] << 8);
				}
				else if(MainCanvas.targetCamY - 28672 < -MainCanvas.cameraTarget.y - (MainCanvas.cameraTarget.params[6] << 8))
				{
					MainCanvas.targetCamY = -MainCanvas.cameraTarget.y - (MainCanvas.cameraTarget.params[6] << 8) + 28672;
				}
			}
		}
		// Commands without bit 31 last one call.
		if(GameObject.cameraCommand != 0 && (GameObject.cameraCommand & Integer.MIN_VALUE) == 0)
		{
			GameObject.cameraCommand = 0;
		}
	}

	/**
	 * Makes the actor the camera target and writes collision value 1 along its region's edges,
	 * each edit recorded for undo. Tiles 5 to 10 by 2 to 6 set columns 5 and 10 on rows 2 to 5 and
	 * rows 2 and 6 on columns 5 to 9: 18 edits, 36 undo slots.
	 */
	public static void blockActorTiles(final GameObject cameraTarget)
	{
		MainCanvas.cameraTarget = cameraTarget;
		final int left = (cameraTarget.x >> 8) + cameraTarget.params[3] >> 4;
		final int top = (cameraTarget.y >> 8) + cameraTarget.params[4] >> 4;
		final int right = (cameraTarget.x >> 8) + cameraTarget.params[5] >> 4;
		final int bottom = (cameraTarget.y >> 8) + cameraTarget.params[6] >> 4;
		// Side columns are written when params[9] is below 1 or a horizontal extent is nonzero;
		// top and bottom rows likewise with the vertical extents.
		if(MainCanvas.cameraTarget.params[9] < 1 || MainCanvas.cameraTarget.params[3] != 0 || MainCanvas.cameraTarget.params[5] != 0)
		{
			for(int i = top; i < bottom; ++i)
			{
				MainCanvas.setTileCollision(right, i, 1);
				MainCanvas.setTileCollision(left, i, 1);
			}
		}
		if(MainCanvas.cameraTarget.params[9] < 1 || MainCanvas.cameraTarget.params[4] != 0 || MainCanvas.cameraTarget.params[6] != 0)
		{
			for(int i = left; i < right; ++i)
			{
				MainCanvas.setTileCollision(i, top, 1);
				MainCanvas.setTileCollision(i, bottom, 1);
			}
		}
	}

	/**
	 * Releases the camera target for good and undoes its edge collisions; without one, nothing
	 * happens.
	 */
	public static void releaseFocus()
	{
		if(MainCanvas.cameraTarget == null)
		{
			return;
		}
		MainCanvas.releaseActor(MainCanvas.cameraTarget);
		MainCanvas.cameraTarget = null;
		MainCanvas.flushUndo();
	}

	/**
	 * Little-endian and sign-extended: bytes 34 12 read 0x1234, FF FF read -1.
	 */
	public static short readShort(final byte[] bytes, int offset)
	{
		return (short)(bytes[offset++] & 0xff | (bytes[offset] & 0xff) << 8);
	}

	/**
	 * Little-endian 32-bit value of four bytes.
	 */
	public static int readInt(final byte[] bytes, int offset)
	{
		return bytes[offset++] & 0xff | (bytes[offset++] & 0xff) << 8 | (bytes[offset++] & 0xff) << 16 | (bytes[offset] & 0xff) << 24;
	}

	/**
	 * Opens a packed resource after closing any other, so one is open at a time. The header is
	 * followed by entry data in order; preload reads every entry into resourceData and closes the
	 * stream, otherwise entries are read later in ascending order. A failure keeps what was read
	 * so far.
	 */
	private static void openResource(final String currentResourceName, final boolean preload)
	{
		MainCanvas.closeResource();
		MainCanvas.currentResourceName = currentResourceName;
		try
		{
			// header: entry count, then one 32-bit offset per entry
			MainCanvas.resourceStream = "a".getClass().getResourceAsStream(currentResourceName);
			MainCanvas.resourceCount = MainCanvas.resourceStream.read() & 0xff;
			MainCanvas.resourceCount += (MainCanvas.resourceStream.read() & 0xff) << 8;
			MainCanvas.resourceOffsets = new int[MainCanvas.resourceCount];
			for(int i = 0; i < MainCanvas.resourceCount; ++i)
			{
				MainCanvas.resourceOffsets[i] = MainCanvas.resourceStream.read() & 0xff;
				MainCanvas.resourceOffsets[i] += (MainCanvas.resourceStream.read() & 0xff) << 8;
				MainCanvas.resourceOffsets[i] += (MainCanvas.resourceStream.read() & 0xff) << 16;
				MainCanvas.resourceOffsets[i] += (MainCanvas.resourceStream.read() & 0xff) << 24;
			}
			if(preload)
			{
				MainCanvas.resourceData = new byte[MainCanvas.resourceCount][];
				for(int i = 0; i < MainCanvas.resourceCount - 1; ++i)
				{
					final int size;
					// Entries are read back to back, so the data must follow the offsets without
					// gaps; a zero-size entry stays null and consumes nothing.
					if((size = MainCanvas.resourceOffsets[i + 1] - MainCanvas.resourceOffsets[i]) > 0)
					{
						MainCanvas.resourceData[i] = new byte[size];
						new DataInputStream(MainCanvas.resourceStream).readFully(MainCanvas.resourceData[i]);
					}
				}
				MainCanvas.resourceStream.close();
				MainCanvas.resourceStream = null;
				System.gc();
			}
			else
			{
				MainCanvas.resourceReadPos = 0;
			}
		}
		catch(final Exception ex)
		{
		}
		System.gc();
	}

	/**
	 * Resets all file state even with no stream open, so it serves both before opening and after
	 * reading.
	 */
	private static void closeResource()
	{
		if(MainCanvas.resourceStream != null)
		{
			try
			{
				MainCanvas.resourceStream.close();
				MainCanvas.resourceStream = null;
			}
			catch(final Exception ex)
			{
			}
		}
		MainCanvas.currentResourceName = null;
		MainCanvas.resourceOffsets = null;
		MainCanvas.resourceData = null;
		MainCanvas.resourceCount = 0;
		System.gc();
	}

	/**
	 * Frees one preloaded entry; other indices or an unbuffered file are ignored.
	 */
	private static void discardResource(final int index)
	{
		if(index >= 0 && index < MainCanvas.resourceCount - 1 && MainCanvas.resourceData != null)
		{
			MainCanvas.resourceData[index] = null;
			return;
		}
	}

	/**
	 * Returns entry index, or null when the index is out of range, the entry is empty or the read
	 * fails. Preloaded files give the stored array unless copy asks for a new one.
	 */
	private static byte[] readResource(final int index, final boolean copy)
	{
		if(index >= 0 && index < MainCanvas.resourceCount - 1)
		{
			final int size;
			if((size = MainCanvas.resourceOffsets[index + 1] - MainCanvas.resourceOffsets[index]) == 0)
			{
				return null;
			}
			if(MainCanvas.resourceData != null)
			{
				if(copy)
				{
					final byte[] bytes = new byte[size];
					System.arraycopy(MainCanvas.resourceData[index], 0, bytes, 0, size);
					return bytes;
				}
				// Without copy the caller shares the array held in resourceData until
				// closeResource.
				return MainCanvas.resourceData[index];
			}
			byte[] bytes = null;
			try
			{
				// entries are read sequentially from the open stream
				if(index < MainCanvas.resourceReadPos)
				{
					return null;
				}
				final int skip;
				// Skip is measured from the entry the stream is at: after reading 1, reading 4
				// skips offsets[4] - offsets[2] bytes.
				if((skip = MainCanvas.resourceOffsets[index] - MainCanvas.resourceOffsets[MainCanvas.resourceReadPos]) > 0)
				{
					MainCanvas.resourceStream.skip(skip);
				}
				bytes = new byte[size];
				new DataInputStream(MainCanvas.resourceStream).readFully(bytes);
				MainCanvas.resourceReadPos = index + 1;
			}
			catch(final Exception ex)
			{
			}
			System.gc();
			return bytes;
		}
		return null;
	}

	/**
	 * Draws the width by height region at srcX, srcY of image with its top-left at x, y, clipped
	 * to an area: 1 the HUD strip, 2 the play area, 3 the 144 by 128 scroll buffer, else the 128
	 * by 128 screen. The whole image is drawn offset so only the region shows under the clip; area
	 * 3 sets no clip and relies on the caller's.
	 */
	public static void drawImageRegion(final Graphics graphics, final Image image, int srcX, int srcY, int width, int height, final int transform, int x, int y, final int area)
	{
		int areaTop = 0;
		int areaWidth = 128;
		int areaHeight = 128;
		if(area == 1)
		{
			areaTop = 0;
			areaHeight = 16;
		}
		else if(area == 2)
		{
			areaTop = 16;
			areaHeight = 112;
		}
		else if(area == 3)
		{
			areaWidth = 144;
			areaHeight = 128;
		}
		// alignRight is a one-shot request to treat x as the right edge, cleared on first use.
		if(SpriteSheet.alignRight)
		{
			x -= image.getWidth();
			SpriteSheet.alignRight = false;
		}
		if(image != null && x + width >= 0 && y + height >= areaTop && x <= areaWidth && y <= areaTop + areaHeight)
		{
			// Transform bit 0x1 mirrors the source column: image width 64, srcX 0, region 16 gives
			// srcX 48.
			if((transform & 1) != 0)
			{
				srcX = image.getWidth() - srcX - width;
			}
			// Clipping at the area's left and top edges advances the source by the same amount.
			if(x < 0)
			{
				srcX -= x;
				width += x;
				x = 0;
			}
			if(y < areaTop)
			{
				srcY += areaTop - y;
				height -= areaTop - y;
				y = areaTop;
			}
			if(x + width > areaWidth)
			{
				width = areaWidth - x;
			}
			if(y + height > areaTop + areaHeight)
			{
				height = areaTop + areaHeight - y;
			}
			if(area != 3)
			{
				graphics.setClip(x, y, width, height);
			}
			graphics.drawImage(image, x - srcX, y - srcY, 0);
			return;
		}
	}

}
