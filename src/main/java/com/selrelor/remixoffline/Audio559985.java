package com.selrelor.remixoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio559985 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //region UPDBASE VALUES

    /**
     * The source type
     */
    int sourceType = -1;

    /**
     * Used for keeping track of a user permission request for setting a sound
     */
    private int pendingRequestCode = -1;

    /**
     * Used for keeping track of the item of a user permission request for setting a sound
     */
    private int pendingItemIndex = -1;

    /**
     * The player type associated with all controls in the view
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Communicates with the playback service
     */
    private AudioService audioService;

    /**
     * True while the cache service is bound
     */
    private boolean cacheServiceBound;

    /**
     * Communicates with the cache service
     */
    private AudioCacheService audioCache;

    /**
     * The Toast that is used for showing feedback to the user
     */
    private Toast toast = null;

    /**
     * The color for active play buttons and icons
     */
    private int activeColor = 0xdfffffff;

    /**
     * The color for inactive play buttons and icons
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * The broadcast receiver for playback service messages.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The broadcast receiver for ringtone service messages.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The broadcast receiver for playlist manager messages.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used to receive local broadcasts of this app
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Task that synchronizes the cache items with the playlist
     */
    private CacheSyncTask cacheTask;

    /**
     * The current playlist
     */
    private Playlist playlist;

    /**
     * Helper class for associating with the cache service
     */
    private AudioCacheControl cacheHelper;

    /**
     * True if setting a ringtone via a context menu selection is enabled.
     */
    private boolean ringtoneEnabled = true;

    /**
     * True if setting a notification sound via a context menu selection is enabled.
     */
    private boolean notificationEnabled = true;

    /**
     * True if setting an alarm sound via a context menu selection is enabled.
     */
    private boolean alarmEnabled = true;

    /**
     * True if sharing via a context menu selection is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * True if sharing via an action bar button is enabled.
     */
    private boolean showShareAction = true;

    /**
     * Used for making the playback position indicator blink
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * The display rotation when the activity was created
     */
    private int displayRotation = -1;

    /**
     * True while the playback service is bound
     */
    private boolean serviceBound;

    /**
     * True while the playback service is being bound
     */
    private boolean serviceBinding;

    /**
     * The last swatch color of the toolbar
     */
    private int swatchColor;

    /**
     * The text currently displayed in the title
     */
    private String statusText;

    /**
     * The seek bar
     */
    private SeekBar seekBar;

    /**
     * The view displaying track information
     */
    private View trackInfoView;

    /**
     * The scroll position of the track info scrollview
     */
    int trackInfoScrollY;

    /**
     * The track info to display
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * AudioItem for which track info is loading
     */
    AudioItem pendingItem;

    /**
     * Async task for loading information about an audio item
     */
    LoadTask currentTask;

    /**
     * The last bad SHOUTcast HTML we received
     */
    volatile String lastBadHtml;

    /**
     * The current playlist is expandable
     */
    private boolean playlistExpandable;

    /**
     * Playback should start automatically when the playlist is available
     */
    private boolean autoPlayPending;

    /**
     * True if the activity is retaining its instance upon a configuration change.
     */
    private boolean retainingInstance;

    /**
     * The recycler view
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item in the action bar
     */
    private MenuItem refreshItem;

    /**
     * If true, start refresh when refresh item is available
     */
    private boolean startRefreshWhenReady;

    /**
     * True if "refresh" item is shown in action bar
     */
    private boolean refreshAvailable;

    /**
     * Position of track to begin playing automatically once the playlist is available
     */
    private int autoPlayTrack = -1;

    /**
     * True if track info is shown, so the track info dialog can be recreated after
     * an orientation change
     */
    boolean showingTrackInfo;

    //endregion

    //region AndromoActivity

    /**
     * Gets the title used for analytics.
     * @return the analytics title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559985_activity_title);
    }

    /**
     * Gets the type used for analytics.
     * @return the analytics type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Determine whether to take ownership of the custom colors for the custom main window.
     * @return true if ownership of custom colors is taken
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called by the base class to obtain the array of parent class names for the
     * Up Navigation button.
     *
     * @return the array of parent class names starting at the parent of this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called by the base class to determine if this is a detail activity.
     * @return true if this is a detail activity; false if it is a list activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called by the base class to determine if there is a parent activity that can be displayed.
     * @return true if the parent class is reachable from this class; otherwise, false.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Called by the base class to indicate that this activity uses the toolbar.
     * @return true if the toolbar is used, false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Update the toolbar swatch
     * @param swatchColor the new swatch color
     * @param primaryColor the new primary color
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch. The previous background and swatchColor are then kept, but the
        // primary color is still applied below.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.swatchColor);
            }
        }

        // A primaryColor of -1 reaches applyToolbarColor as a request for the theme color.
        applyToolbarColor(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Activity

    /**
     * Handles preparing the options menu before showing it to the user.
     * @param menu the Menu to prepare
     * @return the default result from super.onPrepareOptionsMenu()
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu !=null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                switch (mode) {
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;

                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu !=null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the activity is retained across a configuration change
     * @return the object containing the values to save
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember we are now retaining the instance
        retainingInstance = true;

        // retainingInstance stays true from here until the next onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state of the activity in the bundle
     * @param savedState the bundle containing the saved state
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // pendingItem is saved so a track-info load in progress restarts after recreation.
        // onPrepareDialog reads it back.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key names here must match those read in onCreate.
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of track info if it is displayed
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is saved only while the info dialog is showing. Otherwise
            // onCreate restores 0.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        savedState.putBoolean("NeedRefreshAction", refreshAvailable);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    /**
     * Restore the state of the activity.
     * @param savedInstanceState the bundle containing the saved state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-checked on return. An EXPANDED status re-expands, and a
        // SAVED playlist is reloaded if it is older than a day.
        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus status = Audio559985_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    // The playlist is saved; load it if it is older than a day.
                    final long twentyFourHoursInMilliseconds = DateUtils.DAY_IN_MILLIS;
                    loadPlaylistIfStale(twentyFourHoursInMilliseconds);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Releases object references when finishing the activity.
     */
    @Override
    protected void onDestroy() {
        // Cancel loading of track info
        if (currentTask != null) {
            // A track-info load still running is cancelled so it does not report back to a
            // destroyed activity.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // Unbinding happens in onStop. Here only the reference is dropped.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the result of the write settings permission screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used by requestWriteSettingsAndSet. The resultCode is ignored
        // and the grant is checked directly instead. On success the stored request code and item
        // index continue into the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. A cancelled or declined confirmation
                // dialog resets them to -1, and then nothing is set.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the result of the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the values passed by onContextItemSelected: 1 for ringtone, 2 for
        // notification, 3 for alarm. They map to sound types 1, 2 and 4, so code 3 becomes type 4
        // here.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every permission result, including codes handed to the
        // base class. A later result cannot reuse a stale item index.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559985_activity_title);

        // The controls stub may already be gone, for example after inflation. findViewById then
        // returns no ViewStub, and the controls are used as they are.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton iconView = (ImageButton) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }

        iconView = (ImageButton) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }

        iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }

        iconView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }

        // Set up the list recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its content, so adapter updates need not re-measure
        // the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the source type as not yet read.
        if (sourceType == -1) {
            sourceType = AudioLabels.getSourceType(this);
        }

        // Set variables from the bundle
        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when track info was showing or still loading before
        // recreation. That decides below how old a playlist may be before it is reloaded.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once, so it shows before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startRefreshWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra asks for that playlist index to start once both
            // playlist and service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist is not loading, generate it
        if (!Audio559985_PlaylistManager.isLoading(this)) {
            // Determine if this playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559985_track_types, R.array.Audio559985_track_files);
            if (playlistExpandable) {
                // Load the playlist then expand it
                refreshAvailable = true;

                // On a fresh start, a saved playlist is reused if it is younger than 86,400,000 ms
                // (24 × 60 × 60 × 1000, one day). When restoring a track-info dialog, 0 is passed
                // instead.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // Only reload a playlist older than a day
                    final long twentyFourHoursInMilliseconds = DateUtils.DAY_IN_MILLIS;
                    loadPlaylistIfStale(twentyFourHoursInMilliseconds);
                }
                else {
                    loadPlaylistIfStale(0);
                }
            }
            else {
                // Get the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used by expandPlaylist, so the built and the expanded playlist
                // carry one identity.
                builder.playlistKey = "Audio559985/playlist_991812_869516_559985";
                builder = builder.withResources(this, R.array.Audio559985_track_files,
                        R.array.Audio559985_track_titles, R.array.Audio559985_track_descriptions,
                        R.array.Audio559985_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Remember whether the playlist is expandable
            if (savedInstanceState == null) {
                // Saved state already restored these flags. Only a fresh start recomputes them
                // while the manager is busy loading.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio559985_track_types, R.array.Audio559985_track_files);
            }

            // An expansion still running in the manager shows refresh progress, deferred until the
            // menu exists.
            if (Audio559985_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad banner
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        // Remember the display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once, at creation.
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1); // Apply default theme colors
    }
    //endregion

    //region onCreateOptionsMenu

    /**
     * Handles creating the options menu
     * @param menu The options menu in which you place your items.
     * @return true for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If share action is desired, show the share menu item as a share action icon.
        if (showShareAction) {
            // The share item is forced into the action bar with its own icon, instead of sitting
            // in the overflow menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share menu item because it won't be used
            menu.removeItem(R.id.share);
        }

        // Is the "refresh" action available?
        if (refreshAvailable) {
            // The item reference is kept so startRefreshProgress and stopRefreshProgress can
            // change it later.
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh progress if it was requested earlier
            if (startRefreshWhenReady) {
                // Starts progress that was requested before the menu existed, for example while
                // expanding during onCreate.
                startRefreshProgress();
            }
        }
        else {
            // A null refreshItem makes later progress requests wait in startRefreshWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //endregion

    //region onClick

    /**
     * Handles click events in the activity
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // The user pressed the play button
            if (id == R.id.play) {
                // With no connected service, play does nothing. The service receives this playlist
                // first so the index below refers to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Send message to service to play the current track
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.selrelor.remixoffline.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    String eventName = analyticsEventName();
                    String actionName = getActivityTitleForAnalytics();
                }
            }

            // The user pressed the pause button
            else if (id == R.id.pause) {
                // Send message to service to pause playing
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            // The user pressed the stop button
            else if (id == R.id.stop) {
                // Send message to service to stop playing
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            // The user pressed the previous button
            else if (id == R.id.prev) {
                // If the service plays this playlist, it changes the track. Otherwise only the
                // highlighted selection moves.
                if (isPlayingPlaylist()) {
                    // Send message to service to play the previous track
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Select the previous track
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // The user pressed the next button
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Send message to service to play the next track
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Select the next track
                    playlist.advance(Playlist.AdvanceCause.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode oldMode = getShuffleMode();

                // Anything other than SEQUENTIAL switches shuffle off.
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode oldMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    //endregion

    //region onCreateContextMenu

    /**
     * Called when creating a context menu associated with a view.
     * @param menu the context menu being built
     * @param itemIndex the index of the clicked audio item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Actions are offered only for a valid index. The track info entry needs an actual item,
        // while the sound and share entries use only the index.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add track info action to menu
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without a phone radio never get the ringtone option. setAsSound also refuses
            // it there.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_PLAYLIST_RINGTONE, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_PLAYLIST_NOTIFICATION_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_PLAYLIST_ALARM_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_PLAYLIST_SHARE, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids are matched in onContextItemSelected. The row index is carried separately as the
     * item id.
     */
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_SHARE = 4;

    /**
     * All context menu group ids must stay distinct, because onContextItemSelected switches on the
     * group alone.
     */
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_RINGTONE = 1;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_ADD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAYLIST_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    //endregion

    //region onContextItemSelected

    /**
     * Called when an item in a context menu is selected.
     * @param item the item that was selected
     * @return true if the selection was handled; otherwise the result of the base class
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index of the pressed row, as added in
        // onCreateItemContextMenu. The group id selects the action. An id of -1 goes to the base
        // class unhandled.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int group = item.getGroupId();

            switch (group) {
                // Ringtone, notification and alarm share one flow. Without the system-settings
                // grant the user is first asked for it. Otherwise only storage permission is
                // checked before setting the sound.
                case CONTEXT_MENU_GROUP_PLAYLIST_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(1, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAYLIST_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(2, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAYLIST_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemIndex);
                        }
                        else {
                            requestWriteSettingsAndSet(3, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAYLIST_SHARE:
                    {
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemIndex);
                                if (audioItem != null) {
                                    String shareText = describeItem(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(
                                                R.string.listening_to,
                                                AudioLabels.getLabel(this, sourceType));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    // The item becomes pendingItem before showDialog, because onPrepareDialog
                    // reads it to start the load.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes from PendingIntentIds keep the play and
                            // load PendingIntents from matching each other or earlier ones.
                            int playRequestCode = PendingIntentIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent that starts playback once the download is ready
                            Intent playIntent = new Intent("com.selrelor.remixoffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.selrelor.remixoffline.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The play request carries the manager prefix and a PendingIntent that
                            // reloads this playlist from its saved file.
                            playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio559985_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.selrelor.remixoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio559985_PlaylistManager.createLoadIntent(this,
                                    "Audio559985_playlist.json");
                            playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise an intent
                                // starts the cache service with the same URI and autoplay intent.
                                if (audioCache != null) {
                                    audioCache.download(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                        "com.selrelor.remixoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(serviceIntent);
                                }

                                String eventName = analyticsEventName();
                                String actionName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Live streams and non-cacheable items are silently ignored.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            String fromUri = audioItem.url;
                            if (audioCache != null) {
                                audioCache.queueDownload(fromUri);
                            } else {
                                // Send message to service to add the file to the cache.
                                Intent serviceIntent = new Intent(
                                    "com.selrelor.remixoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.selrelor.remixoffline.extra.FROM_URI", fromUri);
                                serviceIntent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs the bound cache service. Unlike add and delete, there is no
                    // intent fallback.
                    if (playlist != null && audioCache != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCache.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAYLIST_PLAY:
                case CONTEXT_MENU_GROUP_CACHE_PLAY: {
                    playTrackAt(itemIndex);

                    String eventName = analyticsEventName();
                    String actionName = getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_GROUP_PLAYLIST_PAUSE:
                    // Pause and stop act only on the row that is the service's current track in
                    // this same playlist. Other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAYLIST_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAYLIST_RESET: {
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        // Seeking to 0 applies only to the track the service is on. The stored
                        // cache position is reset for any track when the cache is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            // Reset the elapsed position
                            audioService.seekTo(0);

                            if (audioCache != null) {
                                audioCache.setPlaybackPosition(playlist.getTrackUri(itemIndex), 0);
                            }

                            needRefresh = true;
                        }
                        else if (audioCache != null) {
                            audioCache.setPlaybackPosition(playlist.getTrackUri(itemIndex), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (audioCache != null) {
                                audioCache.deleteCachedFile(fromUri);
                            } else {
                                // Send message to service to delete the file from the cache.
                                Intent serviceIntent =
                                    new Intent("com.selrelor.remixoffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selrelor.remixoffline.extra.FROM_URI",
                                    fromUri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base result directly, skipping the return true
                    // below.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    //endregion

    //region onOptionsItemSelected

    /**
     * Handles selection of an option menu item
     * @param item The selected menu item
     * @return true if the item selected was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Now-playing text is used only from a prepared service, and the placeholder
                // no_track text is skipped. A shareable URI is appended after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described
                    // instead, when one is selected.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }

                // An empty result falls back to a line naming the source type's label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioLabels.getLabel(this, sourceType));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                // The shuffle choice is applied and then still passed on to the base class.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are applied only with a playlist. Otherwise they go to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh: {
                // Save current state of audio activity
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                String eventName = analyticsEventName();
                String actionName = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // Only items not handled here reach the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    //endregion

    //region onCreateDialog

    /**
     * Creates a dialog for display within the activity
     * @param id the id of the dialog to show
     * @return the dialog to show
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });

                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = dialogBuilder.create();
                break;

            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel loading; release resources
                        if (currentTask != null) {
                            // Cancelling clears the task and item, and removes the dialog so the
                            // next showDialog builds a fresh one.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });

                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    //endregion

    //region onPrepareDialog

    /**
     * Prepare a dialog to be shown
     * @param id the id of the dialog to configure
     * @param dialog the dialog to configure
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The dialog is filled only while showingTrackInfo is true. The OK button and cancel
            // both clear it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView subheading = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is shown only when its text is non-empty. Otherwise heading,
                // divider and text are all hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (subheading != null) {
                        subheading.setText(trackInfoArtist);
                        subheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (subheading != null) {
                        subheading.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                subheading = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (subheading != null) {
                        subheading.setText(trackInfoAlbum);
                        subheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (subheading != null) {
                        subheading.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                subheading = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (subheading != null) {
                        subheading.setText(trackInfoYear);
                        subheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (subheading != null) {
                        subheading.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                subheading = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (subheading != null) {
                        subheading.setText(trackInfoShoutcast);
                        subheading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (subheading != null) {
                        subheading.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                subheading = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (subheading != null) {
                        subheading.setText(trackInfoDescription);
                        subheading.setVisibility(View.VISIBLE);

                        // Restore scrolling position
                        final ScrollView sv =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting delays the scroll until the scroll view has laid out its
                            // content. A scroll applied before layout would have no effect.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (subheading != null) {
                        subheading.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO_LOADING:
            // Runs each time the loading dialog is shown, including when a managed dialog is
            // restored after recreation. pendingItem, saved in onSaveInstanceState, restarts the
            // load.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // The stream URI is compared against lastBadHtml. A URI equal to it skips the
                    // network request and shows the dialog with empty metadata.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        final LiveStreamTask liveTask =
                            new LiveStreamTask(new Audio559985_LiveStreamInfoCallback(this, item));

                        currentTask = liveTask;
                        liveTask.execute(new String[]{item.url});
                        return;
                    } else {
                        // TrackInfo.empty() is later compared by identity in setTrackInfo, which
                        // then shows only the item's own title and description.
                        showTrackInfoDialog(item, TrackInfo.empty());
                        return;
                    }
                } else {
                    pendingItem = item;
                    final Audio559985_TrackInfoCallback callback = new Audio559985_TrackInfoCallback(this, item);

                    // Local stream
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String trackUri = item.url;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            String fullName = trackUri;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set. For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fullName = audioFolder + '/' + trackUri;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(fullName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            // The failure is posted rather than handled inline, so it runs after
                            // this dialog has finished being prepared.
                            if (handler != null) {
                                handler.post(new Audio559985_TrackInfoFailureRunnable(this, item));
                            }
                        }
                    }
                    // Remote stream
                    else {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Nothing to load, for example after the load was cancelled. The loading dialog is
                // dismissed from a posted runnable.
                if (handler != null) {
                    handler.post(new Audio559985_TrackInfoDismissRunnable(this));
                }
            }
            break;

        default:
            break;
        }
    }
    //endregion

    //region PlaylistAdapter.OnItemClickListener

    /**
     * Callback listener that is informed whenever an item in the list is clicked.
     *
     * @param itemIndex index of the tapped item in the adapter.
     */
    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);

        String eventName = analyticsEventName();
        String actionName = getActivityTitleForAnalytics();
    }

    //endregion

    //region saveState

    /**
     * Saves the list position and playback state in the activity preferences
     */
    protected void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list, position 0 is saved.
            if (index == -1 ) {
                index = 0;
            }

            // getPreferences is private to this activity, so the list position and track are kept
            // apart from the shared mode file.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the state is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True if the new HTML is different than the last bad HTML
     * @param html the HTML to test
     * @return true if the HTML is new; otherwise, false
     */
    private boolean isNewHtml(final String html) {
        // A null URI never counts as new, so no live-stream lookup starts for it.
        return html != null && !html.equals(lastBadHtml);
    }
    //endregion

    //region describeItem

    /**
     * Builds the "listening to" text for an audio item
     * @param item the audio item
     * @return the text to share
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts that exist, then appends the
        // URI if it is shareable. For example, title "Song", artist "A", year "2001" gives "Song
        // (A, 2001)".
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                description = item.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // With no title, the URI alone is used when there is one.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }
        // A description is wrapped in the listening_to text. An empty one stays empty, so callers
        // can fall back to the source label.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : description;
    }
    //endregion

    //region setTrackInfoText

    /**
     * Sets the now-playing text field
     */
    private void setTrackTitleText(String title) {
        // statusText is stored before the view lookup, so the text survives even if the view is
        // missing, and is saved in onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Used to display the current track title
    private TextView titleView;
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    //endregion

    //region setCurrentTimeText

    /**
     * Sets the time indicator text field
     */
    private void setCurrentTimeText(String currentTime) {
        // The view is looked up on first use and cached. onStop clears only titleView and seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Used to display the current track time
    private TextView currentTimeView;

    //endregion

    //region setTotalTimeText

    /**
     * Sets the total time indicator text field
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Used to display the total track time
    private TextView totalTimeView;

    //endregion

    //region applyToolbarColor

    /**
     * Applies the specified toolbar color
     * @param newColor the new color to apply, or -1 for the theme color
     */
    private void applyToolbarColor(int newColor) {
        // -1 selects the theme's toolbar text color. Opaque white also has the int value -1, so it
        // cannot be passed as an explicit color.
        if (newColor == -1) {
            int theme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Get color from toolbar theme
                newColor = ThemeUtil.toActiveColor(ThemeUtil.resolveThemeStyle(this, theme));
                activeColor = newColor;
            }
        } else {
            // Save the specified color
            activeColor = newColor;
        }

        // Derive the inactive color from the active color
        inactiveColor = activeColor;
        {
            // The inactive color is derived from the theme text color and the active color.
            // Without a toolbar theme it stays equal to the active color.
            final int baseTheme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                inactiveColor = ThemeUtil.toInactiveColor(ThemeUtil.resolveThemeStyle(this, baseTheme), activeColor);
            }
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    //endregion

    //region setAsSound

    /**
     * Sets the audio item as a ringtone, notification or alarm sound.
     * @param itemIndex the index of the item to set
     * @param type the ringtone type
     */
    private void setAsSound(int itemIndex, int type) {
        // Setting a sound requires mounted external storage. Otherwise the user is told which
        // sound type could not be set.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams cannot be set as sounds.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone radio. Notification and alarm sounds
                    // are still allowed without one.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its audio folder and the sound type are passed to
                    // SetRingtoneService. The outcome arrives through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the label for a sound type.
     * @param type the sound type
     * @return the label for the sound type
     */
    private String getSoundTypeLabel(int type) {
        // Only 1 (ringtone), 2 (notification) and 4 (alarm) are accepted. Any other value throws
        // IllegalArgumentException, so callers must map request codes to types first.
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }
    //endregion

    //region playTrackAt

    /**
     * Plays the track at the specified location in the playlist.
     * @param index the location in the playlist of the desired track
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            // The selection moves even if playback cannot start below, so the row stays
            // highlighted.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track starts only if the adapter still has an item at this index and the service is
        // connected.
        AudioItem item = adapter != null ? adapter.getItem(index) :
            null;

        // If the position is still valid...
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // Send message to service to play the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrelor.remixoffline.extra.TRACK_INDEX", index);

            startService(intent);
            // titleView is dropped so the next title update looks the view up again.
            titleView = null;

            // Bind the service
            if (!serviceBound) {
                // Flag the service as binding so other action won't bind it
                serviceBinding = true;
                // The play intent also serves as the bind intent. The service's onServiceConnected
                // callback then refreshes the controls.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }
    //endregion

    //region analyticsEventName

    /**
     * Returns the name of the analytics event
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //endregion

    //region refreshPlayerControls

    /**
     * True if the service is playing the current playlist
     */
    private boolean isPlayingPlaylist() {
        // The service counts as playing this playlist when its playlist isSameAs the activity's,
        // whatever its playback state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the controls for the player.
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up on every refresh, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Set the maximum value of the seekbar
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title is set, or the title shows no_track.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Update seekbar
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    // A position of -1 means unknown. The bar and the label then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);

                    // Update total time
                    String totalText = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalText);

                    if (audioService.isPlaying()) {
                        // The progress updater keeps posting itself every 1000 ms while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add this after the default value is loaded, to avoid triggering changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is missing or plays another playlist, all controls reset and
                // the list is redrawn without a playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                // Remove playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region expandPlaylist

    /**
     * Starts expanding the playlist using the playlist manager service
     */
    private void expandPlaylist() {
        // The manager gets only resource ids and a file name. The playlist shell with id and modes
        // is handed over through setCurrentPlaylist.
        Intent intent = new Intent("com.selrelor.remixoffline.Audio559985.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio559985_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio559985/playlist_991812_869516_559985";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expandingPlaylist = builder.build();
        // This must happen before startService, so the manager finds the shell when it runs.
        Audio559985_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio559985_track_files);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio559985_track_titles);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio559985_track_descriptions);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio559985_track_types);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", "Audio559985_playlist.json");
        // The expanded playlist is saved by the manager, so the EXPANDED broadcast handler does
        // not save again.
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress shows now, or when the refresh item appears.
        startRefreshProgress();
    }

    //endregion

    //region refreshPlaylistView

    /**
     * Refreshes the view of the playlist and starts pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and only swapped to a new playlist afterwards, so the list
        // keeps its layout manager state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio559985));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState is scrolled to. With nothing saved, row 0 is
            // used.
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no service yet, the auto-play request stays pending. onServiceConnected plays it
        // once the binder arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreTheSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. The track plays if the service is stopped, or if it is
                // paused on a different playlist. A paused session of this same playlist is not
                // restarted.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistsAreTheSame) {
                    playTrackAt(autoPlayTrack);
                }

                // The requested track is consumed whether or not it played, so a later refresh
                // never replays it.
                autoPlayTrack = -1;
            } else {
                // Without a requested track, playback from the first track happens only when
                // autoPlayPending was set.
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistsAreTheSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistsAreTheSame) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }
    //endregion

    //region setShuffleMode

    /**
     * Sets the shuffle mode for the current playlists.
     * @param shuffleMode The new shuffle mode
     * @param toastText Text to use as a toast to notify the user
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The activity's playlist is reshuffled every time shuffle is chosen, even if it was
        // already on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Reshuffle the playlist if shuffle is on
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist in the service as well
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Has the playlist changed?
                boolean playlistChanged = true;
                // With no activity playlist, the service's playlist is always reshuffled.
                // Otherwise it is skipped when hasSameTracks finds the same tracks as in the one just
                // shuffled.
                if (playlist != null) {
                    playlistChanged = !servicePlaylist.hasSameTracks(playlist);
                }

                // Only shuffle if the playlist has changed
                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle mode icon
        updateShuffleIcon(shuffleMode);

        // Save the new mode
        SharedPreferences preferences = getPrefs();
        // Modes live in the shared file from getPrefs. List position and player state live in the
        // activity's own preferences file.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    //endregion

    //region updateShuffleIcon

    /**
     * Updates the shuffle icon
     * @param shuffleMode Shuffle mode to use
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE keeps the current drawable and uses the active color. SEQUENTIAL resets the
            // drawable and uses the inactive color.
            int newColor = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    newColor = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion

    //region updateRepeatIcon

    /**
     * Updates the repeat icon
     * @param repeatMode Repeat mode to use
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK and ALL_TRACKS end with the active color and OFF with the inactive color.
            // The filter set last wins.
            int newColor = inactiveColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion

    //region setRepeatMode

    /**
     * Sets the repeat mode for the current playlists.
     * @param repeatMode The new repeat mode
     * @param toastText Text to use as a toast to notify the user
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Update the playlist in the service
        if (audioService != null) {
            // The service is updated first, then the activity's playlist. With neither present,
            // only the icon and preference change.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist in the activity
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat mode icon
        updateRepeatIcon(repeatMode);

        // Save the new mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    //endregion

    //region savePlaylist

    /**
     * Saves the playlist
     */
    private void savePlaylist() {
        // Kick off the service to save the playlist
        Intent intent = new Intent("com.selrelor.remixoffline.Audio559985.PlaylistManager.action.SAVE", null, this,
                Audio559985_PlaylistManager.class);

        // The playlist travels through setCurrentPlaylist, not the intent, which carries only the
        // file name.
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", "Audio559985_playlist.json");
        Audio559985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region showToast

    /**
     * Shows the requested toast
     * @param text the text to display
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so rapid mode changes replace the message instead of queueing
            // several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    //endregion

    //region getRepeatMode

    /**
     * Gets the repeat mode
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // The stored string must be a RepeatMode name, as written by setRepeatMode; valueOf throws
        // on anything else. With no stored value, OFF is used.
        Playlist.RepeatMode mode = preferences != null ?
            Playlist.RepeatMode.valueOf(preferences.getString(PREFS_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;

        // Reached only when no preferences object is available. The mode then comes from the
        // playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }
    //endregion

    //region getShuffleMode

    /**
     * Gets the shuffle mode
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // The stored string must be a ShuffleMode name, as written by setShuffleMode. With no
        // stored value, SEQUENTIAL is used.
        Playlist.ShuffleMode mode = preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString(PREFS_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Keys of the stored playback modes
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    //endregion

    //region getPrefs

    /**
     * Gets the shared preferences that should be active for this class
     * @return shared preferences
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are stored here under a fixed file name, apart from the
        // getPreferences file used by savePlaybackState.
        return getSharedPreferences("com.selrelor.remixoffline.AudioActivity",
            Context.MODE_PRIVATE);
    }
    //endregion

    //region showConfirmDialog

    /**
     * Shows a confirmation dialog with the specified confirmation text
     * and callbacks to use.
     * @param message the confirmation message
     * @param onClickListener click listener
     * @param onCancelListener cancel listener
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Positive and negative share one listener; it tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    //endregion

    //region requestStoragePermissionAndSet

    /**
     * Requests permission for writing to external storage, then sets the sound
     * @param requestCode Request code to use
     * @param itemIndex Index of item to set
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        // The pair (request code 1..3, item index) is what onActivityResult and
        // onRequestPermissionsResult read back later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Display a UI with an explanation for the permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the request is deferred until the user confirms.
                // Negative and cancel both clear the pending pair so no sound is set later.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // not when the dialog was built. It still holds the code
                                        // stored at the start of requestStoragePermissionAndSet
                                        // unless a result has cleared it.
                                        ActivityCompat.requestPermissions(
                                                Audio559985.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    // Same mapping as onRequestPermissionsResult: request code 3 becomes sound
                    // type 4. getSoundTypeLabel rejects 3, so passing a request code straight
                    // through would throw there.
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    //endregion

    //region requestWriteSettingsAndSet

    /**
     * Asks the user to allow writing system settings, then sets the sound
     * @param requestCode Request code to use
     * @param itemIndex Index of item to set
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        // The item index is stored in pendingItemIndex so onActivityResult can resume the same
        // request after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This opens the system screen where the user grants this package
                                // permission to modify system settings. The result returns through
                                // onActivityResult with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selrelor.remixoffline"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    //endregion

    //region canWriteSettings

    /**
     * Returns true if the app has permission to write settings
     * @return true if WRITE_SETTINGS permission is granted
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        {
            // Settings.System.canWrite exists only from API 23. On older releases the method
            // reports true without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = Settings.System.canWrite(this);
            }
        }

        return granted;
    }
    //endregion

    //region hasPhoneService

    /**
     * Returns true if telephony service is available on this device.
     * @return true if the device has a phone service
     */
    private boolean hasPhoneService() {
        // Without a TelephonyManager, a phone is assumed. Only PHONE_TYPE_NONE reports no phone
        // service.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                default:
                    break;
            }
        }

        return result;
    }
    //endregion

    //region loadPlaylistIfStale

    /**
     * Loads the playlist if it is older than the given age.
     * @param maxAgeMillis the maximum age of the playlist in milliseconds
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.selrelor.remixoffline.Audio559985.PlaylistManager.action.LOAD", null, this,
                Audio559985_PlaylistManager.class);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", "Audio559985_playlist.json");
        // The manager receives the maximum age in milliseconds. 0 is passed when restoring track
        // info.
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }
    //endregion

    //region startRefreshProgress

    /**
     * Shows the "refresh" progress now, or when the refresh item becomes available.
     */
    private void startRefreshProgress() {
        boolean progressStarted = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStarted = true;
        }

        // If the refresh item does not exist yet, the request is remembered. onCreateOptionsMenu
        // starts it once the item is found.
        startRefreshWhenReady = !progressStarted;
    }
    //endregion

    //region stopRefreshProgress

    /**
     * Updates the "refresh" item and clears any pending progress request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Always clears the deferred request, even when there is no refresh item.
        startRefreshWhenReady = false;
    }
    //endregion

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play and pause buttons
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected void onStart() {
        super.onStart();

        // Get playback preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while playTrackAt or an earlier onStart is already
        // waiting for the connection.
        if (!serviceBound && !serviceBinding) {
            // Flag the service as binding so other action won't bind it
            serviceBinding = true;
            Intent intent = new Intent("com.selrelor.remixoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.selrelor.remixoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so start/stop cycles never register one twice.
        if (audioReceiver == null) {
            // Register a receiver for notifications of the state of the audio service
            IntentFilter playerIntentFilter =
                new IntentFilter("com.selrelor.remixoffline.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.selrelor.remixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.selrelor.remixoffline.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.selrelor.remixoffline.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.selrelor.remixoffline.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register a receiver for notifications of the state of the ringtone service
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.selrelor.remixoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.selrelor.remixoffline.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register a receiver for notifications of the state of the playlist manager service
            IntentFilter playlistIntentFilter =
                new IntentFilter("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // The service may not be connected yet. In that case controls show the no-track state
        // until onServiceConnected refreshes them again.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable) {
            // Only expandable playlists are saved, and not while the manager is already saving.
            boolean saving = Audio559985_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task if necessary
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service if a bind was issued, even one whose connection is still
        // pending or lost
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release view references
        titleView = null;
        // Views are looked up again lazily by the setters and refreshPlayerControls after the next
        // start.
        seekBar = null;

        // Clears the refresh indicator and any deferred request, so a stopped activity does not
        // resume showing progress.
        stopRefreshProgress();
    }

    /**
     * Class for maintaining the audio service connection
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose reference resolves to an AudioService. A
            // cleared reference leaves audioService null, and the null checks below then skip all
            // work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerControls();

            // Blink the playback time indicator if the playlist is paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Associate the loaded playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as no playlist, so the activity's playlist is
                // handed over instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Reflect service playlist in UI if the playlist adapter exists
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service the current playlist
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Unlike refreshPlaylistView, this plays the requested track regardless of the
                // service's current state.
                if (autoPlayTrack >= 0) {
                    // Start playing at the specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Class for maintaining the cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache file names are set as soon as the binder arrives.
            audioCache.switchToFile("audio_cache.dat");
            audioCache.requestLoad("Audio559985_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.host = Audio559985.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the track info dialog for the item
     * @param item the desired audio item
     * @param trackInfo the stream metadata, if any
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo trackInfo) {
        // Clearing pendingItem stops a recreated loading dialog from starting the same load again.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed, not just dismissed, so the next loading
                    // request goes through onCreateDialog again.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setTrackInfo(item, trackInfo);
                    // A newly shown info dialog always starts at the top. Only a restored one uses
                    // the saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata
     * @param item the audio item
     * @param trackInfo the stream metadata, if any
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastText;
        // Metadata is used only when a real TrackInfo was supplied. The shared empty instance is
        // treated the same as null.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed after the item title, separated by a blank line.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            // Any non-zero status is reported as online.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so their sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Associates the loaded playlist with the service
     * @param loadedPlaylist the loaded playlist
     */
    private void associateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that neither matches the activity's playlist nor is the same
                // as the loaded one is left untouched. In that case the method returns before
                // setPlaylist.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Find the track of the loaded playlist that the service is on
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the item
                    // the service reports as current. Otherwise the loaded playlist is searched by
                    // item, then by URI.
                    if (currentTrack == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = loadedPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOf(item.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 from both searches leaves the loaded playlist's current index
                    // as it was.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The loaded playlist takes over the service's playback state, so the list shows
                // the same playing or paused status.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the updated playlist as active
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True if the cached file exists
     * @param fileName the file name of the cached file
     */
    private boolean cachedFileExists(String fileName) {
        // An empty or null name returns false without touching the disk.
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getCachedPath(fileName)).exists();
    }

    /**
     * Synchronizes the cache items with the playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground dereferences it without a null check.
         */
        Audio559985 host;

        /**
         * Synchronize the cached items with the playlist
         * @param params not used
         * @return true if the adapter should be refreshed; otherwise, false
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshAdapter = false;

            // This runs on a worker thread and reads the activity's playlist and cache service
            // directly. It stops between tracks once cancelled.
            if (host.playlist != null && host.audioCache != null) {
                // Should cached files be verified that they exist?
                final boolean verifyCache = CachePolicy.verifyFiles();

                // Should queued items be downloaded?
                final boolean autoDownloadQueued = CachePolicy.autoDownloadQueued();

                if (host.audioService != null) {
                    boolean isPlayingPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead
                    // of the service's current item.
                    AudioItem currentItem = isPlayingPlaylist ? host.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int tracks = host.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isTrackPlaying = item.isSameAs(currentItem);

                            if (host.audioCache.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCache.getCacheItem(uri);

                                // A cached entry stays cached only when verification is enabled
                                // and its file exists. With verification off, every cached entry
                                // is marked uncached.
                                if (cacheItem.cached) {
                                    // Reset state if the cached file is not available
                                    if (!(verifyCache && host.cachedFileExists(cacheItem.cacheKey))) {
                                        host.audioCache.setDownloaded(uri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged as cached is promoted
                                    // only if its file is verified. Otherwise its state goes back
                                    // to NONE.
                                    if (verifyCache && host.cachedFileExists(cacheItem.cacheKey)) {
                                        host.audioCache.setDownloaded(uri, true);
                                    } else {
                                        host.audioCache.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    refreshAdapter = true;
                                }

                                CacheItem.CacheState cacheStateItem = cacheItem.state;
                                // Queued items are re-queued only when auto-download is allowed
                                // and the item is cacheable and not live. PLAYING or STREAMING
                                // states left on tracks that are not playing become STOPPED.
                                if (autoDownloadQueued &&
                                    cacheStateItem == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.audioCache.queueDownload(item.url);
                                    }
                                } else if ((cacheStateItem ==
                                            CacheItem.CacheState.PLAYING ||
                                            cacheStateItem ==
                                            CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isTrackPlaying)) {
                                    // Track is not playing
                                    host.audioCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    refreshAdapter = true;
                                }
                            }

                            // Keep track of the state of the playing track
                            if (isPlayingPlaylist && isTrackPlaying) {
                                // The playing track's cache state mirrors the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCache.setItemState(uri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCache.setItemState(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCache.setItemState(uri,
                                        CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused: the state is left as it is and
                                    // no refresh is requested for this track.
                                    continue;
                                }

                                refreshAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a service there are no play states to track. Only the cached and
                    // downloaded flags are reconciled, with the same rules as above.
                    int tracks = host.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (host.audioCache.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCache.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (verifyCache && host.cachedFileExists(cacheItem.cacheKey)) {
                                        continue;
                                    }

                                    host.audioCache.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (verifyCache && host.cachedFileExists(cacheItem.cacheKey)) {
                                        host.audioCache.setDownloaded(uri, true);
                                    } else {
                                        host.audioCache.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshAdapter = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any cache state changed and the list must be
            // redrawn.
            return new Boolean(refreshAdapter);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Update the adapter to mirror the cache items
         * @param result true if the adapter should be refreshed; otherwise, false
         */
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the adapter, even if it found changes.
            if (!isCancelled() && ((Boolean) result).booleanValue() &&
                    host.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //region AudioServiceReceiver

    /**
     * The receiver for messages from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages unless the service plays this playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.selrelor.remixoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selrelor.remixoffline.extra.STATE");
                intent.getIntExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name a PlaybackState constant. valueOf
                // throws NullPointerException on null and IllegalArgumentException on an unknown
                // name.
                AudioService.PlaybackState enumState = AudioService.PlaybackState.valueOf(state);
                switch (enumState) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    // Set the playback position indicator to zero
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlayerControls();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Stopped:
                    // seekBar is cleared in onStop, so it is looked up again before resetting the
                    // position.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Clear the title unless it shows the no-track text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // The no_track text is kept as it is. Any other title is cleared when
                        // playback stops.
                        setTrackTitleText("");
                    }

                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    // Blink the playback time indicator
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Update the adapter to reflect the current status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selrelor.remixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.selrelor.remixoffline.extra.NOW_PLAYING_TEXT");

                // Show the now playing text, or "no track" if there is none
                String titleText = nowPlayingText;
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    // While stopped, a new now-playing text blanks the title. The exception is
                    // when the title currently shows no_track, which is kept.
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }

                setTrackTitleText(titleText);
            } else if ("com.selrelor.remixoffline.broadcast.POSITION_CHANGED".
                    equals(action)) {

                // Update the playback position indicator
                if (seekBar != null) {
                    // Position updates are dropped until refreshPlayerControls has found the seek
                    // bar.
                    int seekPosition = intent.getIntExtra(
                            "com.selrelor.remixoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selrelor.remixoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.selrelor.remixoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.selrelor.remixoffline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    //endregion

    /**
     * The receiver for messages from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Blinks the playback time indicator
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible. Nothing
            // happens until the label has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts the blink
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink
     */
    private void stopBlinking() {
        // The label is forced visible again so a stop never leaves it hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the progress information
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionText;

                    // A position of -1 is passed to the bar as it is, but the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    // If still playing, refresh seekbar in the future
                    if (audioService.isPlaying()) {
                        // Once playback stops, the updater no longer reposts itself.
                        // refreshPlayerControls restarts it.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The receiver for messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playTrack = true;
                // Decided before the playlist field is replaced, so the comparison uses the
                // previous activity playlist. Playback is handed over only if the service has no
                // playlist or is already on this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playTrack = false;
                }

                // Modes are read from preferences before the switch, so the loaded playlist
                // carries the user's stored shuffle and repeat settings, not whatever was saved in
                // the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the loaded playlist as the current playlist
                Playlist loadedPlaylist = Audio559985_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    associateServicePlaylist(playlist);

                    // Show the final playlist onscreen
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back immediately. The expanded branch below
                    // does not save here; the expand request asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (playTrack) {
                        // playTrack is true only when audioService was non-null at the check
                        // above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrack = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playTrack = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the expanded playlist as the current playlist
                Playlist expandedPlaylist = Audio559985_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    associateServicePlaylist(playlist);

                    // Show the final playlist onscreen
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when no expanded playlist is available.
                stopRefreshProgress();
            } else if ("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved
            } else if ("com.selrelor.remixoffline.Audio559985.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The service reported an error
                String status = intent.getStringExtra("com.selrelor.remixoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant; valueOf
                    // throws IllegalArgumentException otherwise. Only an expansion error needs to
                    // stop the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The receiver for messages from the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrelor.remixoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("com.selrelor.remixoffline.SetRingtoneService.ERROR".equals(action)) {
                // The service reported an error
            }
        }
    }

    /**
     * onCreateDialog passes other ids to the base class, so these two must not clash with ids used
     * there.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

}
