/*
 * Plays short audio resources stored under /brinetro/sounds/, each on its own new daemon thread,
 * so the caller never waits for decoding or playback. A shared volatile flag is cleared by any
 * error while loading or opening a clip, and every later call then does nothing.
 */
package brinetro;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class Sound
{
    /**
     * Volatile so that a failure recorded on a worker thread is seen by later callers.
     */
    private static volatile boolean AUDIO_AVAILABLE = true;
    
  /**
   * Plays a sound resource on a background daemon thread.
   * Audio is disabled for the rest of the session after the first failure.
   */
  public static synchronized void playSound(final String url)
  {
      if (!AUDIO_AVAILABLE)
          return;

      // The synchronized lock covers only starting this thread, so several sounds can play at
      // once.
      Thread t = new Thread(new Runnable()
      {
          @Override
          public void run()
          {
              try (InputStream in = Sound.class.getResourceAsStream("/brinetro/sounds/" + url))
              {

                  // A missing resource returns quietly and, unlike other failures, leaves audio
                  // enabled.
                  if (in == null)
                      return;

                  BufferedInputStream bufferedIn = new BufferedInputStream(in);
                  AudioInputStream sourceStream = AudioSystem.getAudioInputStream(bufferedIn);
                  AudioInputStream playableStream = sourceStream;

                  AudioFormat sourceFormat = sourceStream.getFormat();
                  // Fallback format: 16-bit signed little-endian PCM at the source rate, or 44100
                  // Hz when that rate is not positive, with at least one channel and two bytes per
                  // channel per frame. Stereo at 22050 Hz gives 4-byte frames at 22050 frames per
                  // second.
                  AudioFormat targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sourceFormat.getSampleRate() > 0 ? sourceFormat.getSampleRate() : 44100f, 16, Math.max(1, sourceFormat.getChannels()), Math.max(1, sourceFormat.getChannels()) * 2, sourceFormat.getSampleRate() > 0 ? sourceFormat.getSampleRate() : 44100f, false);

                  // Converts only when a clip cannot take the source format and Java Sound can
                  // convert it; otherwise the source stream is played as it is.
                  if (!AudioSystem.isLineSupported(new DataLine.Info(Clip.class, sourceFormat)) && AudioSystem.isConversionSupported(targetFormat, sourceFormat))
                      playableStream = AudioSystem.getAudioInputStream(targetFormat, sourceStream);

                  final Clip clip = AudioSystem.getClip();
                  clip.addLineListener(new LineListener()
                  {
                      @Override
                      public void update(LineEvent event)
                      {
                          // Closing on STOP frees the clip's line once playback ends.
                          if (event.getType() == LineEvent.Type.STOP)
                              clip.close();
                      }
                  });
                  try
                  {
                      // Clip.open reads the audio into the clip, so the resource stream closing at
                      // the end of the try block does not cut playback short.
                      clip.open(playableStream);
                  }
                  catch (Throwable e)
                  {
                      clip.close();
                      // Closed, then rethrown so that the outer catch disables audio.
                      throw e;
                  }
                  clip.start();
              }
              catch (Throwable t)
              {
                  AUDIO_AVAILABLE = false;
              }
          }
      });

      // A daemon thread so that a playing sound never keeps the JVM from exiting.
      t.setDaemon(true);
      t.start();
  }
}
