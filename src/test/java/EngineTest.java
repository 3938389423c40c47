/*
 * Calls GameCanvas's engine routines directly through Game's reflection helpers, each body run
 * inside Game.held so the game's own thread is parked while the test reads archive files, draws
 * into the back buffer, plays sounds, reads the clock and feeds keys. launch starts the MIDlet
 * once for the whole class, so all tests share one running game and its state. The small helpers
 * wrap crc16 ids, file lookups, screen clearing, pixel scans and polling. Some tests put back what
 * they change, such as the font slots and the sound flag, so later tests and the game still have
 * them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's calls, made inside the running MIDlet on the shipped data while the game's own
 * thread waits at the end of a frame.
 */
public class EngineTest {

   /**
    * Text from font 0 is found on screen by this exact RGB value, compared after Game.screen masks
    * off alpha.
    */
   static final int YELLOW = 0xFFF100;

   @BeforeClass
   public static void launch() throws Exception {
      Game.start();
      // menuDirty turning true is taken as the point where start-up loading is over and the first
      // menu is drawn.
      Game.waitFor(() -> (Boolean)Game.get("GameCanvas.menuDirty"));
   }

   static Object call(String name, Object... args) throws Exception {
      return Game.call("GameCanvas." + name, args);
   }

   static short id(String name) throws Exception {
      // Archive lookups take the crc16 of a file's name, so id("dot.pal") stands for the name
      // wherever an id is needed.
      return (Short)call("crc16", name);
   }

   static int index(String name) throws Exception {
      return (Integer)call("findFile", id(name));
   }

   static Graphics clearScreen() throws Exception {
      // Resets the clip to the full 128×128 and paints it black, so a pixel scan sees only what
      // the test then draws; the Graphics is returned for tests that narrow the clip.
      Graphics g = (Graphics)Game.get("GameCanvas.bufferGraphics");
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      return g;
   }

   // the first and last column with a yellow pixel in rows top..top+10, or {128, -1}
   static int[] yellowColumns(int top) throws Exception {
      int[] screen = Game.screen();
      int[] span = {128, -1};
      for(int y = top; y < top + 10; ++y) {
         for(int x = 0; x < 128; ++x) {
            // Pixels are row-major, 128 a row: a scan from top 50 covers indices 6400 through
            // 7679.
            if(screen[y * 128 + x] == YELLOW) {
               span[0] = Math.min(span[0], x);
               span[1] = Math.max(span[1], x);
            }
         }
      }
      return span;
   }

   static int width(String text) throws Exception {
      return (Integer)call("measureText", text, 0);
   }

   static long time() throws Exception {
      return (Long)call("getGameTime");
   }

   static int poll() throws Exception {
      call("pollKeys");
      // The result is currentKeys as it stands after pollKeys, read from the field, not a return
      // value.
      return Game.num("GameCanvas.currentKeys");
   }

   static void command(int type) throws Exception {
      // The host hands soft keys to the canvas as commands with the canvas as Displayable; these
      // tests vary only the command type.
      call("commandAction", new Command("", type, 1), Game.canvas());
   }

   @Test
   public void archiveReadsFilesByIdAndName() throws Exception {
      Game.held(() -> {
         // -8473 is used as a raw id; formatFileId below shows it as 0xDEE7. Both reads by id must
         // give the same 64 bytes.
         byte[] template = (byte[])call("readFileBytesById", (short)-8473);
         assertEquals(64, template.length);
         assertArrayEquals(template, (byte[])call("getFileBytes", (short)-8473));
         // Reading by name gives the same bytes as reading by the crc16 of that name.
         assertArrayEquals((byte[])call("readFileBytesById", id("dot.pal")), (byte[])call("readFileBytes", "dot.pal"));
         short[] chars = (short[])call("readShortsByName", "menu.chr");
         // menu.chr holds one short for each of the 95 characters from 32 up; 'A' sits at 65 - 32
         // = 33 and holds 'A' itself.
         assertEquals(95, chars.length);
         assertEquals('A', chars['A' - 32]);
         // After a seek, each read takes the next value from where the last one stopped: one byte,
         // one byte, two, four and two bytes.
         assertTrue((Boolean)call("seekToFile", (short)-8473));
         assertEquals((byte)-119, call("readS8"));
         assertEquals((int)'P', call("readU8"));
         assertEquals(0x4E47, call("readU16"));
         assertEquals(0x0D0A1A0A, call("readInt32"));
         assertEquals((short)0, call("readS16"));
         // Ids print as 0x and four hex digits of their unsigned 16 bits: -8473 is 57063, 0xDEE7,
         // and 51 is padded to 0x0033.
         assertEquals("0xDEE7", call("formatFileId", (short)-8473));
         assertEquals("0x0033", call("formatFileId", (short)51));
         return null;
      });
   }

   @Test
   public void archiveKeepsFlaggedFilesInMemoryAndStreamsTheRest() throws Exception {
      Game.held(() -> {
         byte[] up = (byte[])call("readFileBytes", "up.raw");
         // Reading file 4123 moves the stream away from up.raw before up.raw is read again.
         assertEquals(8, ((byte[])call("readFileBytesById", (short)4123))[0]);
         // read again from further on in the bank, then after going back to its start
         assertArrayEquals(up, (byte[])call("readFileBytes", "up.raw"));
         assertArrayEquals(up, (byte[])call("readFileBytes", "up.raw"));
         byte[][] cache = (byte[][])Game.get("GameCanvas.fileCache");
         // up.raw stays streamed: after three reads its cache slot is still null.
         assertNull(cache[index("up.raw")]);

         // After allocateFileSlots, seeking to menu.adv reports inMemory and fills its cache slot,
         // unlike up.raw above.
         call("allocateFileSlots", Game.num("GameCanvas.fileCount"));
         assertTrue((Boolean)call("seekToFile", id("menu.adv")));
         assertTrue((Boolean)Game.get("GameCanvas.inMemory"));
         cache = (byte[][])Game.get("GameCanvas.fileCache");
         assertNotNull(cache[index("menu.adv")]);
         // Id 24743 names the same stored bytes as menu.adv: the two cache slots hold one array,
         // and sameBankAndOffset agrees.
         assertSame(cache[index("menu.adv")], cache[(Integer)call("findFile", (short)24743)]);
         assertTrue((Boolean)call("sameBankAndOffset", (short)24743, id("menu.adv")));
         assertTrue((Boolean)call("sameFile", "menu.fnt", "menu.fnt"));
         assertFalse((Boolean)call("sameFile", "menu.pal", "dot.pal"));
         // findSiblingFiles(4125) is expected to give 4125 followed by menu.fnt's id.
         assertArrayEquals(new short[]{4125, id("menu.fnt")}, (short[])call("findSiblingFiles", (short)4125));
         return null;
      });
   }

   @Test
   public void archiveReportsMissingFilesAndFallsBackToTheJar() throws Exception {
      Game.held(() -> {
         // A missing name gives -1 from findFile, null from the readers and false from seekToFile
         // and openFileByName, with no exception.
         assertEquals(-1, index("missing"));
         assertNull(call("readFileBytes", "missing"));
         assertNull(call("readShortsByName", "missing"));
         assertFalse((Boolean)call("seekToFile", id("missing")));
         assertFalse((Boolean)call("openFileByName", "missing"));

         byte[] up = (byte[])call("readFileBytes", "up.raw");
         call("readFileBytesById", (short)4123);
         // music0.mid opens through openFileByName, and readInt32 reads it like an archive file.
         assertTrue((Boolean)call("openFileByName", "music0.mid"));
         assertEquals(0x4D546864, call("readInt32"));
         // the archive is read from its own bank again afterwards
         assertArrayEquals(up, (byte[])call("readFileBytes", "up.raw"));
         return null;
      });
   }

   @Test
   public void imagesLoadFromPngAndFromRawPixelsWithAPalette() throws Exception {
      Game.held(() -> {
         // A .png name with an empty palette name loads as it is, here 30×10.
         Image label = (Image)call("loadImageByName", "select.png", "");
         assertEquals(30, label.getWidth());
         assertEquals(10, label.getHeight());

         int[] argb = new int[1];
         Image logo = (Image)call("loadImage", (short)-12832, (short)51);
         assertEquals(96, logo.getWidth());
         assertEquals(28, logo.getHeight());
         // argb >>> 24 keeps only the alpha byte: 0 at (0,0) means that pixel's palette entry is
         // transparent, while (10,2) comes out fully opaque.
         logo.getRGB(argb, 0, 1, 0, 0, 1, 1);
         assertEquals(0, argb[0] >>> 24);
         logo.getRGB(argb, 0, 1, 10, 2, 1, 1);
         assertEquals(0xFFE04020, argb[0]);

         // The same loader with another pixel file and palette; its first pixel is opaque.
         Image tile = (Image)call("loadImage", (short)24003, (short)-28656);
         tile.getRGB(argb, 0, 1, 0, 0, 1, 1);
         assertEquals(0xFF203880, argb[0]);

         // the same pixels with a palette of as many colours that asks for the transparency chunk
         byte[] raw = (byte[])call("getFileBytes", (short)24003);
         int plain = ((byte[])call("wrapRawImage", raw, (short)-28656)).length;
         // Wrapping the same raw bytes with arrow.pal instead gives output 13 bytes longer, the
         // transparency chunk.
         assertEquals(plain + 13, ((byte[])call("wrapRawImage", raw, id("arrow.pal"))).length);
         return null;
      });
   }

   @Test
   public void fontsMeasureAndDrawText() throws Exception {
      Game.held(() -> {
         byte[] advances = (byte[])call("readFileBytes", "menu.adv");
         // The expected width of "Play" is the sum of its four advances, each looked up at char -
         // 32, less 3.
         assertEquals(advances['P' - 32] + advances['l' - 32] + advances['a' - 32] + advances['y' - 32] - 3, width("Play"));
         int mean = ((int[])Game.get("GameCanvas.glyphWidths"))[0] - 1;
         int count = (Integer)call("maxCharsInWidth", 124, 0);
         // maxCharsInWidth(124) must be the largest count with count × mean + 1 ≤ 124: with a mean
         // of 6, 20 × 6 + 1 = 121 fits and 21 × 6 + 1 = 127 does not, so 20.
         assertTrue(count * mean + 1 <= 124 && (count + 1) * mean + 1 > 124);
         // The count from a start index fits exactly a word's measured width; a newline ends the
         // count and is counted, so "ab\ncd" gives 3.
         assertEquals(4, call("charsFittingFrom", width("Play"), 0, "Play now", 0));
         assertEquals(3, call("charsFittingFrom", width("now"), 0, "Play now", 5));
         assertEquals(3, call("charsFittingFrom", 999, 0, "ab\ncd", 0));

         Graphics g = clearScreen();
         // x = -1000 centres on the 128-pixel screen: for a width of 20 the pixels must lie from
         // 54 to 74.
         call("drawText", -1000, 10, "Play", 0);
         int[] span = yellowColumns(10);
         assertTrue(span[0] >= (128 - width("Play")) / 2 && span[1] < (128 + width("Play")) / 2 + 1);
         g.setClip(0, 0, 64, 128);
         // With the clip at the left half, the centred text is cut at the clip and nothing is
         // drawn at x 64 or beyond.
         call("drawText", -1000, 30, "Play", 0);
         span = yellowColumns(30);
         assertTrue(span[0] >= 0 && span[1] < 64);

         // wrapped at spaces and newlines, page by page
         g.setClip(0, 0, 128, 128);
         String text = "one two three four five six seven eight nine ten";
         int line = ((int[])Game.get("GameCanvas.glyphHeights"))[0];
         // The returned index is where the next page starts: it lies inside the text, just after a
         // space, and the first line stays left of x 50 while the second row has pixels.
         int next = (Integer)call("drawWrappedText", 0, 50, 50, line * 2, text, 0, 0, 99999, false);
         assertTrue(next > 0 && next < text.length() && text.charAt(next - 1) == ' ');
         assertTrue(yellowColumns(50)[1] < 50 && yellowColumns(50 + line)[1] >= 0);
         // Passing that index back as the start draws the rest, and the return reaches the text's
         // length.
         assertTrue((Integer)call("drawWrappedText", 0, 50, 128, 60, text, 0, next, 99999, false) >= text.length());
         clearScreen();
         call("drawWrappedText", 0, 90, 128, line * 3, "ab\ncd", 0, 0, 99999, false);
         // The newline in "ab\ncd" starts a second row, so the row one line lower has pixels.
         assertTrue(yellowColumns(90 + line)[1] >= 0);

         // centred when it fits the width
         clearScreen();
         call("drawFittedText", 20, 10, 100, "Play", 0, true);
         // "Play" fits the 100-pixel width, so it starts no further left than 20 + (100 - w) / 2;
         // the clip is back at x 0 afterwards.
         assertTrue(yellowColumns(10)[0] >= 20 + (100 - width("Play")) / 2);
         assertEquals(0, g.getClipX());

         // releaseFont drops the whole glyph array; two slots are then rebuilt, slot 0 with the
         // same arguments Screen's menu uses, so later tests and the game still have both fonts.
         call("releaseFont");
         assertNull(Game.get("GameCanvas.glyphImages"));
         call("allocateGlyphs", 2);
         call("loadFont", 0, id("menu.fnt"), id("menu.pal"), id("menu.adv"), (byte)3, id("menu.chr"), -1, 0);
         call("loadFont", 1, (short)4125, (short)-8754, (short)24743, (byte)3, (short)11899, -1, 0);
         return null;
      });
   }

   @Test
   public void drawTextKeepsTheGlyphsAfterOnesLeftOfTheClipOrScreen() throws Exception {
      Game.held(() -> {
         String text = "MMMMMMMMMMMMMMMMMMMMMMMMMMMM";
         Graphics g = clearScreen();
         g.setClip(40, 0, 60, 128);
         call("drawText", 0, 20, text, 0);
         int[] span = yellowColumns(20);
         // Clip 40..99 with the text from x 0: glyphs left of the clip are skipped, and drawing
         // still starts within 8 pixels of 40 and reaches 90 or more.
         assertTrue(span[0] >= 40 && span[0] < 48 && span[1] >= 90 && span[1] < 100);
         g.setClip(0, 0, 128, 128);
         call("drawText", -40, 40, text, 0);
         // Starting 40 pixels left of the screen still draws from near x 0.
         assertTrue(yellowColumns(40)[0] < 8);
         // a text wider than its width, scrolled inside it
         call("drawFittedText", 30, 60, 40, text, 0, true);
         span = yellowColumns(60);
         // The wide text scrolled in a 40-pixel box at x 30 stays within 30..69.
         assertTrue(span[0] >= 30 && span[0] < 38 && span[1] < 70);
         return null;
      });
   }

   @Test
   public void textTablesReadBlocksAndItems() throws Exception {
      Game.held(() -> {
         call("setTextFile", id("text.dat"));
         String[] block = (String[])call("loadTextBlock", 0, -1);
         // Item 13 of block 0, "Loading", is the same string PlayerTest finds in Screen.texts.
         assertEquals("Loading", block[13]);
         // an item of another block is read on its own, the cached block stays
         assertEquals("On", call("getText", 2 << 16 | 23));
         assertSame(block, Game.get("GameCanvas.textCache"));
         assertTrue(((String)call("getText", 1 << 16)).indexOf('\n') > 0);
         // A value under 65536 means block 0, here served from the cached block.
         assertEquals("Loading", call("getText", 13));
         // Once block 2 is loaded, its item 24 and getText of 2 << 16 | 24 must agree.
         assertEquals("Off", ((String[])call("loadTextBlock", 2, -1))[24]);
         assertEquals("Off", call("getText", 2 << 16 | 24));
         assertTrue(((String)Game.get("GameCanvas.lastText")).length() > 100);
         // Loading block 5 returns the array then held in textCache.
         assertSame(Game.get("GameCanvas.textCache"), call("loadTextBlock", 5, -1));
         return null;
      });
   }

   @Test
   public void soundChannelsLoadPlayAndStop() throws Exception {
      Game.held(() -> {
         // Each sound test calls restartSounds and allocateChannels(2) first, apart from the
         // game's own channels state.
         call("restartSounds");
         call("allocateChannels", 2);
         // 0 means loaded; a loaded channel then plays.
         assertEquals(0, call("loadSound", 0, "music0", 1, 0));
         assertTrue((Boolean)call("isChannelLoaded", 0));
         assertTrue((Boolean)call("tryPlay", 0, -1));
         assertTrue((Boolean)call("isChannelPlaying", 0, -1));
         // Two updateChannels passes are run before the player must be STARTED.
         call("updateChannels");
         call("updateChannels");
         assertEquals(Player.STARTED, Game.playerState(0));
         assertTrue((Boolean)call("isChannelPlaying", 0, 1));

         // one sound is loaded at a time: the other channel is registered, then loaded in its turn
         assertEquals(-4, call("loadSound", 1, "music1", 1, 0));
         Game.waitFor(() -> (Boolean)call("tryPlay", 1, -1));
         call("updateChannels");
         call("updateChannels");
         assertEquals(0, Game.playerState(0));
         assertEquals(Player.STARTED, Game.playerState(1));

         // markAllStop only marks; the next updateChannels unloads channel 1.
         call("markAllStop");
         call("updateChannels");
         assertFalse((Boolean)call("isChannelLoaded", 1));
         assertFalse((Boolean)call("isChannelPlaying", 1, -1));
         return null;
      });
   }

   @Test
   public void soundReportsLoadErrorsAndIsSilentWhenDisabled() throws Exception {
      Game.held(() -> {
         call("restartSounds");
         call("allocateChannels", 2);
         // Error codes: -1 for a null name or kind 7, -2 for loading a channel that already holds
         // a sound; releaseChannel empties it.
         assertEquals(-1, call("loadSound", 0, null, 1, 0));
         // no name, or a kind of sound the host has no player for
         assertEquals(-1, call("loadSound", 0, "music0", 7, 0));
         assertEquals(0, call("loadSound", 0, "music0", 1, 0));
         assertEquals(-2, call("loadSound", 0, "music0", 1, 0));
         call("releaseChannel", 0);
         assertFalse((Boolean)call("isChannelLoaded", 0));

         // With sound off, tryPlay still reports true but nothing plays; the flag is set back so
         // the rest of the run has sound.
         Game.set("GameCanvas.soundEnabled", false);
         assertTrue((Boolean)call("tryPlay", 1, -1));
         assertFalse((Boolean)call("isChannelPlaying", 1, -1));
         Game.set("GameCanvas.soundEnabled", true);
         return null;
      });
   }

   @Test
   public void clockPausesSkipsGapsAndPacesFrames() throws Exception {
      Game.held(() -> {
         call("setGameTime", 1000L);
         long start = time();
         // The clock starts from the value given; 300 ms of sleep must add 300 to 899 ms.
         assertTrue(start >= 1000L && start < 1100L);
         Thread.sleep(300L);
         long later = time();
         assertTrue(later - start >= 300L && later - start < 900L);

         call("setGamePaused", true);
         assertTrue((Boolean)call("isGamePaused"));
         long paused = time();
         Thread.sleep(200L);
         // While paused the clock stays the same, and resuming adds under 100 ms rather than the
         // paused time.
         assertEquals(paused, time());
         call("setGamePaused", false);
         assertFalse((Boolean)call("isGamePaused"));
         assertTrue(time() - paused < 100L);

         // a gap of over a second is not counted
         long before = time();
         Thread.sleep(1300L);
         // One 1300 ms gap between reads adds under 100 ms, so a stall of over a second does not
         // jump the clock.
         assertTrue(time() - before < 100L);

         long frame = System.currentTimeMillis();
         call("setFrameDelay", 150);
         call("waitFrame");
         call("sleep", 50L);
         // A 150 ms frame delay then a 50 ms sleep take at least 150 + 50 = 200 ms from before
         // setFrameDelay.
         assertTrue(System.currentTimeMillis() - frame >= 200L);
         return null;
      });
   }

   @Test
   public void keysAndCommandsReachThePolledKeys() throws Exception {
      Game.held(() -> {
         // An early poll clears keys left from earlier tests.
         poll();
         call("keyPressed", 50);
         // Key code 50 sets bit 32, the same bit Game.up waits for; an unmapped code such as 999
         // gives 1048576, 1 << 20.
         assertEquals(32, poll());
         call("keyReleased", 50);
         assertEquals(0, poll());
         call("keyPressed", 999);
         assertEquals(1048576, poll());
         call("keyReleased", 999);
         poll();

         // a command is a tap that lasts one poll
         command(Command.OK);
         // OK arrives as 1 | 128 = 129 for one poll; selectKey then gives its first argument and
         // selectSoftKey its first, and on the next poll both are gone.
         assertEquals(1 | 128, poll());
         assertEquals(3, call("selectKey", 3, 4, true));
         assertEquals(1, call("selectSoftKey", 1, 2));
         assertEquals(0, poll());
         assertEquals(-1, call("selectKey", 3, 4, true));
         command(Command.SCREEN);
         // SCREEN arrives as 4 | 256 = 260, giving selectKey's second argument and selectSoftKey's
         // second.
         assertEquals(4 | 256, poll());
         assertEquals(4, call("selectKey", 3, 4, false));
         assertEquals(2, call("selectSoftKey", 1, 2));
         poll();

         // fire selects only where asked and where there is a select key
         call("keyPressed", -5);
         poll();
         // Held fire selects only when the third argument is true, and never when the select key
         // given is -1.
         assertEquals(3, call("selectKey", 3, 4, true));
         assertEquals(-1, call("selectKey", 3, 4, false));
         assertEquals(-1, call("selectKey", -1, 4, true));
         call("keyReleased", -5);
         poll();

         // A helper thread presses 53 after 100 ms; waitForKey(1, 5000) must return well before
         // its limit, while with no key waitForKey(1, 200) waits its full 200 ms.
         new Thread(() -> {
            try {
               Thread.sleep(100L);
               call("keyPressed", 53);
               Thread.sleep(100L);
               call("keyReleased", 53);
            } catch (Exception ex) {
               throw new RuntimeException(ex);
            }
         }).start();
         long start = System.currentTimeMillis();
         call("waitForKey", 1, 5000);
         assertTrue(System.currentTimeMillis() - start < 2000L);
         start = System.currentTimeMillis();
         call("waitForKey", 1, 200);
         assertTrue(System.currentTimeMillis() - start >= 200L);
         return null;
      });
   }

   @Test
   public void randomNumbersAndFixedPoint() throws Exception {
      Game.held(() -> {
         int[] first = new int[20];
         // The same seed gives the same 20 non-negative values; the last check only rules out one
         // value repeated.
         call("seedRandom", 42);
         for(int i = 0; i < first.length; ++i) {
            first[i] = (Integer)call("nextRandom");
            assertTrue(first[i] >= 0);
         }
         call("seedRandom", 42);
         for(int i = 0; i < first.length; ++i) {
            assertEquals(first[i], call("nextRandom"));
         }
         assertTrue(first[0] != first[1] || first[1] != first[2]);

         // 16.16 fixed point: 3 × 0.5 = 1.5 is 3 << 15, -2 × 0.5 = -1, 1 / 4 is 1 << 14 and -3 / 2
         // = -1.5 is -3 << 15.
         assertEquals(3 << 15, call("fixedMul", 3 << 16, 1 << 15));
         assertEquals(-1 << 16, call("fixedMul", -2 << 16, 1 << 15));
         // 90000 << 16 is past the int range, so the expected value is the wrapped int that shift
         // gives in Java.
         assertEquals(90000 << 16, call("fixedMul", 300 << 16, 300 << 16));
         assertEquals(1 << 14, call("fixedDiv", 1 << 16, 4 << 16));
         assertEquals(-3 << 15, call("fixedDiv", -3 << 16, 2 << 16));
         return null;
      });
   }
}
