/*
 * Keeps one MMAPI Player per track index, from 0 to AppHost.musicTrack, each loaded from a
 * resource by trying several file extensions in turn. Callers ask for a track through queueTrack.
 * In threaded mode a minimum-priority worker takes pendingTrack under the class lock and calls
 * switchTo, which stops the current player, prepares the new one, sets its loop count and volume,
 * and starts it. All state is static and shared by callers and the worker. initialize must run
 * first, because loadTrack reads resources through host and the worker thread runs instance;
 * shutdown ends the worker and closes every player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio Player
 */
public final class AudioPlayer implements Runnable {
/**
 * Static Fields
 */
 static AppHost host;
 /**
  * When true, switchTo ignores a request for the track that is already playing instead of
  * restarting it.
  */
 static boolean skipSameTrack = false;
 /**
  * Indexed by track number and sized AppHost.musicTrack+1 on first use; null slots are loaded on
  * demand, and shutdown nulls the array so that the next queueTrack restarts the worker.
  */
 static Player[] players;
 /**
  * threaded chooses between worker playback and playback in the caller's thread; priorityLock lets
  * a playing track block requests for lower-numbered tracks.
  */
 static boolean threaded = true, priorityLock = true;
 static AudioPlayer instance;
/**
 * The track queued for the worker's next pass, or -1 for none.
 */
static int pendingTrack = -1;
/**
 * Read by run as a track to switch to without starting; this file only ever sets it to -1.
 */
static int requestedTrack = -1;
 /**
  * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
  */
 static int volume = 60;
 /**
  * The track that gets a loop count of 100 when started; -1 matches no track.
  */
 static int loopTrack = -1;
 static boolean running = true;
 /**
  * Set by detectWavSupport; it picks the MIME type loadTrack uses for .wav resources.
  */
 static boolean wavSupported = false;
 /**
  * Prefix for resource names; when it differs from lastBasePath, switchTo closes and reloads the
  * players.
  */
 static String basePath = "";
 static String lastBasePath = "";
 static int currentTrack = -1;
 /**
  * Earliest System.currentTimeMillis value at which vibrateFor will vibrate again.
  */
 static long nextVibrateTime = 0;
 /**
  * noPrefetch leaves players unprefetched and deallocates the old track on a switch; idleRelease,
  * together with noPrefetch, lets the worker deallocate its last track once it is idle;
  * extendedTracks forces AppHost.musicTrack to 6.
  */
 static boolean noPrefetch = false, extendedTracks = false, idleRelease = false;
/**
 * Return true if the given Strings are identical
 */
	private static boolean equalStrings(String s1, String s2) {
		// Two nulls count as equal and a single null as unequal; otherwise the strings are
		// compared char by char.
		if (s1 == null || s2 == null) {
			if (s1 == null && s2 == null) { 
				return true; 
			} else {
				return false; 
			}        
		}
		if (s1.length() != s2.length()) { return false; }
		for (int i = 0; i < s1.length(); i++) {
			if (s1.charAt(i) != s2.charAt(i)) { return false; }
		}
		return true;
		}
/** Constructor 
 */
  private AudioPlayer(AppHost h) { host = h; if (extendedTracks) { AppHost.musicTrack = 6; } }
/**
 * Load an audio track
 */ 
  public static void loadTrack(String wav, int i) {
    // Every track except track 3 and the music track gets basePath prepended, e.g. basePath "/a"
    // and "/1.mp3" give "/a/1.mp3".
    if (
      (basePath != null)
      &&
      (i != 3)
      &&
      (i != AppHost.musicTrack)
    ) { wav = new String(basePath + wav); }
    // The slot is cleared first, so a failed load leaves null, which playTrack treats as not
    // loaded.
    players[i] = null;
    InputStream iStream = null;
    boolean flag = true;
    String mime = "audio/midi";
    // Any extension is first replaced by .mp3; a name shorter than four characters throws, and it
    // is kept unchanged.
    try { wav = wav.substring(0,wav.length()-4) + ".mp3"; } catch (Exception e) { ; }
    try {
      // Each step runs only while no stream has been found and replaces the last four characters,
      // trying .mp3, then .wav, then .amr.
      try { iStream = host.getClass().getResourceAsStream(wav); } catch (Exception e) { ; }
      try { if ((iStream == null) && (wav.endsWith(".mp3") == false)) { wav = wav.substring(0,wav.length()-4) + ".mp3"; iStream = host.getClass().getResourceAsStream(wav); } } catch (Exception ex) { ; }
      try { if ((iStream == null) && (wav.endsWith(".wav") == false)) { wav = wav.substring(0,wav.length()-4) + ".wav"; iStream = host.getClass().getResourceAsStream(wav); } } catch (Exception ex) { ; }
      try { if ((iStream == null) && (wav.endsWith(".amr") == false)) { wav = wav.substring(0,wav.length()-4) + ".amr"; iStream = host.getClass().getResourceAsStream(wav); } } catch (Exception ex) { ; }
    } catch (OutOfMemoryError ox) { ; }
    // If a stream was found but creating the player throws, flag stays true and the attempt is
    // repeated; rx runs 1 to 4, so there are at most four attempts.
    int rx = 0;      
    do {
      rx++;
      try {
        // The .mid fallback clears flag, so a failed MIDI load is not retried.
        try { if ((iStream == null) && (wav.endsWith(".mid") == false)) { flag = false; wav = wav.substring(0,wav.length()-4) + ".mid"; iStream = host.getClass().getResourceAsStream(wav); } } catch (Exception ex) { ; }
        try {
          mime = "audio/midi";
          // Any extension other than .amr, .wav or .mp3, including .mid, stays audio/midi.
          if (wav.endsWith(".amr") == true) { mime = "audio/amr"; } 
          if (wav.endsWith(".wav") == true) { 
            mime = (wavSupported == true) ? "audio/x-wav" : "audio/wav";
          } 
          if (wav.endsWith(".mp3") == true) { mime = "audio/mpeg"; }
          players[i] = Manager.createPlayer(iStream, mime);
          players[i].realize();
          // Without prefetch the player stays REALIZED, and prepareTrack prefetches it when it is
          // played.
          if (noPrefetch == false) { players[i].prefetch(); }
          flag = false;
        } catch (Exception ex2) { ; }
      } catch (OutOfMemoryError ox) { ; }
    } while ((flag == true) && (rx <= 3));
  } // end of loadTrack()
/**
 * Create and load a player into memory
 */  
  public static void playTrack(int i) {
    if (extendedTracks == true) { AppHost.musicTrack = 6; }
    // The array is sized on first use, from AppHost.musicTrack after extendedTracks has been
    // applied.
    if (players == null) { players = new Player[AppHost.musicTrack+1]; }
      // Only loads a missing or closed player; nothing is started here.
      if (
        (players[i] == null)
        ||
        (players[i].getState() == Player.CLOSED)
      ) {        
    		// Track 2, for example, maps to "/2.mp3", while the music track uses "/mm.mid";
    		// loadTrack then adds the prefix and tries the fallback extensions.
    		String wav = "/"+i+".mp3";
    		if (i == AppHost.musicTrack) {      
          wav  = "/mm.mid";
    		}
        loadTrack(wav, i);
      }
    
  } // end of playTrack()
/**
 * AudioPlayer threaded start-up
 */	
	public static void startWorker() {    
      // Runs before preloading, so loadTrack already picks the right MIME type for .wav files.
      detectWavSupport(); 
    if (players == null) { preloadAll(); }
    if (threaded == true) { 
      running = true;
      // At most one worker exists; shutdown nulls the reference, so a later call creates a fresh
      // thread.
      if (worker == null) {
        worker = new Thread(instance);
        worker.start();   
      }
      // Priority 1 equals Thread.MIN_PRIORITY.
      if (worker.getPriority() != 1) {
        worker.setPriority(1);
      }
    }    
	} // end of startWorker()
	private static Thread worker;  
/**
 * preloadAll Method
 */
	private static void preloadAll() {
    if (players == null) { players = new Player[AppHost.musicTrack+1]; }
    for (int i = 0; i < players.length; i++) {
      if (players[i] == null) {
        playTrack(i);
      }
    }
    // Records the path these players were loaded from, so that switchTo can tell when it changes.
    lastBasePath = basePath;
  } // end of preloadAll()
/**
 * Audio player threaded execution
 */  
  public final void run() {
 		// The track the worker last handled, or -1 for none; both the switch and the release below
 		// depend on it.
 		int lastPlayed = -1;
    if (players == null) { preloadAll(); }
    while (running == true) {
  		// Needs an earlier track and no playback; it passes false, so the track is prepared,
  		// rewound and made current but not started.
  		if (
        (requestedTrack >= 0)
				&&
				(lastPlayed >= 0)
				&&
        (lastPlayed != requestedTrack)
				&&
        (isPlaying() == false)
      ) {
        // one time
        switchTo(requestedTrack, false);
        currentTrack  = requestedTrack;
        lastPlayed    = requestedTrack;        
  		}
      // Idle release: with nothing requested or playing, the last player is deallocated back to
      // REALIZED.
      if (
        (noPrefetch == true) 
        &&
        (idleRelease == true)
        &&
        (requestedTrack < 0)
        &&
        (lastPlayed >= 0)
    		&&
        (isPlaying() == false)
      ) {
    		deallocateTrack(lastPlayed);
        lastPlayed = -1;
    	}
      // Give other threads a chance
  		try { Thread.sleep(3); } catch (Exception ce) {;}
  		// pendingTrack is taken and cleared under the lock that queueTrack sets it with, so a
  		// newer request queued meanwhile waits for the next pass.
  		int track;
  		synchronized (AudioPlayer.class) { track = pendingTrack; pendingTrack = -1; }
  		if (track >= 0) {
    		// playNow starts the track; lastPlayed records it for the idle-release check.
    		playNow(track);
        lastPlayed    = track;
  		}
  		try { Thread.sleep(17); } catch (Exception ce) {;}
    }
  } // end of run()
/**
 * Set the playback volume
 */ 
  public final static void setVolume() {
    // Only a started current player is adjusted; any other player gets the volume in switchTo when
    // it starts.
    if (isPlaying() == true) {
      try { (
        (VolumeControl)players[currentTrack].getControl("VolumeControl")
      ).setLevel(volume); } catch (Exception ce) {;}
    }
	} // end of setVolume()
/**
 * Queue a track for playback
 */ 
  public final static void queueTrack(int trackNumber) {
    // The first call after load or shutdown starts the worker, which preloads all players.
    if (players == null) { startWorker(); }
    if (threaded == true) {
		  // A newer request overwrites one not yet taken, so only the latest of several quick
		  // calls plays.
		  synchronized (AudioPlayer.class) { pendingTrack = trackNumber; }
    } else {
      playNow(trackNumber);
    }
	} // end of queueTrack()
/**
 * Close player and free memory
 */
public final static void closePlayer(int i) {
  // Stops before closing; any exception, including one from an empty slot, is swallowed and the
  // slot is nulled anyway so playTrack reloads it.
  try { if (players[i].getState() == Player.STARTED) { players[i].stop(); } players[i].close(); } catch (Exception ce) {;}
  players[i] = null;    
} // end of closePlayer()

/**
 * Shut everything down
 */
	public static void shutdown() {
    // Pending requests are cleared first, so the worker finds nothing to start before it sees
    // running false.
    pendingTrack = -1;
    requestedTrack = -1;
    if (threaded == true) {
      running = false;
      // The 33 ms pause exceeds the worker's two sleeps of 3 and 17 ms; the thread is not joined.
      try { Thread.sleep(33); } catch (Exception ce) {;}
  		worker = null;      
    }
    if (players != null) {
      try { 
        for (int i = 0; i < players.length; i++) {
         closePlayer(i);
        }
      } catch (Exception ce) {;}
    }
		players = null;
	} // end of shutdown()
/**
 * Release the resources of a prefetched player
 */
  private static void deallocateTrack(int i) {
    try {
      // Only a PREFETCHED player is deallocated, which returns it to REALIZED.
      if ((players[i] != null) && (players[i].getState() == Player.PREFETCHED)) {
        players[i].deallocate();
      }
    } catch (Exception ce) {;}
  } // end of deallocateTrack()
/**
 * Stop current player
 */  
  private  static void stopCurrent() {
    if (currentTrack >= 0) {
      stopTrack(currentTrack);
    }
  } // end of stopCurrent()
/**
 * Make persistent
 */	
	private static void prepareTrack(int i) {
    try {
      // Brings the slot up to PREFETCHED; each state is read anew, so a freshly reloaded player
      // also passes through the realize and prefetch steps.
      if (players[i] == null) { playTrack(i); }
  		if (players[i] != null) {
        if (players[i].getState() == Player.CLOSED) { playTrack(i); }		
        if (players[i].getState() == Player.UNREALIZED) { players[i].realize();  }		
        if (players[i].getState() == Player.REALIZED) { players[i].prefetch(); }				
      } 
    } catch (Exception ce) {;}
	} // end of prepareTrack()
/**
 * Switch to a new track 
 */  
  private static void switchTo(int i, boolean b) {
	  if (equalStrings(basePath, lastBasePath) == false) {
    	try {
  			stopAll();
  			// The loop stops before AppHost.musicTrack, so the music player, whose name loadTrack
  			// never prefixes, is kept.
  			for (int p = 0; p < AppHost.musicTrack; p++) { closePlayer(p); }
        preloadAll();
      } catch (Exception ce) {;}
      lastBasePath = basePath;    
		}    
    if ((skipSameTrack == true) && (isPlaying() == true) && (i == currentTrack)) { return; }
    // A playing track blocks lower-numbered requests unless it is the music track, 3 or 4; e.g.
    // while 5 plays, a request for 2 is dropped, but while 2 plays, 5 replaces it.
    if (
      (priorityLock == true) 
      && 
      (isPlaying() == true)      
      &&
      (i < currentTrack)
      &&
      (currentTrack != AppHost.musicTrack) // music track
      &&
      (currentTrack != 3)
      &&
      (currentTrack != 4)
    ) { return; }
    stopCurrent();
		// currentTrack still holds the old track here, so it is the old player that gets released.
		if ((noPrefetch == true) && (i != currentTrack)) {
			deallocateTrack(currentTrack);
		}           
    prepareTrack(i);
    // A negative media time sets the time to zero, so the track starts from the beginning.
    try { players[i].setMediaTime(-1); } catch (Exception ce) {;}
    try {
      // The loop count is 1 by default, 3 for the music track and 100 for loopTrack; loopTrack is
      // checked last and wins.
      if (b == true) {      
      	int lp = 1;
      	if (i == AppHost.musicTrack) { lp = 3; }
      	if (i == loopTrack)  { lp = 100;    }
      	players[i].setLoopCount(lp);
      }
    } catch (Exception ce) {;}
              
    try { 
      (
        (VolumeControl)players[i].getControl("VolumeControl")
      ).setLevel(volume); 
    } catch (Exception ce) {;}
    try { 
      if (b == true) { players[i].start(); }
      // Also runs when b is false; if start throws, currentTrack keeps the old value.
      currentTrack = i;
    } catch (Exception ce) {;}        
  } // end of switchTo()
/**
 * Set AppHost reference
 */
	public final static void initialize(AppHost h) { instance = new AudioPlayer(h); if (extendedTracks == true) { AppHost.musicTrack = 6; } }
/**
 * Play immediately
 */
	private static void playNow(int i) {
    if (players == null) { startWorker(); }
    switchTo(i, true);
  } // end of playNow()
/**
 *➨ Private utility methods ███████████████████████████████████████████
 */

  private static boolean isPlaying() {
    try {
      // Any exception, such as players being null, counts as not playing.
      if (  
        (currentTrack >= 0)
        &&
        (players[currentTrack] != null) 
        &&
        (players[currentTrack].getState() == Player.STARTED)
      ) {
        return true;
      }
    } catch (Exception ce) {;}
    return false;
  } // end of isPlaying()
  
  private static void stopTrack(int i) {
    if ((i >= 0) && (players[i] != null)) {
      // stop keeps the playback position; switchTo rewinds before the next start.
      try { if (players[i].getState() == Player.STARTED) { players[i].stop(); } } catch (Exception ce) {;}
    }
  }
	/**
	 * Stop all the music
	 */
  public static void stopAll() {
            
	if (players != null) {
    	try { 
        for (int i = 0; i < players.length; i++) {
         stopTrack(i);
        }
     } catch (Exception ce) {;}
	}
		
	} // end of stopAll()
	/**
	 * Check if audio/x-wav is supported
	 */
	private static void detectWavSupport() {
	  try {
      // A null protocol asks for the content types of every supported protocol.
      String[] formats = Manager.getSupportedContentTypes(null);
      // Stays false if the query throws, in which case .wav files are opened as "audio/wav".
      wavSupported = false;
      for (int i = 0; i < formats.length; i++) {
        if (formats[i].equals("audio/x-wav") == true) {
          wavSupported = true;
          break;
        }
      }      
    } catch (Exception ce) {;}
	} // end of detectWavSupport()
	/**
	 * Private vibrate
	 */
	private static void vibrateFor(int milli) {
    long now;    
	  // Throttle example: a 110 ms vibration at t=1000 blocks any further vibration until t=1117.
	  if ((now = System.currentTimeMillis()) >= nextVibrateTime) { 
	    try { Display.getDisplay(NET_Lizard.instance).vibrate(milli); } catch (Exception ce) {;}
	    nextVibrateTime = now + milli + 7;
	  }
	} // end of vibrateFor()

  public static void vibrate2() { vibrateFor(110); }

} // end of AudioPlayer
