/*
 * Stand-in for the BlackBerry device API, which no registry serves: the key listener interface
 * with the methods the game implements. A keycode is encoded as in Keypad.
 */
package net.rim.device.api.system;

public interface KeyListener {
   boolean keyChar(char key, int status, int time);

   boolean keyDown(int keycode, int time);

   boolean keyRepeat(int keycode, int time);

   boolean keyStatus(int keycode, int time);

   boolean keyUp(int keycode, int time);
}
