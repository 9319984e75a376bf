/*
 * Plays MIDI tracks from /audio/ resources through one static MMAPI Player. play records the
 * requested track; while enabled it loads the track when it differs from currentTrack and then
 * starts it, and while disabled it only stops a running player. setVolume maps levels 0 to 5 onto
 * the player's volume, turning music off at 0 and back on above 0. load always closes any existing
 * player before creating the next one.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   public static byte volume = 3;
   public static boolean enabled = false;
   public static String currentTrack;
   public static String pendingTrack;
   public static int savedLoops;
   public static int loopCount;
   private static Player player = null;
   private static VolumeControl volumeControl = null;

   public static final void load(String track, int loops) {
      // After release the player is null, so the check below only fails if release left a player
      // behind.
      release();
      if(player == null) {
         pendingTrack = track;
         String path = "/audio/" + track + ".mid";
         InputStream stream;
         // Loads the resource through the String class's getResourceAsStream using an absolute
         // path; a missing file leaves no player and nothing plays.
         if((stream = "".getClass().getResourceAsStream(path)) != null) {
            try {
               player = Manager.createPlayer(stream, getMimeType(path));
               if(player == null) {
                  System.out.println("player is null");
               } else {
                  player.setLoopCount(loops);
                  // Realizing and prefetching here gets the player ready, so play can call start
                  // on it directly.
                  player.realize();
                  player.prefetch();
                  volumeControl = (VolumeControl)player.getControl("VolumeControl");
                  // Levels 0 to 5 are multiplied by 20 onto the 0 to 100 scale, so the default
                  // volume 3 sets 60.
                  volumeControl.setLevel(volume * 20);
               }

               stream.close();
               return;
            } catch (IOException e) {
               e.printStackTrace();
               return;
            } catch (MediaException e) {
               e.printStackTrace();
               return;
            }
         }
      }

   }

   public static final void setVolume(int level) {
      // Out-of-range levels are ignored while a volume control exists; without one, any level
      // enables music and plays pendingTrack.
      if(volumeControl != null) {
         if(level < 0 || level > 5) {
            return;
         }

         volume = (byte)level;
         volumeControl.setLevel(level * 20);
         if(level == 0) {
            enabled = false;
            pause();
            return;
         }

         if(!enabled) {
            enabled = true;
            resume();
         }
      } else {
         enabled = true;
         play(pendingTrack, loopCount);
      }

   }

   public static final void release() {
      if(player != null) {
         pause();
         player.close();
         player = null;
      }

   }

   public static final void pause() {
      try {
         if(player == null) {
            return;
         }

         player.stop();
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }

   public static final void resume() {
      if(enabled && pendingTrack != null) {
         play(pendingTrack, savedLoops);
      }
   }

   public static final void play(String track, int loops) {
      try {
         if(enabled) {
            // Tracks are compared by reference, so only a different String object triggers a
            // reload.
            if(track != currentTrack) {
               loopCount = loops;
               savedLoops = loops;
               pendingTrack = track;
               currentTrack = track;
               load(pendingTrack, loopCount);
            }

            if(player != null) {
               player.start();
               return;
            }

            // A track that still fails to load leaves no player, and the music stays silent.
            load(pendingTrack, loopCount);
            if(player != null) {
               player.start();
            }
            return;
         }

         // While disabled, a started player is stopped and the request is not recorded; otherwise
         // the track and loop count are kept for a later resume.
         if(player != null && player.getState() == Player.STARTED) {
            pause();
            return;
         }

         loopCount = loops;
         pendingTrack = track;
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }

   /**
    * Maps the lower-cased extension to a MIME type: mid and kar give audio/midi, mpg and avi give
    * video/mpeg, and unknown extensions give an empty string; for example /audio/theme.MID gives
    * audio/midi.
    */
   public static final String getMimeType(String path) {
      String extension = "";
      String mimeType = "";
      int dot;
      // A path without a dot yields no extension and an empty MIME type.
      if((dot = path.lastIndexOf('.')) >= 0) {
         extension = path.substring(dot + 1).toLowerCase();
      }

      if(!extension.equals("mpg") && !extension.equals("avi")) {
         if(!extension.equals("mid") && !extension.equals("kar")) {
            if(extension.equals("wav")) {
               mimeType = "audio/x-wav";
            } else if(extension.equals("jts")) {
               mimeType = "audio/x-tone-seq";
            } else if(extension.equals("txt")) {
               mimeType = "audio/x-txt";
            } else if(extension.equals("amr")) {
               mimeType = "audio/amr";
            } else if(extension.equals("awb")) {
               mimeType = "audio/amr-wb";
            } else if(extension.equals("gif")) {
               mimeType = "image/gif";
            }
         } else {
            mimeType = "audio/midi";
         }
      } else {
         mimeType = "video/mpeg";
      }

      return mimeType;
   }
}
