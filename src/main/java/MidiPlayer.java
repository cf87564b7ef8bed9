/*
 * Plays background MIDI music from resource bytes that loadData reads once into midiData, one slot
 * per track, so loadData must run before any playback. playTrack maps a requested id through
 * trackMap and records the looping track in GameCanvas.loopingTrack. It then replaces any current
 * player with a new one built from that slot's bytes, and stopMusic releases the single shared
 * player. ensurePlaying restarts the remembered looping track when sound is on and nothing is
 * playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    private static byte[][] midiData;
    private static Player player;

    /**
     * Resource id for each track slot; -1 marks a slot with no data, which loadData leaves null.
     */
    private static int[] midiResIds;
    /**
     * Per slot: true plays the track endlessly and makes it the track that ensurePlaying restarts.
     */
    private static boolean[] loopFlags;
    /**
     * Maps requested track ids to slot indexes, so id 9 plays slot 5; playTrack ignores any id
     * mapped to -1.
     */
    private static int[] trackMap;

    MidiPlayer() {
    }

    static {
        midiResIds = new int[]{
                65644, 65637, 65638, 65643,
                65641, 65639, 65640, 65642,
                65645, -1, -1, -1, 65646
        };
        loopFlags = new boolean[]{
                true, true, true, false,
                false, false, false, false,
                false, false, false, false, false
        };
        trackMap = new int[]{
                0,
                1,
                2,
                3,
                4,
                5,
                6,
                7,
                8,
                5,
                10,
                11,
                12
        };
    }


    public static void loadData() {
        try {
            // Any exception while loading ends the loop silently, and the later slots stay null.
            midiData = new byte[midiResIds.length][];
            for (int i = 0; i < midiData.length; ++i) {
                if (midiResIds[i] == -1) {
                    midiData[i] = null;
                    continue;
                }
                if (midiResIds[i] != -1) {
                    midiData[i] = GameCanvas.loadResource(midiResIds[i]);
                    continue;
                }
                midiData[i] = null;
            }
        } catch (Exception exception) {
        }
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
    }

    public static void playTrack(int trackId) {
        if (trackId <= -1) return;
        trackId = trackMap[trackId];
        if (trackId == -1) return;
        // Recorded even when sound is off or the game is paused, so ensurePlaying can start the
        // track later; playTrack(9) maps to slot 5, which does not loop, so loopingTrack becomes
        // -1.
        GameCanvas.loopingTrack = loopFlags[trackId] ? trackId : -1;
        if (!GameCanvas.soundEnabled)
            return;
        if (GameCanvas.paused)
            return;

        try {
            // Only one player exists at a time, so the previous one is stopped and closed first.
            MidiPlayer.stopMusic();
            ByteArrayInputStream bais = new ByteArrayInputStream(midiData[trackId]);
            player = Manager.createPlayer(bais, "audio/midi");


            // Under the MMAPI Player contract, -1 loops indefinitely and 1 plays once.
            player.setLoopCount(loopFlags[trackId] ? -1 : 1);
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                System.out.println("Vol!=null");
                // VolumeControl.setLevel takes a level from 0 to 100.
                vc.setLevel(GameCanvas.jadVolume);
            }

            player.start();
        } catch (Exception exception) {
        }
    }

    public static void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns true when nothing needs playing (sound off or no looping track) or music has already
     * started. Otherwise it restarts loopingTrack and reports whether it actually started, so
     * false means playback failed or was skipped, for example while paused.
     */
    public static boolean ensurePlaying() {
        int id = GameCanvas.loopingTrack;
        if (GameCanvas.soundEnabled) {
            if (id == -1)
                return true;
        } else
            return true;

        if (!MidiPlayer.isStarted())
            MidiPlayer.playTrack(id);
        else
            return true;

        return MidiPlayer.isStarted();
    }

    static boolean isStarted() {

        if ((player != null) && (player.getState() == Player.STARTED)) {
            return true;
        }
        return false;
    }
}
