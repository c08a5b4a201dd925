/*
 * Plays MIDI tracks from resources through MMAPI players using a request that is applied later.
 * requestTrack records the wanted track and a due time, and updatePlayback, called repeatedly,
 * applies it once due and once no player is running: it closes a flagged previous player, then
 * creates, realizes, sets volume and loop count, and starts. Tracks with flag bit 0x1 are created
 * on demand and dropped after use, others are built up front by preloadPlayers. stopPlayback
 * cancels pending changes and looping.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer{
    /**
     * VolumeControl levels from 0 to 100; volumeIndex starts at the last entry, giving 60.
     */
    private static int[] volumeLevels;
    private static String[] trackPaths;
    /**
     * Bit 0x1 marks a track whose player is created when needed and released when replaced or
     * stopped, rather than kept.
     */
    private static int[] trackFlags;
    public static boolean musicEnabled;
    private static int volumeIndex;
    /**
     * Set by requestTrack and cleared by every updatePlayback call that reaches its due time.
     */
    private static boolean pendingChange;
    private static int trackCount;
    /**
     * -1 means no track has been chosen yet.
     */
    private static byte currentTrack;
    private static byte requestedTrack;
    private static boolean looping;
    private static boolean requestedLooping;
    /**
     * Long.MAX_VALUE means nothing is due, so updatePlayback does nothing.
     */
    private static long nextChangeTime;
    private static Player[] players;

    static{
        MusicPlayer.volumeLevels = new int[]{0, 60};
        MusicPlayer.trackPaths = new String[]{"/menu.mid", "/scan.mid"};
        MusicPlayer.trackFlags = new int[]{1, 1};
        MusicPlayer.musicEnabled = true;
        MusicPlayer.volumeIndex = MusicPlayer.volumeLevels.length - 1;
        MusicPlayer.trackCount = MusicPlayer.trackPaths.length;
        MusicPlayer.currentTrack = -1;
        MusicPlayer.requestedTrack = -1;
        MusicPlayer.nextChangeTime = Long.MAX_VALUE;
        MusicPlayer.players = new Player[MusicPlayer.trackCount];
    }

    static void preloadPlayers(){
        for(int idx = 0; idx < MusicPlayer.trackCount; ++idx){
            // Unflagged tracks are created and realized now; creation failures leave the slot
            // null, and updatePlayback retries then.
            if((MusicPlayer.trackFlags[idx] & 0x1) == 0){
                try{
                    MusicPlayer.players[idx] = Manager.createPlayer(RayXPro.ms_vMidlet.getClass().getResourceAsStream(MusicPlayer.trackPaths[idx]), "audio/midi");
                    MusicPlayer.players[idx].realize();
                }catch(Exception ex){
                }
            } else {
                MusicPlayer.players[idx] = null;
                MusicPlayer.nextChangeTime = Long.MAX_VALUE;
            }
        }
        MusicPlayer.pendingChange = false;
    }

    static void updatePlayback(){
        if(System.currentTimeMillis() >= MusicPlayer.nextChangeTime){
            // Acts only when music is on, a change or a looping track is waiting, and the current
            // player is absent or not STARTED; if it is still STARTED, nothing starts and the
            // pending request is cleared below anyway.
            if(MusicPlayer.musicEnabled && (MusicPlayer.pendingChange || MusicPlayer.looping)
                    && (MusicPlayer.currentTrack == -1 || MusicPlayer.players[MusicPlayer.currentTrack] == null ||
                    MusicPlayer.players[MusicPlayer.currentTrack].getState() != Player.STARTED)){
                if(MusicPlayer.pendingChange){
                    // The outgoing flagged track's player is closed so its resources are freed
                    // before the new track starts.
                    if(MusicPlayer.currentTrack != -1 && (MusicPlayer.trackFlags[MusicPlayer.currentTrack] & 0x1) != 0){
                        try{
                            MusicPlayer.players[MusicPlayer.currentTrack].close();
                        }catch(Exception ex){}
                        MusicPlayer.players[MusicPlayer.currentTrack] = null;
                    }
                    MusicPlayer.currentTrack = MusicPlayer.requestedTrack;
                    MusicPlayer.looping = MusicPlayer.requestedLooping;
                }
                try{
                    // Lazily built for flagged tracks or after an earlier failure.
                    if(MusicPlayer.players[MusicPlayer.currentTrack] == null){
                        MusicPlayer.players[MusicPlayer.currentTrack] = Manager.createPlayer(RayXPro.ms_vMidlet.getClass().getResourceAsStream(MusicPlayer.trackPaths[MusicPlayer.currentTrack]), "audio/midi");
                    }
                    if(MusicPlayer.players[MusicPlayer.currentTrack] != null && MusicPlayer.players[MusicPlayer.currentTrack].getState() != Player.REALIZED){
                        MusicPlayer.players[MusicPlayer.currentTrack].realize();
                    }
                    int volume = MusicPlayer.volumeLevels[MusicPlayer.volumeIndex];
                    // Track 1 always plays at level 10 whatever the volume setting.
                    if(MusicPlayer.currentTrack == 1){
                        volume = 10;
                    }
                    final VolumeControl vc = (VolumeControl)MusicPlayer.players[MusicPlayer.currentTrack].getControl("VolumeControl");
                    vc.setLevel(volume);
                    // In MMAPI a loop count of -1 repeats without end.
                    MusicPlayer.players[MusicPlayer.currentTrack].setLoopCount(MusicPlayer.looping ? -1 : 1);
                    MusicPlayer.players[MusicPlayer.currentTrack].start();
                }catch(Exception ex){}
            }
            // nextChangeTime stays in the past, so while looping each later call restarts the
            // track once its player leaves STARTED.
            MusicPlayer.pendingChange = false;
        }
    }

    /**
     * Only records the request; the switch happens in updatePlayback after delayMs has passed.
     * Requests while music is disabled are ignored.
     */
    static void requestTrack(byte track, boolean loop, int delayMs){
        if(MusicPlayer.musicEnabled){
            MusicPlayer.requestedLooping = true;
            MusicPlayer.nextChangeTime = System.currentTimeMillis() + delayMs;
            MusicPlayer.requestedTrack = track;
            MusicPlayer.pendingChange = true;
        }
    }

    /**
     * Does nothing if no track has been chosen.
     */
    static void stopPlayback(){
        if(MusicPlayer.currentTrack != -1){
            MusicPlayer.pendingChange = false;
            // A player in the REALIZED state is left open; others are closed, and a flagged
            // track's slot is cleared even if close throws.
            if(MusicPlayer.players[MusicPlayer.currentTrack] != null && MusicPlayer.players[MusicPlayer.currentTrack].getState() != Player.REALIZED){
                try{
                    MusicPlayer.players[MusicPlayer.currentTrack].close();
                }finally{
                    if((MusicPlayer.trackFlags[MusicPlayer.currentTrack] & 0x1) != 0){
                        MusicPlayer.players[MusicPlayer.currentTrack] = null;
                    }
                }
            }
            MusicPlayer.requestedLooping = false;
            MusicPlayer.looping = false;
            // Pushing the due time out of reach stops updatePlayback from restarting anything.
            MusicPlayer.nextChangeTime = Long.MAX_VALUE;
        }
    }
}
