/*
 * Shows one audio playlist in a RecyclerView with transport controls, playing it through a bound
 * AudioService and tracking offline copies through a bound AudioCacheService, both also driven by
 * start-service intents. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio559984_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Shuffle and repeat modes live in SharedPreferences and are copied
 * onto both the activity's playlist and the service's playlist. Row context menus set ringtones
 * behind a write-settings then storage permission round trip, share tracks, manage the cache and
 * fetch track info on background tasks that post back through the handler. onStart binds the
 * services and registers receivers, and onStop undoes both, so every service call is guarded by
 * null checks.
 */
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
import android.graphics.drawable.Drawable;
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

/**
 * Acts as click listener for the transport and indicator buttons and as row and context-menu
 * listener for PlaylistAdapter; refreshList passes this instance for both adapter listener roles.
 */
public class Audio559984 extends AndromoActivity implements View.OnClickListener, 
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys; it is separate
     * from getPreferences(MODE_PRIVATE), which savePosition and refreshList use for the scroll
     * index and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selrelor.remixoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode stored by setRepeatMode. Enum valueOf throws for a name that matches
     * no constant, so the fallback chain below runs only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pf = getPrefs();

        if (pf != null) {
            // An absent key reads as OFF, so a first launch starts with repeat off.
            String def = Playlist.RepeatMode.OFF.name();
            String val = pf.getString("REPEAT_MODE", def);
            mode = Playlist.RepeatMode.valueOf(val);
        }

        // Fallback order is the activity's playlist, then the bound service, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode but under the PLAYLIST_MODE key with SEQUENTIAL as the default;
     * setPlaylistMode writes the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pf = getPrefs();

        if (pf != null) {
            String def = Playlist.ShuffleMode.SEQUENTIAL.name();
            String val = pf.getString("PLAYLIST_MODE", def);
            mode = Playlist.ShuffleMode.valueOf(val);
        }

        // Fallback order is the activity's playlist, then the bound service, then SEQUENTIAL.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playback state and current track when a playlist
     * exists, into activity-private preferences. refreshList scrolls back to listIndex, so calling
     * this in onPause and before a refresh keeps the list from jumping to the top.
     */
    private void savePosition( ) {
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example on an empty list;
            // storing 0 makes the later restore scroll to the top instead of to -1.
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences pf = getPreferences(MODE_PRIVATE);
            if (pf != null) {
                SharedPreferences.Editor editor = pf.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously and returns only after the values are stored, so
                    // the position is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's; receivers,
     * seek handling, prev/next and the play/pause buttons all use it to ignore playback that
     * belongs to another playlist.
     */
    private boolean isPlayingPlaylist( ) {
        return ( (this.audioService != null) && 
            (this.playlist != null) && 
            this.playlist.isSameAs(this.audioService.getPlaylist()) );
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so only M and later consult
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings( ) {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; PHONE_TYPE_NONE, as on a device with
     * no telephony, hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhone( ) {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view when the options menu already exists; otherwise sets
     * startProgress so onCreateOptionsMenu starts the animation once the item is found.
     * startProgress is saved in the bundle so the spinner survives recreation.
     */
    private void updateRefreshAnimation( ) {
        boolean animate = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            animate = false;
        }
        this.startProgress = animate;
    }

    /**
     * Clears startProgress as well, so a menu rebuilt later does not restart the spinner.
     */
    private void stopRefreshAnimation( ) {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgress = false;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * track-info listeners and tasks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Lowercases the literal, giving "audio_event".
     */
    private static String getEventName( ) {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AudioLabels.getSourceType and the share
     * paths pass it to AudioLabels.getLabel for the fallback message.
     */
    int sourceId = -1;

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any value other than
     * the three ringtone types throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName( int type ) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks run in a fixed order: external storage mounted, playlist present, valid position, not
     * a live stream, and a phone for the ringtone type; each failure shows its own toast. When all
     * pass, the item, playlist folder and type go to SetRingtoneService, which reports back
     * through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem( int position, int type ) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isMounted) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position, including the reset value -1, leaves item null and
                // leads to the could-not-get-item toast instead of a lookup.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no finite file to install, so it is rejected for all three
                    // sound types.
                    if (item.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast msg = Toast.makeText(this, error, Toast.LENGTH_LONG);
                        msg.show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast msg = Toast.makeText(this, error, Toast.LENGTH_LONG);
                        msg.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item; onPrepareDialog likewise
                        // prefixes the folder onto asset urls before opening them.
                        intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    msg.show();
                }
            } else {
                Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                msg.show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast msg = Toast.makeText(this, error, Toast.LENGTH_LONG);
            msg.show();
        }
    }

    /**
     * Builds the share text. For example, title "Song", album "A", no artist, year "1999" and url
     * "u" with hasShareableUri true give "Song (A, 1999) u" inside listening_to. Without a title only the
     * url is used and album, artist and year are ignored. An item with neither, or a null item, yields
     * an empty string.
     */
    private String describeTrack( AudioItem item ) {
        // Each part starts empty so the checks below can test length; album, artist and year are
        // read only in the titled branch.
        String track = "";
        String title = "";
        String album = "";
        String artist = "";
        String year = "";
        
        if ((item != null) && 
            (item.title != null) && (item.title.length() > 0)) {
            title = item.title;
            album = item.album;
            artist = item.artist;
            year = item.year;

            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The parenthesis group is added only when at least one of album, artist or year is
            // present, so a bare title gets no empty "()".
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";

                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }

                title += ")";
            }

            // The url is appended only for items whose hasShareableUri holds, separated from the
            // text by one space.
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }

            track += title;

        } else if ((item != null) && (item.url != null) && (item.url.length() > 0)) {
            // The untitled path uses the url whether or not hasShareableUri holds.
            track = item.url;
        }

        // The listening_to wrapper is applied only to non-empty text, so callers can test for an
        // empty result and substitute the source label.
        if (track.length() > 0) {
            track = getString(R.string.listening_to, track);
        }
        return track;
    }

    /**
     * Carry a ringtone request across the asynchronous dialog, permission and settings round
     * trips, since the callbacks receive no position. -1 means nothing pending, and every outcome
     * (grant, denial, cancel, completion) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * The pending fields are set first because the dialog and permission callbacks read them, not
     * the parameters. With the storage permission already granted the request runs at once;
     * onActivityResult also re-enters here after write-settings access is granted.
     */
    private void checkPermissionAndSet( int requestCode, int position ) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permission = ContextCompat.checkSelfPermission(this, storagePermission);
        boolean allowed = (permission == PackageManager.PERMISSION_GRANTED);
        if (!allowed) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission);
            if (showRationale) {
                // explain first, then request the permission if the user agrees
                String explanation = getString(R.string.file_save_permission_request);
                // showConfirmDialog gives OK and Cancel the same click listener, so the which
                // argument decides between requesting and clearing the pending request.
                showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] perms = { storagePermission };
                                    // The pending request code becomes the permission request
                                    // code, so onRequestPermissionsResult can route the answer by
                                    // context menu group.
                                    ActivityCompat.requestPermissions(Audio559984.this, perms, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    });
            } else {
                // no explanation needed, request the permission
                String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code is the context menu group id, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, perms, requestCode);
            }
        } else {
            // permission has been granted, continue with whatever we were doing
            switch (pendingRequestCode) {
                // pendingRequestCode equals requestCode here because it was assigned at the top; a
                // code outside the three sound types does nothing, yet the pending state is still
                // cleared below.
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the context menu group ids passed to requestPermissions; only the
     * first grant result is checked because one permission was requested. The position comes from
     * pendingTrackPosition, and both pending fields are cleared for every code, including denials
     * and codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Kept apart from the context menu ids (1 to 19) so onActivityResult can tell the settings
     * screen's return from other results.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Stores the pending request, explains the need, and on OK opens the system write-settings
     * screen for this package. The screen's outcome is judged in onActivityResult by asking
     * canWriteSettings again rather than by reading the result code.
     */
    private void requestWriteSettings( int requestCode, int position ) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri scopes the settings screen to this application's
                            // own toggle.
                            settings.setData(Uri.parse("package:com.selrelor.remixoffline"));
                            startActivityForResult(settings, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog ) {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    /**
     * One click listener serves both buttons, told apart by the which argument; the cancel
     * listener covers dismissal by back press or an outside tap, which does not reach the click
     * listener.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When the user returns from the write-settings screen with access granted, the stored request
     * continues into the storage permission step; if access is still missing the pending request
     * is dropped. Both pending values must be set, so a cancelled request does not resume.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    checkPermissionAndSet(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Supplies the activity title used for analytics, taken from the same string resource as the
     * toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics( ) {
        return getString(R.string.Audio559984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics( ) {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor( ) {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled( ) {
        return true;
    }

    @Override
    protected boolean isDetailActivity( ) {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable( ) {
        return helper.isParentReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from a string-array resource.
     */
    @Override
    public String []getParentClassNamesArray( ) {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Track info dialog state: showingTrackInfo marks the dialog as open, the info strings fill
     * its sections and trackInfoScrollY restores its scroll. All are written to the bundle in
     * onSaveInstanceState and read back in onCreate.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Non-null while track info is being fetched; onPrepareDialog reads it to pick the fetch task,
     * and onSaveInstanceState stores it so onCreate knows a fetch was in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    LoadTask metadataTask;
    // url of the last stream whose track info could not be read
    volatile String lastBadHtml;

    /**
     * Order matters: the broadcast manager is needed by onStart, the views must exist before the
     * playlist is attached, and the playlist is either built here or requested from the manager
     * service. Services are not bound yet, so autoplay waits for refreshList or
     * onServiceConnected.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        // Stored before anything else because onStart registers and onStop unregisters all
        // receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559984_activity_title);

        // see if we have view stubs
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The music controls layout may be supplied as a ViewStub; inflating it here makes the
        // play, pause, prev, next and indicator buttons findable below.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID); // keep the inflated layout's own id
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // play/pause buttons
        if (this.playButton == null) {
            // The play and pause buttons are looked up only when unset; updatePlayPauseButtons
            // uses the same lazy lookup.
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // prev/next buttons
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        // Each button is optional in the layout, so a missing one is skipped instead of failing.
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // shuffle/repeat indicator buttons
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so audio_main must contain R.id.recycler.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once per instance; -1 means not yet resolved.
        if (this.sourceId == -1) {
            this.sourceId = AudioLabels.getSourceType(this);
        }

        // A restored dialog, or a fetch that was in progress, marks the state as restoring track
        // info; that later forces a load with zero max age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key spelling must match the one written in onSaveInstanceState or the value
            // comes back null.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so the control bar is not blank until the service
            // connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Restores the refresh spinner state and whether the refresh item and expandable
            // playlist apply, so the menu is rebuilt as it was.
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack of -1 means no request; a value of 0 or more is played by refreshList or
        // onServiceConnected, whichever first has both a playlist and a service, and then reset to
        // -1.
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false so nothing plays by itself unless an explicit AutoPlayTrack was given.
        this.pendingAutoPlay = false;

        // When the manager is already loading (for example after a rotation) no second load is
        // started; the result arrives through PlaylistManagerReceiver once onStart registers it.
        boolean isLoading = Audio559984_PlaylistManager.isLoading(this);
        if (!isLoading) {
            // An expandable playlist is produced by the manager service and shows the refresh
            // item. The normal max age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms; restoring track
            // info passes 0 instead.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559984_track_types, R.array.Audio559984_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the same playlistKey and owner that expandPlaylist uses, and the stored shuffle
                // and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistKey = "Audio559984/playlist_991812_869516_559984";
                builder = builder.withResources(this, R.array.Audio559984_track_files, 
                    R.array.Audio559984_track_titles, R.array.Audio559984_track_descriptions, 
                    R.array.Audio559984_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                
                this.playlist = builder.build();
                // The list is shown at once; if the service is not bound yet, refreshList leaves
                // autoplay for onServiceConnected.
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it already
            // came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559984_track_types, R.array.Audio559984_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion still running resumes the refresh spinner, which PLAYLIST_EXPANDED or
            // an ERROR_EXPANDING broadcast later stops.
            boolean isExpanding = Audio559984_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                updateRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad banner
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // keep track of display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation time is kept in displayRotation.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the tint from the toolbar theme, since no palette swatch
        // exists yet.
        applyTheme(-1);
    }

    @Override
    protected void setContentView( ) {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is younger than
     * maxAgeMillisecs. The answer comes back as PLAYLIST_LOADED, handled by adopting the playlist,
     * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist( long maxAgeMillisecs ) {
        Intent intent = new Intent("com.selrelor.remixoffline.Audio559984.PlaylistManager.action.LOAD", null, this, 
            Audio559984_PlaylistManager.class);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", "Audio559984_playlist.json");
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service and saves it
     * afterwards. A fresh empty playlist carrying this activity's key, modes and owner is handed
     * over first through the static setCurrentPlaylist, and the resource ids follow as extras.
     * PLAYLIST_EXPANDED or an expanding error later stops the spinner started below.
     */
    private void expandPlaylist( ) {
        Intent intent = new Intent("com.selrelor.remixoffline.Audio559984.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Audio559984_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistKey = "Audio559984/playlist_991812_869516_559984";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // setCurrentPlaylist is a static handoff; the receivers read the result back with
        // getCurrentPlaylist.
        Audio559984_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559984_track_files);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559984_track_titles);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559984_track_descriptions);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559984_track_types);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", "Audio559984_playlist.json");
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAnimation();
    }

    /**
     * The current playlist is published through the static handoff before the SAVE request starts;
     * onStop and PLAYLIST_LOADED call this.
     */
    private void savePlaylist( ) {
        Intent intent = new Intent("com.selrelor.remixoffline.Audio559984.PlaylistManager.action.SAVE", null, this, 
            Audio559984_PlaylistManager.class);
        intent.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", "Audio559984_playlist.json");
        Audio559984_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the saved listIndex. With a playlist and a bound service it handles autoplay: a requested
     * track plays when the service is stopped, or paused on a different playlist, so a pause on
     * this playlist is not overridden.
     */
    private void refreshList( ) {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, 
                R.layout.audio_list_row_audio559984));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex comes from savePosition; 0 is used when nothing was saved.
        SharedPreferences pf = getPreferences(MODE_PRIVATE);
        if (pf != null) {
            int listIndex = pf.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((this.playlist != null) && (this.audioService != null)) {
            // Example: AutoPlayTrack 3 with the service stopped plays track 3; the request is
            // reset to -1 either way so it fires at most once.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    // Returning here leaves pendingAutoPlay as it is, false by default.
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only when both playlist and service exist; without a service the autoplay
            // values stay for onServiceConnected.
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every showDialog. The info view is kept in a field so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        // Final reference for the anonymous listeners, which clear showingTrackInfo when the
        // dialog is closed.
        final Audio559984 activity = this;
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick( DialogInterface dialog, int which ) {
                            activity.showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            activity.showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request creates a new dialog and onPrepareDialog starts a fresh
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                gettingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog it fills the view from the info fields, hiding each optional section
     * with its heading and divider when empty. For the progress dialog it starts the fetch chosen
     * by item type: LiveStreamTask for live streams, AssetInfoTask for bundled assets,
     * RemoteTrackInfoTask otherwise. Results return through listeners that post to the handler.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        String contents;

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Filling happens only while showingTrackInfo is set and the inflated view exists.
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                // title
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    contents = this.infoTitle;
                    // A null or empty title shows the track_has_no_title placeholder instead of a
                    // blank line.
                    if ((contents == null) || (contents.length() == 0)) {
                        contents = getString(R.string.track_has_no_title);
                    }
                    textView.setText(contents);
                }

                // artist
                View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                // Each section below follows one pattern: with text, the heading, divider line and
                // value are shown; without, all three are set GONE so no empty heading remains.
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.infoArtist != null) && (this.infoArtist.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album
                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                // Album section, same show or hide rule.
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year
                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                // Year section, same rule.
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.infoYear != null) && (this.infoYear.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast stream info
                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                // Stream statistics built by showTrackInfo; empty for non-stream info, which hides
                // the section.
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description
                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                // Description section; when shown it also restores the scroll offset.
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.infoDescription != null) && (this.infoDescription.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the current layout pass;
                            // trackInfoScrollY is 0 for a newly shown dialog and the saved offset
                            // after recreation.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run( ) {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = this.gettingTrackItem;
            if (track != null) {
                // A url equal to lastBadHtml, the last stream whose info failed, skips the network
                // request and shows empty info straight away.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.url)) {
                        this.gettingTrackItem = track;
                        LiveTrackListener metadataListener = new LiveTrackListener(this, track);
                        LiveStreamTask liveTask = new LiveStreamTask(metadataListener);
                        metadataTask = liveTask;
                        // The listener records the failing url in lastBadHtml when it reports a
                        // reason instead of info.
                        liveTask.execute(new String[]{ track.url });
                    } else {
                        showTrackInfo(track, TrackInfo.empty());
                    }
                } else {
                    this.gettingTrackItem = track;
                    final RemoteTrackListener metadataListener = new RemoteTrackListener(this, track);
                    // A bundled asset is read from its file descriptor instead of over the
                    // network.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        metadataTask = assetTask;

                        try {
                            String trackAudioUrl = track.url;
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null
                            // or empty folder leaves the url as is.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                trackAudioUrl = this.playlist.folder + "/" + trackAudioUrl;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then clears the task state and posts
                            // IoErrorRunnable.
                            AssetFileDescriptor afd = getAssets().openFd(trackAudioUrl);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });

                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                // Posting runs the error handling after onPrepareDialog and
                                // showDialog have returned, so removeDialog acts on a dialog that
                                // is fully shown.
                                handler.post(new IoErrorRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{ track.url });
                    }
                }
            } else {
                // With no item to describe, the dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Called by the listeners and IoErrorRunnable. The task references are cleared at once so
     * cancel paths no longer see them, and the dialog swap is posted to the handler. The info
     * dialog gets the item's title and description; artist, album and year are set empty, so those
     * sections stay hidden on this path.
     */
    void showTrackInfo( final AudioItem track, final TrackInfo info ) {
        this.metadataTask = null;
        this.gettingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                    @Override
                    public void run( ) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // The comparison is by reference, so only the TrackInfo.empty() instance
                        // or null takes the title-only branch; any other info, even with blank
                        // fields, produces the statistics text.
                        if ((info == null) || (info == TrackInfo.empty())) {
                            infoTitle = track.title;
                            infoShoutcast = "";
                        } else {
                            String lineSeparator = System.getProperty("line.separator");
                            String songTitle = info.getSongTitle();

                            if (songTitle.length() > 0) {
                                // Example: title "Radio One" and song "Tune" give "Radio One", a
                                // blank line, then "Tune".
                                infoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                            } else {
                                infoTitle = track.title;
                            }

                            // online 0 shows offline and any other value online; the statistics
                            // that follow are one per line, ending with the bitrate without a
                            // trailing separator.
                            String online = getString(info.online != 0 ? 
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                            infoShoutcast = online + lineSeparator;
                            infoShoutcast += getString(R.string.metadata_current_listeners, 
                                info.currentListeners, info.uniqueListeners) + lineSeparator;
                            infoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                            infoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                            infoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        }

                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoDescription = track.description;
                        // A newly shown dialog starts at the top; onSaveInstanceState records
                        // later scrolling.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);

                        isNewHtml(track.url);
                    }
                });
        }
    }

    /**
     * True for any non-null url other than the last stream url that failed; null gives false, so a
     * null-url stream also takes the empty-info path.
     */
    private boolean isNewHtml( String html ) {
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    /**
     * Negative positions, such as NO_POSITION from a row being removed, are ignored.
     */
    @Override public void onItemClick( int position ) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity playlist's cursor first so rows can highlight the choice, then hands the
     * playlist to the service and starts PLAY for that index. If not bound yet it binds with the
     * same intent, and onServiceConnected refreshes the controls. Nothing is sent while the
     * service is null or the adapter has no item at that position.
     */
    private void playTrack( int position ) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // recyclerView is used without a null check; onCreate assigns it.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if ((track != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selrelor.remixoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshControls take the new now-playing text from the
            // service instead of keeping the old title.
            this.titleView = null;

            if (this.serviceBound) {
                refreshControls();
            } else {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. An invalid position adds nothing, so no menu is built.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position ) {

        Playlist playlist = this.playlist;
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, matching the check in setRingtoneFromItem.
        if (this.ringtoneEnabled && hasPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids. The ringtone, notification and alarm values double as permission
     * request codes in checkPermissionAndSet and onRequestPermissionsResult, so they must stay
     * distinct from REQUEST_CODE_WRITE_SETTINGS.
     */
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    static final int CONTEXT_MENU_CACHE_QUEUE = 12;
    static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    static final int CONTEXT_MENU_PLAY = 14;
    static final int CONTEXT_MENU_PLAY_CACHED = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_RESET_CUE_POINT = 18;
    static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * The item id is the row position and the group id the action; a -1 item id or an unknown
     * group goes to super. Recognised groups return true even when their guards make them do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    // Write-settings access is settled first; only then is the storage permission
                    // checked, and both paths resume through the pending fields.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(CONTEXT_MENU_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (this.shareEnabled) {
                        // The intent stays null on any failure, so only a found item starts the
                        // share chooser.
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String shareMessage = describeTrack(audioItem);

                                boolean hasMsg = ((shareMessage != null) && (shareMessage.length() != 0));
                                if (!hasMsg) {
                                    // An item that yields no description is shared with the source
                                    // label for this playlist inside listening_to.
                                    shareMessage = getString(R.string.listening_to, AudioLabels.getLabel(this, this.sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                msg.show();
                            }
                        } else {
                            Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            msg.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO: {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Set before showDialog because onPrepareDialog reads it to choose and
                            // start the fetch.
                            this.gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CACHE_AND_PLAY: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        // Only cacheable items that are not live streams are downloaded; others
                        // are ignored without a message.
                        boolean cacheable = ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream());
                        if (cacheable) {
                            // Each PendingIntent gets its own request code from PendingIntentIds. With
                            // no FLAG_UPDATE_CURRENT, an intent that differs only in extras would otherwise
                            // return the earlier PendingIntent with its old TRACK_INDEX.
                            int requestId = PendingIntentIds.next();

                            // set up autoplay PendingIntent
                            Playlist autoPlayList = this.playlist;
                            // The item title rides along as TITLE when non-empty, presumably for
                            // display before the playlist is loaded; an empty title is omitted.
                            String defaultTitle = audioItem.title;

                            Intent playIntent = new Intent("com.selrelor.remixoffline.audio.action.PLAY", null, this, 
                                AudioService.class);
                            playIntent.putExtra("com.selrelor.remixoffline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);
                            if (autoPlayList != null) {
                                playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYLIST_ID", autoPlayList.id);
                            }

                            playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYLIST_MANAGER_PREFIX", 
                                Audio559984_PlaylistManager.getActionPrefix());

                            if ((defaultTitle != null) && !defaultTitle.isEmpty()) {
                                playIntent.putExtra("com.selrelor.remixoffline.extra.TITLE", defaultTitle);
                            }

                            // The nested load intent lets the play request reload this playlist
                            // file; it gets its own request code so it cannot collide with the
                            // play PendingIntent.
                            Intent loadPlaylist = Audio559984_PlaylistManager.createLoadIntent(this, "Audio559984_playlist.json");
                            playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, PendingIntentIds.next(), loadPlaylist, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

                            // FLAG_IMMUTABLE exists from API 23, so older devices pass 0.
                            PendingIntent autoPlay = PendingIntent.getService(this, requestId, playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                            if (autoPlay != null) {
                                // A bound cache service receives the call directly; otherwise an
                                // explicit DOWNLOAD intent with the same url and autoplay
                                // PendingIntent starts it.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.url, false, true, autoPlay);
                                } else {
                                    Intent intent = new Intent("com.selrelor.remixoffline.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast msg = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                msg.show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CACHE_QUEUE: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Same cacheability rule as cache-and-play, but queued without autoplay.
                        boolean cacheable = (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream());
                        if (cacheable) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.selrelor.remixoffline.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CANCEL_CACHE: {
                    // Cancelling requires a bound cache service; otherwise nothing happens.
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_CACHED: {
                    // Both play and play-cached go through playTrack, which plays whatever the
                    // service resolves for that index.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only when the service plays this playlist and the
                    // position is its current track.
                    boolean pause = ((this.audioService != null) && 
                        (this.playlist != null) && 
                        this.playlist.isSameAs(this.audioService.getPlaylist()) && 
                        this.playlist.isCurrentIndex(position));
                    // Before pausing, the service's start index is zeroed and auto-resume turned
                    // off, as every play path here does.
                    if (pause) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), 
                            null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case CONTEXT_MENU_STOP: {
                    boolean stop = ((this.audioService != null) && 
                        (this.playlist != null) && 
                        this.playlist.isSameAs(this.audioService.getPlaylist()) && 
                        this.playlist.isCurrentIndex(position));
                    // Same guard and service reset as pause, but sending the stop action.
                    if (stop) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), 
                            null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                // For the track currently playing from this playlist, playback seeks to 0 and the
                // cached cue point is zeroed; for any other track only the cached cue point is
                // zeroed, which needs the cache service. Rows repaint only if something changed.
                case CONTEXT_MENU_RESET_CUE_POINT: {
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean changed = false;
                        boolean reset = (this.playlist.isSameAs(this.audioService.getPlaylist()) && 
                                        this.playlist.isCurrentIndex(position));
                        if (reset) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DELETE_FROM_CACHE: {
                    // Deleting goes through the bound cache service, or a DELETE intent when it is
                    // not bound.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.selrelor.remixoffline.AudioCache.action.DELETE", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override public void onBackPressed( ) {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint( ) {}

    /**
     * A swatch of -1 leaves the control bar background unchanged; the tint is applied in both
     * cases.
     */
    @Override protected void onToolbarSwatchReady( int swatchColor, int tintColor ) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // set the color of the music controls
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyTheme(tintColor);
    }

    /**
     * One Toast instance reused by showToast.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    private int swatchColor;
    /**
     * -1 means no pending autoplay request; otherwise a track index from the launching intent.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist shown by the adapter; onServiceConnected or the playlist receiver may replace
     * it with the service's or manager's instance.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Null until onCreateOptionsMenu finds it, and null when no refresh entry is shown;
     * updateRefreshAnimation tests it.
     */
    private MenuItem refreshItem;
    private boolean startProgress;
    private boolean needRefresh;

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again on each call
     * because onStop clears it. When the service plays this playlist the bar is enabled, max set
     * to duration, title, times and progress filled, and the one-second updater started if
     * playing; otherwise everything is reset to the no-track state.
     */
    private void refreshControls( ) {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is taken from the service only when unknown or still the no_track
                    // placeholder, so a message set by a broadcast is not overwritten.
                    if ((this.titleView == null) ||
                        (this.statusText == null) || 
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String time = "0:00";
                    // -1 means the service has no position yet; progress shows 0 and the time
                    // stays at "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    int total = this.audioService.getDuration();
                    time = "0:00";
                    if (total != -1) {
                        time = TimeFormatter.format(total);
                    }
                    setTotalTime(time);

                    if (this.audioService.isPlaying()) {
                        // progressUpdater reposts itself every second while the service is
                        // playing.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged( SeekBar seekBar, int newPosition, boolean fromUser ) {
                            // Only user drags seek, and only while this playlist is the one
                            // playing; programmatic setProgress calls do not reach the service.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(newPosition);
                                }
                                setCurrentTime(TimeFormatter.format(newPosition));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar seekBar ) {}

                        @Override
                        public void onStopTrackingTouch( SeekBar seekBar ) {}
                    });

                // Play or pause visibility follows the service's playing state.
                updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The no_track placeholder marks the idle state; other code compares statusText
                // against it.
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String statusText;

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still records
     * the latest title.
     */
    private void setTrackTitle( String title ) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Same lazy view lookup as setTrackTitle.
     */
    private void setCurrentTime( String time ) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime( String time ) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy; every use is null-checked because
     * playback commands can arrive before binding completes.
     */
    private AudioService audioService;

    /**
     * bindRequested is set as soon as bindService is called, while serviceBound turns true only in
     * onServiceConnected; onStop unbinds on bindRequested so a pending bind is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // The binder carries a reference to the service object; refreshControls then runs with
            // it available.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshControls();
            
            // A paused service on this playlist restarts the blinking time display.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // keep the service and this activity on the same playlist
            if ((playlist != null) && (audioService != null)) {
                // A service with an empty or missing playlist takes this one; a service on the
                // same playlist gives its instance to the activity and adapter so current index
                // and playback state match; a different playlist is left playing.
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // The explicit track request wins over pendingAutoPlay; both are cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are drawn from the stored preferences, not from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            // Only serviceBound is cleared, so onStop still unbinds through bindRequested.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // Once bound, the cache service switches to the shared cache file, requests this
            // activity's cache file, in that order, then a background sync reconciles cache states
            // with the playlist.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");

            cacheService.requestLoad("Audio559984_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio559984.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            cacheBound = false;
            // The cache controller is dropped with the connection.
            playerController = null;
        }
    };
    private AudioCacheControl playerController;

    /**
     * Read from PodcastPreferences each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time label; because blinkVisible starts false the first tick hides
        // it, the next shows it, and so on until stopBlink.
        @Override
        public void run( ) {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * false so the first blink tick hides the time.
     */
    private boolean blinkVisible = false;

    private CacheSyncTask cacheTask;

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service only when it plays this playlist; otherwise they move the local cursor and repaint
     * rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick( View view ) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist before PLAY so the index refers to these
                    // tracks.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, 
                        this, this.audioService.getClass());
                    playIntent.putExtra("com.selrelor.remixoffline.extra.TRACK_INDEX", (this.playlist != null) ? 
                        this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), 
                        null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), 
                        null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), 
                        null, this, this.audioService.getClass());
                    startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    msg.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), 
                        null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    msg.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Example: SEQUENTIAL switches to SHUFFLE with the shuffle-on toast; any other
                // mode switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the activity's playlist, the indicator icon and the
     * REPEAT_MODE preference, in that order. The options menu passes null for the toast, so only
     * the indicator button shows one.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toast ) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences pf = getPrefs();
        if (pf != null) {
            SharedPreferences.Editor editor = pf.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Refreshes the seek bar and time once per second and reschedules only while playing; once
     * playback stops the chain ends until refreshControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run( ) {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Playing counts only when the service plays this playlist, so another playlist's playback
     * shows the play button; exactly one of play and pause is visible when both exist.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        playing = (playing && isPlayingPlaylist());

        // hide play button when playing and show it when paused
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        // show pause button when playing and hide it when paused
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starting tints, replaced by applyTheme from the toolbar theme or palette swatch.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;

    /**
     * Reuses one Toast, created on first use, setting new text each time; null or empty messages
     * show nothing.
     */
    private void showToast( String message ) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible, whatever phase it was in.
     */
    private void stopBlink( ) {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Transport controls and time labels use defaultTint. The shuffle and repeat indicators use
     * activeTint: defaultTint faded like the toolbar theme's secondary text, or defaultTint without
     * a toolbar theme. With tintColor -1 and no toolbar theme, defaultTint keeps its previous value.
     */
    private void applyTheme( int tintColor ) {
        // With no explicit tint the toolbar theme supplies one; if no theme resolves, defaultTint
        // is left as it was.
        if (tintColor == -1) {
            int themeId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtil.toActiveColor(ThemeUtil.resolveThemeStyle(this, themeId));
                this.defaultTint = tintColor;
            }
        } else {
            this.defaultTint = tintColor;
        }

        this.activeTint = this.defaultTint;
        // The inactive colour is derived from the same toolbar theme and the current defaultTint.
        int themeId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeTint = ThemeUtil.toInactiveColor(ThemeUtil.resolveThemeStyle(this, themeId), this.defaultTint);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.defaultTint);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.defaultTint);
        }
        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.defaultTint);
        }
    }

    /**
     * Switches for the context menu entries and the share action; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item stays
     * only for expandable playlists, and a spinner requested before the menu existed
     * (startProgress) starts now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                updateRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem shuffleItemToCheck = shuffleSubMenu.findItem(
                    (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItemToCheck != null) {
                    shuffleItemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItemToCheck = repeatSubMenu.findItem(repeatItemId);
                if (repeatItemToCheck != null) {
                    repeatItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries change the mode but leave handled false, so super still sees them and
     * decides the return value. Repeat entries count as handled only with a playlist. Refresh
     * saves the scroll position first, since the list is rebuilt.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String shareMessage = "";
                boolean hasMsg = false;
                // A prepared service is described by its now-playing text, so the share names
                // whatever it plays, even from another playlist; the placeholder no_track is not
                // shared.
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.url;
                    }
                } else if ((this.playlist != null) && 
                            (this.playlist.getCurrentIndex() != -1)) {
                    shareMessage = describeTrack(this.playlist.getCurrentItem());
                }

                hasMsg = (shareMessage.length() != 0);
                if (!hasMsg) {
                    // The fallback gives listening_to around the source label, so the share text
                    // is never empty.
                    shareMessage = getString(R.string.listening_to, AudioLabels.getLabel(this, this.sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;
                break;
            }

            // Only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast msg = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                msg.show();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), 
                        null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it when turning shuffle on, then sets
     * the service's playlist. The service list is shuffled again only when hasSameTracks reports
     * it differs from the activity's list, or when there is no activity list. The mode is stored
     * under PLAYLIST_MODE.
     */
    private void setPlaylistMode( Playlist.ShuffleMode mode, String toast ) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = (this.playlist != null) ? !activePlaylist.hasSameTracks(this.playlist) : true;
                if (shuffle) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences pf = getPrefs();
        if (pf != null) {
            SharedPreferences.Editor editor = pf.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in activeTint; SHUFFLE keeps the drawable and uses
     * defaultTint, so the tint alone shows the state.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable shuffleDrawableSequential = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(shuffleDrawableSequential);
                    shuffleIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            shuffleIcon.setImageDrawable(shuffleDrawable);
            shuffleIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in activeTint, ALL_TRACKS the same icon in defaultTint, and
     * ONE_TRACK the repeat-one icon in defaultTint.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode ) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    Drawable repeatDrawableOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(repeatDrawableOff);
                    repeatIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    Drawable repeatDrawableAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(repeatDrawableAll);
                    repeatIcon.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    Drawable repeatDrawableSingle = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(repeatDrawableSingle);
                    repeatIcon.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatIcon.setImageDrawable(repeatDrawable);
            repeatIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean debugEnabled = true;

    /**
     * Binds the audio service unless a bind is already made or pending, binds the cache service
     * unless bound, and registers three local receivers, each created once and cleared in onStop.
     * refreshControls then shows the idle state until the service connects.
     */
    @Override
    protected void onStart( ) {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 is used only for binding; playback requests are
        // separate PLAY intents.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.selrelor.remixoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.selrelor.remixoffline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Playback broadcasts from the audio service: state, now-playing text, position, track
            // change and errors.
            IntentFilter filter = new IntentFilter("com.selrelor.remixoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.selrelor.remixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrelor.remixoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrelor.remixoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrelor.remixoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.selrelor.remixoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrelor.remixoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and errors.
            IntentFilter filter = new IntentFilter("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * For an expandable playlist, returning to the activity repeats the manager step given by the
     * stored status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart( ) {
        super.onRestart();

        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio559984_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume( ) {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance( ) {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise it is not written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);

        // Written only during a fetch; its presence tells onCreate a fetch was interrupted.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onDelayedAdLoad( ) {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saving here keeps the list position and playback snapshot even if the process is stopped
     * afterwards.
     */
    @Override
    protected void onPause( ) {
        super.onPause();

        savePosition();

        this.retainingInstance = false;
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The cache sync is
     * cancelled before the cache service is unbound, since the task reads that service; bindings
     * and receivers are released so onStart can create them again.
     */
    @Override
    protected void onStop( ) {
        super.onStop();

        if (this.playlistExpandable && !Audio559984_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Pairs with the bind in onStart or playTrack, also while its connection is still pending or
        // lost. Both flags are cleared so the next start binds again.
        if (this.bindRequested) {
            // Both flags are reset together with the unbind.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so the next refreshControls and setTrackTitle look the views up again.
        this.titleView = null;
        this.seekBar = null;

        // Also clears startProgress, so a rebuilt menu does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override protected void onDestroy( ) {

        // A running metadata task is cancelled so its listener does not show dialogs for a
        // destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;

        // Later callbacks then see no service and skip their service calls.
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Updates the control bar from playback broadcasts, but only while the service plays this
     * playlist, so another playlist's events are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // only react while this activity's playlist is the one playing
                return;
            }

            if ("com.selrelor.remixoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.selrelor.remixoffline.extra.STATE");
                intent.getIntExtra("com.selrelor.remixoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send an
                // exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button at once and resets progress to 0 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused keeps the position shown and starts the blinking time display.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop only when it is not already the
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are repainted after every state change so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selrelor.remixoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar reference exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selrelor.remixoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.selrelor.remixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selrelor.remixoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, real text is
                // replaced with a blank unless the title is already the placeholder.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.selrelor.remixoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.selrelor.remixoffline.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message leaves it unchanged.
                String error = intent.getStringExtra("com.selrelor.remixoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if (!"com.selrelor.remixoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.selrelor.remixoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists produced by the manager and reconciles them with whatever the audio service
     * holds, then refreshes the list, icons and controls. PLAYLIST_NOT_LOADED falls back to
     * expanding from resources, and errors stop the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // force is computed before the playlist is replaced, against the old playlist: the
                // service has none, or holds the same playlist as before.
                boolean force = ((audioService != null) && ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistTemp = Audio559984_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null) {
                    // The manager's result replaces the activity's playlist and takes the stored
                    // repeat and shuffle modes.
                    playlist = playlistTemp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;

                    if ((audioService != null) && (newPlaylist != null)) {
                        boolean update = true;
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (activePlaylist != null) {

                            Playlist.prepare();

                            // An equivalent service list keeps its index and only copies the
                            // playback state; a same-identity but changed list gets its current
                            // index re-found; a different playlist is left alone with update
                            // false.
                            if (!activePlaylist.isEquivalent(playlist)) {
                                if (activePlaylist.isSameAs(newPlaylist)) {
                                    int newIndex = activePlaylist.getCurrentIndex();
                                    // If the service list's index is -1 or points at a different
                                    // item than the one playing, the playing item is looked up in
                                    // the new list first as an item, then by url. Example: playing
                                    // "b.mp3" at 4, and a new track inserted before it, gives
                                    // index 5.
                                    if ((newIndex == -1) || 
                                        !AudioItem.isSame(activePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                        AudioItem newAudio = audioService.getCurrentItem();
                                        if (newAudio != null) {
                                            newIndex = newPlaylist.indexOf(newAudio);
                                            if (newIndex == -1) {
                                                newIndex = newPlaylist.indexOf(newAudio.url);
                                            }
                                        } else {
                                            newIndex = -1;
                                        }
                                    }

                                    // An index not found (-1) leaves the new list's current index
                                    // unchanged.
                                    if (newPlaylist.isValidIndex(newIndex)) {
                                        newPlaylist.setCurrentIndex(newIndex);
                                    }
                                } else {
                                    update = false;
                                }
                            }

                            if (update) {
                                newPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (update) {
                            // The service switches to the new instance only when update held.
                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again right after adoption.
                    savePlaylist();

                    // force implies a non-null service, so these calls cannot dereference null.
                    if (force) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();
                    // A paused service on this playlist resumes the blinking time after the
                    // controls are rebuilt.
                    if ((audioService != null) && isPlayingPlaylist() && 
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                        blinker.start();
                    }
                }

            }
            else if ("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the playlist is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without the save and controls refresh
                // afterwards.
                boolean force = ((audioService != null) && ((audioService.getPlaylist() == null) || 
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistTemp = Audio559984_PlaylistManager.getCurrentPlaylist();
                if (playlistTemp != null) {
                    playlist = playlistTemp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;

                    if ((audioService != null) && (newPlaylist != null)) {
                        boolean update = true;
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (activePlaylist != null) {

                            Playlist.prepare();

                            if (!activePlaylist.isEquivalent(playlist)) {
                                if (activePlaylist.isSameAs(newPlaylist)) {
                                    int newIndex = activePlaylist.getCurrentIndex();
                                    if ((newIndex == -1) || 
                                        !AudioItem.isSame(activePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                        AudioItem newAudio = audioService.getCurrentItem();
                                        if (newAudio != null) {
                                            newIndex = newPlaylist.indexOf(newAudio);
                                            if (newIndex == -1) {
                                                newIndex = newPlaylist.indexOf(newAudio.url);
                                            }
                                        } else {
                                            newIndex = -1;
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(newIndex)) {
                                        newPlaylist.setCurrentIndex(newIndex);
                                    }
                                } else {
                                    update = false;
                                }
                            }

                            if (update) {
                                newPlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (update) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (force) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager handed back no playlist.
                stopRefreshAnimation();
            }
            else if ("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.selrelor.remixoffline.Audio559984.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.selrelor.remixoffline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has a visible
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Background pass that reconciles cache records for each playlist track with files on disk and
     * with the service's playback, returning whether anything changed. onStop cancels it, and
     * onPostExecute repaints rows only when a change was made and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio559984 activity;

        @Override protected Object doInBackground(Object[] unused) {
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                boolean verifyFiles = CachePolicy.verifyFiles();
                boolean autoDownloadQueued = CachePolicy.autoDownloadQueued();

                // With the audio service bound, play states are reconciled as well; without it
                // only the file checks further below run.
                if (this.activity.audioService != null) {
                    boolean isPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as current
                    // item so no track here counts as current.
                    AudioItem currentItem = isPlayingPlaylist ? 
                        this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked once per track, so a cancelled pass stops
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Cache records are keyed by the track url.
                        String cacheKey = item.url;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (this.activity.cacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(cacheKey);

                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                // The file is checked only when verifyFiles holds and the record
                                // has a non-empty cacheKey; otherwise fileExists stays false and
                                // the record is marked not downloaded.
                                if (verifyFiles && (this.activity.cacheService != null) && 
                                    (cacheItem.cacheKey != null) && (cacheItem.cacheKey.length() > 0)) {
                                    String cachedPath = this.activity.cacheService.getCachedPath(cacheItem.cacheKey);
                                    fileExists = new File(cachedPath).exists();
                                }
                                if (!fileExists) {
                                    this.activity.cacheService.setDownloaded(cacheKey, false);
                                    changed = true;
                                }
                            } else {
                                // A record in DOWNLOADED state that is not flagged cached becomes
                                // downloaded if its file exists, and goes back to NONE if not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (verifyFiles && (this.activity.cacheService != null) && 
                                        (cacheItem.cacheKey != null) && (cacheItem.cacheKey.length() > 0)) {
                                        String cachedPath = this.activity.cacheService.getCachedPath(cacheItem.cacheKey);
                                        fileExists = new File(cachedPath).exists();
                                    }
                                    if (fileExists) {
                                        this.activity.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        this.activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items are queued again if cacheable
                            // and not live; a record left PLAYING or STREAMING for a track that is
                            // not the current one becomes STOPPED.
                            if (autoDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.queueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingPlaylist || !isCurrentTrack) {
                                    this.activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlayingPlaylist && isCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;

                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String cacheKey = item.url;
                        if (this.activity.cacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(cacheKey);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (verifyFiles && (this.activity.cacheService != null) && 
                                    (cacheItem.cacheKey != null) && (cacheItem.cacheKey.length() > 0)) {
                                    String cachedPath = this.activity.cacheService.getCachedPath(cacheItem.cacheKey);
                                    fileExists = new File(cachedPath).exists();
                                }
                                if (!fileExists) {
                                    this.activity.cacheService.setDownloaded(cacheKey, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (verifyFiles && (this.activity.cacheService != null) && 
                                    (cacheItem.cacheKey != null) && (cacheItem.cacheKey.length() > 0)) {
                                    String cachedPath = this.activity.cacheService.getCachedPath(cacheItem.cacheKey);
                                    fileExists = new File(cachedPath).exists();
                                }

                                if (fileExists) {
                                    this.activity.cacheService.setDownloaded(cacheKey, true);
                                } else {
                                    this.activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override protected void onCancelled( ) {}

        /**
         * Rows are repainted only for an uncancelled pass that changed something and while the
         * recycler still exists.
         */
        @Override protected void onPostExecute( Object result ) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*************** TrackInfoListener ***************/

    final static int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inner listener for live-stream info, posting its work to the activity's handler so it may be
     * called from any thread. A reason result records the url in lastBadHtml so later requests for
     * that stream skip the network and show empty info.
     */
    final class LiveTrackListener implements RemoteTrackTaskListener {
        Audio559984 activity;
        AudioItem item;

        public LiveTrackListener( Audio559984 activity, AudioItem item ) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfoAvailable( final String trackUrl, final RemoteTrackTaskListener.TrackReason reason ) {
            handler.post(new Runnable() {
                    @Override
                    public void run( ) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // Recorded before showing the dialog, so isNewHtml rejects this url from
                        // now on.
                        activity.lastBadHtml = trackUrl;

                        showTrackInfo(item, TrackInfo.empty());
                    }
                });
        }

        public void onTrackInfoAvailable( final String trackUrl, final TrackInfo info ) {
            handler.post(new Runnable() {
                    @Override
                    public void run( ) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        showTrackInfo(item, info);
                    }
                });
        }

        /**
         * Errors remove the progress dialog and show a toast; no info dialog follows.
         */
        public void onError( final Throwable t ) {
            if (this.activity == null) {
                return;
            }

            handler.post(new Runnable() {
                    @Override
                    public void run( ) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (activity != null) {
                            Toast msg = Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            msg.show();
                        }
                    }
                });
        }
    }

    /**
     * Static so it holds only the activity passed in; removes the progress dialog and reports that
     * no item was found.
     */
    final static class NoItemRunnable implements Runnable {
        Audio559984 activity;

        public NoItemRunnable( Audio559984 activity ) {
            this.activity = activity;
        }

        @Override
        public void run( ) {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            Toast msg = Toast.makeText(this.activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            msg.show();
        }
    }

    /**
     * Static listener for asset and remote metadata, posting through the activity's handler. Both
     * results open the info dialog, a reason result with empty info; errors show only a toast.
     */
    final static class RemoteTrackListener implements RemoteTrackTaskListener {
        Audio559984 activity;
        AudioItem item;

        public RemoteTrackListener( Audio559984 activity, AudioItem item ) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfoAvailable( final String trackUrl, final TrackInfo info ) {
            this.activity.handler.post(new Runnable() {
                    @Override
                    public void run( ) {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                        activity.showTrackInfo(item, info);
                    }
                });
        }

        public void onTrackInfoAvailable( final String trackUrl, final RemoteTrackTaskListener.TrackReason reason ) {
            this.activity.handler.post(new Runnable() {
                    @Override
                    public void run( ) {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                        activity.showTrackInfo(item, TrackInfo.empty());
                    }
                });
        }

        public void onError( Throwable t ) {
            if (this.activity == null) {
                return;
            }

            this.activity.handler.post(new Runnable() {
                    @Override
                    public void run( ) {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                        Toast msg = Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                        msg.show();
                    }
                });
        }
    }

    /**
     * Handles an asset that could not be opened: removes the progress dialog, shows the error
     * toast, then still opens the info dialog with empty info so title and description appear.
     */
    final static class IoErrorRunnable implements Runnable {
        Audio559984 activity;
        AudioItem item;

        IoErrorRunnable( Audio559984 activity, AudioItem item ) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run( ) {
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            Toast msg = Toast.makeText(this.activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            msg.show();

            this.activity.showTrackInfo(this.item, TrackInfo.empty());
        }
    }

}
