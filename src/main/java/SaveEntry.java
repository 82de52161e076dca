/**
 * One saved-game entry of store 2: its type (the level), its index (the order stage) and data.
 */
public final class SaveEntry {
   byte type;
   byte index;
   byte[] data;
}
