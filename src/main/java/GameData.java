import java.io.DataInputStream;

/**
 * The game data /d: the 13 piece shapes (4×4 bytes, 1 a cell), their values (shorts), then a
 * byte count of levels, each a short length and its bytes, read by GameScene.load.
 */
public final class GameData {
   static int[] pieceValues;
   static byte[][] levels;

   static void load(Class owner) {
      try {
         DataInputStream in = new DataInputStream(owner.getResourceAsStream("/d"));
         GameScene.shapes = new byte[13][16];

         for(int i = 0; i < 13; ++i) {
            in.readFully(GameScene.shapes[i]);
         }

         pieceValues = new int[13];

         for(int i = 0; i < 13; ++i) {
            pieceValues[i] = in.readShort();
         }

         levels = new byte[in.readByte()][];

         for(int i = 0; i < levels.length; ++i) {
            levels[i] = new byte[in.readShort()];
            in.readFully(levels[i]);
         }

         in.close();
      } catch (Exception ex) {
      }

   }
}
