/*
 * Static audio and input helpers for a MIDP canvas: it records the screen size once, turns raw key
 * codes into game actions, and plays one of four tracks through a single shared Player. playTrack
 * may swap track 0 for track 2 when key 2 is held, then hands off to startPlayback. startPlayback
 * reuses the current player when the requested track matches; otherwise it releases the player
 * through stopPlayback and builds a new one from the track's bytes. player and currentTrack are
 * shared state, and -1 in currentTrack means no track.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    /**
     * When false, startPlayback returns at once and leaves any existing player as it is.
     */
    static boolean musicEnabled = true;
    private static byte[][] soundData;
    private static int currentTrack = -1;
    public static Player player;
    static boolean sfxEnabled = true;

    /**
     * Each dimension is set only while ScreenInfo still holds -1, so later calls keep the first
     * size recorded.
     */
    static void initScreenSize(Canvas canvas) {
        if (ScreenInfo.width == -1) {
            ScreenInfo.width = canvas.getWidth();
        }
        if (ScreenInfo.height == -1) {
            ScreenInfo.height = canvas.getHeight();
        }
    }

    // Translates a raw key code into a game action, with special codes 1000 and 1001.
    static int mapKeyCode(Canvas canvas, int key, int gameState) {
        // Soft keys are checked before the keypad switch, so a soft key whose code equals a digit
        // key maps here first.
        if (key == ShadowTheme.softKeys[0]) {
            return Canvas.FIRE;
        }
        if (key == ShadowTheme.softKeys[1] || key == ShadowTheme.softKeys[2]) {
            return 1000;
        }
        switch (key) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                // Keys 1 and 3 get special actions only in game state 4 with phase state 2;
                // otherwise the canvas mapping applies.
                if (gameState == 4 && App.canvas.board.phase == 2) {
                    if (key == Canvas.KEY_NUM1) {
                        return 1001;
                    }
                    return Canvas.FIRE;
                }
                break;
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
        }
        // Keys not handled above use the platform mapping; if that throws, the result is 0, which
        // no Canvas action constant equals.
        try {
            return canvas.getGameAction(key);
        } catch (Exception exception) {
            return 0;
        }
    }

    public static void loadSounds() {
        soundData = new byte[4][];
        // Each slot loads on its own, so one failure leaves only that slot null and does not stop
        // the others.
        for (int i = 0; i < 4; i++) {
            try {
                soundData[i] = GameCanvas.loadSpriteData(i);
            } catch (Exception exception) {
            }
        }
    }

    public static void playTrack(int track) {
        // Holding key 2 when track 0 is requested plays track 2 instead.
        if (track == 0 && GameCanvas.isKeyDown(Canvas.KEY_NUM2)) {
            track = 2;
        }
        startPlayback(track);
    }

    private static String getMimeType(int track) {
        // Track 3 is WAV; every other value is treated as MIDI.
        if (track != 3) {
            return "audio/midi";
        }
        return "audio/x-wav";
    }

    private static InputStream openStream(int track) {
        return new ByteArrayInputStream(GameCanvas.loadSpriteData(track));
    }

    private static void startPlayback(int track) {
        // Track numbers 4 and above are ignored.
        if (!musicEnabled || track >= 4) {
            return;
        }
        try {
            // For the same track with a live player, the player is started again rather than
            // rebuilt from new data.
            if (player == null || currentTrack != track) {
                stopPlayback();
                try {
                    // If creation fails, player is null after stopPlayback, so start below throws
                    // into the outer catch, which resets currentTrack to -1 and lets the next
                    // request try again.
                    player = Manager.createPlayer(openStream(track), getMimeType(track));
                } catch (Exception e) {
                }
            }
            // While paused, the player is created but not started, and currentTrack still records
            // the track, so a later call for it only starts it.
            if (!App.canvas.paused) {
                player.start();
            }
            currentTrack = track;
        } catch (Exception e2) {
            currentTrack = -1;
        }
    }

    /**
     * Each release step has its own catch, so a failing stop still lets deallocate and close run.
     */
    public static void stopPlayback() {
        try {
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
                try {
                    player.deallocate();
                } catch (Exception ignored) {
                }
                try {
                    player.close();
                } catch (Exception ignored) {
                }
                player = null;
            }
        } catch (Exception ignored) {
        }
        currentTrack = -1;
    }
}
