/*
 * Plays short named WAV sounds from the classpath folder main/resources/sounds without blocking
 * the caller. SOUND_NAMES is computed once when the class loads, from the folder's files when it
 * can be listed, or else from a fixed list. Each play call starts its own virtual thread that
 * loads the resource, converts it to 16-bit PCM where possible, plays it on a Clip and waits for
 * playback to finish before the Clip is closed.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundPlayer {

    /**
     * Built once at class load; entries are file names without the .wav suffix, the same form play
     * expects.
     */
    public static final String[] SOUND_NAMES = discoverSounds();

    private static String[] discoverSounds() {
        try {
            URL dir = SoundPlayer.class.getClassLoader().getResource("main/resources/sounds");

            // Listing works only when the resource is a directory on disk; inside a jar the URL
            // protocol is not "file" and the fixed list below is used.
            if (dir != null && "file".equals(dir.getProtocol())) {
                File folder = new File(dir.toURI());
                String[] files = folder.list((d, n) -> n.endsWith(".wav"));

                if (files != null && files.length > 0) {
                    Arrays.sort(files);
                    // Sorted by name and stripped of the four-character ".wav" suffix, so
                    // "Beep.wav" becomes "Beep".
                    return Arrays.stream(files)
                            .map(n -> n.substring(0, n.length() - 4))
                            .toArray(String[]::new);
                }
            }
        } catch (Exception e) {
            // fall through to fallback
        }

        // Used when the folder is absent, packaged, empty, or any step above throws.
        return new String[]{"Alarm", "Beam", "Beep", "Click", "Collect", "Submit", "Tap"};
    }

    public static void play(String soundName) {
        // null and the name "none" mean no sound, so play returns at once.
        if (soundName == null || soundName.equals("none")) {
            return;
        }

        // Each call gets its own virtual thread, so calls return immediately and sounds can
        // overlap.
        Thread.ofVirtual().start(() -> {
            try {
                InputStream stream = SoundPlayer.class.getClassLoader()
                        .getResourceAsStream("main/resources/sounds/" + soundName + ".wav");

                // A missing resource is logged and playback is skipped.
                if (stream == null) {
                    AppLogger.warn("SoundPlayer: resource not found for '" + soundName + "'");

                    return;
                }

                try (AudioInputStream raw = AudioSystem.getAudioInputStream(new BufferedInputStream(stream))) {
                    AudioFormat srcFmt = raw.getFormat();

                    // Targets signed 16-bit little-endian PCM at the source rate and channel
                    // count; the frame size is two bytes per channel, so stereo gives 4 bytes.
                    AudioFormat pcm16 = new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            srcFmt.getSampleRate(), 16,
                            srcFmt.getChannels(), srcFmt.getChannels() * 2,
                            srcFmt.getSampleRate(), false);

                    // Falls back to the source stream when no conversion exists, leaving Clip.open
                    // to accept or reject that format.
                    AudioInputStream ais = AudioSystem.isConversionSupported(pcm16, srcFmt)
                            ? AudioSystem.getAudioInputStream(pcm16, raw)
                            : raw;

                    try (Clip clip = AudioSystem.getClip()) {
                        clip.open(ais);
                        clip.start();

                        // The listener only wakes the waits below early; they also end by timeout.
                        clip.addLineListener(e -> {
                            if (e.getType() == LineEvent.Type.STOP) {
                                synchronized (clip) {
                                    clip.notifyAll();
                                }
                            }
                        });

                        // start() is asynchronous. The first loop waits for playback to begin (or a
                        // short sound to have ended already), and the second waits for it to end,
                        // so try-with-resources does not close the clip mid-sound. Timed waits keep
                        // polling even without a STOP notify.
                        synchronized (clip) {
                            while (!clip.isRunning() && clip.getFramePosition() < clip.getFrameLength()) {
                                clip.wait(10);
                            }

                            while (clip.isRunning()) {
                                clip.wait(50);
                            }
                        }
                    }
                }
            } catch (UnsupportedAudioFileException | IOException
                    | LineUnavailableException
                    | InterruptedException e) {
                // Decoding, line and interrupt failures are logged here; the caller of play never
                // sees them.
                AppLogger.warn("SoundPlayer: failed to play '" + soundName + "': " + e.getMessage());
            }
        });
    }
}
