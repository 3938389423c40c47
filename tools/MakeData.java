/*
 * Builds a game's resource files under OUT: a data bank (0.bfc) holding every blob back to back,
 * an index (head.bfc) giving each blob's 16-bit id, flags, offset and length, and two MIDI tunes.
 * The blobs include pieces of indexed PNGs (a shared chunk skeleton, per-image size and crc data
 * with a zlib stream, and palettes with their PLTE crc), a bitmap font, text blocks, a menu plan
 * and ready-made label PNGs. All builders feed add(), which appends to the shared bank and table,
 * so main must finish every add before it writes the bank and then the index.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data into src/main/resources: the archive (head.bfc, 0.bfc) and the
 * MIDI music. The art is a plain placeholder. Run from the project's root: java tools/MakeData.java
 */
public class MakeData {

   /**
    * Output names are appended to this directly; write() throws if the directory does not exist.
    */
   static final String OUT = "src/main/resources/";
   /**
    * Flags go out as one byte: MEMORY is 0 and STREAMED becomes 0x80.
    */
   static final int MEMORY = 0;
   static final int STREAMED = -128;
   /**
    * Every blob in add order; its size just before a write is that blob's offset.
    */
   static ByteArrayOutputStream bank = new ByteArrayOutputStream();
   /**
    * One {id, flags, offset, length} per index entry; several entries may share one offset.
    */
   static List<int[]> table = new ArrayList<>();

   public static void main(String[] args) throws Exception {
      // Added first, so the skeleton sits at offset 0 of the bank.
      add((short)-8473, MEMORY, template());

      int[] tile = new int[16 * 16];
      for(int i = 0; i < tile.length; ++i) {
         // A checkerboard of 8x8 squares: i = 8 gives x 8, y 0, so (1 + 0) % 2 = 1; i = 136 gives
         // x 8, y 8, so 0.
         tile[i] = ((i % 16) / 8 + (i / 16) / 8) % 2;
      }
      add((short)24003, MEMORY, raw(16, 16, tile));
      add((short)-28656, MEMORY, palette(false, 0x203880, 0x284898));

      int[] logo = new int[96 * 28];
      for(int i = 0; i < logo.length; ++i) {
         int x = i % 96, y = i / 96;
         boolean edge = x < 2 || y < 2 || x > 93 || y > 25;
         boolean corner = (x < 2 || x > 93) && (y < 2 || y > 25);
         // Two-pixel frame of index 1 with its 2x2 corners left at 0, and bands four rows high
         // inside: y = 5 gives 5 / 4 = 1, odd, so index 3.
         logo[i] = corner ? 0 : edge ? 1 : (y / 4) % 2 == 0 ? 2 : 3;
      }
      add((short)-12832, STREAMED, raw(96, 28, logo));
      add((short)51, MEMORY, palette(true, 0, 0xFFFFFF, 0xE04020, 0xF06030));

      // Adds the font's own eight index entries, so it must run before the bank is written.
      font();
      add((short)4123, STREAMED, menuSets());
      add(crc16("text.dat"), MEMORY, texts());

      add(crc16("up.raw"), STREAMED, raw(7, 4, triangle(7, 4, true)));
      add(crc16("down.raw"), STREAMED, raw(7, 4, triangle(7, 4, false)));
      add(crc16("arrow.pal"), MEMORY, palette(true, 0, 0xFFF100));
      for(int frame = 0; frame < 3; ++frame) {
         int[] dot = new int[25];
         for(int i = 0; i < 25; ++i) {
            int dx = i % 5 - 2, dy = i / 5 - 2;
            // Radius squared 5 over a 5x5 grid keeps all but the four corners (4 + 4 = 8), so 21
            // pixels take colour 1 + frame.
            dot[i] = dx * dx + dy * dy <= 5 ? 1 + frame : 0;
         }
         add(crc16("dot" + frame + ".raw"), MEMORY, raw(5, 5, dot));
      }
      add(crc16("dot.pal"), MEMORY, palette(true, 0, 0x806000, 0xC0A000, 0xFFF100));
      add(crc16("select.png"), MEMORY, label("Select"));
      add(crc16("back.png"), MEMORY, label("Back"));
      add(crc16("pause.png"), MEMORY, label("Pause"));

      // Writes the bank first; the index written next refers to offsets inside it.
      write("0.bfc", bank.toByteArray());
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(head);
      // Ten bytes per entry after a two-byte count: 25 entries give 2 + 250 = 252 bytes.
      out.writeShort(table.size());
      for(int[] entry : table) {
         out.writeShort(entry[0]);
         out.writeByte(entry[1]);
         u24(out, entry[2]);
         out.writeByte(0);
         u24(out, entry[3]);
      }
      write("head.bfc", head.toByteArray());
      music("music0.mid", new int[]{60, 64, 67, 72, 67, 64});
      music("music1.mid", new int[]{57, 60, 64, 62, 60, 55, 57, 52});
   }

   /**
    * Returns the offset so a caller can list the same bytes again under a second id without
    * storing them twice.
    */
   static int add(short id, int flags, byte[] data) throws IOException {
      int offset = bank.size();
      bank.write(data);
      table.add(new int[]{id, flags, offset, data.length});
      return offset;
   }

   /**
    * Big-endian low 24 bits: 0x012345 gives 01 23 45; writeByte and writeShort drop anything
    * higher.
    */
   static void u24(DataOutputStream out, int value) throws IOException {
      out.writeByte(value >> 16);
      out.writeShort(value);
   }

   static void write(String name, byte[] data) throws IOException {
      try(FileOutputStream out = new FileOutputStream(new File(OUT + name))) {
         out.write(data);
      }
   }

   // the id of a name, as GameCanvas.crc16 computes it
   static short crc16(String name) {
      // CRC-16 with polynomial 0x1021 and start value 0xFFFF, fed each char as two bytes, high
      // byte first, so ASCII names contribute a zero byte before each letter.
      int crc = 0xFFFF;
      for(char c : name.toCharArray()) {
         for(int b : new int[]{c >> 8, c & 0xFF}) {
            crc ^= b << 8;
            for(int i = 0; i < 8; ++i) {
               crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
         }
      }
      return (short)crc;
   }

   /**
    * PNG chunk crcs cover the chunk type followed by its data, which is why both are fed in.
    */
   static int crc(String type, byte[] data) {
      CRC32 crc = new CRC32();
      crc.update(type.getBytes());
      crc.update(data);
      return (int)crc.getValue();
   }

   // PNG signature, IHDR of an 8-bit indexed image, tRNS for entry 0, "PLTE", "IDAT", 2 spare bytes, IEND
   static byte[] template() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The 13-byte IHDR leaves width and height at zero; raw() computes the IHDR crc over real
      // sizes plus the same five bytes 8, 3, 0, 0, 0.
      out.write(new byte[]{-119, 'P', 'N', 'G', 13, 10, 26, 10});
      out.writeInt(13);
      out.writeBytes("IHDR");
      out.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0});
      out.writeInt(1);
      out.writeBytes("tRNS");
      // A one-byte tRNS gives palette entry 0 alpha 0.
      out.writeByte(0);
      out.writeInt(crc("tRNS", new byte[1]));
      out.writeBytes("PLTEIDAT");
      out.writeShort(0);
      // Zero length of the IEND chunk that follows.
      out.writeInt(0);
      out.writeBytes("IEND");
      out.writeInt(crc("IEND", new byte[0]));
      return bytes.toByteArray();
   }

   /**
    * Layout: transparency flag, colour count minus one, PLTE crc, then three RGB bytes per colour;
    * palette(true, 0, 0xFFF100) gives 01 01, the crc, then 00 00 00 FF F1 00.
    */
   static byte[] palette(boolean transparent, int... colours) throws IOException {
      byte[] rgb = new byte[colours.length * 3];
      for(int i = 0; i < colours.length; ++i) {
         rgb[i * 3] = (byte)(colours[i] >> 16);
         rgb[i * 3 + 1] = (byte)(colours[i] >> 8);
         rgb[i * 3 + 2] = (byte)colours[i];
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(transparent ? 1 : 0);
      out.writeByte(colours.length - 1);
      out.writeInt(crc("PLTE", rgb));
      out.write(rgb);
      return bytes.toByteArray();
   }

   // an indexed image: its IHDR and IDAT crcs, then the zlib stream with its last 4 bytes first
   static byte[] raw(int width, int height, int[] pixels) throws IOException {
      // Each row starts with a zero filter byte, so a 7x4 image takes 8 * 4 = 32 bytes; pixel
      // values are cut to one byte.
      byte[] lines = new byte[(width + 1) * height];
      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            lines[y * (width + 1) + 1 + x] = (byte)pixels[y * width + x];
         }
      }
      Deflater deflater = new Deflater(9);
      deflater.setInput(lines);
      deflater.finish();
      byte[] buffer = new byte[lines.length + 64];
      // A single deflate call into a buffer 64 bytes larger than the input; the result is trimmed
      // to the byte count it returns.
      byte[] zlib = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));

      ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
      DataOutputStream header = new DataOutputStream(ihdr);
      header.writeInt(width);
      header.writeInt(height);
      header.write(new byte[]{8, 3, 0, 0, 0});

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Output: bytes 3 and 0, width and height as shorts, the IHDR and IDAT crcs, then the zlib
      // stream with its four-byte Adler-32 trailer moved to the front.
      out.writeByte(3);
      out.writeByte(0);
      out.writeShort(width);
      out.writeShort(height);
      out.writeInt(crc("IHDR", ihdr.toByteArray()));
      out.writeInt(crc("IDAT", zlib));
      out.write(zlib, zlib.length - 4, 4);
      out.write(zlib, 0, zlib.length - 4);
      return bytes.toByteArray();
   }

   static int[] triangle(int width, int height, boolean up) {
      int[] pixels = new int[width * height];
      for(int y = 0; y < height; ++y) {
         int row = up ? y : height - 1 - y;
         // Row r spans width / 2 ± r: for 7x4 pointing up, y = 0 fills only x = 3 and y = 3 fills
         // x 0 to 6; height must not exceed width / 2 + 1 or x leaves the row.
         for(int x = width / 2 - row; x <= width / 2 + row; ++x) {
            pixels[y * width + x] = 1;
         }
      }
      return pixels;
   }

   // a soft key label: a plain PNG
   static byte[] label(String text) throws IOException {
      // 30x10, dark fill, white 9-point text centred across with its baseline at y = 8, encoded as
      // a complete PNG by ImageIO.
      BufferedImage image = new BufferedImage(30, 10, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(0x202020));
      g.fillRect(0, 0, 30, 10);
      g.setColor(Color.WHITE);
      g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
      g.drawString(text, (30 - g.getFontMetrics().stringWidth(text)) / 2, 8);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   // chars 32..126 drawn from a system font with a shadow, in one row, so that the image's width
   // over the number of glyphs is their mean width
   static void font() throws IOException {
      Font font = new Font(Font.SANS_SERIF, Font.BOLD, 9);
      BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      FontMetrics metrics = scratch.createGraphics().getFontMetrics(font);
      // 95 glyphs cover codes 32 to 126; height is ascent plus descent.
      int count = 95, width = 0, height = metrics.getAscent() + metrics.getDescent();
      byte[] advances = new byte[count];
      short[] codes = new short[count];
      int[] xs = new int[count];
      for(int i = 0; i < count; ++i) {
         codes[i] = (short)(32 + i);
         // One column wider than the glyph, which leaves room for the shadow; xs accumulates these
         // advances into each glyph's left edge.
         advances[i] = (byte)(metrics.charWidth(32 + i) + 1);
         xs[i] = width;
         width += advances[i];
      }
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setFont(font);
      g.setColor(Color.WHITE);
      for(int i = 0; i < count; ++i) {
         // The clip stops each glyph one column and one row short of its cell, keeping that edge
         // for the shadow.
         g.setClip(xs[i], 0, advances[i] - 1, height - 1);
         g.drawString(String.valueOf((char)codes[i]), xs[i], metrics.getAscent());
      }
      int[] pixels = new int[width * height];
      // Index 2 marks drawn pixels; index 1 marks an undrawn pixel whose up-left neighbour is
      // drawn, a shadow one pixel right and down; the rest stay 0, the transparent entry.
      for(int p = 0; p < pixels.length; ++p) {
         int px = p % width, py = p / width;
         if(image.getRGB(px, py) != 0) {
            pixels[p] = 2;
         } else if(px > 0 && py > 0 && image.getRGB(px - 1, py - 1) != 0) {
            pixels[p] = 1;
         }
      }
      ByteArrayOutputStream chars = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(chars);
      for(short code : codes) {
         out.writeShort(code);
      }
      // font 1 under its fixed ids, font 0 under its names at the same offsets
      short[][] ids = {{4125, -8754, 24743, 11899},
         {crc16("menu.fnt"), crc16("menu.pal"), crc16("menu.adv"), crc16("menu.chr")}};
      // The order of files matches the columns of ids: image, palette, advances, codes.
      byte[][] files = {raw(width, height, pixels), palette(true, 0, 0x101010, 0xFFF100), advances, chars.toByteArray()};
      for(int f = 0; f < 4; ++f) {
         int offset = add(ids[0][f], MEMORY, files[f]);
         table.add(new int[]{ids[1][f], MEMORY, offset, files[f].length});
      }
   }

   // block 0: general strings, block 1: the help text, block 2: the menu strings
   static byte[] texts() throws IOException {
      String[] general = new String[14];
      // Items 0 to 12 are empty strings; only item 13 holds text.
      java.util.Arrays.fill(general, "");
      general[13] = "Loading";
      String help = "Pick a difficulty, then Play. The clock runs while you play.\n"
         + "Press the right soft key to pause; from the pause menu you can resume, turn the sound on or off, or quit to the main menu.\n"
         + "In the menus, move with up and down (2 and 8 or the arrows) and choose with 5, fire or the left soft key. "
         + "The right soft key goes back.\n"
         + "Left and right toggle the sound.\n"
         + "Your difficulty and the best score are kept on the phone. Reset clears them, and the next start asks again.";
      String[] menu = {"Easy", "Normal", "Hard", "Difficulty", "Play", "Sound", "Help", "Best score", "Reset",
         "Exit", "Resume", "Quit", "Yes", "No", "Reset?", "Sound?", "Paused", "", "", "", "", "", "", "On", "Off"};
      String[][] blocks = {general, {help}, menu};
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      int[] offsets = new int[blocks.length];
      for(int b = 0; b < blocks.length; ++b) {
         offsets[b] = data.size();
         DataOutputStream out = new DataOutputStream(data);
         // Each block: item count, then per item its stored length (text plus one) and its offset
         // from the start of the strings; general gets offsets 0 to 12 with length 1, then 13 with
         // length 8.
         out.writeShort(blocks[b].length);
         int offset = 0;
         for(String item : blocks[b]) {
            out.writeShort(item.length() + 1);
            out.writeShort(offset);
            offset += item.length() + 1;
         }
         for(String item : blocks[b]) {
            // The zero byte before each string is the extra byte counted in its length; writeBytes
            // keeps only each char's low byte, so strings must be ASCII.
            out.writeByte(0);
            out.writeBytes(item);
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Header: a 1, the block count, then each block's start relative to the block data that
      // follows.
      out.writeByte(1);
      out.writeByte(blocks.length);
      for(int offset : offsets) {
         out.writeShort(offset);
      }
      out.write(data.toByteArray());
      return bytes.toByteArray();
   }

   static int action(int kind, int param, int value) {
      // Packs three bytes: action(0, 14, 7) is 0x000E07 and action(1, 255, 0) is 0x01FF00.
      return kind << 16 | param << 8 | value;
   }

   static int text(int item) {
      // The block number sits above the item index; with the block order of texts(), text(4) is
      // "Play" in the menu block and 1 << 16 is the help string, block 1's only item.
      return 2 << 16 | item;
   }

   // the menu plan: per set its title, back set, enter actions, and per item its text, soft key slots and actions
   static byte[] menuSets() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Set count: the loop writes three sets and five more follow, eight in all.
      out.writeByte(8);
      for(int set = 0; set < 3; ++set) {
         if(set == 1) {
            set(out, 7, false, 1, -1);
            item(out, text(4), 0, -1, action(0, 2, 0));
            item(out, text(3), 0, -1, action(1, 2, 0));
            item(out, text(5), 0, -1, action(2, 0, 0));
            item(out, text(6), 0, -1, action(1, 4, 0));
            item(out, text(7), 0, -1, action(1, 7, 0));
            item(out, text(8), 0, -1, action(1, 5, 0));
            item(out, text(9), 0, -1, action(1, 255, 0));
            continue;
         }
         set(out, 3, false, set == 0 ? 0 : 1, text(3));
         for(int level = 0; level < 3; ++level) {
            // Sets 0 and 2 share these three items; they differ only in the item's back value and
            // the set named by the second action, 6 or 1.
            item(out, text(level), 0, set == 0 ? -1 : 1, action(0, 14, 7 + level), action(1, set == 0 ? 6 : 1, 0));
         }
      }
      set(out, 3, false, 3, text(16));
      item(out, text(10), 0, -1, action(0, 9, 0));
      item(out, text(5), 0, -1, action(2, 0, 0));
      item(out, text(11), 0, -1, action(0, 3, 0));
      set(out, 1, true, 1, -1, action(0, 13, 0));
      // One item whose text is the whole help string, in the only set marked scrollable.
      item(out, 1 << 16, -1, 1);
      set(out, 2, false, 1, text(14));
      item(out, text(12), 0, 1, action(0, 16, 0), action(1, 1, 0));
      item(out, text(13), 0, 1, action(1, 1, 0));
      set(out, 2, false, 6, text(15));
      item(out, text(12), 0, -1, action(0, 10, 6));
      item(out, text(13), 0, -1, action(0, 10, 7));
      set(out, 1, false, 1, text(7));
      item(out, text(7), -1, 1, action(2, 3, 0));
      return bytes.toByteArray();
   }

   /**
    * Layout: items, scrollable, back, title as an int (-1 for none), a zero byte, the enter
    * actions, then an always-empty action list.
    */
   static void set(DataOutputStream out, int items, boolean scrollable, int back, int title, int... enter) throws IOException {
      out.writeByte(items);
      out.writeByte(scrollable ? 1 : 0);
      out.writeByte(back);
      out.writeInt(title);
      out.writeByte(0);
      actions(out, enter);
      actions(out);
   }

   /**
    * A -1 select or back is written as the byte 0xFF.
    */
   static void item(DataOutputStream out, int text, int select, int back, int... actions) throws IOException {
      out.writeInt(text);
      out.writeByte(select);
      out.writeByte(back);
      actions(out, actions);
   }

   /**
    * A one-byte count followed by each action as a four-byte int.
    */
   static void actions(DataOutputStream out, int... actions) throws IOException {
      out.writeByte(actions.length);
      for(int action : actions) {
         out.writeInt(action);
      }
   }

   // a short looping tune, one note a beat, as a type 1 MIDI file
   static void music(String name, int[] notes) throws Exception {
      // Four ticks per beat: each note starts on a beat and stops one tick before the next, on
      // channel 0 at velocity 90.
      Sequence sequence = new Sequence(Sequence.PPQ, 4);
      Track track = sequence.createTrack();
      for(int i = 0; i < notes.length; ++i) {
         track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
         track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
      }
      MidiSystem.write(sequence, 1, new File(OUT + name));
   }
}
