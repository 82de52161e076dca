/*
 * Stand-in for the BlackBerry device API, which no registry serves: only the members the game
 * calls. It keeps the key listeners that register; nothing on a desktop host sends them keys.
 */
package net.rim.device.api.system;

import java.util.Vector;

public class Application {
   private static final Application application = new Application();
   private final Vector keyListeners = new Vector();

   public static Application getApplication() {
      return application;
   }

   public void addKeyListener(KeyListener listener) {
      this.keyListeners.addElement(listener);
   }
}
