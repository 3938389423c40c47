/*
 * Plays one run of the game as a user would, the steps run in name order against a MIDlet started
 * once with an empty in-memory record store, each step starting from the menu and save state the
 * previous one left, so a failing step can break those after it. Steps act only through Game's key
 * presses, soft keys and host calls, then wait on GameCanvas fields, save bytes, screen pixels and
 * player states. Set 1 is the main menu, whose items are used here as 0 play, 1 difficulty (set
 * 2), 2 sound, 3 help (set 4), 4 best score (set 7), 5 reset (set 5) and 6 exit; set 3 is pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What a player does, in order, in one run of PMMIDlet: launch, first run, menus, play, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {

   static final int YELLOW = 0xFFF100;

   @BeforeClass
   public static void launch() throws Exception {
      Game.start();
   }

   static long clock() throws Exception {
      return (Long)Game.call("GameCanvas.getGameTime");
   }

   static int save(int index) throws Exception {
      // The save is loaded again before each read, so a byte stored by a menu action is read back
      // from the store.
      Game.call("GameCanvas.loadSaveData");
      return (Byte)Game.call("GameCanvas.getSaveByte", index);
   }

   @Test
   public void step01LaunchShowsLoadingThenTitleAndFirstMenu() throws Exception {
      Game.waitFor(() -> Game.get("GameCanvas.logoImage") != null);
      // lastDotTime above 0 shows the loading dots were drawn before the title stage set
      // logoImage.
      assertTrue("loading screen drawn", Game.num("GameCanvas.lastDotTime") > 0);
      assertEquals("Loading", ((String[])Game.get("Screen.texts"))[13]);
      int x = Game.num("GameCanvas.bgOffsetX");
      int y = Game.num("GameCanvas.titleY");
      // Both values changing shows the title background and title moving before set 0 is checked.
      Game.waitFor(() -> Game.num("GameCanvas.bgOffsetX") != x && Game.num("GameCanvas.titleY") != y);
      assertEquals(0, Game.set());
   }

   @Test
   public void step02FirstRunAsksDifficultyThenSound() throws Exception {
      // With an empty store, save byte 11 is 0, so set 0 shows first with its cursor on item 0.
      Game.waitFor(() -> Game.set() == 0 && (Boolean)Game.get("GameCanvas.menuDirty"));
      assertEquals(0, Game.item());
      // Item 1 of set 0, then item 0 of set 6, lead to set 1 with sound on.
      Game.choose(0, 1);
      Game.choose(6, 0);
      Game.waitFor(() -> Game.set() == 1);
      assertTrue((Boolean)Game.get("GameCanvas.soundEnabled"));
   }

   @Test
   public void step03MenuMovesWithArrowsSelectsAndGoesBack() throws Exception {
      Game.waitFor(() -> Game.set() == 1 && (Boolean)Game.get("GameCanvas.menuDirty"));
      // Up on item 0 stays on 0: the cursor does not wrap.
      Game.up();
      assertEquals(0, Game.item());
      Game.down();
      Game.down();
      assertEquals(2, Game.item());
      // the up and down arrows around the item, the "Select" label at the bottom left
      Game.waitFor(() -> {
         int[] screen = Game.screen();
         return screen[90 * 128 + 64] == YELLOW && screen[105 * 128 + 64] == YELLOW && screen[125 * 128 + 3] == 0x202020;
      });
      // Help is item 3, and the right soft key goes back from set 4 to set 1.
      Game.choose(1, 3);
      Game.waitFor(() -> Game.set() == 4);
      Game.soft(false);
      Game.waitFor(() -> Game.set() == 1);
   }

   @Test
   public void step04SoundTogglesAndStartsOrStopsMusic() throws Exception {
      // Channel 0 holds the menu music; turning sound off releases its player, shown as state 0.
      Game.waitFor(() -> Game.playerState(0) == Player.STARTED);
      Game.choose(1, 2);
      Game.waitFor(() -> Game.playerState(0) == 0);
      assertFalse((Boolean)Game.get("GameCanvas.soundEnabled"));
      assertEquals("<Off", Game.call("GameCanvas.arrowLabel", false));
      // Key 54, bit 16, turns sound back on and the menu music restarts.
      Game.press(54, 16);
      assertTrue((Boolean)Game.get("GameCanvas.soundEnabled"));
      Game.waitFor(() -> Game.playerState(0) == Player.STARTED);
   }

   @Test
   public void step05DifficultyIsSavedAndOpensTheCursor() throws Exception {
      // The difficulty set opens on item 1, the first run's choice; picking 2 stores byte 10 = 2
      // and byte 11 = 1, and reopening puts the cursor on 2.
      Game.choose(1, 1);
      Game.waitFor(() -> Game.set() == 2 && (Boolean)Game.get("GameCanvas.menuDirty"));
      assertEquals(1, Game.item());
      Game.choose(2, 2);
      Game.waitFor(() -> Game.set() == 1);
      assertEquals(2, save(10));
      assertEquals(1, save(11));
      Game.choose(1, 1);
      Game.waitFor(() -> Game.set() == 2 && (Boolean)Game.get("GameCanvas.menuDirty"));
      assertEquals(2, Game.item());
      Game.soft(false);
   }

   @Test
   public void step06HelpPagesDownAndUpAndStartsAtPageOne() throws Exception {
      Game.choose(1, 3);
      Game.waitFor(() -> Game.set() == 4);
      // Each down turns a help page, up turns back one, and reopening starts again at depth 0.
      Game.down();
      Game.down();
      assertEquals(2, Game.num("GameCanvas.pageDepth"));
      Game.up();
      assertEquals(1, Game.num("GameCanvas.pageDepth"));
      Game.soft(false);
      Game.choose(1, 3);
      Game.waitFor(() -> Game.set() == 4);
      assertEquals(0, Game.num("GameCanvas.pageDepth"));
      Game.soft(false);
   }

   @Test
   public void step07BestScoreShowsTheSavedNumber() throws Exception {
      // The score is byte 8 × 256 plus byte 9 read unsigned: 4 × 256 + 210 = 1234.
      Game.call("GameCanvas.setSaveByte", 8, (byte)4);
      Game.call("GameCanvas.setSaveByte", 9, (byte)210);
      Game.choose(1, 4);
      Game.waitFor(() -> Game.set() == 7);
      // the item's text, 1234, drawn centred where "Best score" would be wider
      int width = (Integer)Game.call("GameCanvas.measureText", "1234", 0);
      int left = (128 - width) / 2;
      // The yellow pixels in rows 102 to 111 must fall inside the centred width and span all but 5
      // pixels of it.
      Game.waitFor(() -> {
         int[] screen = Game.screen();
         int min = 128, max = 0;
         for(int y = 102; y < 112; ++y) {
            for(int x = 0; x < 128; ++x) {
               if(screen[y * 128 + x] == YELLOW) {
                  min = Math.min(min, x);
                  max = Math.max(max, x);
               }
            }
         }
         return min >= left && max < left + width && max - min >= width - 5;
      });
      Game.soft(false);
   }

   @Test
   public void step08ResetClearsTheSave() throws Exception {
      // Item 0 of the confirm set 5 clears the save: bytes 11 and 9 are 0 again.
      Game.choose(1, 5);
      Game.choose(5, 0);
      Game.waitFor(() -> Game.set() == 1);
      assertEquals(0, save(11));
      assertEquals(0, save(9));
   }

   @Test
   public void step09PlayStartsTheClockAndGameMusic() throws Exception {
      // Play starts track 0's music on channel 1, the clock from 0 and counting; the dark pixel at
      // (124,125) is the soft-key label.
      Game.choose(1, 0);
      Game.waitFor(() -> Game.playerState(1) == Player.STARTED);
      long time = clock();
      assertTrue(time < 5000L);
      Game.waitFor(() -> clock() > time);
      Game.waitFor(() -> Game.screen()[125 * 128 + 124] == 0x202020);
   }

   @Test
   public void step10PauseFreezesTheClockAndResumeGoesOn() throws Exception {
      // During play the right soft key ends the frame loop and opens pause set 3.
      Game.soft(false);
      Game.waitFor(() -> Game.set() == 3);
      long time = clock();
      Thread.sleep(300L);
      // The clock does not move while paused; resuming adds under a second and restarts the game
      // music.
      assertEquals(time, clock());
      Game.choose(3, 0);
      Game.waitFor(() -> clock() > time);
      assertTrue(clock() < time + 1000L);
      Game.waitFor(() -> Game.playerState(1) == Player.STARTED);
      Game.soft(false);
      // Pause item 2 leads back to set 1 and the menu music.
      Game.choose(3, 2);
      Game.waitFor(() -> Game.set() == 1 && Game.playerState(0) == Player.STARTED);
   }

   @Test
   public void step11HiddenOrPausedByTheHostOpensThePauseSet() throws Exception {
      Game.choose(1, 0);
      Game.waitFor(() -> Game.playerState(1) == Player.STARTED);
      // Calling hideNotify stops the game music and opens the pause set with the clock stopped.
      Game.call("GameCanvas.hideNotify");
      assertTrue(Game.playerState(1) != Player.STARTED);
      Game.waitFor(() -> Game.set() == 3 && (Boolean)Game.call("GameCanvas.isGamePaused"));
      Game.choose(3, 0);
      Game.waitFor(() -> !(Boolean)Game.call("GameCanvas.isGamePaused"));
      Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
      // pauseApp is called as the host would; it passes the pause to hideNotify as well.
      java.lang.reflect.Method pauseApp = midlet.getClass().getDeclaredMethod("pauseApp");
      pauseApp.setAccessible(true);
      pauseApp.invoke(midlet);
      Game.waitFor(() -> Game.set() == 3 && (Boolean)Game.call("GameCanvas.isGamePaused"));
      Game.choose(3, 2);
   }

   @Test
   public void step12ExitStopsSoundAndEndsTheMidlet() throws Exception {
      Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
      // Exit is item 6; fire is pressed without a release, since the MIDlet is replaced once quit
      // runs, and Screen.start stops all sound on its way out.
      Game.move(1, 6);
      Game.call("GameCanvas.keyPressed", -5);
      Game.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
      assertTrue(Game.playerState(0) != Player.STARTED);
   }
}
