/**
 * A level's layout as GameCanvas.readLevelLayout reads it.
 */
public final class LevelLayout {
   byte[] tiles;
   byte[] objects;
   byte[][] tileLayers;
   byte[][] objectLayers;
   byte startX;
   byte startY;
   byte exitX;
   byte exitY;
}
