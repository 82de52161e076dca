import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of items with two soft buttons. Kind 1 is a full-screen menu under the header image,
 * -1 a plain one. y is where the items start, below the header in a kind 1 menu.
 */
public final class Menu {
   int x;
   int y;
   int height;
   int kind;
   int id;
   GameCanvas listener;
   MenuItem leftButton;
   MenuItem rightButton;
   Vector items = new Vector();
   int selected = -1;
   int spacing;
   boolean showCursor = true;
   int scrollMode;
   int contentHeight;
   private static final int bottom = 163;

   Menu(int x, int y, int width, int height, int kind) {
      this.x = x;
      this.y = y;
      this.height = height;
      this.kind = kind;
   }

   final void add(MenuItem item) {
      this.items.addElement(item);
   }

   final void addText(byte kind, String[] lines) {
      this.add(new MenuItem(kind, lines));
   }

   /**
    * Measures the items and selects the first enabled one. y is left as it is.
    */
   final void layout() {
      this.contentHeight = 0;
      this.selected = -1;

      for(int i = 0; i < this.items.size(); ++i) {
         MenuItem item = (MenuItem)this.items.elementAt(i);
         this.contentHeight += item.height() + this.spacing;
         if (this.selected == -1 && item.isSelectable()) {
            this.selected = i;
         }
      }

   }

   /**
    * The header image's height in a kind 1 menu; the items' area starts below it.
    */
   private int headerHeight() {
      return this.kind == 1 && GameCanvas.images[1] != null ? GameCanvas.images[1].getHeight() : 0;
   }

   private int top() {
      return this.y + 4 + this.headerHeight();
   }

   private MenuItem selectedItem() {
      return this.selected < 0 ? null : (MenuItem)this.items.elementAt(this.selected);
   }

   final void moveSelection(boolean up) {
      for(int i = this.selected + (up ? -1 : 1); i >= 0 && i < this.items.size(); i += up ? -1 : 1) {
         if (((MenuItem)this.items.elementAt(i)).isSelectable()) {
            this.selected = i;
            return;
         }
      }

   }

   /**
    * Keeps a dragged text panel between its top and the position that shows its last line.
    */
   final void clampPosition() {
      int lowest = bottom - 4 - this.headerHeight() - this.contentHeight;
      if (this.y < lowest) {
         this.y = lowest;
      }

      if (this.y > 0) {
         this.y = 0;
      }

   }

   final void handleKey(int keyCode, int keyAction) {
      MenuItem item = this.selectedItem();
      if (keyAction != 16 && keyAction != 32) {
         if (keyAction != 8 && keyCode != 8192) {
            if (keyCode == 4) {
               this.activate(this.rightButton);
            } else if (keyCode == 2) {
               // A left button with no target stands for the selected item.
               this.activate(this.leftButton != null && this.leftButton.target == null && item != null ? item : this.leftButton);
            } else if ((keyAction == 64 || keyAction == 128) && item != null && item.kind == 4) {
               item.handleKey(keyAction == 64 ? 4096 : 16384);
               this.listener.handleOption(item, item.value);
            }
         } else {
            this.activate(item);
         }
      } else if (this.scrollMode == 2) {
         this.y += keyAction == 16 ? 6 : -6;
         this.clampPosition();
      } else {
         this.moveSelection(keyAction == 16);
      }

   }

   private void activate(MenuItem item) {
      if (item != null) {
         if (item.target != null) {
            GameCanvas.instance.currentScreen = item.target;
         }

         this.listener.handleAction(this, item);
      }
   }

   final void paint(Graphics g) {
      Text.setMode(0, 0);
      GameCanvas canvas = GameCanvas.instance;
      if (this.kind == 1 && GameCanvas.images[1] != null) {
         g.drawImage(GameCanvas.images[1], 90, 0, 17);
      }

      int top = this.top();
      int offset = 0;
      int itemY = top;
      MenuItem tapped = null;

      // The list scrolls so that the selected item stays above the bottom bar.
      for(int i = 0; i <= this.selected; ++i) {
         itemY += ((MenuItem)this.items.elementAt(i)).height() + this.spacing;
      }

      if (itemY > bottom) {
         offset = itemY - bottom;
      }

      int areaTop = this.headerHeight();
      g.setClip(0, areaTop, 180, bottom - areaTop + 2);
      itemY = top - offset;

      for(int i = 0; i < this.items.size(); ++i) {
         MenuItem item = (MenuItem)this.items.elementAt(i);
         int itemHeight = item.height();
         if (i == this.selected && this.showCursor) {
            g.setColor(17014);
            g.fillRect(6, itemY - 1, 168, itemHeight + 1);
         }

         item.paint(g, 90, itemY);
         if (canvas.tapPending && item.isSelectable() && GameCanvas.inRect(canvas.tapX, canvas.tapY, 0, itemY - 1, 180, itemHeight + 2)) {
            this.selected = i;
            tapped = item;
         }

         itemY += itemHeight + this.spacing;
      }

      g.setClip(0, 0, 180, 180);
      // The text overflows when it is longer than the area under the header, however it is scrolled.
      if (this.scrollMode == 2 && this.contentHeight > bottom - 4 - areaTop) {
         canvas.drawScrollArrows(this.y < 0, top + this.contentHeight > bottom);
      }

      if (this.paintButton(g, this.leftButton, true)) {
         tapped = this.leftButton;
      }

      if (this.paintButton(g, this.rightButton, false)) {
         tapped = this.rightButton;
      }

      if (canvas.tapPending) {
         canvas.tapPending = false;
         this.activate(tapped);
      }

   }

   /**
    * Draws a soft button in its bottom corner and tells whether the pending tap hit it.
    */
   private boolean paintButton(Graphics g, MenuItem button, boolean left) {
      if (button == null || button.kind == -1) {
         return false;
      }

      int buttonWidth = button.measure();
      int buttonHeight = button.height();
      int buttonX = left ? 5 : 175 - buttonWidth;
      int buttonY = 178 - buttonHeight;
      button.paint(g, buttonX + buttonWidth / 2, buttonY);
      GameCanvas canvas = GameCanvas.instance;
      return canvas.tapPending && GameCanvas.inRect(canvas.tapX, canvas.tapY, buttonX - 3, buttonY - 3, buttonWidth + 6, buttonHeight + 6);
   }

   /**
    * Ends a one-shot menu: its items and buttons are let go, so it is never shown again.
    */
   final void close() {
      this.items.removeAllElements();
      this.leftButton = null;
      this.rightButton = null;
      this.selected = -1;
   }
}
