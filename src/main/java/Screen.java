/*
 * Runs the game from launch: start loads the shared data, then switches between menu and play on
 * GameCanvas.nextState until the menu reports it has exited. A nextState of 1 means show the menu
 * and any other value means play; menu clears it to 0 and steps processMenuKey until some menu
 * action sets it again. play is entered with 3 to begin a fresh game or with another value to
 * resume, and it ends by pausing the clock and running pause set 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screens: boot and loading, the menus, play and pause.
 */
public final class Screen {

   public static Graphics graphics;
   public static String[] texts;
   public static int titleOffsetY = 0;
   public static int titleBaseY = 0;
   public static Image arrowUp;
   public static Image arrowDown;
   public static int menuChoice;
   public static int startMode;
   public static int selectedTrack = 0;
   public static int mode;
   public static int nextMode;
   public static Image cachedImage;
   public static Graphics[][] layerGraphics;
   public static Image[][] layerImages;

   public static final void start(Graphics g) {
      graphics = g;
      GameCanvas.loadFileTable();
      GameCanvas.loadSaveData();
      GameCanvas.allocateChannels(2);
      GameCanvas.initSlots();
      GameCanvas.setSlotImage(0, GameCanvas.loadImageByName("select.png", ""));
      GameCanvas.setSlotImage(1, GameCanvas.loadImageByName("back.png", ""));
      GameCanvas.setSlotImage(2, GameCanvas.loadImageByName("pause.png", ""));
      GameCanvas.resetMenu();
      GameCanvas.setTextFile(GameCanvas.crc16("text.dat"));
      texts = GameCanvas.loadTextBlock(0, -1);

      for(int i = 0; i < 3; ++i) {
         GameCanvas.loadingFrames[i] = GameCanvas.loadImageByName(new StringBuffer().append("dot").append(i).append(".raw").toString(), "dot.pal");
      }

      GameCanvas.pendingFlush = true;
      menuChoice = GameCanvas.getSaveByte(10);
      // Save byte 11 is 0 until a first run's choice is saved, so the menu opens on set 0 then;
      // any other value opens set 1.
      startMode = GameCanvas.getSaveByte(11) == 0 ? 0 : 1;
      GameCanvas.nextState = 1;

      while(true) {
         if(GameCanvas.nextState != 1) {
            // menu gives false only when processMenuKey returns -1, and the sounds are stopped
            // before start returns.
            play();
         } else if(!menu(startMode)) {
            GameCanvas.stopAll();
            return;
         }
      }
   }

   // runs the menu from a set until an action sets nextState; false when the menu exits
   private static final boolean menu(int set) {
      if(GameCanvas.glyphImages[0] == null) {
         GameCanvas.loadFont(0, GameCanvas.crc16("menu.fnt"), GameCanvas.crc16("menu.pal"), GameCanvas.crc16("menu.adv"), (byte)3, GameCanvas.crc16("menu.chr"), -1, 0);
      }

      if(arrowUp == null) {
         arrowUp = GameCanvas.loadImageByName("up.raw", "arrow.pal");
         arrowDown = GameCanvas.loadImageByName("down.raw", "arrow.pal");
      }

      // Only set 1 starts the menu music; pause set 3 leaves the game music as it is.
      if(set == 1) {
         playMusic(-1);
      }

      // Cleared first so a value left from the last switch does not end this menu at once.
      GameCanvas.nextState = 0;
      while(GameCanvas.nextState == 0) {
         if((set = GameCanvas.processMenuKey(set)) == -1) {
            return false;
         }
      }

      return true;
   }

   // the game's levels are not part of this code: play shows the background and the game clock
   private static final void play() {
      // 3 starts a new game with the clock at 0 and the game music; any other value resumes from
      // pause, keeping mode and the stopped clock.
      if(GameCanvas.nextState == 3) {
         GameCanvas.paused = false;
         mode = 0;
         GameCanvas.setGameTime(0L);
         playMusic(selectedTrack);
      }

      GameCanvas.nextState = 0;
      GameCanvas.pendingFlush = false;
      GameCanvas.pollKeys();

      // The frames end when something sets paused or when the right soft key is selected, for
      // which selectSoftKey returns its second argument, 2.
      while(!GameCanvas.paused && GameCanvas.selectSoftKey(-1, 2) != 2) {
         GameCanvas.setFrameDelay(40);
         GameCanvas.drawBackground(false);
         long seconds = GameCanvas.getGameTime() / 1000L;
         // Shows m:ss; for 75 s: 75 / 60 = 1, 75 % 60 / 10 = 1 and 75 % 10 = 5 give "1:15". An x
         // of -1000 centres the text.
         GameCanvas.drawText(-1000, 58, new StringBuffer().append(seconds / 60L).append(':').append(seconds % 60L / 10L).append(seconds % 10L).toString(), 1);
         GameCanvas.instance.tick();
         GameCanvas.waitFrame();
         GameCanvas.pollKeys();
      }

      GameCanvas.setGamePaused(true);
      nextMode = mode;
      menu(3);
   }

   public static final void freeSprites() {
      // menu loads them again on its next call because they are null.
      arrowUp = null;
      arrowDown = null;
   }

   // -1 is the menu music, any other track the game music; each plays on its own channel
   public static final void playMusic(int track) {
      // Track -1 plays "music0" on channel 0 and track 0 plays "music1" on channel 1.
      int channel = track + 1;
      GameCanvas.loadSound(channel, new StringBuffer().append("music").append(channel).toString(), 1, 0);
      GameCanvas.tryPlay(channel, -1);
   }
}
