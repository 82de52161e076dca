/*
 * JUnit tests that drive the shared game canvas through its menus as a player would, by keys,
 * taps, drags and BlackBerry key events, and check the screens, options and stored records that
 * follow. One canvas is started once for the class and every test starts from the main menu. The
 * Host helpers send input and read private fields by reflection. Typed digit codes flip hidden
 * switches, so a test that types one types it again before it ends to leave the next test
 * unchanged.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order because the first test checks what the start in the class setup
 * recorded, and later tests rely on the settings and slots that earlier ones leave behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static GameCanvas canvas;

   @BeforeClass
   public static void start() throws Exception {
      canvas = Host.start();
   }

   @Before
   public void backToMainMenu() throws Exception {
      Host.mainMenu();
   }

   static boolean enabled(String button) throws Exception {
      // Reads the private button field from the canvas, then that button's enabled flag.
      return (Boolean)Host.get(Host.get(canvas, button), "enabled");
   }

   /** Makes the canvas read the display's size again, as the host does when it resizes. */
   static void measureAgain() throws Exception {
      // The private size fields of the MIDP Displayable are set to -1 on the canvas, so after a
      // display change the next size query reads the new display size rather than the cached one.
      for(String name : new String[]{"width", "height"}) {
         java.lang.reflect.Field field = javax.microedition.lcdui.Displayable.class.getDeclaredField(name);
         field.setAccessible(true);
         field.setInt(canvas, -1);
      }
   }

   /** Types a code where its digits move nothing: on the high scores. */
   static void code(String digits) throws Exception {
      // Option 22 opens the high scores, as the high scores test shows. Key -7 leaves it again.
      Host.choose(22);
      Host.code(digits);
      Host.key(-7);
   }

   @Test
   public void a_firstStartShowsSplashesLoadingPickerAndSoundQuestion() throws Exception {
      // The start must have passed through states 0, 2, 4 and 6 and shown start screens 0 and 1.
      // The first string reads English, so the language picked at first start is English.
      assertTrue(Host.startStates.toString(), Host.startStates.containsAll(java.util.Arrays.asList(0, 2, 4, 6)));
      assertTrue(Host.progressSeen);
      assertTrue(Host.startScreens.contains(0));
      assertTrue(Host.startScreens.contains(1));
      assertEquals("English", GameCanvas.strings[0]);
   }

   @Test
   public void b_aNewGameOverProgressAsksAndWipesIt() throws Exception {
      // One star in slot 0 counts as saved progress, which enables level select.
      canvas.writeSlot(0, 100, 1);
      assertTrue(enabled("levelSelectButton"));
      Host.choose(1);
      // The question is the wrapped string 108. Key -7 declines it and keeps the slot, and key -6
      // accepts it, wipes the slot and opens the level menu.
      assertArrayEquals(Text.wrap(GameCanvas.strings[108], 148, 0), Host.panelLines());
      Host.key(-7);
      assertNotNull(canvas.readSlot(0));
      Host.choose(1);
      Host.key(-6);
      assertSame(Host.get(canvas, "levelMenu"), canvas.currentScreen);
      assertNull(canvas.readSlot(0));
      assertFalse(enabled("levelSelectButton"));
   }

   @Test
   public void c_optionsChangeAtOnceAndAreStored() throws Exception {
      Host.choose(3);
      Host.key(54);
      assertTrue(GameCanvas.soundOn);
      assertEquals(25, Sound.getVolume());
      // Key 56 moves one row down and keys 54 and 53 change the selected option, so each change
      // takes effect before the menu is left.
      Host.key(56);
      Host.key(54);
      assertEquals(1, Sound.mode);
      Host.key(56);
      Host.key(53);
      assertFalse(GameCanvas.vibrationOn);
      Host.key(56);
      Host.key(54);
      assertEquals("Čeština", GameCanvas.strings[0]);
      Host.key(-7);
      // After the switch to Czech, the main menu's second item already shows string 1 in the new
      // language.
      assertEquals(GameCanvas.strings[1], Host.label((MenuItem)canvas.currentScreen.items.elementAt(1)));
      RecordStore store = RecordStore.openRecordStore("Common", false);
      // The four option bytes written to the Common store must match the options just set, so they
      // persist without an explicit save.
      assertArrayEquals(new byte[]{1, 25, 1, 0}, store.getRecord(1));
      store.closeRecordStore();
   }

   @Test
   public void d_helpAndAboutScrollByKeysAndDrags() throws Exception {
      Host.choose(4);
      assertEquals(3, canvas.currentScreen.id);
      Host.key(56);
      // Key 56 scrolls the help text up, so its top goes negative. A drag upward by 100 pixels
      // moves it further.
      int y = canvas.currentScreen.y;
      assertTrue(y < 0);
      Host.drag(100, 250, 100, 150);
      assertTrue(canvas.currentScreen.y < y);
      Host.key(-7);
      Host.choose(5);
      assertEquals(4, canvas.currentScreen.id);
      assertTrue(Host.panelLines()[0].endsWith("1.0.0"));
      assertFalse(String.join("|", Host.panelLines()).contains("STUDIO"));
      Host.key(-7);
      // Typing the code adds the studio text to the About panel, and typing it a second time
      // removes it again.
      code("28453");
      Host.choose(5);
      assertTrue(String.join("|", Host.panelLines()).contains("STUDIO"));
      Host.key(-7);
      code("28453");
   }

   @Test
   public void e_highScoresShowFiveRows() throws Exception {
      Host.choose(22);
      assertEquals(7, canvas.currentScreen.id);
      assertEquals(5, ((Vector)Host.get(canvas, "rankings")).size());
   }

   @Test
   public void f_levelInfoShowsTextsOnlyForThreeStarLevels() throws Exception {
      // Slot 0 has three stars and slot 1 has two, so only level 0's text can be shown.
      canvas.writeSlot(0, 100, 3);
      canvas.writeSlot(1, 100, 2);
      Host.choose(129);
      assertEquals(10, canvas.currentScreen.id);
      assertEquals(1, Host.get(canvas, "levelsUnlocked"));
      // Key 52 from level 0 wraps to the last of the 13 levels, 12. The two presses of key 54 go
      // 12 → 0 → 1.
      Host.key(52);
      assertEquals(12, Host.get(canvas, "selectedLevel"));
      Host.key(54);
      Host.key(54);
      assertEquals(1, Host.get(canvas, "selectedLevel"));
      // Taps sit three units above the top of the level area, which is the header image plus two
      // text lines. Like the other taps here, they are given at twice the layout's coordinates. A
      // tap at x 334 moves right, from 1 to 2. Two taps at x 10 go 2 → 1 → 0.
      int top = GameCanvas.images[1].getHeight() + Text.height(1) * 2;
      Host.tap(334, (top - 3) * 2);
      assertEquals(2, Host.get(canvas, "selectedLevel"));
      Host.tap(10, (top - 3) * 2);
      Host.tap(10, (top - 3) * 2);
      assertEquals(0, Host.get(canvas, "selectedLevel"));
      // Two frames let the panel lay out, so that level 0's three-star text is taller than the
      // panel and can scroll.
      Host.frames(2);
      assertTrue((Integer)Host.get(canvas, "maxScroll") > 0);
      Host.drag(100, 250, 100, 200);
      assertTrue((Integer)Host.get(canvas, "scrollOffset") > 0);
      Host.key(-7);
      code("874842");
      Host.choose(129);
      assertEquals(13, Host.get(canvas, "levelsUnlocked"));
      Host.key(-7);
      code("874842");
      Host.call(canvas, "clearSavedGame");
   }

   @Test
   public void g_levelSelectListsUnlockedLevelsAndTheNext() throws Exception {
      canvas.writeSlot(0, 150, 2);
      // The level menu lists the unlocked levels plus the next, so it has 2 entries, or 13 when
      // everything is unlocked. The code flips between the two counts.
      boolean unlocked = (Boolean)Host.get(GameCanvas.class, "unlockAll");
      Menu levels = (Menu)Host.get(canvas, "levelMenu");
      assertEquals(unlocked ? 13 : 2, levels.items.size());
      assertArrayEquals(new int[]{2, 150}, (int[])Host.get(levels.items.elementAt(0), "slot"));
      assertNull(Host.get(levels.items.elementAt(1), "slot"));
      code("865625");
      assertEquals(unlocked ? 2 : 13, levels.items.size());
      Host.choose(2);
      assertSame(levels, canvas.currentScreen);
   }

   @Test
   public void h_anInterruptionShowsItsMessageAndLandscapeAsksForUpright() throws Exception {
      // Hiding the canvas opens interruption screen 31, and key 53 goes back to the main menu.
      canvas.hideNotify();
      assertEquals(31, canvas.currentScreen.id);
      canvas.showNotify();
      Host.key(53);
      assertSame(Host.get(canvas, "mainMenu"), canvas.currentScreen);
      J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
      Rectangle portrait = display.getDisplayRectangle();
      // A landscape display of 480 by 360 must bring up screen 127 with the wrapped string 30. The
      // finally block restores portrait, so later tests do not run in landscape even when an
      // assertion fails.
      display.setDisplayRectangle(new Rectangle(0, 0, 480, 360));
      display.setDisplayPaintable(new Rectangle(0, 0, 480, 360));
      measureAgain();
      try {
         canvas.sizeChanged(480, 360);
         assertEquals(127, canvas.currentScreen.id);
         assertArrayEquals(Text.wrap(GameCanvas.strings[30], 164, 0), Host.panelLines());
      } finally {
         display.setDisplayRectangle(portrait);
         display.setDisplayPaintable(portrait);
         measureAgain();
      }

      // Back in portrait, the interruption screen shows again before the menu returns.
      canvas.sizeChanged(360, 480);
      assertEquals(31, canvas.currentScreen.id);
      Host.key(53);
      assertSame(Host.get(canvas, "mainMenu"), canvas.currentScreen);
   }

   @Test
   public void i_touchUsesTheKeypadTheSoftKeyStripTapsAndDrags() throws Exception {
      Menu main = canvas.currentScreen;
      int newGame = main.items.indexOf(Host.get(canvas, "playButton"));
      int selected = main.selected;
      // Press and release are separated by frames so the game loop sees the key held. This press
      // near the bottom of the screen moves the selection down one row, and an upward drag of 60
      // moves it back.
      canvas.pointerPressed(180, 460);
      Host.frames(2);
      canvas.pointerReleased(180, 460);
      Host.frames(2);
      assertEquals(selected + 1, main.selected);
      Host.drag(100, 200, 100, 140);
      assertEquals(selected, main.selected);
      int itemHeight = Text.lineHeight(1) + main.spacing;
      // Taps the middle of the New Game row: header image height plus 4, plus one item height per
      // earlier row, plus half a row, all doubled.
      Host.tap(180, 2 * (GameCanvas.images[1].getHeight() + 4 + newGame * itemHeight + itemHeight / 2));
      assertEquals(-1, canvas.currentScreen.id);
      canvas.pointerPressed(40, 330);
      Host.frames(2);
      canvas.pointerReleased(40, 330);
      Host.frames(2);
      assertSame(Host.get(canvas, "levelMenu"), canvas.currentScreen);
   }

   @Test
   public void j_blackBerryKeysReachTheMenus() throws Exception {
      Menu main = canvas.currentScreen;
      int selected = main.selected;
      // BlackBerry keycodes carry the key in the upper 16 bits. '8' moves the selection down and
      // escape is consumed. A plain 'a' is refused, so keyDown returns false.
      assertTrue(canvas.keyDown('8' << 16, 0));
      Host.frames(2);
      canvas.keyUp('8' << 16, 0);
      Host.frames(2);
      assertEquals(selected + 1, main.selected);
      assertTrue(canvas.keyDown(27 << 16, 0));
      Host.frames(2);
      canvas.keyUp(27 << 16, 0);
      Host.frames(2);
      assertFalse(canvas.keyDown('a' << 16, 0));
   }
}
