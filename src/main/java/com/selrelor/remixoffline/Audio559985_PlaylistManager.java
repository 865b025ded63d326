/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and the action of each start intent picks the branch in onHandleIntent. A loaded or expanded
 * playlist is held in a static field, which the save and expand actions read and
 * setCurrentPlaylist and getCurrentPlaylist expose. Results go out as local broadcasts carrying
 * the status name, filename or playlist id. Each status is written both to a volatile field and to
 * private shared preferences, so the static isLoading, isSaving and isExpanding checks can query
 * progress from outside the service. A cancel intent is seen on the main thread in onStartCommand,
 * which flags the running store or builder and stops the service.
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

public class Audio559985_PlaylistManager extends IntentService {

    /**
     * Holds the value last written by setStatus; broadcasts read this field, while callers outside
     * the service read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save (the store) and each expand (the builder); volatile because
     * onStartCommand and onDestroy touch them on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent and never cleared, so once it is set, every later load in this
     * instance ends as CANCELLED_LOADING and every later expand ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops when its
     * queue empties.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Actions of the replies sent through LocalBroadcastManager; every reply is sent with
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * This prefix also yields PREF_NAME, so changing it renames the preferences file that holds
     * the status.
     */
    private static final String ACTION_PREFIX = "com.selrelor.remixoffline.Audio559985.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    /**
     * Keys for request extras and reply extras alike; replies carry only FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String EXTRA_PREFIX = "com.selrelor.remixoffline.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Resolves to ACTION_PREFIX without its trailing dot, so the preferences file is named
     * "com.selrelor.remixoffline.Audio559985.PlaylistManager".
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Evaluates to 86,400,000 ms, which fits in int before widening to long; used as the max age
     * only when a load intent has no max-age extra.
     */
    private static final long CACHE_EXPIRY_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day

    public Audio559985_PlaylistManager(){
        super("Audio559985_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * EXPANDING counts as busy here and in isLoading, so a caller waiting on either one also waits
     * out an expand.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a stored copy
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio559985_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this instance, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store still loading or saving is marked cancelled unless the status is SAVING, in
        // which case it is left unmarked; a builder still adding or building is cancelled either
        // way.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isAdding() || playlistExpander.isBuilding()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename check, so an empty or null filename ends as
                // ERROR_LOADING; the filename extra is left out of the error when it is null.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_EXPIRY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return ;
                }
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel during loading overrides any status that loadPlaylist set, FRESH
                // included, and drops the loaded playlist, even though AudioService was already
                // told of it inside loadPlaylist.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return ;
                }
                if (playlist != null) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver that calls getCurrentPlaylist gets this
                    // playlist.
                    sharedPlaylist = playlist;
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                } else {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever loadPlaylist left, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion works on the current shared playlist, so a load or setCurrentPlaylist
                // must come first.
                Playlist original = sharedPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return ;
                }
                String playlistId = original.id;
                String filename = null;
                // Each id defaults to 0, which names no resource, so callers must supply all four
                // arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;
                // A null filename also passes this test, so a save request without a filename
                // reaches savePlaylist and ends as ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return ;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            // Carries title, source, description and version over, so the
                            // expanded playlist keeps them from the original.
                            playlistExpander.title = original.title;
                            playlistExpander.source = original.source;
                            playlistExpander.description = original.description;
                            playlistExpander.version = original.version;
                            // Runs on the worker thread; a cancel from onStartCommand or onDestroy
                            // calls cancel on this same builder, and that is checked right after.
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // user cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expansion before listeners get the broadcast; with
                    // saveAfter set, the status then moves on from EXPANDED to SAVING and then
                    // SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expanded;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared when the intent is handled, not when it was
                // sent; with none shared, the result is ERROR_SAVING.
                Playlist playlistToSave = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as the intent arrives, so it reaches a load or expand
            // already running on the worker thread; super still queues the intent, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Leads to onDestroy, which cancels again whatever is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before load, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // load reports a cancel through state (unreadable content throws); the status then
                // stays LOADING and is sent in the NOT_LOADED broadcast.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return null;
                }
                long timestamp = playlistStore.timestamp;
                long age = now - timestamp;
                // Example: with a max age of 86,400,000, now at 1,000,000,000 and a timestamp of
                // 900,000,000, the age is 100,000,000, so the result is STALE. A timestamp later
                // than now gives a negative age and is also STALE, and a max age of 0 or less
                // skips the check.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is told before onHandleIntent gets the playlist,
                // and onHandleIntent may still discard it on cancel.
                Playlist playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The error broadcast sent here carries ERROR_SAVING, plus the filename when one was
        // given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return ;
        }
        // Set again because expand calls this method directly, without the SAVING step in
        // onHandleIntent.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a cancel intent can mark this save cancelled.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) {
            return ;
        }
        try {
            playlistStore.save(this, filename);
            // SAVED is written before the broadcast, so a receiver that calls isSaving sees false.
            setStatus(PlaylistStatus.SAVED);
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(messageIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first for broadcasts; commit writes synchronously, so readStatus
        // sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Sends the status already in the field, so callers must set the status first; the
        // filename and playlist id are added only when non-null, so receivers must treat both as
        // optional.
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

}
