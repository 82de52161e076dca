/*
 * Holds the level's tile map of plots and a cover grid of placed pieces, and draws both into
 * GameScene.graphics. render paints each 28 px cell in its plot's colour, outlines where plots
 * meet, marks covered cells, then draws each plot's spot. GameScene.place and freeCells write and
 * read cover, and reset makes the next render repaint the surround too.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The board: each cell's plot, what covers it and its drawing into GameScene.graphics.
 */
public final class Board {
   static final int left = 6;
   static final int top = 2;
   /**
    * Plots beyond six reuse these colours by index modulo six: plot 7 takes the second colour.
    */
   private static final int[] plotColours = new int[]{7053130, 13215820, 6066371, 11887962, 9337027, 5022624};
   private GameScene scene;
   private byte[] tiles;
   /**
    * Indexed [x][y], unlike the row-major tiles; -1 marks a free cell, and place writes the index
    * of the covering piece.
    */
   byte[][] cover;
   private boolean full = true;

   Board(GameScene scene, byte[] tiles) {
      this.scene = scene;
      this.tiles = tiles;
      this.cover = new byte[GameScene.gridWidth][GameScene.gridHeight];
      GameCanvas.clearGrid(this.cover, -1);
   }

   /**
    * The plot of a cell, -1 for none or outside the board.
    */
   final int regionAt(int x, int y) {
      if (x >= 0 && y >= 0 && x < GameScene.gridWidth && y < GameScene.gridHeight) {
         return this.tiles[y * GameScene.gridWidth + x];
      }

      return -1;
   }

   /**
    * Makes the next render clear the board's surround as well, after the back buffer was cleared.
    */
   final void reset() {
      this.full = true;
   }

   final void render() {
      Graphics g = GameScene.graphics;
      if (this.full) {
         g.setColor(17014);
         g.fillRect(0, 0, 180, 142);
         this.full = false;
      }

      for(int y = 0; y < GameScene.gridHeight; ++y) {
         for(int x = 0; x < GameScene.gridWidth; ++x) {
            int region = this.regionAt(x, y);
            // A cell's pixel origin is left + 28x, top + 28y, so cell (2, 1) starts at (62, 30).
            int cellX = left + x * 28;
            int cellY = top + y * 28;
            g.setColor(region == -1 ? 17014 : plotColours[region % plotColours.length]);
            g.fillRect(cellX, cellY, 28, 28);
            if (region != -1) {
               g.setColor(17014);
               // A 1 px line in the background colour on the right or bottom edge, wherever the
               // neighbour is another plot or none, so plots read as separate shapes.
               if (this.regionAt(x + 1, y) != region) {
                  g.fillRect(cellX + 27, cellY, 1, 28);
               }

               if (this.regionAt(x, y + 1) != region) {
                  g.fillRect(cellX, cellY + 27, 28, 1);
               }
            }

            if (this.cover[x][y] != -1) {
               g.setColor(3355443);
               g.fillRect(cellX + 3, cellY + 3, 21, 21);
            }
         }
      }

      // Spot i belongs to plot i; a plot with a non-zero state shows image 18 centred on its spot,
      // any other plot a small white square.
      for(int i = 0; i < this.scene.spots.length; ++i) {
         Spot spot = this.scene.spots[i];
         if (this.scene.regionStates[i] != 0) {
            g.drawImage(GameCanvas.images[18], left + spot.x, top + spot.y, 3);
         } else {
            g.setColor(16777215);
            g.fillRect(left + spot.x - 2, top + spot.y - 2, 4, 4);
         }
      }

   }
}
