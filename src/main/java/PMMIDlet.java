/*
 * Hosts the game as a MIDlet: the first startApp builds the GameCanvas, shows it and starts the
 * game; later calls do nothing, and pauseApp passes the pause on to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class PMMIDlet extends MIDlet {

   private GameCanvas canvas;

   protected final void startApp() throws MIDletStateChangeException {
      // A resumed MIDlet gets startApp again, so this check keeps a second canvas and game from
      // starting.
      if(this.canvas != null) {
         return;
      }

      try {
         this.canvas = new GameCanvas();
      } catch (Exception ex) {
         throw new MIDletStateChangeException(ex.toString());
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.startGame(this);
   }

   protected final void pauseApp() {
      this.canvas.hideNotify();
   }

   protected final void destroyApp(boolean unconditional) {
   }

   public final void quit() {
      this.notifyDestroyed();
   }
}
