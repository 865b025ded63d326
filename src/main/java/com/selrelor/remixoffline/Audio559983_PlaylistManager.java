/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, reporting each result as a local broadcast. Every status change is written to
 * shared preferences, so other components can query progress through the static read helpers
 * without binding to the service. A static current playlist carries data between requests: a
 * successful load or expand sets it, and expand and save read it. Cancel requests skip the queue
 * in onStartCommand on the main thread, which is why the store, builder and cancelled flag are
 * volatile.
 */
package com.selrelor.remixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each request runs only after the previous one returns from onHandleIntent.
 */
public class Audio559983_PlaylistManager extends IntentService
{
    
    /**
     * In-memory copy of the last status set by setStatus; broadcastError and the not-loaded
     * broadcast read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Store used by the current load or save operation; cancelled when the service is destroyed or cancelled.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    
    /**
     * Builder of the running or last expand; kept in a field so onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set only by the cancel action and not cleared anywhere shown, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio559983_PlaylistManager() {
        super("Audio559983_PlaylistManager");
    }
    
    
    
    public static String getActionPrefix() {
        // Ends with a dot; dropping that last character gives the shared preferences file name
        // used for the status.
        return "com.selrelor.remixoffline.Audio559983.PlaylistManager.";
    }
    
    
    ///////////////////////
    //                   //
    //      Actions      //
    //                   //
    ///////////////////////
    
    private static final String ACTION_LOAD = "com.selrelor.remixoffline.Audio559983.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selrelor.remixoffline.Audio559983.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selrelor.remixoffline.Audio559983.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selrelor.remixoffline.Audio559983.PlaylistManager.action.CANCEL";
    
    
    /////////////////////////
    //                     //
    // Notification events //
    //                     //
    /////////////////////////
    
    private static final String EVENT_PLAYLIST_LOADED = "com.selrelor.remixoffline.Audio559983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = "com.selrelor.remixoffline.Audio559983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_EXPANDED = "com.selrelor.remixoffline.Audio559983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_SAVED = "com.selrelor.remixoffline.Audio559983.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EVENT_PLAYLIST_ERROR = "com.selrelor.remixoffline.Audio559983.PlaylistManager.broadcast.ERROR";
    
    
    //////////////////////
    //                  //
    //      Extras      //
    //                  //
    //////////////////////
    
    
    // Load and save
    private static final String EXTRA_FILENAME = "com.selrelor.remixoffline.PlaylistManager.extra.FILENAME";
    
    // Load
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selrelor.remixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Expand
    private static final String EXTRA_FILES_RES_ID = "com.selrelor.remixoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selrelor.remixoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrelor.remixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrelor.remixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrelor.remixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  
    private static final String EXTRA_PLAYLIST_ID = "com.selrelor.remixoffline.PlaylistManager.extra.PLAYLIST_ID";
    
    // Error
    private static final String EXTRA_STATUS = "com.selrelor.remixoffline.PlaylistManager.extra.STATUS";
    
    
    
    /////////////////////////////
    //                         //
    // Callers begin operation //
    //                         //
    /////////////////////////////
    
    
    /** 
     * Creates an intent that makes the service load the playlist from the given file, regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        
        // An explicit intent aimed at this service; it is only built here and nothing is started.
        final Intent load = new Intent(ACTION_LOAD, null, context, Audio559983_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        
        // A maximum age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent would default to one day.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return load;
        
    }
    
    
    
    /**
     * Loads the playlist stored in the given file. If a positive maximum age is given and the
     * stored data is older than that (or dated in the future), the status becomes STALE and nothing is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        
       
        // Stays null for stale, missing, failed or cancelled data; the caller tells these apart
        // through the status.
        Playlist playlist = null;
        
        // Stored in the field before loading so a cancel from the main thread can reach this
        // store.
        this.playlistStore = new Playlist.PlaylistStore();
        
        if (this.playlistStore != null)
        {
            
            try
            {
                
                // Taken before the load, so time spent reading does not count toward the data's
                // age.
                final long now = System.currentTimeMillis();
                
                this.playlistStore.load(this, filename);
                
                // A cancelled or failed store sets no status here; the caller's cancellation check
                // runs next.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
                {
                    // Example: with a one-day limit (86,400,000 ms) and data saved two hours ago,
                    // age is 7,200,000, so the playlist counts as FRESH. A negative age means the
                    // stored timestamp lies after now.
                    final long age = now - this.playlistStore.timestamp;
                    
                    
                    // only check if data was stale if a max age was provided
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
                    {
                        playlist = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                
            } 
            catch (FileNotFoundException e)
            {
                
                // A missing file is reported as NOT_FOUND rather than as a load error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                
            } 
            catch (IOException e)
            {
                
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                
            }
        }
        
        return playlist;  
        
    }
    
    
    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The file name is the action prefix without its trailing dot, the same file setStatus
        // writes to.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
            
        return status;
    }
    
    
    
    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path.
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            
            // The store wraps the playlist and sits in the field so onDestroy can see it is
            // saving.
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            
            if (this.playlistStore == null) return;
            
            try
            {
                
                // Only IOException is caught; any other exception from save propagates out of
                // onHandleIntent.
                this.playlistStore.save(this, filename);
                
                this.setStatus(PlaylistStatus.SAVED);
                
                final Intent broadcast = new Intent();
                broadcast.setAction(EVENT_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                
                this.broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the shared error path below.
                return;
                
                
            }
            catch (IOException e)
            {
                
                e.printStackTrace();
                
            }   
        }
        
        // Reached both for invalid arguments and for an IOException during save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    
    
    
    /**
     * Sets the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        
        // The field is set first so broadcastError, called right after, reports the new status.
        this.status = status;
        
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus from another component sees the value
                // once setStatus returns.
                prefsEditor.commit();
            }
        }
    }
    
    
    /**
     * Filename and playlist id are added only when non-null; the status name is always included.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastError = new Intent();
        broadcastError.setAction(EVENT_PLAYLIST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) broadcastError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcastError);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it also reflects work done by an earlier service
        // instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isLoading(final ContextWrapper context) {
        
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        
    }
    
    
    static boolean isSaving(final ContextWrapper context) {
        
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    @Override
    public void onCreate() {
        
        super.onCreate();
        
        // Local broadcasts stay inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        
        
        // Marking a loading store CANCELLED makes the cancellation check after loadPlaylist report
        // CANCELLED_LOADING.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null)
        {
            
            // a running save is left to finish
            if (this.playlistStore.isLoading() || this.playlistStore.isSaving())
            {
                
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                
            }
        }
        
        // The builder is only cancelled while it is still adding tracks or building.
        if (this.expander != null && (this.expander.isAdding() || this.expander.isBuilding()))
            this.expander.cancel();
        
        super.onDestroy();
        
    }
    
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        
        Playlist playlist;
        
        if (intent != null)
        {
        
            final String action = intent.getAction();
            boolean saveAfter = false;
            String filename, playlistId;
            int filesResId, titlesResId, descsResId, typesResId;
            long maxAgeMilliseconds;
    
    
            // Each branch sets a starting status first, so readers see progress before any work is
            // done.
            if (ACTION_LOAD.equals(action))
            {
                
                this.setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing filename is reported as ERROR_LOADING without touching the store.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                
                // Blocks this worker thread until the store finishes, fails or is cancelled.
                playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                
                
                
                // was the operation cancelled meanwhile?
                
                
                if (this.cancelled
                        || ((this.playlistStore != null && this.playlistStore.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())))
                {
                    // Checked after the load, so a cancel that arrives during loading wins even if
                    // data was read. AudioService may already have been told about the playlist by
                    // then.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio559983_PlaylistManager.EVENT_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so receivers can fetch the playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(Audio559983_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                
                else
                {
                    // The status extra (STALE, NOT_FOUND or ERROR_LOADING) lets receivers tell why
                    // nothing was loaded.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio559983_PlaylistManager.EVENT_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio559983_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(Audio559983_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                
                return;
                
            }
            
            
            else if (ACTION_EXPAND.equals(action))
            {
                
                
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // A local snapshot, so a setCurrentPlaylist call during the expand does not change
                // which playlist is extended.
                final Playlist current = currentPlaylist;
                    
                if (current == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                
                playlistId = current.id;
                final Resources resources;
                String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;

                // A missing extra yields id 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test and can enable saveAfter; savePlaylist then
                // rejects it and reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Checked before any work, so a cancel received earlier in this instance stops
                // every later expand.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current.id);
                    playlist = null;
                    return;
                }
                
                else if (current != null
                        && (resources = this.getResources()) != null)
                {   
                    
                    // The new builder keeps the current id and name, so the expanded playlist
                    // replaces the old one under the same id.
                    this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                    if (this.expander != null)
                    {
                        // The four arrays are passed together to addTracks.
                        filesArray = resources.getStringArray(filesResId);
                        titlesArray = resources.getStringArray(titlesResId);
                        descriptionsArray = resources.getStringArray(descsResId);
                        trackTypesArray = resources.getStringArray(typesResId);
                        
                        // copy metadata from existing playlist
                        this.expander.title = current.title;
                        this.expander.source = current.source;
                        this.expander.description = current.description;
                        this.expander.version = current.version;
                        
                        // expand and build
                        playlist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                    else playlist = null;
                }
                
                else playlist = null;
                
                // was the operation cancelled meanwhile?
                
                if (this.expander != null && this.expander.isCancelled())
                {
                    // The builder may have been cancelled from the main thread while addTracks or
                    // build ran.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist != null)
                {   
                    // AudioService receives the expanded playlist before the static field and the
                    // broadcast are updated.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio559983_PlaylistManager.EVENT_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast, as after a load.
                    currentPlaylist = playlist;
                    broadcast.putExtra(Audio559983_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                
                if (saveAfter)
                {
                    // savePlaylist sets its own SAVING, then SAVED or ERROR_SAVING, and sends a
                    // separate broadcast.
                    this.savePlaylist(playlist, filename);
                }
                
                return;
                
                
            }
            
            else if (ACTION_SAVE.equals(action))
            {
                
                // With a null current playlist or filename, savePlaylist moves the status straight
                // on to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                
                this.savePlaylist(currentPlaylist,
                                  intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            
            else if (ACTION_CANCEL.equals(action)) 
            {
                // no-op, handled in onStartCommand
            }
            
        }
    }

    
    /**
     * Handles the cancel action right away instead of queueing it: stops all running work and the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        
        // Runs on the main thread when the intent arrives, before it is queued, so the cancel
        // takes effect while another request is still running.
        if (intent != null 
                && ACTION_CANCEL.equals(intent.getAction()))
        {
            
            // The worker reads this flag only at its checkpoints, so running work stops at the
            // next check, not at once.
            this.cancelled = true;
            
            if (this.playlistStore != null) this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            
            // Stopping the service leads to onDestroy, which also cancels a loading store or a
            // running builder.
            this.stopSelf();
        }
        
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
        
    }
}
