import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PMMIDlet in MicroEmulator's Headless mode and reaches the game's classes, which live
 * in the MIDlet's class loader, by reflection: get("GameCanvas.nextState"), call("Screen.playMusic", -1).
 */
final class Game {

   static ClassLoader loader;
   static Thread gameThread;

   static void start() throws Exception {
      // An in-memory record store, so each run begins with no save data and takes the first-run
      // path.
      Headless.main(new String[]{"--rms", "memory", "PMMIDlet"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("PMMIDlet"));
      // The game's classes are loaded only by the MIDlet's class loader, so reflection has to go
      // through it.
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      waitFor(() -> get("GameCanvas.instance") != null);
      // The game thread is the one with GameCanvas.run on its stack, and held waits on its state.
      waitFor(() -> {
         for(Thread thread : Thread.getAllStackTraces().keySet()) {
            for(StackTraceElement frame : thread.getStackTrace()) {
               if(frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                  gameThread = thread;
               }
            }
         }
         return gameThread != null;
      });
   }

   // runs on the emulator's event thread while the game's thread waits at the end of a frame for its repaint
   static <T> T held(Callable<T> body) throws Exception {
      FutureTask<T> task = new FutureTask<>(() -> {
         waitFor(() -> gameThread.getState() == Thread.State.WAITING || !gameThread.isAlive());
         return body.call();
      });
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
      try {
         return task.get();
      } catch (ExecutionException ex) {
         // Unwraps the cause so a failed assertion reaches JUnit as itself.
         if(ex.getCause() instanceof Error) {
            throw (Error)ex.getCause();
         }
         throw (Exception)ex.getCause();
      }
   }

   static Object canvas() {
      return get("GameCanvas.instance");
   }

   static Field field(String name) throws Exception {
      // Names are Class.member, split at the first dot.
      int dot = name.indexOf('.');
      Field field = loader.loadClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
      field.setAccessible(true);
      return field;
   }

   static Object get(String name) {
      try {
         return field(name).get(null);
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   static int num(String name) {
      return ((Number)get(name)).intValue();
   }

   static void set(String name, Object value) throws Exception {
      field(name).set(null, value);
   }

   // a method of GameCanvas or Screen by its name and number of arguments; instance methods run on the canvas
   static Object call(String name, Object... args) throws Exception {
      int dot = name.indexOf('.');
      for(Method method : loader.loadClass(name.substring(0, dot)).getDeclaredMethods()) {
         // The first method with that name and argument count wins; overloads with the same count
         // are not told apart.
         if(method.getName().equals(name.substring(dot + 1)) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            // The canvas is passed as receiver; static methods ignore it.
            return method.invoke(canvas(), args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static void waitFor(Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 30000L;
      while(true) {
         try {
            // A condition that throws counts as not yet true until the 30 second limit, after
            // which its exception is rethrown.
            if(condition.call()) {
               return;
            }
         } catch (Exception ex) {
            if(System.currentTimeMillis() > end) {
               throw ex;
            }
         }
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(20L);
      }
   }

   // a key held until the game has polled it, then released until it has polled that too
   static void press(int keyCode, int bit) throws Exception {
      call("GameCanvas.keyPressed", keyCode);
      // Waiting for the poll keeps a quick tap from falling between two polls.
      waitFor(() -> (num("GameCanvas.currentKeys") & bit) != 0);
      call("GameCanvas.keyReleased", keyCode);
      waitFor(() -> (num("GameCanvas.currentKeys") & bit) == 0);
   }

   static void down() throws Exception {
      // Key 56 with bit 64 moves down, 50 with 32 moves up, and -5 with 1 is fire.
      press(56, 64);
   }

   static void up() throws Exception {
      press(50, 32);
   }

   static void fire() throws Exception {
      press(-5, 1);
   }

   // the left (OK) or right soft key, through the canvas's commands
   static void soft(boolean left) throws Exception {
      Command command = new Command("", left ? Command.OK : Command.SCREEN, 1);
      // commandAction is public on the canvas, so getMethod finds it.
      canvas().getClass().getMethod("commandAction", Command.class, Displayable.class).invoke(canvas(), command, canvas());
      // Done once the game has consumed the tap.
      waitFor(() -> num("GameCanvas.tappedKeys") == 0 && num("GameCanvas.pendingKeys") == 0);
   }

   // waits for a menu set to show (sets 0-2 with their cursor on the saved choice), then selects one of its items
   static void choose(int set, int index) throws Exception {
      move(set, index);
      fire();
   }

   static void move(int set, int index) throws Exception {
      // Sets above 2 are not waited on for a redraw.
      waitFor(() -> set() == set && (set > 2 || (Boolean)get("GameCanvas.menuDirty")));
      while(item() < index) {
         down();
      }
      while(item() > index) {
         up();
      }
   }

   static int set() {
      return num("GameCanvas.currentSet");
   }

   static int item() {
      return num("GameCanvas.frameIndex");
   }

   static int playerState(int channel) {
      Player player = ((Player[])get("GameCanvas.midiPlayers"))[channel];
      // No player gives 0, the value of Player.CLOSED, so both read as not playing.
      return player == null ? 0 : player.getState();
   }

   // the screen image's pixels as 0xRRGGBB, 128 a row
   static int[] screen() throws Exception {
      Image image = (Image)canvas().getClass().getField("screenImage").get(canvas());
      int[] rgb = new int[128 * 128];
      image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
      for(int i = 0; i < rgb.length; ++i) {
         // Alpha is masked off so pixels compare with 0xRRGGBB constants.
         rgb[i] &= 0xFFFFFF;
      }
      return rgb;
   }
}
