/**
 * A plot's spot: a point inside it, in board pixels (28 a cell).
 */
public final class Spot {
   static Spot[] all;
   int x;
   int y;
}
