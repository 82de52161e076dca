import javax.microedition.lcdui.Image;

/**
 * A sprite read from the open SpriteSheet: frames of equal width side by side.
 */
public final class Sprite {
   private Image strip;
   private int frameWidth;
   private int frame;

   Sprite(int id) {
      this.strip = SpriteSheet.strips[id];
      this.frameWidth = this.strip.getWidth() / SpriteSheet.frameCounts[id];
   }

   final void setFrame(int frame) {
      this.frame = frame;
   }

   /**
    * Draws the frame centred on x, y into GameCanvas.graphics.
    */
   final void draw(int x, int y) {
      int left = x - this.frameWidth / 2;
      int top = y - this.strip.getHeight() / 2;
      GameCanvas.graphics.drawRegion(this.strip, this.frame * this.frameWidth, 0, this.frameWidth, this.strip.getHeight(), 0, left, top, 20);
   }
}
