import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The sprite sheet /s: a byte count of sprites, then for each a frame count byte and its frames
 * side by side in one image entry of GameCanvas.readImage's format.
 */
public final class SpriteSheet {
   static byte[] frameCounts;
   static Image[] strips;

   static void open() {
      try {
         DataInputStream in = new DataInputStream(Main.openResource("/s"));
         int count = in.readByte();
         frameCounts = new byte[count];
         strips = new Image[count];

         for(int i = 0; i < count; ++i) {
            frameCounts[i] = in.readByte();
            strips[i] = GameCanvas.readImage(in, 0, true);
         }

         in.close();
      } catch (Exception ex) {
      }

   }

   static void close() {
      frameCounts = null;
      strips = null;
   }
}
