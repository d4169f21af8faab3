/*
 * Wraps a single static MIDP Player that plays MIDI resources. play reuses the current player when
 * asked for the same resource name, and otherwise closes it and creates a new one. The playing
 * flag tracks whether the player reached STARTED. pause marks a resume as pending only if music
 * was playing, so resume restarts only what pause stopped.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
   private static Player player;
   /**
    * The empty initial name only matters together with a null player, which already forces
    * creation.
    */
   private static String currentMusic = "";
   private static boolean playing = false;
   private static boolean resumePending = false;

   private MusicPlayer() {
   }

   public static void pause() {
      if(playing) {
         resumePending = true;
         stop();
      }

   }

   public static void resume() {
      if(resumePending && !playing && player != null) {
         try {
            player.start();
            playing = true;
            resumePending = false;
         } catch (IllegalStateException e) {
            e.printStackTrace();
         } catch (MediaException e) {
            e.printStackTrace();
         }

      }
   }

   public static void play(String musicName, int loopCount) {
      // Asking again for the current name restarts the existing player rather than reloading it.
      if(player == null || !currentMusic.equals(musicName)) {
         if(player != null) {
            try {
               player.stop();
            } catch (IllegalStateException e) {
               e.printStackTrace();
            } catch (MediaException e) {
               e.printStackTrace();
            }

            player.close();
            player = null;
         }

         InputStream stream = MusicPlayer.class.getResourceAsStream(musicName);

         try {
            player = Manager.createPlayer(stream, "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
         } catch (IOException e) {
            e.printStackTrace();
         } catch (MediaException e) {
            e.printStackTrace();
         }

         // The name is recorded even if creation failed; player then stays null, so the next play
         // call retries.
         currentMusic = musicName;
      } else {
         try {
            player.start();
         } catch (IllegalStateException e) {
            e.printStackTrace();
         } catch (MediaException e) {
            e.printStackTrace();
         }

      }

      // The flag is set from the player's real state rather than from whether start threw.
      playing = player != null && player.getState() == Player.STARTED;
   }

   public static boolean isPlaying() {
      return playing;
   }

   /**
    * The player stays open so a later play of the same name can restart it; resumePending is left
    * unchanged.
    */
   public static void stop() {
      try {
         if(player != null) {
            player.stop();
         }
      } catch (IllegalStateException e) {
         e.printStackTrace();
      } catch (MediaException e) {
         e.printStackTrace();
      }

      playing = false;
   }
}
