/**
 * Keeps the loading screen alive while files and sounds load.
 */
public final class Flusher {

   /**
    * Called from long loads so the loading screen keeps being redrawn between reads.
    */
   public static final void flush() {
      GameCanvas.drawLoading();
   }
}
