import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM, once for all tests, and
 * acts as a user on it: keys held for a few frames, taps and drags in screen pixels.
 */
final class Host {
   static GameCanvas canvas;
   /** The states and screen ids seen while the game first started. */
   static final Set<Integer> startStates = new HashSet<Integer>();
   static final Set<Integer> startScreens = new HashSet<Integer>();
   static boolean progressSeen;

   interface Condition {
      boolean holds() throws Exception;
   }

   static synchronized GameCanvas start() throws Exception {
      if (canvas == null) {
         Headless.main(new String[]{"--resizableDevice", "360", "480", "--propertiesjad", System.getProperty("game.jad"), "--rms", "memory", "--appclassloader", "system", "Main"});
         watchStart(0);
         key(-6);
         watchStart(1);
         key(-7);
         waitFor(() -> canvas.currentScreen == get(canvas, "mainMenu"));
      }

      return canvas;
   }

   /**
    * Records what the start shows until the screen with the given id appears.
    */
   static void watchStart(int screenId) throws Exception {
      long end = System.currentTimeMillis() + 30000;

      while(System.currentTimeMillis() < end) {
         canvas = GameCanvas.instance;
         if (canvas != null) {
            startStates.add((int)GameCanvas.state);
            progressSeen |= (Boolean)get(GameCanvas.class, "progressVisible");
            Menu screen = canvas.currentScreen;
            if (screen != null) {
               startScreens.add(screen.id);
               if (screen.id == screenId && GameCanvas.state == 6) {
                  Thread.sleep(200);
                  return;
               }
            }
         }

         Thread.sleep(5);
      }

      throw new AssertionError("screen " + screenId + " never showed: " + startScreens + " " + startStates + " " + canvas.isShown());
   }

   static void waitFor(Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 10000;

      while(!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         Thread.sleep(10);
      }

   }

   static void frames(int count) throws Exception {
      Thread.sleep(60L * count);
   }

   /** Presses a key until the game loop has taken it (half a second at most), as a finger does. */
   static void key(int code) throws Exception {
      canvas.keyPressed(code);
      frames(2);
      for(int i = 0; i < 8 && (Boolean)get(canvas, "inputPending"); ++i) {
         frames(1);
      }

      canvas.keyReleased(code);
      frames(2);
   }

   static void keys(int code, int times) throws Exception {
      for(int i = 0; i < times; ++i) {
         key(code);
      }

   }

   /** Types a #CODE* sequence. */
   static void code(String digits) throws Exception {
      key(35);

      for(int i = 0; i < digits.length(); ++i) {
         key(digits.charAt(i));
      }

      key(42);
   }

   static void tap(int x, int y) throws Exception {
      canvas.pointerPressed(x, y);
      frames(2);
      canvas.pointerReleased(x, y);
      frames(4);
   }

   static void drag(int x, int y, int toX, int toY) throws Exception {
      canvas.pointerPressed(x, y);
      frames(1);

      for(int step = 1; step <= 4; ++step) {
         canvas.pointerDragged(x + (toX - x) * step / 4, y + (toY - y) * step / 4);
         frames(1);
      }

      canvas.pointerReleased(toX, toY);
      frames(3);
   }

   /** The main menu, reached as the user would from a menu screen. */
   static void mainMenu() throws Exception {
      Object main = get(canvas, "mainMenu");

      for(int i = 0; i < 4 && canvas.currentScreen != main; ++i) {
         key(-7);
      }

      if (canvas.currentScreen != main) {
         throw new AssertionError("not back on the main menu");
      }
   }

   /** Selects the main menu item with the given text id and activates it. */
   static void choose(int textId) throws Exception {
      Menu menu = canvas.currentScreen;

      for(int i = 0; i < menu.items.size(); ++i) {
         if (GameCanvas.strings[textId].equals(label((MenuItem)menu.items.elementAt(i)))) {
            int steps = i - menu.selected;
            keys(steps > 0 ? 56 : 50, Math.abs(steps));
            key(53);
            return;
         }
      }

      throw new AssertionError("no item " + textId);
   }

   /** The text lines of the screen shown, a dialog or a text panel. */
   static String[] panelLines() throws Exception {
      return (String[])get(canvas.currentScreen.items.elementAt(0), "lines");
   }

   static String label(MenuItem item) throws Exception {
      Object id = get(item, "textId");
      return (Integer)id >= 0 ? GameCanvas.strings[(Integer)id] : (String)get(item, "text");
   }

   static Object get(Object owner, String name) throws Exception {
      Class type = owner instanceof Class ? (Class)owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
   }

   static Object call(Object owner, String name) throws Exception {
      java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name);
      method.setAccessible(true);
      return method.invoke(owner);
   }

   static void set(Object owner, String name, Object value) throws Exception {
      Class type = owner instanceof Class ? (Class)owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner instanceof Class ? null : owner, value);
   }
}
