/*
 * Tests of the single rules beneath the menu and game flows: menu selection and targets, option
 * values, panel clamping, text wrapping, saved entries, level slots, order checks, plot bonuses
 * and stars. Each test goes back to the menus through GameTest first, because several tests open
 * levels. Private members are reached by reflection, and the tests that write slots clear the
 * saved game when they finish.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: menu navigation and targets, options' values, text wrapping,
 * the stores and the game's orders, bonus and stars.
 */
public class RuleTest {
   static GameCanvas canvas;

   @BeforeClass
   public static void start() throws Exception {
      canvas = Host.start();
   }

   @Before
   public void backToMainMenu() throws Exception {
      new GameTest().backToMenus();
   }

   /**
    * Calls a private static method of GameCanvas by its exact parameter types.
    */
   static Object callStatic(String name, Class[] types, Object[] values) throws Exception {
      Method method = GameCanvas.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(null, values);
   }

   @Test
   public void menusSkipDisabledItemsAndTheLeftButtonStandsForTheSelectedItem() throws Exception {
      Menu main = (Menu)Host.get(canvas, "mainMenu");
      Menu menu = new Menu(0, 0, 180, 180, 1);
      MenuItem text = new MenuItem((byte)2, new String[]{"a"});
      MenuItem disabled = new MenuItem((byte)0, 1);
      MenuItem first = new MenuItem((byte)0, 2);
      MenuItem option = new MenuItem((byte)4, new String[]{"x", "y", "z"});
      disabled.setEnabled(false);
      first.target = main;
      menu.add(text);
      menu.add(disabled);
      menu.add(first);
      menu.add(option);
      menu.listener = canvas;
      menu.id = 55;
      menu.leftButton = new MenuItem((byte)-1, (String)null);
      menu.layout();
      // Item 0 is text and item 1 is disabled, so layout selects item 2. Moving up from there
      // stays at 2. Two moves down stop at the last item, 3.
      assertEquals(2, menu.selected);
      menu.moveSelection(true);
      assertEquals(2, menu.selected);
      menu.moveSelection(false);
      menu.moveSelection(false);
      assertEquals(3, menu.selected);
      // Keys 64 and 128 step the selected option's value. Key 16 and the left button then act,
      // with no target of its own, as the selected item, whose target is the main menu. Once the
      // left button has a target, that target wins.
      menu.handleKey(0, 64);
      assertEquals(2, option.value);
      menu.handleKey(0, 128);
      menu.handleKey(0, 128);
      assertEquals(1, option.value);
      menu.handleKey(0, 16);
      canvas.currentScreen = menu;
      menu.handleKey(2, 0);
      assertSame(main, canvas.currentScreen);
      menu.leftButton.target = menu;
      menu.handleKey(2, 0);
      assertSame(menu, canvas.currentScreen);
      canvas.currentScreen = main;
   }

   @Test
   public void aDraggedPanelStaysWithinItsText() throws Exception {
      Menu panel = new Menu(0, 0, 180, 180, -1);
      panel.addText((byte)2, Text.wrap(GameCanvas.strings[133], 148, 0));
      panel.layout();
      panel.y = 50;
      // Clamping keeps the panel's top at 0 or below. The lowest position leaves the text's end
      // 163 - 4 above the top.
      panel.clampPosition();
      assertEquals(0, panel.y);
      panel.y = -10000;
      panel.clampPosition();
      assertEquals(163 - 4 - panel.contentHeight, panel.y);
   }

   @Test
   public void textWrapsAtWordsAndBars() throws Exception {
      String word = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
      // A bar forces a line break and a word wider than 60 stays whole on its own line, so only
      // the last line may exceed the width. "|a" gives an empty line, then "a".
      String[] lines = Text.wrap("one two three four five six seven|eight " + word, 60, 0);
      Font font = Font.getFont(0, 0, 8);

      for(int i = 0; i < lines.length - 1; ++i) {
         assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
      }

      assertEquals("eight", lines[lines.length - 2]);
      assertEquals(word, lines[lines.length - 1]);
      assertArrayEquals(new String[]{"", "a"}, Text.wrap("|a", 60, 0));
      assertTrue(Text.lineHeight(1) > Text.height(1) - 1);
   }

   @Test
   public void savedEntriesReplaceLaterOnesAndDropATruncatedTail() throws Exception {
      Vector records = (Vector)Host.get(canvas, "records");
      // Saving entry 1 again replaces it and drops entry 2 after it, leaving 2 entries. Saving a
      // new kind replaces them all. A stored record whose tail is cut short loads back as one
      // entry.
      canvas.saveEntry(4, 0, new byte[]{1});
      canvas.saveEntry(4, 1, new byte[]{2});
      canvas.saveEntry(4, 2, new byte[]{3});
      canvas.saveEntry(4, 1, new byte[]{9});
      assertEquals(2, records.size());
      assertEquals(9, ((SaveEntry)records.elementAt(1)).data[0]);
      canvas.saveEntry(5, 0, new byte[]{7});
      assertEquals(1, records.size());
      callStatic("saveRecord", new Class[]{int.class, byte[].class}, new Object[]{2, new byte[]{5, 0, 0, 1, 7, 5, 1, 0, 4, 1}});
      Host.call(canvas, "loadRecords");
      assertEquals(1, records.size());
   }

   @Test
   public void slotsKeepStarsAndScoresAndTellAFirstThreeStarResult() throws Exception {
      Host.call(canvas, "clearSavedGame");
      assertNull(canvas.readSlot(0));
      // writeSlot returns true only for a slot's first three-star result. Slot 0 keeps 95 after
      // 90, and slot 1 adds 10, so the total is 105.
      assertFalse(canvas.writeSlot(0, 50, 2));
      assertArrayEquals(new int[]{2, 50}, canvas.readSlot(0));
      assertNull(canvas.readSlot(2));
      assertTrue(canvas.writeSlot(0, 90, 3));
      assertFalse(canvas.writeSlot(0, 95, 3));
      assertTrue(canvas.writeSlot(1, 10, 3));
      assertEquals(105, canvas.totalScore());
      Host.call(canvas, "clearSavedGame");
   }

   @Test
   public void ordersCheckTheirKindPiecesAndThresholds() throws Exception {
      GameScene scene = GameTest.openLevel(0);
      Order order = new Order();
      order.kind = 1;
      order.items = new byte[]{13, 2};
      order.minStage = order.minScore = order.minLevel = -1;
      // The order needs pieces first. After two placements, kind 1 and kind 0 pass and kind 3
      // fails. Lowering the available count of the first piece to 1 makes kind 0 fail. Kind 2 then
      // checks the stage, score, level and per-level thresholds one by one, each just above the
      // reached value first.
      assertFalse(canvas.canFulfil(order));
      assertTrue(GameTest.place(0, 0, 0));
      assertTrue(GameTest.place(0, 1, 0));
      assertTrue(canvas.canFulfil(order));
      order.kind = 3;
      assertFalse(canvas.canFulfil(order));
      order.kind = 0;
      assertTrue(canvas.canFulfil(order));
      scene.availableCounts[0] = 1;
      assertFalse(canvas.canFulfil(order));
      order.kind = 2;
      order.minStage = 2;
      assertFalse(canvas.canFulfil(order));
      order.minStage = 1;
      order.minScore = 21;
      assertFalse(canvas.canFulfil(order));
      order.minScore = 20;
      order.minLevel = 3;
      assertFalse(canvas.canFulfil(order));
      order.minLevel = 2;
      order.levelRequirements = new byte[]{1, 1};
      assertFalse(canvas.canFulfil(order));
      order.levelRequirements = new byte[]{0, 2};
      assertTrue(canvas.canFulfil(order));
   }

   @Test
   public void aFullPlotEarnsItsBonus() throws Exception {
      GameScene scene = GameTest.openLevel(1);
      // The first placement leaves the plot open. The second fills it, so region 0 turns to 1 and
      // the score is two 20s plus the 50 bonus, 90.
      assertTrue(GameTest.place(1, 0, 0));
      assertEquals(0, scene.regionStates[0]);
      assertTrue(GameTest.place(1, 0, 1));
      assertEquals(1, scene.regionStates[0]);
      assertEquals(20 + 20 + 50, scene.getScore());
   }

   @Test
   public void starsFollowTheLevelsThresholdsAndOnlyABetterResultIsKept() throws Exception {
      Host.call(canvas, "clearSavedGame");
      GameScene scene = GameTest.openLevel(0);
      // The typed code and key 53 end the level, and state 6 marks that the result was saved. An
      // empty run stores one star and 0 points, two placements store 2 stars and 110, and a later
      // empty run does not lower them.
      Host.code("946");
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 6);
      assertArrayEquals(new int[]{1, 0}, canvas.readSlot(0));
      Host.mainMenu();
      scene = GameTest.openLevel(0);
      assertTrue(GameTest.place(3, 0, 0));
      assertTrue(GameTest.place(3, 0, 1));
      Host.key(53);
      Host.code("946");
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 6);
      assertArrayEquals(new int[]{2, 110}, canvas.readSlot(0));
      Host.mainMenu();
      GameTest.openLevel(0);
      Host.code("946");
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 6);
      assertArrayEquals(new int[]{2, 110}, canvas.readSlot(0));
      Host.call(canvas, "clearSavedGame");
   }
}
