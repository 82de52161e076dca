/*
 * Starts the game as a MIDlet: the constructor records the instance that setVibration needs. The
 * first startApp builds the canvas, shows it and runs it on its own thread kept in
 * GameCanvas.thread, and destroyApp stops the sound.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
   static Main instance;
   static boolean keyListenerFailed;
   private GameCanvas canvas;

   public Main() {
      instance = this;
   }

   /**
    * Only the first call starts the game: later calls come back from pauseApp.
    */
   protected final void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         GameCanvas.thread = new Thread(this.canvas);
         GameCanvas.thread.start();
      }

   }

   protected final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      Sound.stop();
   }

   static InputStream openResource(String name) {
      return Main.class.getResourceAsStream(name);
   }

   static void setVibration(int millis) {
      try {
         // Any failure to vibrate is ignored.
         Display.getDisplay(instance).vibrate(millis);
      } catch (Exception ex) {
      }

   }
}
