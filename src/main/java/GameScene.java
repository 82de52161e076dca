/*
 * Runs one level. load unpacks the level's bytes from GameData into the board, spots, star
 * thresholds and orders, while key and pointer handlers move a cursor over 28 px cells and pick
 * one of 13 pieces. place puts the piece on free cells of a single plot and adds its value, plus a
 * bonus when the plot fills, to the score. check then tries the current order and saves a
 * checkpoint after each one fulfilled, which loadSave can restore. Results appear in a popup whose
 * afterPopup code decides what closing it does, and update turns a leaving code into
 * GameCanvas.endGame on the next tick.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen. A level is a board of plots; the player places the 13 pieces on free cells of
 * one plot at a time to fulfil the level's orders one after another.
 */
public final class GameScene {
   /**
    * Taken from GameCanvas.graphics at each draw; Board.render draws through it as well.
    */
   static Graphics graphics;
   static int screenWidth;
   static int centerX;
   static int centerY;
   static int panelWidth;
   /**
    * gridWidth comes from the screen width and gridHeight from the loaded level's tile count.
    */
   static int gridWidth;
   static int gridHeight;
   static byte[][] shapes;
   static String[] cachedLines;
   static int cachedLinesKey;
   /**
    * The score a plot earns when its last cell is covered.
    */
   private static final int plotBonus = 50;
   /**
    * Top of the strip under the board that holds the piece selector and the score; touches below
    * it with x/2 under 60 act as the selector arrows.
    */
   private static final int selectorY = 143;
   private GameCanvas canvas;
   /**
    * 336 while the level's intro popup is open; closePopup turns it into 32, the value loadSave
    * also sets.
    */
   int phase;
   String message;
   int buttonX;
   int buttonY;
   byte hintPiece = -1;
   Board board;
   Spot[] spots;
   short[][] regions;
   /**
    * Per plot: place sets 1 once all of the plot's cells are covered.
    */
   byte[] regionStates;
   byte[] availableCounts;
   byte[] placedCounts;
   Piece[] pieces;
   int[] pieceValues;
   /**
    * Index of the order being worked on; it equals orders.length once the level is won.
    */
   int stage;
   /**
    * Plots in the order they first received a piece, with unitCount entries in use; unitLevels
    * counts pieces per plot. A plot enters units at most once, so one slot per spot is enough.
    */
   byte[] units;
   int unitCount;
   byte[] unitLevels;
   private Order[] orders;
   private int music;
   private int twoStars;
   private int threeStars;
   private int score;
   private int cursorX;
   private int cursorY;
   private int piece;
   private int heldAction;
   private int heldTicks;
   private boolean touching;
   /**
    * What closing the popup does: 1 checks the next order, 2 leaves the level won, 3 lost.
    */
   private int afterPopup;
   private int leaving;

   GameScene(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * The centre and the menus' bar width follow the screen; the board has one column a 28 px.
    */
   static void setScreenSize(int width, int height) {
      screenWidth = width;
      centerX = width / 2;
      centerY = height / 2;
      panelWidth = width - 6;
      // A 180 px wide screen gives 6 columns.
      gridWidth = width / 28;
   }

   /**
    * A 3 px frame that fills its inside, lighter when highlighted.
    */
   static void drawFrame(int x, int y, int width, int height, boolean highlighted) {
      graphics.setColor(17014);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(highlighted ? 10007760 : 7902901);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
   }

   static void fillPanel(int x, int y, int width, int height) {
      graphics.setColor(10007760);
      graphics.fillRect(x, y, width, height);
   }

   static void fillBar(int x, int y, int width, int height, int colour) {
      graphics.setColor(colour);
      graphics.fillRect(x, y, width, height);
   }

   static void resetTranslate() {
      // Translating by the negated current offsets puts the origin back at the screen corner,
      // however many translations were stacked.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
   }

   /**
    * Loads level GameCanvas.currentLevel: its layout, music, star thresholds and orders.
    */
   final void load(int width, int height) {
      setScreenSize(width, height);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameData.levels[GameCanvas.currentLevel]));
      LevelLayout layout = GameCanvas.readLevelLayout(in, new LevelLayout());
      // Tile count over column count: a 6-column level with 30 tiles has 5 rows, so the layout has
      // to match this screen's column count.
      gridHeight = layout.tiles.length / gridWidth;

      // A read failure is swallowed; fields not read yet keep their earlier values.
      try {
         this.music = in.readByte();
         this.twoStars = in.readInt();
         this.threeStars = in.readInt();
         this.orders = new Order[in.readByte()];

         for(int i = 0; i < this.orders.length; ++i) {
            Order order = this.orders[i] = new Order();
            order.kind = in.readByte();
            order.minStage = in.readByte();
            order.minScore = in.readInt();
            order.minLevel = in.readByte();
            order.items = new byte[in.readByte()];
            in.readFully(order.items);
            order.levelRequirements = new byte[in.readByte()];
            in.readFully(order.levelRequirements);
         }
      } catch (Exception ex) {
      }

      // One spot per plot from the layout's x, y byte pairs, also published as Spot.all.
      Spot.all = this.spots = new Spot[layout.objects.length / 2];

      for(int i = 0; i < this.spots.length; ++i) {
         this.spots[i] = new Spot();
         // The mask reads the bytes unsigned: a spot in column 5 sits at 5 × 28 + 14 = 154, which
         // a byte holds as -102.
         this.spots[i].x = layout.objects[i * 2] & 255;
         this.spots[i].y = layout.objects[i * 2 + 1] & 255;
      }

      this.pieces = new Piece[13];

      for(int i = 0; i < 13; ++i) {
         this.pieces[i] = new Piece();
      }

      this.pieceValues = GameData.pieceValues;
      this.board = new Board(this, layout.tiles);
      this.canvas.buildRegions();
      // The units table is sized one slot per spot.
      this.units = new byte[this.spots.length];
      this.unitLevels = new byte[this.spots.length];
      this.unitCount = 0;
      this.stage = 0;
      this.score = 0;
      this.cursorX = layout.startX;
      this.cursorY = layout.startY;
      this.piece = 0;
      this.heldAction = 0;
      this.leaving = 0;
      // A stage-0 checkpoint is saved straight away, before any piece is placed.
      this.canvas.saveEntry(GameCanvas.currentLevel, 0, this.checkpoint());
      // The intro popup uses string 160 plus the level index, and closing it triggers nothing
      // further.
      this.show(GameCanvas.strings[160 + GameCanvas.currentLevel], 0);
      this.phase = 336;
      GameCanvas.setProgress(-1);
   }

   /**
    * Serialises what loadSave restores, in the same order: cover columns, the five count and state
    * arrays, then score and unit count. The stage travels separately as the save entry's index.
    */
   private byte[] checkpoint() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      GameCanvas.writeRows(out, this.board.cover);
      GameCanvas.writeRows(out, new byte[][]{this.availableCounts, this.placedCounts, this.regionStates, this.units, this.unitLevels});
      GameCanvas.writeInts(out, new int[]{this.score, this.unitCount});
      return bytes.toByteArray();
   }

   /**
    * Restores the newest checkpoint of this level from the saved entries.
    */
   final void loadSave(Vector records) {
      // Walks from the end so the newest entry for this level wins; it returns after the first
      // match, and a failed read is swallowed without trying an older entry.
      for(int i = records.size() - 1; i >= 0; --i) {
         SaveEntry entry = (SaveEntry)records.elementAt(i);
         if (entry.type == GameCanvas.currentLevel) {
            try {
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry.data));

               // cover is read column by column, matching the gridWidth column arrays checkpoint
               // wrote.
               for(int x = 0; x < gridWidth; ++x) {
                  in.readFully(this.board.cover[x]);
               }

               in.readFully(this.availableCounts);
               in.readFully(this.placedCounts);
               in.readFully(this.regionStates);
               in.readFully(this.units);
               in.readFully(this.unitLevels);
               int[] values = GameCanvas.readInts(in, new int[2]);
               this.score = values[0];
               this.unitCount = values[1];
               this.stage = entry.index;
               this.message = null;
               // Drops any intro popup and forces a full redraw of the board's surround.
               this.phase = 32;
               this.board.reset();
            } catch (Exception ex) {
            }

            return;
         }
      }

   }

   final void restart(boolean withMusic) {
      // Reloads the current level from scratch; with music it plays the level's track, or track 2
      // when the level names none.
      this.load(screenWidth, screenWidth);
      if (withMusic) {
         Sound.play(this.getMusic(2), 1);
      }

   }

   /**
    * Leaves the level: the menus get their header image back, and the level's data is let go.
    */
   final void finish(boolean restoreMenus, boolean dropLevel) {
      if (restoreMenus) {
         this.canvas.ensureHeaderImage();
      }

      // Dropping also clears Spot.all, so no static keeps the level's spots after leaving.
      if (dropLevel) {
         this.board = null;
         this.orders = null;
         this.message = null;
         Spot.all = null;
      }

   }

   /**
    * The level's music track, or the given one when the level names none.
    */
   final int getMusic(int fallback) {
      // load reads the track as a signed byte, so a stored value of 128 or more also counts as
      // none.
      return this.music < 0 ? fallback : this.music;
   }

   final int getScore() {
      return this.score;
   }

   final boolean canPause() {
      return this.message == null;
   }

   final void applyCheat() {
      // Moving stage to the end makes check return early, so only the win popup follows.
      this.stage = this.orders.length;
      this.win();
   }

   private void show(String text, int next) {
      this.message = text;
      this.afterPopup = next;
   }

   private void closePopup() {
      this.message = null;
      this.board.reset();
      // Only the intro phase 336 changes; other phases stay as they are.
      if (this.phase == 336) {
         this.phase = 32;
      }

      // Code 1 tries the next order at once, so several ready orders can be fulfilled in a row,
      // each with its own popup.
      if (this.afterPopup == 1) {
         this.check();
      } else if (this.afterPopup > 1) {
         // The game loop leaves the level in update().
         this.leaving = this.afterPopup;
      }

   }

   final void update() {
      // Code 2 ends the game won and 3 lost; the code is cleared first so endGame runs once.
      if (this.leaving != 0) {
         boolean won = this.leaving == 2;
         this.leaving = 0;
         this.canvas.endGame(won, !won);
         return;
      }

      // A held direction repeats after 4 frames, every other frame.
      if (this.heldAction != 0 && this.message == null && ++this.heldTicks > 4 && (this.heldTicks & 1) == 0) {
         // heldTicks is reset to 0 on each press, so the first repeat comes on the 6th update and
         // then on every second one (8, 10, ...). Ticks don't advance while a popup is open.
         this.move(this.heldAction);
      }

   }

   private void move(int action) {
      // 16 and 32 step up and down a row, 64 and 128 left and right a column, each clamped to the
      // board; other values do nothing.
      if (action == 16 && this.cursorY > 0) {
         --this.cursorY;
      } else if (action == 32 && this.cursorY < gridHeight - 1) {
         ++this.cursorY;
      } else if (action == 64 && this.cursorX > 0) {
         --this.cursorX;
      } else if (action == 128 && this.cursorX < gridWidth - 1) {
         ++this.cursorX;
      }

   }

   final void onKeyPressed(int keyCode, int action) {
      if (this.message != null) {
         // While a popup is open only these keys act, and each of them closes it.
         if (action == 8 || keyCode == 8192 || keyCode == 2) {
            this.closePopup();
         }
      } else if (action != 16 && action != 32 && action != 64 && action != 128) {
         if (action == 8 || keyCode == 8192) {
            this.place();
         } else if (keyCode == 512) {
            // Adding 12 modulo 13 steps back one piece, wrapping 0 to 12.
            this.piece = (this.piece + 12) % 13;
         } else if (keyCode == 2048) {
            // The piece that the current order misses alone comes next.
            this.piece = this.hintPiece != -1 && this.hintPiece != this.piece ? this.hintPiece : (this.piece + 1) % 13;
         }
      } else {
         // A direction moves once now and then repeats from update for as long as it is held.
         this.move(action);
         this.heldAction = action;
         this.heldTicks = 0;
      }

   }

   final void onKeyReleased(int keyCode, int action) {
      this.releaseAction(action);
   }

   final void releaseAction(int action) {
      // Releasing any other key leaves the current repeat running.
      if (action == this.heldAction) {
         this.heldAction = 0;
      }

   }

   /**
    * Puts the cursor on the touched cell; true when the point is on the board.
    */
   private boolean touch(int x, int y) {
      // Pointer coordinates are halved to board pixels before finding the cell.
      int cellX = (x / 2 - Board.left) / 28;
      int cellY = (y / 2 - Board.top) / 28;
      // The x/2 >= left test is needed because integer division rounds toward zero: x/2 = 3 gives
      // (3 - 6) / 28 = 0, which would otherwise select column 0.
      if (x / 2 >= Board.left && y / 2 >= Board.top && cellX < gridWidth && cellY < gridHeight) {
         this.cursorX = cellX;
         this.cursorY = cellY;
         return true;
      }

      return false;
   }

   final void onPointerPressed(int x, int y) {
      if (this.message == null) {
         this.touching = this.touch(x, y);
         // Off the board in the selector strip, x/2 below 24 acts as the previous-piece key and 24
         // to 59 as the next-piece key, over the arrows drawn at x 8 and 40.
         if (!this.touching && y / 2 >= selectorY && x / 2 < 60) {
            this.onKeyPressed(x / 2 < 24 ? 512 : 2048, 0);
         }
      }
   }

   final void onPointerDragged(int x, int y) {
      if (this.touching) {
         this.touch(x, y);
      }

   }

   final void onPointerReleased(int x, int y) {
      if (this.message != null) {
         int width = GameCanvas.images[16].getWidth();
         int height = GameCanvas.images[16].getHeight();
         // The popup closes only on a release over its button: image 16's box centred on buttonX,
         // buttonY with 1 px of slack on each side.
         if (GameCanvas.inRect(x / 2, y / 2, this.buttonX - width / 2 - 1, this.buttonY - height / 2 - 1, width + 2, height + 2)) {
            this.closePopup();
         }
      } else if (this.touching && this.touch(x, y)) {
         this.place();
      }

      this.touching = false;
   }

   /**
    * Places the current piece by its first cell at the cursor, when all its cells fall on free
    * cells of one plot.
    */
   private boolean place() {
      byte[] shape = shapes[this.piece];
      Piece info = this.pieces[this.piece];
      // -2 means no cell has been checked yet; after that it holds the plot of the cells seen so
      // far.
      int region = -2;

      for(int cell = 0; cell < 16; ++cell) {
         if (shape[cell] == 1) {
            // Each cell is offset by the piece's firstX, firstY, so that cell lands on the cursor.
            int x = this.cursorX + cell % 4 - info.firstX;
            int y = this.cursorY + cell / 4 - info.firstY;
            int plot = this.board.regionAt(x, y);
            // regionAt gives -1 off the board, which short-circuits before cover is indexed out of
            // range. Nothing is written until every cell passes, so a rejected piece leaves the
            // board unchanged.
            if (plot == -1 || this.board.cover[x][y] != -1 || region != -2 && plot != region) {
               if (GameCanvas.vibrationOn) {
                  Main.setVibration(200);
               }

               return false;
            }

            region = plot;
         }
      }

      for(int cell = 0; cell < 16; ++cell) {
         if (shape[cell] == 1) {
            this.board.cover[this.cursorX + cell % 4 - info.firstX][this.cursorY + cell / 4 - info.firstY] = (byte)this.piece;
         }
      }

      // Both the placed and the available counts grow; deliver later takes only from the available
      // counts.
      ++this.placedCounts[this.piece];
      ++this.availableCounts[this.piece];
      this.score += this.pieceValues[this.piece];
      // A plot joins units the first time it receives a piece.
      if (this.unitLevels[region] == 0) {
         this.units[this.unitCount++] = (byte)region;
      }

      ++this.unitLevels[region];
      // Covering a plot's last cell marks it done and adds the 50-point bonus; a full plot accepts
      // no more pieces, so this happens once per plot.
      if (this.freeCells(region) == 0) {
         this.regionStates[region] = 1;
         this.score += plotBonus;
      }

      Sound.play(3, 1);
      // Every successful placement is followed by an order check.
      this.check();
      return true;
   }

   private int freeCells(int plot) {
      int free = 0;

      // regions[plot] lists the plot's cells as row-major indexes, split back into x and y by
      // gridWidth.
      for(int i = 0; i < this.regions[plot].length; ++i) {
         int cell = this.regions[plot][i];
         if (this.board.cover[cell % gridWidth][cell / gridWidth] == -1) {
            ++free;
         }
      }

      return free;
   }

   /**
    * Fulfils the current order when it can; with no free cell left in any plot, the level is lost.
    */
   private void check() {
      // Nothing to check once every order is done or the orders were dropped.
      if (this.orders == null || this.stage >= this.orders.length) {
         return;
      }

      Order order = this.orders[this.stage];
      if (this.canvas.canFulfil(order)) {
         // Only kind 0 orders consume pieces; other kinds only have to be met.
         if (order.kind == 0) {
            this.deliver(order);
         }

         ++this.stage;
         // A checkpoint is saved under the new stage after each fulfilled order.
         this.canvas.saveEntry(GameCanvas.currentLevel, this.stage, this.checkpoint());
         if (this.stage == this.orders.length) {
            this.win();
         } else {
            Sound.play(4, 1);
            this.show(GameCanvas.strings[34], 1);
         }

         return;
      }

      // The order can't be met yet: the level is lost, with popup code 3, only when no plot has a
      // free cell left.
      for(int plot = 0; plot < this.regions.length; ++plot) {
         if (this.freeCells(plot) > 0) {
            return;
         }
      }

      this.show(GameCanvas.strings[33], 3);
   }

   /**
    * A delivery takes its pieces out of the available counts; any-piece ids take the lowest
    * pieces first.
    */
   private void deliver(Order order) {
      for(int i = 0; i < order.items.length; i += 2) {
         int needed = order.items[i + 1];
         // Example: items {13, 3} with available counts 1, 0 and 5 for pieces 0 to 2 take 1 of
         // piece 0, none of piece 1 and 2 of piece 2.
         for(int p = order.items[i] < 13 ? order.items[i] : 0; needed > 0 && p < 13; ++p) {
            int taken = Math.min(needed, this.availableCounts[p]);
            this.availableCounts[p] = (byte)(this.availableCounts[p] - taken);
            needed -= taken;
            if (order.items[i] < 13) {
               break;
            }
         }
      }

   }

   private void win() {
      // With thresholds 300 and 500, a score of 420 earns 2 stars; any score below twoStars still
      // earns 1.
      int stars = this.score >= this.threeStars ? 3 : this.score >= this.twoStars ? 2 : 1;
      String text = GameCanvas.strings[32] + "|" + GameCanvas.strings[35] + " " + stars + "/3";
      int[] best = this.canvas.readSlot(GameCanvas.currentLevel);
      // The slot is replaced on more stars, or on equal stars with a higher score; a level with no
      // slot yet always qualifies.
      if (best == null || best[0] < stars || best[0] == stars && best[1] < this.score) {
         if (this.canvas.writeSlot(GameCanvas.currentLevel, this.score, stars)) {
            text = text + "|" + GameCanvas.strings[36];
         }

         if (this.canvas.newHighscore) {
            text = text + "|" + GameCanvas.strings[37];
         }
      }

      // Popup code 2 makes closing it leave the level as won.
      this.show(text, 2);
   }

   final int countOf(byte piece, byte[] counts) {
      // Ids of 13 and above mean any piece and sum the counts of all 13.
      if (piece < 13) {
         return counts[piece];
      }

      int count = 0;

      for(int i = 0; i < 13; ++i) {
         count += counts[i];
      }

      return count;
   }

   /**
    * Draws the shape's cells at a pitch of cell + gap, filled or outlined, with the first cell at
    * x, y when atFirstCell.
    */
   final void drawShape(byte[] shape, int x, int y, int colour, int edgeColour, boolean atFirstCell, boolean filled, int cell, int gap) {
      int first = 0;

      // With atFirstCell the shape must contain a filled cell, or this scan runs past its 16
      // entries.
      while(atFirstCell && shape[first] != 1) {
         ++first;
      }

      for(int i = 0; i < 16; ++i) {
         if (shape[i] == 1) {
            // Cells are cell + gap apart: the selector's cell 2 and gap 1 put them 3 px apart.
            int cellX = x + (i % 4 - (atFirstCell ? first % 4 : 0)) * (cell + gap);
            int cellY = y + (i / 4 - (atFirstCell ? first / 4 : 0)) * (cell + gap);
            if (filled) {
               graphics.setColor(colour);
               graphics.fillRect(cellX, cellY, cell, cell);
            }

            if (edgeColour != -1) {
               graphics.setColor(edgeColour);
               // Two nested 1 px rectangles give a 2 px edge inside the cell.
               graphics.drawRect(cellX, cellY, cell - 1, cell - 1);
               graphics.drawRect(cellX + 1, cellY + 1, cell - 3, cell - 3);
            }
         }
      }

   }

   final void draw() {
      graphics = GameCanvas.graphics;
      graphics.setColor(17014);
      // Clears the strip below the 142 px board area every frame; Board.render clears its own
      // surround only after a reset.
      graphics.fillRect(0, 142, 180, 38);
      this.board.render();
      // The cursor is the current shape outlined in white at full cell size, with its first filled
      // cell on the cursor cell.
      this.drawShape(shapes[this.piece], Board.left + this.cursorX * 28, Board.top + this.cursorY * 28, 0, 16777215, true, false, 28, 0);
      Text.setMode(0, 0);
      // Frame 1 at x 8 and frame 0 at x 40 sit over the previous and next touch zones that
      // onPointerPressed tests.
      this.canvas.arrowSprite.setFrame(1);
      this.canvas.arrowSprite.draw(8, selectorY + 6);
      this.drawShape(shapes[this.piece], 20, selectorY, 16777215, -1, false, true, 2, 1);
      this.canvas.arrowSprite.setFrame(0);
      this.canvas.arrowSprite.draw(40, selectorY + 6);
      Text.draw(0, GameCanvas.strings[31] + " " + GameCanvas.formatNumber(this.score), 176, selectorY - 1, 24);
      // Requirements are drawn only while an order remains.
      if (this.stage < this.orders.length) {
         this.canvas.drawRequirements(graphics, this.orders[this.stage]);
      }

      // The popup is drawn last so it covers the board and the selector.
      if (this.message != null) {
         this.canvas.drawPopup();
      }

   }
}
