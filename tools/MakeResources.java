import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource the game opens into src/main/resources, in the formats MainCanvas and
 * SpriteSheet read. Run by hand from the project folder: java tools/MakeResources.java
 *
 * The art is missing, so every image is a blank placeholder: plain rectangles, one colour for each
 * kind of thing. The music is four short plain MIDI files.
 */
public final class MakeResources
{
	static final File OUT = new File("src/main/resources");
	static final int GLYPHS = 78;

	public static void main(final String[] args) throws IOException
	{
		OUT.mkdirs();
		write("d1", packed(font()));
		write("F", png(8, 7, fontPixels(), new int[] {0x000000, 0xFFFF00, 0xFFC000}));
		write("g", png(64, 24, null, new int[] {0xFF8000}));
		write("sp", png(128, 128, null, new int[] {0x203060}));
		write("u", png(48, 32, null, new int[] {0xC0C0C0}));
		final Bytes levelTable = new Bytes();
		final Bytes types = new Bytes();
		final Bytes refs = new Bytes();
		for(int level = 0; level < 7; ++level)
		{
			// The seed picks the tiles and the music. Every level uses sheets 3 and 4.
			levelTable.u8(level % 3).u8(2).u8(3).u8(4);
		}
		// Type entries [id, b1, b2, subtype]: the player is 196608, the others 65536 plus the id.
		types.u8(0).u8(0).u8(3).u8(0);
		for(int id = 1; id <= 6; ++id)
		{
			types.u8(id).u8(0).u8(1).u8(0);
		}
		for(int i = 7; i < 25; ++i)
		{
			types.u8(255).u8(0).u8(0).u8(0);
		}
		// Sheets 0 to 2 load from /s at startup, 3 and 4 from /s0 with each level.
		for(int sheet = 0; sheet < 24; ++sheet)
		{
			refs.u8(sheet < 3 ? -1 : 0).u8(sheet < 3 ? sheet : (sheet < 5 ? sheet - 3 : 0)).u8(0).u8(0);
		}
		write("d2", packed(levelTable.bytes(), types.bytes(), refs.bytes(), strings()));
		final Bytes info = new Bytes();
		// Rows are object ids 0 to 6: {sheet, first animation}.
		final int[][] rows = {{1, 0}, {3, 0}, {4, 0}, {-1, 0}, {-1, 0}, {0, 0}, {4, 1}};
		info.u8(rows.length);
		for(int i = 0; i < rows.length; ++i)
		{
			info.u8(2).u16(rows[i][0]).u16(rows[i][1]);
		}
		final byte[] d3 = info.bytes();
		write("d3", packed(d3, d3, d3, d3, d3, d3, d3));
		write("d4", packed(midi(60), midi(64), midi(67), midi(72)));
		write("s", packed(hudSheet(), playerSheet(), runnerSheet()));
		write("s0", packed(enemySheet(), exitSheet()));
		final int[] sky = {0x80C0FF, 0xC0A0E0, 0xA0E0C0};
		final int[] ground = {0x805020, 0x606060, 0x306020};
		for(int seed = 0; seed < 3; ++seed)
		{
			final Sheet base = new Sheet(new int[] {0, ground[seed], 0xD0B080, 0xFF0000, 0x909090});
			base.module(16, 16, 1);
			base.module(16, 4, 2);
			base.module(16, 16, 3);
			base.module(16, 16, 4);
			write("t" + seed, packed(base.bytes()));
			final Sheet overlay = new Sheet(new int[] {0, sky[seed]});
			overlay.module(16, 16, 1);
			write("ts" + seed, packed(overlay.bytes()));
		}
		final byte[][] records = new byte[14][];
		for(int level = 0; level < 7; ++level)
		{
			final Level map = new Level(level);
			write("l0a0" + (level + 1), packed(null, new Bytes().u16(map.width).u16(8).bytes(), null, map.overlay, map.base, map.collision));
			records[2 * level] = map.records.bytes();
		}
		write("l0b", packed(records));
	}

	/**
	 * A level is 8 tiles high with ground on rows 6 and 7, so the ground top is at y 96. Level
	 * indexes 1 and 4 hold an arena zone, 2 and 5 a wrap zone, and the others are plain.
	 */
	static final class Level
	{
		final int width;
		final byte[] overlay;
		final byte[] base;
		final byte[] collision;
		final Bytes records = new Bytes();

		Level(final int level)
		{
			final int kind = level % 3;
			final int shift = level / 3;
			this.width = kind == 0 ? 48 + 8 * shift : (kind == 1 ? 56 : 64);
			this.overlay = new byte[this.width * 8];
			this.base = new byte[this.width * 8];
			this.collision = new byte[(this.width * 8 + 3) / 4];
			for(int i = 0; i < this.base.length; ++i)
			{
				this.base[i] = 127;
			}
			for(int column = 0; column < this.width; ++column)
			{
				this.tile(column, 6, 0, 1);
				this.tile(column, 7, 0, 1);
			}
			// Per kind: the one-way platform's first column, the pit, the wall and the first enemy.
			final int[] layout = new int[][] {{7, 14, 22, 29}, {5, 10, 16, 13}, {5, 10, 13, 48}}[kind];
			final int pit = layout[1] + shift;
			final int wall = layout[2] + shift;
			for(int column = layout[0]; column < layout[0] + 4; ++column)
			{
				this.tile(column, 4, 1, 2);
			}
			this.tile(pit, 6, 127, 0);
			this.tile(pit + 1, 6, 127, 0);
			this.tile(pit, 7, 2, 3);
			this.tile(pit + 1, 7, 2, 3);
			this.tile(wall, 4, 3, 1);
			this.tile(wall, 5, 3, 1);
			// The player and the exit come first, so they take actor slots 0 and 1. Items are
			// params {tag, 0 scored, 1 coin or 2 heart}, enemies {tag, hit points, 2 dormant}.
			this.object(0, 24, 96);
			this.object(2, this.width * 16 - 40, 96);
			this.object(5, 56, 96, 0, 1);
			this.object(5, 72, 96, 0, 1);
			this.object(5, layout[0] * 16 + 24, 64, 0, 0);
			this.object(5, pit * 16 - 24, 96, 0, 0);
			this.object(5, wall * 16 - 8, 96, 0, 2);
			this.object(5, wall * 16 + 24, 96, 0, 0);
			this.object(1, layout[3] * 16, 96, 0, 1);
			this.object(5, this.width * 16 - 88, 96, 0, 0);
			this.object(1, this.width * 16 - 120, 96, 0, 1);
			if(kind == 1)
			{
				// The arena spans columns 24 to 34 and all rows. It wakes the enemy tagged 7.
				this.object(3, 384, 0, 0, 7, 0, 0, 0, 160, 112, -1, -1, 1);
				this.object(1, 480, 96, 7, 3, 2);
			}
			else if(kind == 2)
			{
				// The wrap zone spans columns 16 to 26 and repeats them for a run of 20 tiles. A
				// one-way platform inside shows the repeat.
				this.object(4, 256, 0, 0, 0, 0, 0, 0, 160, 128, 20);
				this.tile(20 + shift, 4, 1, 2);
				this.tile(21 + shift, 4, 1, 2);
			}
		}

		void tile(final int column, final int row, final int module, final int value)
		{
			final int cell = column + row * this.width;
			this.overlay[cell] = 0;
			this.base[cell] = (byte)module;
			this.collision[cell / 4] &= ~(3 << cell % 4 * 2);
			this.collision[cell / 4] |= value << cell % 4 * 2;
		}

		/**
		 * A record: a field count, then the type id, x and y in pixels, and the params.
		 */
		void object(final int id, final int x, final int y, final int... params)
		{
			this.records.u8(3 + params.length).u16(id).u16(x).u16(y);
			for(final int param : params)
			{
				this.records.u16(param);
			}
		}
	}

	/**
	 * Frames 0 heart, 1 coin, 2 to 11 digits, 12 the times sign, for the HUD, drawn above the
	 * given y. Frames 13 to 15 and animations 0 to 2 are the items: scored, coin, heart.
	 */
	static byte[] hudSheet()
	{
		final int[] colours = new int[15];
		colours[1] = 0xE00000;
		colours[2] = 0xFFD000;
		colours[3] = 0xFFFFFF;
		colours[4] = 0x00E0E0;
		for(int digit = 0; digit < 10; ++digit)
		{
			colours[5 + digit] = 0x404040 + digit * 0x121212;
		}
		final Sheet sheet = new Sheet(colours);
		sheet.frame(sheet.module(7, 7, 1), 0, -9);
		sheet.frame(sheet.module(7, 7, 2), 0, -9);
		for(int digit = 0; digit < 10; ++digit)
		{
			sheet.frame(sheet.module(5, 7, 5 + digit), 0, -9);
		}
		sheet.frame(sheet.module(5, 5, 3), 0, -8);
		sheet.animation(sheet.frame(sheet.module(10, 10, 4), -5, -10));
		sheet.animation(sheet.frame(sheet.module(8, 8, 2), -4, -8));
		sheet.animation(sheet.frame(sheet.module(8, 8, 1), -4, -8));
		return sheet.bytes();
	}

	/**
	 * Frame 0 is the HUD face. Animations: 0 stand, 1 run, 2 jump, 3 dying.
	 */
	static byte[] playerSheet()
	{
		final Sheet sheet = new Sheet(new int[] {0, 0x1030C0, 0x707070});
		final int face = sheet.module(10, 10, 1);
		final int body = sheet.module(12, 16, 1);
		final int dying = sheet.module(12, 16, 2);
		sheet.frame(face, 0, 0);
		sheet.animation(sheet.frame(body, -6, -16));
		sheet.animation(sheet.frame(body, -6, -16), sheet.frame(body, -6, -16, 1));
		sheet.animation(sheet.frame(body, -6, -16));
		sheet.animation(sheet.frame(dying, -6, -16));
		return sheet.bytes();
	}

	/**
	 * The loading screen's runner: sheet 1's modules, its own run animation and no pixels.
	 */
	static byte[] runnerSheet()
	{
		final Sheet sheet = new Sheet(null);
		sheet.module(10, 10, 1);
		final int body = sheet.module(12, 16, 1);
		sheet.module(12, 16, 2);
		sheet.animation(sheet.frame(body, -6, -16), sheet.frame(body, -6, -16, 1));
		return sheet.bytes();
	}

	static byte[] enemySheet()
	{
		final Sheet sheet = new Sheet(new int[] {0, 0x802000});
		final int body = sheet.module(14, 14, 1);
		sheet.animation(sheet.frame(body, -7, -14), sheet.frame(body, -7, -14, 1));
		return sheet.bytes();
	}

	/**
	 * Animation 0 the exit, 1 the player's shot.
	 */
	static byte[] exitSheet()
	{
		final Sheet sheet = new Sheet(new int[] {0, 0x00C000, 0xFFFFA0});
		sheet.animation(sheet.frame(sheet.module(16, 32, 1), -8, -32));
		sheet.animation(sheet.frame(sheet.module(6, 4, 2), -3, -2));
		return sheet.bytes();
	}

	/**
	 * A sheet of one-colour modules. With colours it is format 0x01000000: one ARGB palette and
	 * a byte a pixel, colour 0 transparent. Without, it holds no pixels, like the runner.
	 */
	static final class Sheet
	{
		final int[] colours;
		final List<int[]> modules = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final List<int[]> animations = new ArrayList<>();

		Sheet(final int[] colours)
		{
			this.colours = colours;
		}

		int module(final int w, final int h, final int colour)
		{
			this.modules.add(new int[] {w, h, colour});
			return this.modules.size() - 1;
		}

		/**
		 * One part, the module at dx, dy, and the same rectangle as its box.
		 */
		int frame(final int module, final int dx, final int dy)
		{
			return this.frame(module, dx, dy, 0);
		}

		/**
		 * The part is drawn bob pixels lower than the box, which stays where the body is.
		 */
		int frame(final int module, final int dx, final int dy, final int bob)
		{
			this.frames.add(new int[] {module, dx, dy, this.modules.get(module)[0], this.modules.get(module)[1], bob});
			return this.frames.size() - 1;
		}

		void animation(final int... frames)
		{
			this.animations.add(frames);
		}

		byte[] bytes()
		{
			final Bytes out = new Bytes().u16(0).u32(this.colours == null ? 0 : 0x01000000).u16(this.modules.size());
			for(final int[] module : this.modules)
			{
				out.u8(module[0]).u8(module[1]);
			}
			out.u16(this.frames.size());
			for(final int[] frame : this.frames)
			{
				out.u8(frame[0]).u8(frame[1]).u8(frame[2] + frame[5]).u8(0);
			}
			out.u16(this.frames.size());
			for(int i = 0; i < this.frames.size(); ++i)
			{
				out.u8(1).u8(0).u16(i);
			}
			for(final int[] frame : this.frames)
			{
				out.u8(frame[1]).u8(frame[2]).u8(frame[3]).u8(frame[4]);
			}
			int count = 0;
			for(final int[] animation : this.animations)
			{
				count += animation.length;
			}
			out.u16(count);
			for(final int[] animation : this.animations)
			{
				for(final int frame : animation)
				{
					out.u8(frame).u8(2).u8(0).u8(0).u8(0);
				}
			}
			out.u16(this.animations.size());
			count = 0;
			for(final int[] animation : this.animations)
			{
				out.u8(animation.length).u16(count);
				count += animation.length;
			}
			if(this.colours != null)
			{
				out.u16(0x8888).u8(1).u8(this.colours.length);
				for(int i = 0; i < this.colours.length; ++i)
				{
					out.u32(i == 0 ? 0 : 0xFF000000 | this.colours[i]);
				}
				out.u16(0x5602);
				for(final int[] module : this.modules)
				{
					out.u16(module[0] * module[1]);
					for(int i = 0; i < module[0] * module[1]; ++i)
					{
						out.u8(module[2]);
					}
				}
			}
			return out.bytes();
		}
	}

	/**
	 * Format 0x20000002: modules are x, y, w, h in one indexed PNG. Module 0 is every glyph's
	 * block, module 1 the arrows' block. Frames 0 to 77 are the glyphs, 6 pixels wide, and 78 to
	 * 81 the menu arrows.
	 */
	static byte[] font() throws IOException
	{
		final Bytes out = new Bytes().u16(0).u32(0x20000002).u16(2);
		out.u8(0).u8(0).u8(4).u8(7).u8(4).u8(0).u8(3).u8(7);
		out.u16(2).u8(0).u8(0).u8(0).u8(0).u8(1).u8(0).u8(0).u8(0);
		out.u16(GLYPHS + 4);
		for(int i = 0; i < GLYPHS + 4; ++i)
		{
			out.u8(1).u8(0).u16(i < GLYPHS ? 0 : 1);
		}
		for(int i = 0; i < GLYPHS + 4; ++i)
		{
			out.u8(0).u8(0).u8(i < GLYPHS ? 6 : 3).u8(7);
		}
		out.u16(0).u16(0);
		final int[] colours = {0x000000, 0xFFFFFF, 0xFF8000};
		final byte[] png = png(8, 7, fontPixels(), colours);
		out.u16(png.length).raw(png);
		// The palette again, as PLTE data and CRC, then tRNS data and CRC.
		out.u8(1).u8(colours.length);
		out.raw(java.util.Arrays.copyOfRange(png, 41, 41 + colours.length * 3 + 4));
		out.raw(java.util.Arrays.copyOfRange(png, 41 + colours.length * 3 + 12, 41 + colours.length * 4 + 16));
		return out.bytes();
	}

	static byte[] fontPixels()
	{
		final byte[] pixels = new byte[8 * 7];
		for(int y = 0; y < 7; ++y)
		{
			for(int x = 0; x < 7; ++x)
			{
				pixels[y * 8 + x] = (byte)(x < 4 ? 1 : 2);
			}
		}
		return pixels;
	}

	/**
	 * An 8-bit indexed PNG with PLTE right after IHDR and tRNS right after PLTE, as SpriteSheet
	 * expects. Colour 0 is transparent when there is more than one. null pixels fill the image
	 * with colour 0.
	 */
	static byte[] png(final int w, final int h, final byte[] pixels, final int[] colours) throws IOException
	{
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for(int y = 0; y < h; ++y)
		{
			raw.write(0);
			raw.write(pixels == null ? new byte[w] : java.util.Arrays.copyOfRange(pixels, y * w, y * w + w));
		}
		final Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		final byte[] buffer = new byte[65536];
		final byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
		chunk(out, "IHDR", new Bytes().be(w).be(h).u8(8).u8(3).u8(0).u8(0).u8(0).bytes());
		final Bytes palette = new Bytes();
		final Bytes alpha = new Bytes();
		for(int i = 0; i < colours.length; ++i)
		{
			palette.u8(colours[i] >> 16).u8(colours[i] >> 8).u8(colours[i]);
			alpha.u8(i == 0 && colours.length > 1 ? 0 : 255);
		}
		chunk(out, "PLTE", palette.bytes());
		chunk(out, "tRNS", alpha.bytes());
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data) throws IOException
	{
		final CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		out.write(new Bytes().be(data.length).bytes());
		out.write(type.getBytes("ISO-8859-1"));
		out.write(data);
		out.write(new Bytes().be((int)crc.getValue()).bytes());
	}

	/**
	 * A format 0 MIDI file: a short run of notes up from the given key.
	 */
	static byte[] midi(final int key)
	{
		final Bytes track = new Bytes().u8(0).u8(0xC0).u8(0);
		for(int i = 0; i < 8; ++i)
		{
			final int note = key + new int[] {0, 4, 7, 12, 7, 4, 0, -5}[i];
			track.u8(0).u8(0x90).u8(note).u8(80).u8(48).u8(0x80).u8(note).u8(0);
		}
		track.u8(0).u8(0xFF).u8(0x2F).u8(0);
		return new Bytes().raw("MThd".getBytes()).be(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96).raw("MTrk".getBytes()).be(track.bytes().length).raw(track.bytes()).bytes();
	}

	/**
	 * 6 bytes 0, a count, then writeUTF strings, big-endian as DataInputStream reads them.
	 */
	static byte[] strings() throws IOException
	{
		final String[] text = new String[81];
		java.util.Arrays.fill(text, "");
		text[1] = "NEW GAME";
		text[2] = "OPTIONS";
		text[4] = "HELP";
		text[5] = "ABOUT";
		text[6] = "EXIT";
		for(int level = 0; level < 7; ++level)
		{
			text[7 + level] = "LEVEL " + (level + 1);
		}
		text[14] = "CONTINUE";
		text[15] = "LOADING";
		text[16] = "SOUND: ON";
		text[17] = "SOUND: OFF";
		text[19] = "RESUME";
		text[20] = "RESTART";
		text[21] = "MAIN MENU";
		text[22] = "EXIT GAME?";
		text[25] = "QUIT TO THE MAIN MENU?";
		text[28] = "RESTART THE LEVEL?";
		text[31] = "ENABLE SOUND?";
		text[23] = text[26] = text[29] = text[32] = text[65] = "YES";
		text[24] = text[27] = text[30] = text[33] = text[66] = "NO";
		text[35] = "EASY";
		text[36] = "NORMAL";
		text[37] = "HARD";
		text[38] = "BACK";
		text[39] = "SELECT";
		text[40] = "OK";
		text[41] = "NEXT";
		text[42] = "LEVEL * CLEARED";
		text[43] = "SCORE";
		text[44] = "DEATHS";
		text[45] = "GRADE";
		text[48] = "PRESS ANY KEY";
		text[49] = "JUMP ON AN ENEMY TO DEFEAT IT.";
		text[50] = "PRESS 5 TO THROW A SHOT.";
		text[51] = "KEYS 1 AND 3 JUMP LEFT AND RIGHT.";
		text[52] = "A HEART GIVES BACK ONE HIT.";
		text[53] = "COINS ARE KEPT AFTER A FALL.";
		text[54] = "STAND ON PLATFORMS FROM ABOVE.";
		text[55] = "KEEP AWAY FROM THE RED PITS.";
		text[56] = "TAKE EVERY ITEM FOR GRADE A.";
		text[57] = "A LOCKED ARENA OPENS WHEN ITS GUARD FALLS.";
		text[58] = "REACH THE GREEN EXIT.";
		text[59] = "EVERY DEATH LOWERS THE GRADE.";
		text[60] = "USE 4 AND 6 TO RUN.";
		text[62] = "4 AND 6 RUN. 2 JUMPS, 1 AND 3 JUMP LEFT AND RIGHT. 5 THROWS A SHOT. JUMP ON ENEMIES, KEEP AWAY FROM PITS, TAKE THE ITEMS AND REACH THE EXIT.";
		text[64] = "PLAY THE NEXT LEVEL?";
		text[67] = "WELL DONE!";
		text[68] = "EVERY LEVEL IS CLEARED. THANK YOU FOR PLAYING!";
		text[70] = "MENU";
		text[71] = "A LONG ROAD LIES AHEAD. RUN, JUMP AND THROW YOUR WAY TO THE EXIT OF EVERY LEVEL.";
		text[72] = "PLATFORM GAME^^VERSION^^A GAME FOR PHONES.";
		text[79] = "PRESENTS";
		text[80] = "A PLATFORM GAME";
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[6]);
		out.writeShort(text.length);
		for(final String s : text)
		{
			out.writeUTF(s);
		}
		return bytes.toByteArray();
	}

	/**
	 * The packed file: a count N, N offsets from the end of this header, then the entries. The
	 * last offset only closes the final entry. null entries are empty.
	 */
	static byte[] packed(final byte[]... entries)
	{
		final Bytes out = new Bytes().u16(entries.length + 1).u32(0);
		int end = 0;
		for(final byte[] entry : entries)
		{
			end += entry == null ? 0 : entry.length;
			out.u32(end);
		}
		for(final byte[] entry : entries)
		{
			if(entry != null)
			{
				out.raw(entry);
			}
		}
		return out.bytes();
	}

	static void write(final String name, final byte[] data) throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(new File(OUT, name)))
		{
			out.write(data);
		}
	}

	/**
	 * Little-endian bytes, and be for the big-endian ints of PNG and MIDI.
	 */
	static final class Bytes
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes u8(final int v)
		{
			this.out.write(v);
			return this;
		}

		Bytes u16(final int v)
		{
			return this.u8(v).u8(v >> 8);
		}

		Bytes u32(final int v)
		{
			return this.u16(v).u16(v >> 16);
		}

		Bytes be(final int v)
		{
			return this.u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v);
		}

		Bytes raw(final byte[] data)
		{
			this.out.write(data, 0, data.length);
			return this;
		}

		byte[] bytes()
		{
			return this.out.toByteArray();
		}
	}
}
