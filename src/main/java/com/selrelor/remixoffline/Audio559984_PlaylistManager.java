/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it. onHandleIntent runs each load, expand or save intent in turn. Each step
 * records a PlaylistStatus in memory and in shared preferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from other components. Results go out as local broadcasts,
 * and the static currentPlaylist carries a playlist from a load to a later expand or save. A
 * cancel request is handled in onStartCommand, which runs on the main thread while onHandleIntent
 * runs on the worker thread; the flags the two share are volatile.
 */
package com.selrelor.remixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559984_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names share the prefix returned by getActionPrefix and differ after it.
   */
  private static final String ACTION_PREFIX = "com.selrelor.remixoffline.Audio559984.PlaylistManager.action.";
  private static final String BROADCAST_PREFIX = "com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  /**
   * Static, so it survives between service instances. Load and expand replace it, while expand and
   * save read it, and callers can also get or set it directly.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by a cancel request and read on the worker thread after a load and
   * before an expand starts.
   */
  private volatile boolean cancelled;
  /**
   * Builder of the running expand, kept in a field so that a cancel or onDestroy can stop it while
   * tracks are being added or built.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced by each load and save, so a cancel marks whichever store is current.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError sends its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio559984_PlaylistManager()
  {
    super("Audio559984_PlaylistManager");
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is. Without
   * this extra, onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio559984_PlaylistManager.class);
    intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the stored playlist, marks it FRESH and tells AudioService, but only if the store
   * loaded without being cancelled or failing and its age is in range. An old file gives STALE, a
   * missing file NOT_FOUND, and an IOException ERROR_LOADING; each returns null. A failed store
   * also returns null and leaves the status as the caller's LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistStore = new Playlist.PlaylistStore();
    if (this.playlistStore != null)
    {
      try
      {
        // The time is taken before loading, so time spent reading the file does not count toward
        // its age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, fileName);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // With the one-day default of 86,400,000 ms, a file saved two hours earlier has age
          // 7,200,000 and is accepted, but one saved 25 hours earlier is STALE. A timestamp in the
          // future gives a negative age, which is rejected whenever the maximum is positive.
          long age = now - this.playlistStore.timestamp;
          // A non-positive maximum age accepts any stored playlist
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, giving UNKNOWN when none was stored. valueOf throws
   * IllegalArgumentException if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    SharedPreferences prefs = wrapper.getSharedPreferences("com.selrelor.remixoffline.Audio559984.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
    return result;
  }

  /**
   * Returns the part that both the action and the broadcast names begin with.
   */
  public static String getActionPrefix()
  {
    return "com.selrelor.remixoffline.Audio559984.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
   * broadcast, as does an IOException from the store. Success sets SAVED and broadcasts the file
   * name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistStore(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new status as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.selrelor.remixoffline.Audio559984.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so each caller sets the error or cancel status first, letting
   * receivers tell the cases apart.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * An expand counts as loading too.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    // An expand also counts as saving, since it may end with a save.
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here, before any intent is handled, because every result path broadcasts through
    // it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store is left alone while the status is SAVING. Otherwise a store still loading or saving
    // is marked cancelled, and a builder still adding or building is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving())))
      this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isAdding()) || (this.expander.isBuilding())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME");
      // Falls back to one day when the extra is missing, while createLoadIntent passes 0 for no
      // limit.
      long maxAgeMillis = intent.getLongExtra("com.selrelor.remixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after the load returns, so a cancel that arrives during the load discards even a
      // loaded playlist and reports CANCELLED_LOADING.
      if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is updated before the broadcast, so receivers that call
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // The status sent explains the miss, for example STALE, NOT_FOUND or ERROR_LOADING, or still
      // LOADING when the store failed.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on whatever an earlier load or setCurrentPlaylist left. With none, it reports
      // ERROR_EXPANDING without a playlist id.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      int filesResId = intent.getIntExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.selrelor.remixoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.selrelor.remixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.selrelor.remixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null file name passes this check, so an expand-and-save with no name ends in
      // savePlaylist's ERROR_SAVING path.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.selrelor.remixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Stored in the field before tracks are added, so a cancel on the main thread can stop
          // this builder while it works.
          this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            // The expanded playlist keeps the source's title, source, description and version.
            builder.title = sourcePlaylist.title;
            builder.source = sourcePlaylist.source;
            builder.description = sourcePlaylist.description;
            builder.version = sourcePlaylist.version;
            // The four arrays from the resource ids in the intent are given to the builder
            // together.
            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Catches a cancel that reached the builder during adding or building, even if a playlist
      // was returned.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the source as currentPlaylist before the broadcast, so
          // a later save writes the expanded one.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // Saving runs in the same intent, after the expanded broadcast, and reports its own
          // SAVED or error result.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // The playlist saved is whatever currentPlaylist holds when this intent reaches the worker
      // thread.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME"));
    }
  }

  /**
   * A cancel is acted on here because onStartCommand runs at once on the main thread, while
   * onHandleIntent waits behind the running intent. The cancel intent still goes to super and is
   * queued, but onHandleIntent matches no action for it. stopSelf then leads to onDestroy, which
   * cancels again.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
