import javax.microedition.lcdui.Graphics;

public final class GameObject
{
	public static GameObject player;
	/**
	 * The player's shot while it flies. Only one shot is thrown at a time.
	 */
	public static GameObject heldObject;
	/**
	 * The exit the player reached, while the level ends.
	 */
	public static GameObject pendingObject;
	/**
	 * The last actor the player touched.
	 */
	public static GameObject lastObject;
	public static GameObject focusOverride;
	public static int cameraCommand;
	public static boolean cameraLocked;
	/**
	 * Set whenever a HUD value changes, so drawGameplay redraws the HUD.
	 */
	public static boolean hudChanged;
	public static int score;
	public static int lives = 3;
	public static int coins;
	public static int deaths;
	public static int savedLives;
	public static int savedCoins;
	/**
	 * Set before a restart after a death, so the score and the items taken are kept.
	 */
	public static boolean keepScore;
	public static boolean levelDone;
	/**
	 * One entry per stored object. Bit 0 is set by releaseActor once an item is taken.
	 */
	public static int[] flagTable = new int[128];
	/**
	 * Row r is object id r: the sheet, -1 for none, and the first animation.
	 */
	public static int[][] levelInfo;
	public int index;
	/**
	 * Bit 0 faces left. The other bits are listed in spawn and MainCanvas.
	 */
	public int flags;
	/**
	 * Position and velocity in 1/256 pixel, and 1/256 pixel a frame.
	 */
	public int x;
	public int y;
	public int velocityX;
	public int velocityY;
	/**
	 * The player is standing at 0, running at 1, in the air at 2 and dying at 9. Zones wait at 0
	 * and are active at 1.
	 */
	public int state;
	public int subtype;
	public int depth;
	/**
	 * Hit points. The player's are the hearts on the HUD.
	 */
	public int hitPoints;
	public int[] params = new int[11];
	/**
	 * Left, top, right and bottom of the current frame, as offsets from x and y in 1/256 pixel.
	 */
	public int[] bounds = new int[4];
	public SpriteSheet sprite;
	public String name;
	/**
	 * The type table entry, id | b1 << 8 | b2 << 16. Behaviour goes by the id in the low byte.
	 */
	private int type;
	private int animation;
	private int frame;
	private int frameTimer;
	/**
	 * Frames counted in a timed state: the player's dying or hurt time, the exit's delay.
	 */
	private int timer;
	/**
	 * The arena zone's target object, -1 for none, or the wrap zone's starting column.
	 */
	private int target;

	/**
	 * Makes a fresh object from a level record or a spawn call. x and y are in pixels and params
	 * are already copied in by the caller. Enemies activate near the view, and one with value 2
	 * in params[2] stays dormant until findActorByTag wakes it. An item taken before a restart
	 * that keeps the score stays dormant for good.
	 */
	public final void spawn(final int type, final int subtype, final int x, final int y)
	{
		this.type = type;
		this.subtype = subtype;
		this.x = x << 8;
		this.y = y << 8;
		this.state = 0;
		this.velocityX = 0;
		this.velocityY = 0;
		this.flags = 0;
		this.hitPoints = 1;
		switch(type & 0xff)
		{
		case 0:
			this.hitPoints = 4 - MainCanvas.difficulty;
			GameObject.player = this;
			// Each attempt starts with the lives and coins that a restart from the pause menu
			// goes back to.
			GameObject.saveState();
			break;
		case 1:
			this.flags = 0x100000;
			if((this.params[2] & 2) != 0)
			{
				this.flags |= 0x4000000;
			}
			this.hitPoints = this.params[1] > 1 ? this.params[1] : 1;
			break;
		case 5:
			this.flags = 0x10000000;
			if(this.index >= 0 && this.index < 128 && (GameObject.flagTable[this.index] & 1) != 0)
			{
				this.flags |= 0x4000000;
			}
			break;
		case 6:
			// A shot faces the way given as the last argument of spawnDynamic.
			this.flags = this.params[1] & 1;
			break;
		}
		this.reset();
	}

	/**
	 * Reads object i's 20-int slice of objectTable, as allocate wrote it.
	 */
	public final void bind(final int i)
	{
		final int offset = MainCanvas.objectOffsets[i];
		this.type = MainCanvas.objectTable[offset];
		this.subtype = MainCanvas.objectTable[offset + 1];
		this.x = MainCanvas.objectTable[offset + 2];
		this.y = MainCanvas.objectTable[offset + 3];
		this.flags = MainCanvas.objectTable[offset + 4];
		this.state = MainCanvas.objectTable[offset + 5];
		this.velocityX = MainCanvas.objectTable[offset + 6];
		this.velocityY = MainCanvas.objectTable[offset + 7];
		this.hitPoints = MainCanvas.objectTable[offset + 8];
		System.arraycopy(MainCanvas.objectTable, offset + 9, this.params, 0, 11);
	}

	/**
	 * Writes the object into objectTable at offset and returns the offset of the next slice. The
	 * actor gives its object back, so it is free afterwards.
	 */
	public final int allocate(final int offset)
	{
		MainCanvas.objectTable[offset] = this.type;
		MainCanvas.objectTable[offset + 1] = this.subtype;
		MainCanvas.objectTable[offset + 2] = this.x;
		MainCanvas.objectTable[offset + 3] = this.y;
		MainCanvas.objectTable[offset + 4] = this.flags;
		MainCanvas.objectTable[offset + 5] = this.state;
		MainCanvas.objectTable[offset + 6] = this.velocityX;
		MainCanvas.objectTable[offset + 7] = this.velocityY;
		MainCanvas.objectTable[offset + 8] = this.hitPoints;
		System.arraycopy(this.params, 0, MainCanvas.objectTable, offset + 9, 11);
		this.index = -1;
		return offset + 20;
	}

	/**
	 * Sets the runtime state after a spawn or a bind. Items pick their animation by params[1]: 0
	 * a scored item, 1 a coin, 2 a heart.
	 */
	public final void reset()
	{
		final int id = this.type & 0xff;
		this.sprite = GameObject.levelInfo[id][0] < 0 ? null : MainCanvas.levelSprites[GameObject.levelInfo[id][0]];
		this.animation = GameObject.levelInfo[id][1] + (id == 5 ? this.params[1] : 0);
		this.frame = 0;
		this.frameTimer = 0;
		this.timer = 0;
		this.target = -1;
		this.depth = id == 0 ? 2 : (id == 6 ? 3 : (id == 2 ? 0 : 1));
		switch(id)
		{
		case 0:
			this.name = "PLAYER";
			break;
		case 1:
			this.name = "ENEMY";
			break;
		case 2:
			this.name = "EXIT";
			break;
		case 3:
			this.name = "ARENA";
			break;
		case 4:
			this.name = "WRAP";
			break;
		case 5:
			this.name = "ITEM";
			break;
		default:
			this.name = "SHOT";
			break;
		}
		if(this.sprite != null)
		{
			this.sprite.getModuleBounds(this.bounds, this.animation, 0, 0, 0, this.flags & 1, 0, 0);
		}
	}

	/**
	 * One frame of behaviour, at 8 frames a second.
	 */
	public final void animate()
	{
		final GameObject player = GameObject.player;
		switch(this.type & 0xff)
		{
		case 0:
			this.animatePlayer();
			return;
		case 1:
			// Walks 1 and 2 pixels on alternate frames, and turns at walls and at ledges.
			this.velocityX = 256 + ((MainCanvas.frameCount & 1) << 8);
			if((this.flags & 1) != 0)
			{
				this.velocityX = -this.velocityX;
			}
			final boolean onGround = this.move();
			final int ahead = (this.flags & 1) != 0 ? this.x + this.bounds[0] - 256 : this.x + this.bounds[2];
			final int below = MainCanvas.getTileAt(ahead >> 12, this.y >> 12);
			if(this.velocityX == 0 || onGround && (below == 0 || below == 3))
			{
				this.flags ^= 1;
			}
			if(this.touches(player))
			{
				// A player falling onto the enemy from above stomps it and bounces. Any other touch
				// hurts the player.
				if(player.velocityY > 0 && player.y + player.bounds[3] - player.velocityY <= this.y + this.bounds[1] + 1024)
				{
					--this.hitPoints;
					player.velocityY = -2048;
				}
				else if(player.timer == 0)
				{
					--player.hitPoints;
					player.timer = 8;
					GameObject.hudChanged = true;
				}
			}
			if(this.hitPoints <= 0)
			{
				MainCanvas.releaseActor(this);
			}
			return;
		case 2:
			if(!GameObject.levelDone && this.touches(player))
			{
				GameObject.levelDone = true;
				GameObject.pendingObject = this;
			}
			else if(GameObject.pendingObject == this && ++this.timer == 8)
			{
				MainCanvas.completeLevel();
			}
			return;
		case 3:
			// The arena locks the camera and the way once the player is a tile inside it, and
			// wakes the dormant object tagged params[1]. Its hit points fill the bar until it is
			// released.
			if(this.state == 0 && this.holdsPlayer(16))
			{
				this.state = 1;
				MainCanvas.blockActorTiles(this);
				final GameObject found = MainCanvas.findActorByTag(this.params[1]);
				if(found != null)
				{
					this.target = found.index;
					MainCanvas.progressMax = found.hitPoints;
				}
			}
			if(this.state == 1)
			{
				if(this.target < 0 || MainCanvas.actorSlots[this.target] < 0)
				{
					MainCanvas.progressMax = 0;
					MainCanvas.releaseFocus();
					return;
				}
				MainCanvas.progressValue = MainCanvas.actors[MainCanvas.actorSlots[this.target]].hitPoints;
			}
			return;
		case 4:
			// The wrap zone repeats its columns until the player has run params[7] tiles to the
			// right, then the world snaps back.
			if(this.state == 0 && this.holdsPlayer(0))
			{
				this.state = 1;
				MainCanvas.setWrapRegion(this);
				MainCanvas.progressMax = this.params[7];
				this.target = player.x >> 12;
			}
			if(this.state == 1)
			{
				MainCanvas.progressValue = (player.x >> 12) - this.target;
				if(MainCanvas.progressValue >= MainCanvas.progressMax)
				{
					MainCanvas.progressMax = 0;
					MainCanvas.wrapWorld();
				}
			}
			return;
		case 5:
			if(this.touches(player))
			{
				if(this.params[1] == 0)
				{
					++GameObject.score;
				}
				else if(this.params[1] == 1)
				{
					if(GameObject.coins < 99)
					{
						++GameObject.coins;
					}
				}
				else if(player.hitPoints < 4)
				{
					++player.hitPoints;
				}
				GameObject.hudChanged = true;
				GameObject.lastObject = this;
				MainCanvas.releaseActor(this);
			}
			return;
		case 6:
			// The shot flies 6 pixels a frame and ends on a solid tile, outside the view, or on
			// the first enemy it hits.
			this.velocityX = (this.flags & 1) != 0 ? -1536 : 1536;
			this.x += this.velocityX;
			if(this.hasTile(1) || this.x + MainCanvas.cameraX < 0 || this.x + MainCanvas.cameraX >= 32768)
			{
				MainCanvas.releaseActor(this);
				return;
			}
			for(int i = 0; i < 35; ++i)
			{
				if(MainCanvas.actors[i].index != -1 && (MainCanvas.actors[i].type & 0xff) == 1 && this.touches(MainCanvas.actors[i]))
				{
					--MainCanvas.actors[i].hitPoints;
					MainCanvas.releaseActor(this);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Keys move the player on the ground, and the speed is kept in the air. keyPressed keeps one
	 * key at a time, so keys 1 and 3 are the jumps to the left and to the right.
	 */
	private void animatePlayer()
	{
		if(this.state == 9)
		{
			// Dying: a hop, a fall through the tiles, and about 2 seconds later the attempt ends.
			this.velocityY += 512;
			this.y += this.velocityY;
			if(++this.timer == 16)
			{
				++GameObject.deaths;
				--GameObject.lives;
				GameObject.hudChanged = true;
				if(GameObject.lives > 0)
				{
					GameObject.keepScore = true;
				}
				else
				{
					GameObject.resetState();
				}
				MainCanvas.restartLevel();
			}
			return;
		}
		if(this.timer > 0)
		{
			--this.timer;
		}
		// 4114 is keys 1 and 4 and left, 8264 keys 3 and 6 and right, 1038 keys 1, 2 and 3 and up.
		final int keys = GameObject.levelDone ? 0 : MainCanvas.heldKeys;
		if(this.state != 2)
		{
			this.velocityX = 0;
			if((keys & 4114) != 0)
			{
				this.velocityX = -1024;
				this.flags |= 1;
			}
			else if((keys & 8264) != 0)
			{
				this.velocityX = 1024;
				this.flags &= ~1;
			}
			if((keys & 1038) != 0)
			{
				this.velocityY = -3584;
			}
		}
		if(!GameObject.levelDone && (MainCanvas.newKeys & 16416) != 0 && GameObject.heldObject == null)
		{
			GameObject.heldObject = MainCanvas.spawnDynamic(65542, 0, this.x >> 8, (this.y >> 8) - 8, this.flags & 1);
		}
		int state = 2;
		if(this.move())
		{
			state = this.velocityX != 0 ? 1 : 0;
		}
		if(state != this.state)
		{
			this.state = state;
			this.animation = GameObject.levelInfo[0][1] + state;
			this.frame = 0;
			this.frameTimer = 0;
		}
		if(this.hasTile(3) || this.hitPoints <= 0)
		{
			this.state = 9;
			this.animation = GameObject.levelInfo[0][1] + 3;
			this.frame = 0;
			this.velocityX = 0;
			this.velocityY = -2048;
			this.timer = 0;
		}
	}

	/**
	 * Falls with gravity, then moves by the velocity one axis at a time and stops at solid tiles.
	 * A one-way platform holds only a body whose bottom was above it before the move. Returns true
	 * when the body stands on a tile. The fall is capped at 12 pixels a frame, under a tile, so
	 * no tile is passed through.
	 */
	private boolean move()
	{
		if(this.velocityY < 3072)
		{
			this.velocityY += 512;
		}
		this.x += this.velocityX;
		if(this.velocityX > 0 && this.hasTile(1))
		{
			this.x = (this.x + this.bounds[2] - 1 >> 12 << 12) - this.bounds[2];
			this.velocityX = 0;
		}
		else if(this.velocityX < 0 && this.hasTile(1))
		{
			this.x = ((this.x + this.bounds[0] >> 12) + 1 << 12) - this.bounds[0];
			this.velocityX = 0;
		}
		final int oldBottom = this.y + this.bounds[3];
		this.y += this.velocityY;
		final int row = this.y + this.bounds[3] - 1 >> 12;
		if(this.velocityY > 0 && (this.hasTile(1) || oldBottom <= row << 12 && this.hasTile(2)))
		{
			this.y = (row << 12) - this.bounds[3];
			this.velocityY = 0;
			return true;
		}
		if(this.velocityY < 0 && this.hasTile(1))
		{
			this.y = ((this.y + this.bounds[1] >> 12) + 1 << 12) - this.bounds[1];
			this.velocityY = 0;
		}
		return false;
	}

	/**
	 * true when a tile of collision value n lies under the bounds. For a value of 2 only the
	 * bottom row counts, so a one-way platform is met by the feet alone.
	 */
	private boolean hasTile(final int n)
	{
		final int bottom = this.y + this.bounds[3] - 1 >> 12;
		for(int column = this.x + this.bounds[0] >> 12; column <= this.x + this.bounds[2] - 1 >> 12; ++column)
		{
			for(int row = n == 2 ? bottom : this.y + this.bounds[1] >> 12; row <= bottom; ++row)
			{
				if(MainCanvas.getTileAt(column, row) == n)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * true when the bounds overlap. A dying player touches nothing.
	 */
	private boolean touches(final GameObject other)
	{
		return other != null && other.state != 9 && this.x + this.bounds[0] < other.x + other.bounds[2] && other.x + other.bounds[0] < this.x + this.bounds[2] && this.y + this.bounds[1] < other.y + other.bounds[3] && other.y + other.bounds[1] < this.y + this.bounds[3];
	}

	/**
	 * true when the player's bounds lie inside the zone's region, params 3 to 6 in pixels from
	 * its position, kept margin pixels from the left and right sides.
	 */
	private boolean holdsPlayer(final int margin)
	{
		final GameObject player = GameObject.player;
		return player.x + player.bounds[0] >= this.x + (this.params[3] + margin << 8) && player.x + player.bounds[2] <= this.x + (this.params[5] - margin << 8) && player.y > this.y + (this.params[4] << 8) && player.y <= this.y + (this.params[6] << 8);
	}

	/**
	 * Advances the animation. Each frame lasts its duration in game frames. Objects without a
	 * sprite, such as zones, are skipped.
	 */
	public final void update()
	{
		if(this.sprite == null)
		{
			return;
		}
		if(++this.frameTimer >= this.sprite.getModuleParam(this.animation, this.frame))
		{
			this.frameTimer = 0;
			if(++this.frame >= this.sprite.getModuleType(this.animation))
			{
				this.frame = 0;
			}
		}
		this.sprite.getModuleBounds(this.bounds, this.animation, this.frame, 0, 0, this.flags & 1, 0, 0);
	}

	/**
	 * World y 0 is screen y 16, under the HUD. A hurt player is drawn every other frame while it
	 * cannot be hurt again.
	 */
	public final void draw(final Graphics g)
	{
		if(this.sprite == null || this == GameObject.player && this.state != 9 && (this.timer & 1) != 0)
		{
			return;
		}
		this.sprite.drawModule(g, this.animation, this.frame, this.x + MainCanvas.cameraX >> 8, (this.y + MainCanvas.cameraY >> 8) + 16, this.flags & 1, 0, 0);
	}

	public final void setPosition(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}

	public static void resetState()
	{
		GameObject.lives = 3;
		GameObject.coins = 0;
		GameObject.score = 0;
		GameObject.savedLives = 0;
		GameObject.savedCoins = 0;
		GameObject.keepScore = false;
		for(int i = 0; i < 128; ++i)
		{
			GameObject.flagTable[i] = 0;
		}
	}

	public static void saveState()
	{
		GameObject.savedLives = GameObject.lives;
		GameObject.savedCoins = GameObject.coins;
	}

	/**
	 * Runs before a level is rebuilt. The items taken are kept only for a restart after a death.
	 */
	public static void clearObjects()
	{
		GameObject.player = null;
		GameObject.heldObject = null;
		GameObject.pendingObject = null;
		GameObject.focusOverride = null;
		GameObject.lastObject = null;
		GameObject.levelDone = false;
		if(!GameObject.keepScore)
		{
			for(int i = 0; i < 128; ++i)
			{
				GameObject.flagTable[i] = 0;
			}
		}
		GameObject.keepScore = false;
	}

	public static void unlinkCamera()
	{
		GameObject.focusOverride = null;
		GameObject.cameraLocked = false;
		GameObject.cameraCommand = 0;
		MainCanvas.progressMax = 0;
		GameObject.hudChanged = true;
	}

	public static int nextRandom()
	{
		return MainCanvas.random.nextInt() & Integer.MAX_VALUE;
	}

	/**
	 * A row count byte, then per row a count byte and that many little-endian shorts.
	 */
	public static void loadLevelInfo(final byte[] data)
	{
		int pos = 0;
		GameObject.levelInfo = new int[data[pos++] & 0xff][];
		for(int row = 0; row < GameObject.levelInfo.length; ++row)
		{
			GameObject.levelInfo[row] = new int[data[pos++] & 0xff];
			for(int i = 0; i < GameObject.levelInfo[row].length; ++i, pos += 2)
			{
				GameObject.levelInfo[row][i] = MainCanvas.readShort(data, pos);
			}
		}
	}

	/**
	 * Zones are active while their region overlaps the 128 by 112 view widened by 16 pixels, and
	 * other objects while they are within 32 pixels of the view. x and y are in 1/256 pixel.
	 */
	public static boolean checkActive(final int i, final int type, final int x, final int y, final int offset)
	{
		final int left = -MainCanvas.cameraX >> 8;
		final int top = -MainCanvas.cameraY >> 8;
		if((type & 0xff) == 3 || (type & 0xff) == 4)
		{
			return (x >> 8) + MainCanvas.objectTable[offset + 12] < left + 144 && (x >> 8) + MainCanvas.objectTable[offset + 14] > left - 16 && (y >> 8) + MainCanvas.objectTable[offset + 13] < top + 128 && (y >> 8) + MainCanvas.objectTable[offset + 15] > top - 16;
		}
		return x >> 8 < left + 160 && x >> 8 >= left - 32 && y >> 8 < top + 144 && y >> 8 >= top - 32;
	}
}
