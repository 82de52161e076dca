/*
 * JUnit tests that leave the game by each way out: the buy question, the exit offer's two keys,
 * and the exit offer's own timeout. Each test then starts the MIDlet again on the same record
 * stores, as a launcher would. The emulator's log lines are collected to tell whether the store
 * address was requested. The settings test flips the settings in memory before the restart, so
 * values that match afterwards can only come from the stored record.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Common;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The ways out of the game, each followed by a later start of the MIDlet on the same record
 * stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {
   static final Vector messages = new Vector();

   @BeforeClass
   public static void start() throws Exception {
      Host.start();
      Logger.addAppender(new LoggerAppender() {
         public void append(LoggingEvent event) {
            // Every emulator log message is kept here, and each test clears the list first.
            messages.addElement(event.getMessage());
         }
      });
   }

   @Before
   public void backToMainMenu() throws Exception {
      Host.mainMenu();
      messages.removeAllElements();
   }

   static String storeAddress() {
      // The store address is an application property whose key ends in en-GB while the language is
      // English, and in cs-CZ otherwise.
      return Main.instance.getAppProperty("C2M-URL-" + (GameCanvas.strings[0].equals("English") ? "en-GB" : "cs-CZ"));
   }

   static boolean requested(String url) {
      for(int i = 0; i < messages.size(); ++i) {
         if (String.valueOf(messages.elementAt(i)).endsWith(url)) {
            return true;
         }
      }

      return false;
   }

   /** Waits for the game to end, then starts the MIDlet again as the host's launcher does. */
   static void ended() throws Exception {
      Thread game = GameCanvas.thread;
      // The game thread gets ten seconds to finish after the exit.
      game.join(10000);
      assertFalse(game.isAlive());
      GameCanvas old = Host.canvas;
      // A phone launches the MIDlet afresh; here its classes stay loaded, so the state the canvas
      // starts in is set back to its initial value.
      GameCanvas.state = -1;
      Common host = (Common)Host.get(Common.class, "instance");
      host.initMIDlet(true);
      Host.waitFor(() -> GameCanvas.instance != old);
      Host.startScreens.clear();
      // Unlike the first start, a later start shows no start screen 0. Key -7 then leaves the
      // remaining start screen.
      Host.watchStart(1);
      assertFalse(Host.startScreens.contains(0));
      Host.key(-7);
   }

   /** Opens the exit offer through the exit item and its confirmation. */
   static void exitOffer() throws Exception {
      Host.choose(6);
      // The exit item first asks with string 14. Key -6 confirms it and opens offer screen 91.
      assertArrayEquals(Text.wrap(GameCanvas.strings[14], 148, 0), Host.panelLines());
      Host.key(-6);
      assertEquals(91, Host.canvas.currentScreen.id);
   }

   @Test
   public void a_buyAsksThenOpensTheStoreAndALaterStartKeepsTheSettings() throws Exception {
      byte language = (Byte)Host.get(GameCanvas.class, "languageIndex");
      int volume = Sound.getVolume();
      byte mode = Sound.mode;
      boolean vibration = GameCanvas.vibrationOn;
      Host.choose(194);
      assertArrayEquals(Text.wrap(GameCanvas.strings[196], 148, 0), Host.panelLines());
      Host.key(-6);
      assertTrue(messages.toString(), requested(storeAddress()));
      // Each setting is flipped in memory after the store was opened. A restart that still shows
      // the old values must therefore have read them from the stored record.
      Host.set(GameCanvas.class, "languageIndex", (byte)(1 - language));
      Sound.setVolume(volume + 25);
      Sound.mode = (byte)(1 - mode);
      GameCanvas.vibrationOn = !vibration;
      ended();
      assertEquals(language, Host.get(GameCanvas.class, "languageIndex"));
      assertEquals(volume, Sound.getVolume());
      assertEquals(mode, Sound.mode);
      assertEquals(vibration, GameCanvas.vibrationOn);
   }

   @Test
   public void b_theExitOfferQuits() throws Exception {
      exitOffer();
      Host.key(-7);
      assertFalse(requested(storeAddress()));
      ended();
   }

   @Test
   public void c_theExitOfferOpensTheStore() throws Exception {
      exitOffer();
      Host.key(-6);
      assertTrue(requested(storeAddress()));
      ended();
   }

   @Test
   public void d_theExitOfferClosesByItselfAfterFiveSeconds() throws Exception {
      exitOffer();
      // At four seconds the game must still be running. Three more seconds give the five-second
      // timeout room to end it.
      Thread.sleep(4000);
      assertTrue(GameCanvas.thread.isAlive());
      GameCanvas.thread.join(3000);
      assertFalse(GameCanvas.thread.isAlive());
      assertFalse(requested(storeAddress()));
      ended();
   }
}
