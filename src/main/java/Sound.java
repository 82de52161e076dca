import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's MIDI tracks /m0../m4: 0 and 1 the levels' music, 2 the menu music, 3 and 4 effects.
 * A host without a sound device leaves a track silent.
 */
public final class Sound {
   static byte mode;
   private static int volume = 75;
   private static Player[] players = new Player[5];
   private static Player current;

   static void init() {
      for(int i = 0; i < players.length; ++i) {
         try {
            players[i] = Manager.createPlayer(Main.openResource("/m" + i), "audio/midi");
            players[i].realize();
         } catch (Throwable ex) {
            players[i] = null;
         }
      }

      setVolume(volume);
   }

   /**
    * Plays nothing while sound is off, no music in mode 1 and no effects in mode 2. loopCount -1
    * loops forever.
    */
   static void play(int track, int loopCount) {
      boolean music = track < 3;
      if (GameCanvas.soundOn && (!music || mode != 1) && (music || mode != 2)) {
         try {
            if (music) {
               stop();
            }

            Player player = players[track];
            player.setLoopCount(loopCount);
            player.start();
            if (music) {
               current = player;
            }
         } catch (Throwable ex) {
         }
      }
   }

   static void stop() {
      try {
         if (current != null) {
            current.stop();
         }
      } catch (Throwable ex) {
      }

      current = null;
   }

   static int getVolume() {
      return volume;
   }

   static void setVolume(int level) {
      volume = level;

      for(int i = 0; i < players.length; ++i) {
         try {
            ((VolumeControl)players[i].getControl("VolumeControl")).setLevel(level);
         } catch (Throwable ex) {
         }
      }

   }
}
