package game.slots;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, one MIDI player a slot. A sound that cannot load or play is left out and
 * the game runs on silent.
 */
public final class SoundManager {

    private static SoundManager instance;
    /**
     * Seven slots, so a slot number must be 0-6.
     */
    private static final Player[] players = new Player[7];

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public static void load(String name, int slot) {
        if (players[slot] != null) {
            // The old player is closed before its slot is reused.
            players[slot].close();
        }
        try {
            players[slot] = Manager.createPlayer(ResourceStore.class.getResourceAsStream("/" + name), "audio/midi");
            // Prefetching readies the player before play is called. Any failure empties the slot,
            // and play then skips it.
            players[slot].prefetch();
        } catch (Exception e) {
            players[slot] = null;
        }
    }

    /** Starts the sound in the slot; one that is already playing plays on. */
    public void play(int slot) {
        Player player = players[slot];
        // A sound already playing is left to go on rather than being restarted.
        if (player == null || player.getState() == Player.STARTED) {
            return;
        }
        // Every other sound is stopped first, so at most one plays at a time.
        stop();
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        for (int i = 0; i < players.length; i++) {
            // Only started players are stopped. A failure on one does not keep the rest from
            // stopping.
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
