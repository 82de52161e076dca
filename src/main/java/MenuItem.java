/*
 * One entry of a Menu, either a row in its list or a soft button. It keeps the entry's kind, where
 * its text comes from and the state that Menu reads. Menu asks it for isSelectable, measure,
 * height and paint, and passes kind 4 options their left and right keys through handleKey. The
 * label comes from a string id, literal text, option labels or ids chosen by value, or an image,
 * and the width and drawing are worked out from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kinds: -1 an invisible soft button, 0 a menu entry, 1 a text soft button, 2 text that is not
 * selectable, 3 an image button or a language row, 4 an option whose value picks a label, 5 a
 * level entry.
 */
public final class MenuItem {
   static String[] volumeLabels = new String[]{"", "25%", "50%", "75%", "100%"};
   byte kind;
   /**
    * -1 means no string id, so label falls back to text.
    */
   private int textId = -1;
   private String text;
   private Image image;
   private String[] lines;
   private String[] labels;
   private int[] textIds;
   private int[] slot;
   /**
    * -1 leaves a kind 4 label bare; otherwise it reads "title: choice".
    */
   private int titleId = -1;
   private boolean enabled = true;
   Menu target;
   int action;
   /**
    * Low two bits are the Text font id and higher bits its effect flags; level entries use 0.
    */
   int style = 1;
   /**
    * Index into labels or textIds for kind 4; handleKey keeps it in 0..count-1 once it starts
    * there.
    */
   byte value;
   int width;

   MenuItem(byte kind, int textId) {
      this.kind = kind;
      this.textId = textId;
   }

   MenuItem(byte kind, String text) {
      this.kind = kind;
      this.text = text;
   }

   MenuItem(byte kind, Image image) {
      this.kind = kind;
      this.image = image;
   }

   /**
    * Kind 2 takes text lines, kind 4 option labels.
    */
   MenuItem(byte kind, String[] lines) {
      this.kind = kind;
      if (kind == 4) {
         this.labels = lines;
      } else {
         this.lines = lines;
      }

   }

   MenuItem(byte kind, int[] textIds) {
      this.kind = kind;
      this.textIds = textIds;
   }

   /**
    * paint reads slot as {stars drawn, score}; star is drawn once for each star.
    */
   MenuItem(byte kind, int textId, Image star, int[] slot) {
      this.kind = kind;
      this.textId = textId;
      this.image = star;
      this.slot = slot;
      this.style = 0;
   }

   final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   final boolean isSelectable() {
      // Menu.layout and moveSelection skip items that fail this, so disabled items and kinds 2, 1
      // and -1 never take the cursor.
      return this.enabled && this.kind != 2 && this.kind != 1 && this.kind != -1;
   }

   final void setTitle(int textId) {
      this.titleId = textId;
   }

   /**
    * '6' picks the next value and '4' the previous one, wrapping.
    */
   final void handleKey(int keyBits) {
      // labels wins when both are set; a kind 4 item needs one of the two.
      int count = this.labels != null ? this.labels.length : this.textIds.length;
      if (keyBits == 16384) {
         // Adding count before subtracting keeps the remainder non-negative: with count 4, value 0
         // goes back to (0+4-1)%4 = 3 and value 3 goes forward to 0.
         this.value = (byte)((this.value + 1) % count);
      } else if (keyBits == 4096) {
         this.value = (byte)((this.value + count - 1) % count);
      }

   }

   private String label() {
      String label = this.textId >= 0 ? GameCanvas.strings[this.textId] : this.text;
      if (this.kind == 4) {
         label = this.labels != null ? this.labels[this.value] : GameCanvas.strings[this.textIds[this.value]];
         if (this.titleId >= 0) {
            label = GameCanvas.strings[this.titleId] + ": " + label;
         }
      }

      // Returning "" means measure and paint never pass null to Text.
      return label == null ? "" : label;
   }

   final int measure() {
      if (this.kind == 3) {
         return this.image == null ? 0 : this.image.getWidth();
      }

      int width = Text.width(this.style, this.label());
      if (this.kind == 5) {
         // Room for three stars and the score beside the name.
         width += 77;
      }

      return width;
   }

   final int height() {
      if (this.kind == 3) {
         return this.image == null ? 0 : this.image.getHeight();
      } else if (this.kind == 2) {
         // One line pitch for each stored line; kind 5 takes two, for the name and the stars row.
         return this.lines.length * Text.lineHeight(0);
      } else if (this.kind == 5) {
         return Text.lineHeight(0) << 1;
      }

      // & 3 drops the effect flags, leaving only the font id.
      return Text.lineHeight(this.style & 3);
   }

   /**
    * Draws the item centred on x with its top at y.
    */
   final void paint(Graphics g, int x, int y) {
      if (this.kind == 3) {
         if (this.image != null) {
            g.drawImage(this.image, x, y, 17);
         }

         return;
      }

      // Disabled items and text soft buttons use the dark scheme 1.
      Text.setMode(this.enabled && this.kind != 1 ? 0 : 1, this.style);
      if (this.kind == 2) {
         for(int i = 0; i < this.lines.length; ++i) {
            Text.draw(0, this.lines[i], x, y + i * Text.lineHeight(0), 17);
         }
      } else if (this.kind == 5) {
         // The name sits top-left 80 px left of centre. Stars follow 9 px apart a line lower, and
         // the score is drawn right-aligned (anchor 24) 80 px right of centre.
         int left = x - 80;
         Text.draw(0, this.label(), left, y, 20);
         if (this.slot != null) {
            for(int i = 0; i < this.slot[0]; ++i) {
               g.drawImage(this.image, left + i * 9, y + Text.lineHeight(0) + 1, 20);
            }

            Text.draw(0, GameCanvas.formatNumber(this.slot[1]), x + 80, y + Text.lineHeight(0), 24);
         }
      } else {
         // The four-argument draw uses the style just set by setMode.
         Text.draw(this.label(), x, y, 17);
      }

      // Restores the defaults for whatever Text draws next.
      Text.setMode(0, 0);
   }
}
