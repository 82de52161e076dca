/**
 * A piece's extent in its 4×4 shape: the first occupied cell, by which the cursor holds it, and
 * the last occupied column and row.
 */
public final class Piece {
   byte firstX = -1;
   byte firstY = -1;
   byte maxX;
   byte maxY;
}
