/**
 * One of a level's orders. Kind 0 delivers its pieces, kinds 1 and 2 only need them placed.
 * items holds piece, count pairs (ids 13 and up mean any piece) and levelRequirements plot, level
 * pairs; a threshold of -1 is not checked.
 */
public final class Order {
   byte kind;
   byte[] items;
   int minStage;
   int minScore;
   int minLevel;
   byte[] levelRequirements;

   final boolean usesPlaced() {
      return this.kind != 0;
   }
}
