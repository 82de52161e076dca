/*
 * Stand-in for the BlackBerry device API, which no registry serves. Its own key encoding: a
 * keycode holds the key in its upper 16 bits and the status in its lower 16; a key is either a
 * control key (17 send, 18 end, 19 menu, 27 escape, 8 backspace, 127 delete, 257 speaker) or the
 * character that the key types.
 */
package net.rim.device.api.ui;

public final class Keypad {
   public static int key(int keycode) {
      return keycode >>> 16;
   }

   public static char map(int key, int status) {
      return (char)key;
   }
}
