/*
 * Plays MIDI tracks from the /mid/ resource folder through one shared MMAPI Player. playMidi loads
 * the chosen track, closing any previous player first, and starts it looping. stopMidi pauses it,
 * releasePlayer stops it and frees its resources, and closePlayer discards it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer    
{
	
    static String[] mid = { 
                                  "earth.mid",
								  "zhaomi.mid",
								  "fei.mid" };
    static String[] midtype;
    static Player player;

    static int STAT_PLAY = 0;
    static int STAT_BUSY = 0;
    
    static {
        // Gives each track the audio/midi content type that Manager.createPlayer needs, one entry
        // per name in mid.
        midtype = new String[mid.length];
        for (int i = 0; i < midtype.length; i++) {
            midtype[i] = "audio/midi";
        }
    }
    
    public static void loadMidi(int idx) {
        InputStream is = "".getClass().getResourceAsStream("/mid/" + mid[idx]);
        // The previous track is closed first, so a failed load leaves player null.
        closePlayer();
        try {
            player = Manager.createPlayer(is, midtype[idx]);
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track without end.
            player.setLoopCount(-1);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playMidi(int idx) {
		// Each call reloads the track, so it restarts from the beginning. A failed load leaves
		// player null, and the exception that follows is caught below.
		if(STAT_PLAY == 0){
        	loadMidi(idx);
        	try
	        {
	            if (player.getState() != Player.STARTED)
	            {
	                player.start();
	            }
	        }
	        catch (MediaException me)
	        {
	        }
	        catch(Exception e)
	        {
	        }		
		}
       
    }
    
    public static final void stopMidi(int idx) {
        if (player == null) {
            return;
        }
        try
        {
            player.stop();
        }
        catch (MediaException me)
        {
        }
    }
    
    public static final void releasePlayer() {
    	System.out.println( "aaaaaaa");
        if (player == null) {
            return;
        }
        try
        {
            // Calling deallocate after stop releases the prefetched resources but keeps the player
            // object, unlike closePlayer.
            player.stop();
            player.deallocate();
        }
        catch (MediaException me)
        {
        }
    }
    
    public static final void closePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
