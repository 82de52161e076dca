/*
 * JUnit tests that play the real game through Host as a user would, with keys, taps, drags and
 * cheat codes. They read state by reflection and check it. One running game is shared, so each
 * test starts from the main menu through backToMenus, and saves, records and unlocks carry from
 * one test to the next. openLevel reaches a level from the menus, place cycles to a piece and taps
 * a board cell, and win replays a level's entry in solutions up to the winning popup.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes fix the run order, which matters because progress made by one test is seen
 * by the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   /** For each level: piece, x, y of each placement that wins it from its own data. */
   static final int[][] solutions = new int[][]{
      {2, 2, 0, 1, 0, 0, 1, 0, 1, 2, 5, 0, 1, 3, 0, 1, 3, 1},
      {7, 0, 0, 7, 3, 0},
      {11, 0, 0, 3, 0, 1, 11, 0, 2},
      {1, 0, 0, 1, 0, 1, 1, 3, 0},
      {5, 0, 0, 6, 3, 0, 1, 0, 2, 1, 2, 2},
      {11, 0, 0, 1, 4, 0, 1, 0, 1, 11, 2, 1},
      {7, 0, 0, 7, 2, 0, 4, 4, 0, 1, 0, 2, 1, 2, 2, 4, 5, 0},
      {12, 0, 0, 4, 1, 1, 2, 2, 2, 0, 3, 3},
      {0, 0, 0, 0, 1, 0, 0, 4, 0, 0, 2, 2, 7, 2, 0, 7, 4, 2},
      {8, 0, 0, 9, 4, 0, 1, 0, 2, 1, 2, 2, 1, 4, 2},
      {5, 0, 3, 6, 5, 3, 1, 0, 0, 1, 4, 0, 0, 0, 1, 0, 5, 1},
      {3, 0, 0, 3, 0, 1, 3, 0, 2, 3, 3, 0, 3, 3, 1, 3, 3, 2, 3, 0, 3, 3, 3, 3},
      {7, 0, 0, 7, 2, 0, 10, 0, 2, 4, 4, 0, 4, 5, 0, 7, 2, 2, 1, 4, 3, 1, 4, 4}};

   @BeforeClass
   public static void start() throws Exception {
      // The emulator and game start only once for the whole class.
      Host.start();
   }

   @Before
   public void backToMenus() throws Exception {
      // State 7 is a level in play. After the popup is dropped, the level is left through the
      // pause menu with the same keys h_ uses.
      if (GameCanvas.state == 7) {
         scene().message = null;
         Host.key(-6);
         Host.choose(28);
         Host.key(-6);
      }

      if (Host.canvas.currentScreen != Host.get(Host.canvas, "mainMenu")) {
         Host.mainMenu();
      }
   }

   static GameScene scene() throws Exception {
      return (GameScene)Host.get(Host.canvas, "scene");
   }

   /** Opens a level from the main menu through the level list, and closes its intro. */
   static GameScene openLevel(int level) throws Exception {
      // Once unlockAll is set, the code is not typed again.
      if (!(Boolean)Host.get(GameCanvas.class, "unlockAll")) {
         // Typed where its digits move nothing: the high scores.
         Host.choose(22);
         Host.code("865625");
         Host.key(-7);
      }

      // The level list sits under text id 2 while the level select button is enabled, under 1
      // otherwise. A screen with id -1 shown in between is passed with -6.
      Host.choose((Boolean)Host.get(Host.get(Host.canvas, "levelSelectButton"), "enabled") ? 2 : 1);
      if (Host.canvas.currentScreen.id == -1) {
         Host.key(-6);
      }

      assertSame(Host.get(Host.canvas, "levelMenu"), Host.canvas.currentScreen);
      int steps = level - Host.canvas.currentScreen.selected;
      // 56 ('8') moves down and 50 ('2') up; 53 ('5') opens the selected level.
      Host.keys(steps > 0 ? 56 : 50, Math.abs(steps));
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 7 && scene() != null && scene().message != null);
      // Each level's intro popup is string 160 + level.
      assertEquals(GameCanvas.strings[160 + level], scene().message);
      Host.key(53);
      assertNull(scene().message);
      return scene();
   }

   static boolean place(int piece, int x, int y) throws Exception {
      GameScene scene = scene();
      int current = (Integer)Host.get(scene, "piece");
      // Key 49 steps back one piece, wrapping over 13. From piece 1, reaching 12 takes
      // (1-12+13)%13 = 2 presses.
      for(int i = (current - piece + 13) % 13; i > 0; --i) {
         Host.canvas.keyPressed(49);
         Host.canvas.keyReleased(49);
      }

      int before = scene.placedCounts[piece];
      // Taps the cell's centre, 28 board pixels a cell plus 14. Screen pixels are twice the
      // game's, as the 56-pixel steps of the drag in b_ also show.
      Host.canvas.pointerPressed((Board.left + x * 28 + 14) * 2, (Board.top + y * 28 + 14) * 2);
      Host.canvas.pointerReleased((Board.left + x * 28 + 14) * 2, (Board.top + y * 28 + 14) * 2);
      // A placement counts as done only when that piece's placed count rises.
      return scene.placedCounts[piece] > before;
   }

   /** Plays a level's placements, closing each order's popup, up to the winning popup. */
   static void win(int level) throws Exception {
      int[] moves = solutions[level];

      for(int i = 0; i < moves.length; i += 3) {
         assertNull(scene().message);
         assertTrue("level " + level + " move " + i / 3, place(moves[i], moves[i + 1], moves[i + 2]));
         // Popups after each placement are closed, except after the last, so the winning popup
         // stays up.
         while(i + 3 < moves.length && scene().message != null) {
            Host.key(53);
         }
      }

      if (GameCanvas.strings[34].equals(scene().message)) {
         // An order that the placements before it already fulfil follows its popup.
         Host.key(53);
      }

      // A winning popup begins with string 32.
      assertTrue(level + ": " + scene().message, scene().message.startsWith(GameCanvas.strings[32]));
   }

   @Test
   public void a_levelSelectLoadsTheLevelWithItsIntro() throws Exception {
      GameScene scene = openLevel(0);
      assertEquals(32, scene.phase);
      assertEquals(6, GameScene.gridWidth);
      assertEquals(2, GameScene.gridHeight);
      assertFalse((Boolean)Host.get(GameCanvas.class, "progressVisible"));
   }

   @Test
   public void b_cursorMovesByKeysHeldKeysAndTouchAndPiecesChange() throws Exception {
      GameScene scene = openLevel(0);
      // One press of 54 ('6') moves right by one. Holding it for 12 frames repeats up to column 5,
      // the last of a 6-wide grid.
      Host.key(54);
      assertEquals(1, Host.get(scene, "cursorX"));
      Host.canvas.keyPressed(54);
      Host.frames(12);
      Host.canvas.keyReleased(54);
      assertEquals(5, Host.get(scene, "cursorX"));
      // The drag ends on cell 3,1 and its release places piece 0 there.
      Host.drag(40, 40, 40 + 3 * 56, 40 + 56);
      assertEquals(3, Host.get(scene, "cursorX"));
      assertEquals(1, Host.get(scene, "cursorY"));
      assertEquals(1, scene.placedCounts[0]);
      // 51 steps to the next piece and 49 back, wrapping 0 to 12; a tap at 30,300 steps back once
      // more.
      Host.key(51);
      assertEquals(1, Host.get(scene, "piece"));
      Host.key(49);
      Host.key(49);
      assertEquals(12, Host.get(scene, "piece"));
      Host.tap(30, 300);
      assertEquals(11, Host.get(scene, "piece"));
   }

   @Test
   public void c_aPieceFitsOnFreeCellsOfOnePlotOnly() throws Exception {
      GameScene scene = openLevel(0);
      // Piece 1 is refused at 2,0 and 5,0 but fits at 1,0, after which piece 0 no longer fits at
      // 2,0.
      assertFalse(place(1, 2, 0));
      assertFalse(place(1, 5, 0));
      assertTrue(place(1, 1, 0));
      assertFalse(place(0, 2, 0));
      assertEquals(20, scene.getScore());
      assertEquals(1, scene.unitCount);
      assertEquals(0, scene.units[0]);
   }

   @Test
   public void d_ordersComeInTurnWithPopupsCheckpointsAndDeliveries() throws Exception {
      GameScene scene = openLevel(3);
      // Two pieces of kind 1 fulfil level 3's first order. A popup follows, pausing is blocked,
      // stage advances and a checkpoint record with index 1 is written.
      assertTrue(place(1, 0, 0));
      assertTrue(place(1, 0, 1));
      assertEquals(GameCanvas.strings[34], scene.message);
      assertFalse(scene.canPause());
      assertEquals(1, scene.stage);
      assertEquals(0, scene.availableCounts[1]);
      assertEquals(2, scene.placedCounts[1]);
      Vector records = (Vector)Host.get(Host.canvas, "records");
      assertEquals(2, records.size());
      assertEquals(1, ((SaveEntry)records.elementAt(1)).index);
      // Near the right edge of the button as drawn: the popup's frame and panel offset it.
      int buttonRight = (GameScene.screenWidth - GameScene.panelWidth) / 2 + 3 + GameScene.centerX + GameCanvas.images[16].getWidth() / 2;
      // Taps 2 px inside the right edge, doubled into screen pixels.
      Host.tap(2 * (buttonRight - 2), scene.buttonY * 2);
      assertNull(scene.message);
      assertTrue(place(1, 3, 0));
      assertEquals(2, scene.stage);
   }

   @Test
   public void e_aWonLevelKeepsItsStarsAndScoreAndOffersTheNext() throws Exception {
      openLevel(0);
      win(0);
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 6);
      Menu levels = (Menu)Host.get(Host.canvas, "levelMenu");
      assertSame(levels, Host.canvas.currentScreen);
      assertEquals(1, levels.selected);
      // Slot 0 reads back {stars, score}; the level's menu entry shows the same score.
      assertArrayEquals(new int[]{3, 220}, Host.canvas.readSlot(0));
      assertEquals(220, ((int[])Host.get(levels.items.elementAt(0), "slot"))[1]);
      Host.mainMenu();
      Host.choose(129);
      assertEquals(1, Host.get(Host.canvas, "levelsUnlocked"));
      Host.mainMenu();
   }

   @Test
   public void f_noRoomForTheOrderLosesTheLevel() throws Exception {
      GameScene scene = openLevel(0);
      // Four pieces of kind 3 leave no room for the order, which brings up the losing popup
      // (string 33) and then screen 11.
      assertTrue(place(3, 0, 0));
      assertTrue(place(3, 0, 1));
      Host.key(53);
      assertTrue(place(3, 3, 0));
      assertTrue(place(3, 3, 1));
      assertEquals(GameCanvas.strings[33], scene.message);
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 6 && Host.canvas.currentScreen.id == 11);
      Host.mainMenu();
   }

   @Test
   public void g_theDemoEndsAfterASecondLevelAndWipesProgress() throws Exception {
      openLevel(1);
      win(1);
      Host.key(53);
      // After a second won level the demo shows screen 90, empties slot 0 and disables level
      // select.
      Host.waitFor(() -> GameCanvas.state == 6 && Host.canvas.currentScreen.id == 90);
      assertNull(Host.canvas.readSlot(0));
      assertFalse((Boolean)Host.get(Host.get(Host.canvas, "levelSelectButton"), "enabled"));
      Host.key(-7);
      assertSame(Host.get(Host.canvas, "mainMenu"), Host.canvas.currentScreen);
   }

   @Test
   public void h_thePauseMenuResumesLoadsRestartsAndLeaves() throws Exception {
      GameScene scene = openLevel(0);
      assertTrue(place(2, 2, 0));
      assertTrue(place(1, 0, 0));
      Host.key(53);
      assertTrue(place(1, 0, 1));
      // -6 opens the pause menu and 53 resumes. Choosing its second item reloads the checkpoint:
      // stage 1, one piece placed, score 40.
      Host.key(-6);
      assertSame(Host.canvas.pauseMenu, Host.canvas.currentScreen);
      Host.key(53);
      assertEquals(7, GameCanvas.state);
      Host.key(-6);
      Host.key(56);
      Host.key(53);
      assertEquals(7, GameCanvas.state);
      assertEquals(1, scene.stage);
      assertEquals(1, scene.placedCounts[1]);
      assertEquals(40, scene.getScore());
      Host.key(-6);
      Host.choose(3);
      assertSame(Host.get(Host.canvas, "optionsMenu"), Host.canvas.currentScreen);
      // The language option is disabled while a level is open.
      assertFalse((Boolean)Host.get(Host.get(Host.canvas, "languageOption"), "enabled"));
      Host.key(-7);
      assertSame(Host.canvas.pauseMenu, Host.canvas.currentScreen);
      Host.choose(4);
      assertEquals(3, Host.canvas.currentScreen.id);
      Host.key(-7);
      // Item 19 restarts the level after a -6 confirmation, back to stage 0 and score 0. Item 28
      // leaves it, dropping the scene and bringing back the header image.
      Host.choose(19);
      Host.key(-6);
      Host.waitFor(() -> GameCanvas.state == 7 && scene().message != null);
      assertEquals(0, scene().stage);
      assertEquals(0, scene().getScore());
      Host.key(53);
      Host.key(-6);
      Host.choose(28);
      Host.key(-6);
      assertSame(Host.get(Host.canvas, "mainMenu"), Host.canvas.currentScreen);
      assertNull(scene());
      assertNotNull(GameCanvas.images[1]);
   }

   @Test
   public void i_anInterruptionDuringPlayPausesAndShowsItsMessage() throws Exception {
      openLevel(0);
      // hideNotify puts up screen 31. After showNotify, 53 goes to the pause menu and a second 53
      // resumes play.
      Host.canvas.hideNotify();
      assertEquals(31, Host.canvas.currentScreen.id);
      Host.canvas.showNotify();
      Host.key(53);
      assertSame(Host.canvas.pauseMenu, Host.canvas.currentScreen);
      Host.key(53);
      assertEquals(7, GameCanvas.state);
   }

   @Test
   public void j_theWinCodeWinsTheLevel() throws Exception {
      GameScene scene = openLevel(0);
      // Code 946 brings up the winning popup at once; the level is then saved with at least one
      // star.
      Host.code("946");
      assertTrue(scene.message.startsWith(GameCanvas.strings[32]));
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 6);
      assertTrue(Host.canvas.readSlot(0)[0] > 0);
   }

   @Test
   public void k_everyLevelIsWonFromItsOwnData() throws Exception {
      // All 13 levels, each from the main menu.
      for(int level = 0; level < 13; ++level) {
         openLevel(level);
         win(level);
         Host.key(53);
         Host.waitFor(() -> GameCanvas.state == 6);
         Host.mainMenu();
      }
   }

   @Test
   public void l_theLastLevelsWinPutsTheTotalIntoTheHighScores() throws Exception {
      for(int level = 0; level < 12; ++level) {
         // Slots 0 to 11 get score 100 and one star each, so winning level 12 with 430 puts a
         // total of 1200 + 430 first in the rankings.
         Host.canvas.writeSlot(level, 100, 1);
      }

      openLevel(12);
      win(12);
      assertTrue(Host.canvas.newHighscore);
      Host.key(53);
      Host.waitFor(() -> GameCanvas.state == 6);
      assertEquals(1200 + 430, ((Vector)Host.get(Host.canvas, "rankings")).elementAt(0));
   }
}
