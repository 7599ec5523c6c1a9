/*
 * Shows a list of audio tracks and drives two bound services: AudioService plays the tracks and
 * AudioCacheService downloads them. Their state is reflected in the music controls: play and pause
 * buttons, seek bar, elapsed and total time, track title, and the shuffle and repeat indicators.
 * The list either comes from resource arrays, built into a Playlist in onCreate, or, when the
 * playlist is expandable, from Audio613099_PlaylistManager, which loads or expands it and answers
 * with local broadcasts. onStart binds both services and registers four receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so the two must stay paired. Most screen
 * updates are gated on isPlayingCurrentPlaylist, which asks whether the player holds this screen's
 * playlist. Long-press menu entries share a track, download it, show track info through dialogs 2
 * and 3, or set it as a sound once write-settings and storage permissions are granted.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Implements the click and context-menu callbacks of PlaylistAdapter and the View click listener,
 * so list rows and every music-control button report back to this one object.
 */
public class Audio613099 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
 
    /**
     * Passed to the cache service by the "download and play" menu entry (group 11), so the
     * finished download fires the play intent built there. The plain "download" entry (group 12)
     * always passes false.
     */
    protected static final boolean
      DOWNLOADS_AUTOPLAY = true;
    
  // Persistent storage preference keys
  private static final String
    PREFS_NAME = "com.torvalin.Sholawatmuhammadhadiassegaf.AudioActivity",
    PREF_PLAYLIST_MODE = "PLAYLIST_MODE",
    PREF_REPEAT_MODE = "REPEAT_MODE",
    PREF_LIST_INDEX = "listIndex",
    PREF_PLAYER_STATE = "playerState",
    PREF_CURRENT_TRACK = "currentTrack";

  private static final String
    EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  // Request code used when asking the user to allow writing system settings
  private static final int
    REQUEST_CHANGE_CHECK_SETTINGS = 50;
  
  // Our activity's index (position) in the list of activities
  int activityIndex = -1;
  
  // Helper method to return our event name 
  private static String eventName()
    { return "Audio".toLowerCase() + "_event"; }
 
  // Request code for setting ringtone, notification sound, or alarm
  private int pendingRequestCode = -1;

  // Item the pending ringtone request applies to
  private int pendingItemId = -1;

  // Playlist we're displaying
  private Playlist playlist;

  // Player type we're using (read in onStart())
  private PlayerType playerType = PlayerType.STREAM;

  // Reused for showing "Toast" messages
  private Toast toast = null;

  // For context menu
  private boolean ringtoneEnabled = true;

  /**
   * Like ringtoneEnabled, this gates both the context-menu entry and the handling of its selection
   * in onContextItemSelected, so turning one off hides and disables the option together.
   */
  private boolean notificationEnabled = true;

  /**
   * Gates the "alarm sound" menu entry (group 3) and its handler in the same way.
   */
  private boolean alarmEnabled = true;

  /**
   * Gates the per-track share entry (group 4) of the context menu and its handler.
   */
  private boolean shareEnabled = true;
  /**
   * Read in onCreateOptionsMenu: when true the toolbar share action is always shown with its icon,
   * otherwise the share item is removed from the menu.
   */
  private boolean shareActionEnabled = true;

  /**
   * Flipped by blinkTask on each run, so the elapsed-time view alternates between visible and
   * invisible while the player is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, and so bound to the main thread's looper. Task callbacks post their
   * dialog and view work through it so that work runs on the UI thread after the current call
   * returns.
   */
  private final Handler handler = new Handler();

  // References to our service, set when it gets "connected," and a flag that
  // indicates it's bound
  private AudioService audioService;
  /**
   * Set only in onServiceConnected and cleared on disconnect or in onStop. playTrackAt uses it to
   * decide whether it must bind again before it can count on a live connection.
   */
  private boolean serviceBound = false;
  /**
   * Set before bindService is called and cleared in onStop. This keeps onStart and playTrackAt
   * from issuing a second bind while the first connection callback is still pending.
   */
  private boolean bindRequested = false;
  /**
   * Set from the binder in cacheServiceConnection. Methods such as cachedFileExists and the
   * cancel-download entry need it, and the download entries fall back to start-command intents
   * while it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * onStart starts and binds the cache service only while this is false. It is set in the
   * connection callback and cleared in onStop or on disconnect.
   */
  private boolean cacheBound;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheMonitor cacheMonitor;

  // Task that refreshes the cache state of the playlist items
  private CacheStatusTask cacheStatusTask;

  /**
   * Screen rotation read from the default display at the end of onCreate. It stays -1 when no
   * display is returned.
   */
  private int
    displayRotation = -1;
    
  // Play audio item identified by autoPlayIndex as soon as the table is populated
  private int
    autoPlayIndex = -1;

  // Adapter view click event listener
  @Override
  public final void onItemClick(int position) {
    
    // A negative position is dropped here, so playTrackAt is never asked to play a row that has no
    // place in the list.
    if (position < 0)
      return;
    
    // Go play the selected track
    playTrackAt(position);
    
    eventName();
    getActivityTitleForAnalytics();
  }
 
  // Adapter view context menu
  @Override
  public final void populateContextMenu(ContextMenu menu, int position) {
    
    // Populate a context menu when user does a long press on a list item.
    if (playlist != null && playlist.isValidIndex(position)) {
      // getItem can still return null for a valid index. The header then falls back to a generic
      // title, and the track-info entry is left out because there is no item to describe.
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The group id tells onContextItemSelected which action was picked: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. The item id carries the list position, so
        // the handler can find the track again without any other state.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    
      // The ringtone option is offered only on phone-capable devices. setAsSound checks the same
      // condition again before it sets a ringtone.
      if (ringtoneEnabled && isPhoneCapable())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Specifies whether Toolbar is enabled.
   * 
   * @return true if Toolbar is enabled
   */
  @Override
  protected boolean isToolbarEnabled() { return true; }
  
  /**
   * Gets the title to use for analytics.
   * 
   * @return the activity title string
   */
  @Override
  protected String getActivityTitleForAnalytics()
    { return getString(R.string.Audio613099_activity_title); }

  @Override
  protected boolean getHandleCustomWindowColor() {

    return false;
  }

  /**
   * Gets the activity type.
   */
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  /**
   * The same resource array is searched in onCreate to find activityIndex, so the two must list
   * the same class names.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen counts as reachable only when themeChecker reports the material theme for
    // this activity.
    return themeChecker.isTheme(this, "material");
  }
  
  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get the broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the toolbar title
    setToolbarTitle(R.string.Audio613099_activity_title);
    
    // Get the music controls view stub
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      
    // A ViewStub replaces itself in the hierarchy when inflated, so a null stub means the controls
    // are already in the layout. The lookups below then find them by id directly.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
    
      // Passing View.NO_ID leaves the inflated layout's own id in place, so
      // findViewById(R.id.music_controls) later finds the LinearLayout.
      stub.setInflatedId(View.NO_ID);
    
      if (stub.inflate() == null)
        // Something went wrong - hide the stub
        stub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached in fields on first lookup. updatePlayPauseButtons
    // relies on the same fields and looks them up again only while they are still null.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton) findViewById(R.id.prev);

    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.next);

    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_repeat);

    if (button != null)
      button.setOnClickListener(this);

    // The RecyclerView is assumed to exist in the layout. Later code such as playTrackAt and the
    // receivers dereferences recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Find our position in the list of activities. The share text uses the activity title at this
    // index as a fallback.
    if (activityIndex == -1) {
      // Each short name in the array is prefixed with the package name and a dot and then compared
      // with this class's full name. For example, with entry "Audio613099" at index 2, the built
      // name matches and activityIndex becomes 2. When nothing matches, the index stays -1.
      String[] classNames = getResources()
              .getStringArray(R.array.activity_000_classes);

      String ourClassName = getClass().getName();
      
      String className;
      final String packageName = getPackageName() + ".";

      for (int i = 0, n = classNames.length; i < n; ++i) {
        className = packageName + classNames[i];
        if (ourClassName.equals(className)) {
          activityIndex = i;
          break;
        }
      }
    }
    
    // Restore state
    boolean checkTrackInfo = false; 
    
    // Restores the fields onSaveInstanceState wrote, under exactly the same keys. Any key renamed
    // there must be renamed here too, including "LastBad7Html".
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null saved pendingItem means a track-info fetch was under way when the activity was
      // destroyed. Together with showingTrackInfo, this makes the playlist load below pass a
      // maximum age of 0 instead of one day.
      checkTrackInfo = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      
      // Putting the saved status text straight into the title view keeps the title across a
      // rotation before the service reconnects and sends fresh text.
      if (statusText != null)
        setTrackTitle(statusText);
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // Get the notification index, if there is one
    Intent intent = getIntent();

    if (intent != null) {
      // An index of -1 means no auto-play. Any other value is played once by refreshList or
      // onServiceConnected, whichever finds the service bound first, and is then reset to -1.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
     
    // Cancel any pending autoplay
    pendingAutoPlay = false;
    
    // When the playlist manager is already loading or expanding, for example across a rotation, no
    // second request is made. The running one will answer through PlaylistManagerReceiver.
    if (!Audio613099_PlaylistManager.isLoadingOrExpanding(this)) {
      // Not loading or expanding
      playlistExpandable = Playlist.isExpandable(this);
    
      // For an expandable playlist the refresh action is kept in the menu, and the list arrives
      // later by broadcast. The load accepts a stored playlist up to one day old, or gets a
      // maximum age of 0 while track info is shown or pending.
      if (playlistExpandable) { 
        needRefreshAction = true;
        // Accept a cached playlist up to one day old
        loadPlaylist(!showingTrackInfo && !checkTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
       }
      else {
        // Create the playlist from the static resources
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
  
        // The version header and FROM_RESOURCES state are stamped on the expander before build(),
        // together with the four parallel resource arrays below. Each array is indexed by track.
        pe.header = VERSION_HEADER;
        pe.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
        
        final Resources r = getResources();
        
        // Load static resource arrays
        pe.setTracks(r.getStringArray(R.array.Audio613099_track_files),
            r.getStringArray(R.array.Audio613099_track_titles),
            r.getStringArray(R.array.Audio613099_track_descriptions),
            r.getStringArray(R.array.Audio613099_track_types));
  
        // The shuffle and repeat modes come from preferences, so a freshly built playlist keeps
        // the modes the user last picked.
        pe.playerMode = Playlist.PlayerMode.AUTOMATIC;
            
        // Restore or get the current shuffle and repeat modes
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
  
        pe.className = getClass().getName();
  
        // Create the playlist
        playlist = pe.build();
  
        // Binds the new playlist to the list, scrolls to the saved position, and triggers any
        // requested auto-play.
        refreshList();
        }
      }
    else {
      // On a fresh start during a load, the expandable flags are computed here. After recreation,
      // the saved values restored above are kept instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      
      // Reactivate refresh progress
      if (Audio613099_PlaylistManager.isExpanding(this))
        startProgressRefresh(); 
    } 
      
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Places the banner ad in the content ad layout. onDelayedAdLoad makes the same call again
    // later.
    AdHelper.showBanner(this
      , (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      displayRotation = display.getRotation();
    
    // Passing -1 makes applyThemeColors take the control colors from the toolbar theme.
    applyThemeColors(-1);
  } // onCreate

  // Colors of the music controls (0xDFFFFFFF until the theme is applied)
  private int
    accentColor = 0xDFFFFFFF,
    iconColor = 0xDFFFFFFF,
    toolbarColor;

  /**
   * Apply theme colors to the music controls.
   *
   * @param dominantColor the color to use, or -1 to take it from the toolbar theme
   */
  private void applyThemeColors(int dominantColor) {

    // -1 means "read the toolbar theme". Opaque white, 0xFFFFFFFF, is also -1 as an int, so a
    // white foreground passed in from onToolbarSwatchReady takes this path too. If the theme
    // resource is missing, accentColor keeps its earlier value, which starts as 0xDFFFFFFF.
    if (dominantColor == -1) {
      int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

      if (themeRes != 0) {
        dominantColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        accentColor = dominantColor;
      }
    }
    else
      accentColor = dominantColor;

    // The icon color starts equal to the accent. It is then refined through
    // ThemeUtils.getIconColor when a toolbar theme exists.
    iconColor = accentColor;

    int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

    if (themeRes != 0)
      iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);

    ImageView view;

    // Update music control buttons
    if ((view=(ImageView) findViewById(R.id.play)) != null)
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    if ((view=(ImageView) findViewById(R.id.pause)) != null)
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null)
      textView.setTextColor(accentColor);

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null)
      textView.setTextColor(accentColor);

    if ((view = (ImageView) findViewById(R.id.prev)) != null)
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    if ((view = (ImageView) findViewById(R.id.next)) != null)
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    // Shuffle and repeat indicators use the icon color
    if ((view = (ImageView) findViewById(R.id.indicator_shuffle)) != null)
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    if ((view = (ImageView) findViewById(R.id.indicator_repeat)) != null)
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);

    if (textView != null)
      textView.setTextColor(accentColor);
  }

  /**
   * Creates dialogs.
   * 
   * @param id the dialog id
   * 
   * @return an instance of Dialog
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    // Two dialog ids are built here: 2 is the track-info dialog and 3 is the indeterminate
    // "getting track info" progress dialog. Any other id goes to the base class.
    Dialog dialog = null;
    
    switch (id) {
      case 2: {
        // Build the track info dialog.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.track_info_dialog_title);

        dialog = builder
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Done with the dialog.
                  showingTrackInfo = false;
                }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                // Done with the dialog.
                showingTrackInfo = false;
              }
          })
          .create();
        }
        break;
              
        case 3: {
        // Build the progress dialog.
        ProgressDialog progressDialog = new ProgressDialog(this);
          
        dialog = progressDialog;
          
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running metadata task and forgets the item.
        // removeDialog then drops the cached dialog, so the next showDialog(3) builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                // User canceled.
                if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(3);
                }
              }
          });
        }
        break;

        default:
          dialog = super.onCreateDialog(id);
       }
    
    return dialog;
  }

  /**
   * Called just before the dialog is made visible.
   *
   * @param id the id of this dialog
   * @param dialog the reference to the dialog to prepare
   **/
 @Override
 protected void onPrepareDialog(int id, Dialog dialog) {
   
   // Called each time showDialog runs, so both cases do their work on every showing and not only
   // at creation.
   super.onPrepareDialog(id, dialog);
   
   switch (id) {

    case 2:
      // Is the dialog showing?
      if (!showingTrackInfo || trackInfoView == null)
        return;

      TextView view;

      // Update track title
      view = (TextView) trackInfoView.findViewById(R.id.title_text);
  
      if (view != null)
        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle : getString(R.string.track_has_no_title));
          
      // Update artist if any 
      View dataHeadingsView, lineView;
    
      dataHeadingsView = trackInfoView.findViewById(R.id.artist_heading);
      lineView = trackInfoView.findViewById(R.id.artist_line);

      view = (TextView) trackInfoView.findViewById(R.id.artist_text);
    
      // Each optional field has a heading, a divider line and a text view that are shown or hidden
      // together. GONE is used so an empty field takes no space. Album, year, shoutcast info and
      // description below follow the same pattern.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.VISIBLE);
      
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
      
        if (view != null) {
          view.setText(trackInfoArtist);
          view.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.GONE);
      
        if (lineView != null)
          lineView.setVisibility(View.GONE);
      
        if (view != null)
          view.setVisibility(View.GONE);
      }
    
      // Update album if any 
      dataHeadingsView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);

      view = (TextView) trackInfoView.findViewById(R.id.album_text);
    
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.VISIBLE);
      
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
      
        if (view != null) {
          view.setText(trackInfoAlbum);
          view.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.GONE);
      
        if (lineView != null)
          lineView.setVisibility(View.GONE);
      
        if (view != null)
          view.setVisibility(View.GONE);
      }
    
      // Update year if any 
      dataHeadingsView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);

      view = (TextView) trackInfoView.findViewById(R.id.year_text);
    
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.VISIBLE);
      
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
      
        if (view != null) {
          view.setText(trackInfoYear);
          view.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.GONE);
      
        if (lineView != null)
          lineView.setVisibility(View.GONE);
      
        if (view != null)
          view.setVisibility(View.GONE);
      }
    
      // Update shoutcast info if any 
      dataHeadingsView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);

      view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.VISIBLE);
      
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
      
        if (view != null) {
          view.setText(trackInfoShoutcast);
          view.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.GONE);
      
        if (lineView != null)
          lineView.setVisibility(View.GONE);
      
        if (view != null)
          view.setVisibility(View.GONE);
      }
    
      // Description, if any 
      dataHeadingsView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);

      view = (TextView) trackInfoView.findViewById(R.id.description_text);
    
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.VISIBLE);
      
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
      
        if (view != null) {
          view.setText(trackInfoDescription);
          view.setVisibility(View.VISIBLE);
          
          // Restore the saved scroll position
          final ScrollView scroller = (ScrollView) 
              trackInfoView.findViewById(R.id.scrollview);
            
          if (scroller != null)
            scroller.post(new Runnable() { @Override public void run()
              { scroller.scrollTo(0, trackInfoScrollY); } });
        }
      }
      else {
        if (dataHeadingsView != null)
          dataHeadingsView.setVisibility(View.GONE);
        
        if (lineView != null)
          lineView.setVisibility(View.GONE);
      
        if (view != null)
          view.setVisibility(View.GONE);
      }
      break;

    case 3: {
      // Case 3 starts the actual fetch for pendingItem while the progress dialog is up. Every path
      // ends either in showTrackInfo or in the MetadataTask callback, and both remove dialog 3 and
      // then show dialog 2.
      final AudioItem item = pendingItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          // Live stream: fetch the stream info unless this address failed last time
          if (!hasNewHtml(item.uri)) {
            showTrackInfo(item, StreamInfo.none());
  
            return;
          }
      
          pendingItem = item;
          
          MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {

              @Override
              public void onStreamInfo(StreamInfo info) {
                // A null result records this address as the last failure, so the next request for
                // the same stream skips the fetch.
                if (info == null)
                  lastBadHtml = item.uri;

                showTrackInfo(item, info != null ? info : StreamInfo.none());
              }
          };
          
          MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
          
          // Track the task so we can cancel it if user cancels the dialog
          pendingTask = metadataFetchTask;
          
          metadataFetchTask.execute(new String[] { item.uri });
          return;
        }

        // Show file title/description
        pendingItem = item;
          
        MetadataTask.Listener callback = new MetadataTask.Listener() {

            @Override
            public void onTrackInfo(String title, String artist, String album, String year) {
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);

              // The file's embedded title is used only when non-empty, otherwise the playlist
              // title. Shoutcast info is cleared and the scroll position reset so nothing from a
              // previous stream remains.
              trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
              trackInfoArtist = artist;
              trackInfoAlbum = album;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;

              showDialog(2);
            }
        };

        if (item.isAsset()) {
          LocalMetadataTask localMetadataTask = new LocalMetadataTask(callback);

          // Track the task so we can cancel it if user cancels the dialog
          pendingTask = localMetadataTask;

          try {
            String path;

            // Assets are opened under the playlist folder when there is one. For example, folder
            // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri
            // alone.
            if (playlist.folder != null && !"".equals(playlist.folder)) 
              path = playlist.folder + "/" + item.uri;
            else
              path = item.uri;

            localMetadataTask.execute(new AssetFileDescriptor[]
              { getAssets().openFd(path) });
            return;
          }
          catch (IOException e) {
            e.printStackTrace();

            pendingTask = null;
            pendingItem = null;

            if (handler != null)
              handler.post(new Runnable() { @Override public void run() {
                // Show the Track Info page with no additional information
                showTrackInfo(item, StreamInfo.none());
              }
              });
            return;
          }
        }

        // Items that are not assets have their tags read from the path or address in item.uri.
        FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);

        pendingTask = fileMetadataTask;

        fileMetadataTask.execute(new String[] { item.uri });
        return;
      }

      // The item must have been null
      if (handler != null)
        handler.post(new Runnable() { @Override public void run() { removeDialog(3); }
      });
    }
    break;
  }
 }

  /**
   * Determines whether the address differs from the one that last failed.
   * 
   * @param address    the address
   * @return           true if it is not the last failed address
   */
  private boolean hasNewHtml(String address) {
     
    // A null address returns false, so a null address is never fetched. Any other address counts
    // as new unless it equals lastBadHtml.
    return address != null && !address.equals(lastBadHtml);
  }

  /**
   * Fills the track info fields from an item and its stream info.
   */
  private void setTrackInfo(AudioItem item, StreamInfo metadata) {

    String shoutcast;

    // With real stream info, the song title is added under the item title after a blank line; for
    // example "My Radio", a blank line, then "Song". The shoutcast block lists, one per line:
    // online or offline (any non-zero status counts as online), current and unique listeners,
    // peak, maximum, and bitrate.
    if (metadata != null && metadata != StreamInfo.none()) {
      final String newLine = System.getProperty("line.separator");

      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + newLine + newLine + metadata.getSongTitle()
          : item.title;

      shoutcast = new StringBuilder()
          .append(getString(metadata.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newLine)
          .append(getString(R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
          .append(getString(R.string.metadata_peak_listeners,
              metadata.peakListeners)).append(newLine)
          .append(getString(R.string.metadata_max_listeners,
              metadata.maxListeners)).append(newLine)
          .append(getString(R.string.metadata_bitrate,
              metadata.bitrate)).toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Stream info carries no tags, so artist, album and year are cleared. The dialog then hides
    // those rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows the track info dialog for an item.
   * 
   * @param item        the AudioItem
   * @param metadata    its stream info
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {

    // The pending state is cleared right away so a cancel no longer targets this task. The dialog
    // work itself is posted to the handler.
    pendingTask = null;
    pendingItem = null;

    if (handler != null)
      handler.post(new Runnable() { @Override public void run() {
        // Remove the "getting track info" dialog if it's shown
        removeDialog(3);

        setTrackInfo(item, metadata);

        trackInfoScrollY = 0; // Start at top
        showingTrackInfo = true;

        showDialog(2); // TrackInfo

        hasNewHtml(item.uri);
      }
    });
  }

  /**
   * The playlist is handed over through a static setter before the SAVE command is started, so the
   * manager service finds it when it runs. It is written to the same JSON file name that
   * loadPlaylist reads.
   */
  private void savePlaylist() {

    Intent intent = new Intent("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.action.SAVE"
        , null, this, Audio613099_PlaylistManager.class);

    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME",
        "Audio613099_playlist.json");

    Audio613099_PlaylistManager.setCurrentPlaylist(playlist);
        
    startService(intent);
  }

  private void refreshList() {

    if (recyclerView == null)
      return;

    // Create the adapter to bind the playlist to the track list
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Scrolls back to the position saveListPosition stored. That value is 0 when none has been
    // saved.
    restoreListPosition();

    if (playlist != null && audioService != null) {

      // An auto-play index is used only once: it is reset to -1 even when the player is busy. It
      // starts playback only if the player is stopped, or paused on a different playlist. A paused
      // track from this same playlist is left to resume instead.
      if (autoPlayIndex >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped()
          || (audioService.isPaused() && !samePlaylist)) {

          playTrackAt(autoPlayIndex);
        }

        autoPlayIndex = -1;
      }
      else if (!pendingAutoPlay)
        return;
      else {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          
        if (audioService.isStopped()
          || (audioService.isPaused() && !samePlaylist)) {

          // A pending auto-play without an index starts from the first track, under the same
          // stopped-or-paused-elsewhere rule.
          playTrackAt(0);
        }
      }
        
      pendingAutoPlay = false;
    }
  }

  /**
   * Starts the manager's EXPAND command. An expander with no tracks, carrying the current shuffle
   * and repeat modes, is registered as the current playlist. The four resource array ids travel as
   * extras, and the result is saved under the shared file name. The refresh spinner runs until
   * PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {

    Intent intent = new Intent("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.action.EXPAND"
        , null, getApplicationContext(), Audio613099_PlaylistManager.class);

    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

    pe.header = VERSION_HEADER;
    pe.playerMode = Playlist.PlayerMode.AUTOMATIC;
            
    // Restore or get the current shuffle and repeat modes
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();

    pe.className = getClass().getName();
              
    Audio613099_PlaylistManager.setCurrentPlaylist(pe.build());
        
    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILES_RES_ID"
        , R.array.Audio613099_track_files);

    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.TITLES_RES_ID"
        , R.array.Audio613099_track_titles);

    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
        , R.array.Audio613099_track_descriptions);

    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio613099_track_types);
          
    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME"
        , "Audio613099_playlist.json");

    // Save the playlist after expanding it
    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
    // Start the expander
    startService(intent);

    startProgressRefresh();
  }

  // Playlist manager broadcast receiver
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
          
      if ("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced. It is true when the service has no
        // playlist yet or is holding the one about to be swapped out. In that case the service is
        // given the new object below.
        final boolean playingCurrentPlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));

        // The modes stored in preferences override those carried by the loaded file, so a reload
        // never changes the user's shuffle or repeat choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
           
        Playlist loaded = Audio613099_PlaylistManager.getCurrentPlaylist();
           
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The sync runs before refreshList so that the current index, and with it the
          // highlighted row, matches what the player is actually playing.
          syncPlayerWithPlaylist(playlist);

          refreshList();

          updateIndicators();

          // The loaded playlist is written back at once through savePlaylist.
          savePlaylist();

          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();
              
          // If the player is paused on this playlist, the elapsed time starts blinking.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.State.Paused)
            startBlinking();
        }
        return;
      }

      if ("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When there is no usable stored playlist, it is rebuilt by expansion, which also saves it
        // afterwards.
        expandPlaylist();
        return;
      }

      if ("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        final boolean playingCurrentPlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
           
        Playlist expanded = Audio613099_PlaylistManager.getCurrentPlaylist();

        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlayerWithPlaylist(playlist);

          refreshList();

          updateIndicators();

          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist, so the refresh action
        // never stays busy.
        stopProgressRefresh();
        return;
      }

      // Of the remaining actions only ERROR does anything. Its STATUS extra is parsed with
      // PlaylistManagerStatus.valueOf, which throws IllegalArgumentException on an unknown name,
      // and ERROR_EXPANDING stops the refresh spinner.
      if (!"com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.ERROR".equals(action)) {

        String s = intent.getStringExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.STATUS");
        
        if (s != null) {
          PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(s);

          switch (status) {
            case ERROR_EXPANDING:
              stopProgressRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Gives the service newPlaylist while keeping it on the same track. When this screen's playlist
   * and the player's differ in any compared field, the service is updated only if its playlist
   * isSameAs the new one. Otherwise the method returns and the service keeps its own list.
   */
  private void syncPlayerWithPlaylist(Playlist newPlaylist) {
    
    if (audioService == null || newPlaylist == null)
      return;
      
    Playlist playerPlaylist = audioService.getPlaylist();
      
    if (playerPlaylist != null) {
      Playlist.checkState();

      Playlist playlist = this.playlist;
      boolean samePlaylist = true;
    
      if (playlist != playerPlaylist) {
        if (playlist == null
          || !ObjectUtils.areEqual(playerPlaylist.name, playlist.name)
          || !ObjectUtils.areEqual(playerPlaylist.playlistId, playlist.playlistId)
          || !ObjectUtils.areEqual(playerPlaylist.sourceClassName, playlist.sourceClassName)
          || !ObjectUtils.areEqual(playerPlaylist.folder, playlist.folder)
          || !ObjectUtils.areEqual(playerPlaylist.shuffleMode, playlist.shuffleMode)
          || !ObjectUtils.areEqual(playerPlaylist.playerMode, playlist.playerMode)
          || !ObjectUtils.areEqual(playerPlaylist.repeatMode, playlist.repeatMode)
          || !ObjectUtils.areEqual(playerPlaylist.trackIndex, playlist.trackIndex)
          || !ObjectUtils.areEqual(playerPlaylist.items, playlist.items)
          || !ObjectUtils.areEqual(playerPlaylist.shuffleOrder, playlist.shuffleOrder))
          samePlaylist = false;
      }

      // When the player's playlist differs and does not match the new one, the method returns
      // before setPlaylist, so an unrelated playlist in the player is never replaced here.
      if (!samePlaylist) {
        if (!playerPlaylist.isSameAs(newPlaylist))
          return;

        // Now make sure the current track is set properly
        int currentTrack = playerPlaylist.getCurrentIndex();

        if (currentTrack == -1 || !AudioItem.isSame(playerPlaylist.getItem(currentTrack)
              , audioService.getCurrentItem())) {

          AudioItem currentItem = audioService.getCurrentItem();

          currentTrack = -1;
                
          if (currentItem != null) {
            // Look for the same item first, then for the same address
            if (newPlaylist.items != null) {
              int size = newPlaylist.items.size();

              for (int index = 0; index < size; index++)
                if (currentItem.equals(newPlaylist.items.get(index))) {
                  currentTrack = index;
                  break;
                }
            }

            if (currentTrack == -1) {
              String uri = currentItem.uri;

              if (newPlaylist.items != null && uri != null) {
                int size = newPlaylist.items.size();

                for (int index = 0; index < size; index++)
                  if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                    currentTrack = index;
                    break;
                  }
              }
            }
          }
        }
                    
        // An index that was not found, or is out of range, leaves the new playlist's own current
        // index unchanged.
        if (newPlaylist.isValidIndex(currentTrack))
          newPlaylist.setCurrentIndex(currentTrack);
      }
    
      // Restore state
      newPlaylist.playerState = audioService.getState();
    }
      
    // The service receives the new playlist when it held none, when this screen's playlist matched
    // it field by field, or when the two were the same under isSameAs.
    audioService.setPlaylist(newPlaylist);
      
    audioService.startPosition = 0;
  }

  /**
   * maxAgeMillis travels as an extra to the manager's LOAD command, which reads the shared JSON
   * file. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {

    Intent intent = new Intent("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.action.LOAD"
        , null, this, Audio613099_PlaylistManager.class);

    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.FILENAME"
        , "Audio613099_playlist.json");

    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.PlaylistManager.extra.MAX_AGE_MILLISECS"
        , maxAgeMillis);
    
    // Start the loader
    startService(intent);
  }
  
 /**
  * Called when a context menu option for the playlist is selected.
  * 
  * @param item the selected menu item
  * 
  * @return true if handled
  */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the list position set in populateContextMenu. Items with id -1 belong to
    // other menus and go to the base class.
    final int position = item.getItemId();
    
    if (position == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();

    // Track info only records the item and opens the progress dialog. onPrepareDialog, case 3,
    // then starts the fetch.
    if (groupId == 6) { // Track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
            
        if (audioItem != null) {
          pendingItem = audioItem;

          // Show the dialog while we get the info
          showDialog(3);
        }
      }
      return true;
    }
      
      switch (groupId) {
      // On API 23 and later, writing system settings needs a separate grant. Without it the user
      // is sent to the system settings page first, and onActivityResult resumes with the stored
      // type and position.
      case 1: // "Set as ringtone" option
          if (ringtoneEnabled) 
            if (canWriteSettings())
              checkPermissionAndSet(1, position);
            else
              requestWriteSettingsPermission(1, position);
          break;
      case 2: // "Set as notification sound" option
          if (notificationEnabled) 
            if (canWriteSettings())
              checkPermissionAndSet(2, position);
            else
              requestWriteSettingsPermission(2, position);
          break;
      case 3: // "Set as alarm sound" option
          if (alarmEnabled) 
            if (canWriteSettings())
              checkPermissionAndSet(3, position);
            else
              requestWriteSettingsPermission(3, position);
          break;
      case 4: // Share
          if (shareEnabled) {
          Intent intent = null;
              
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          else {
            final AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null) {
              String description = describeItem(audioItem);

              // An item that describeItem cannot describe is shared as "listening to" with this
              // activity's title, looked up by activityIndex.
              if (description.length() == 0)
                description = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
        
          if (intent != null)
            startActivity(intent);
          }
          break;
        // Builds a PendingIntent for the service's PLAY action, carrying the track index, playlist
        // id, manager prefix, title and a nested PendingIntent that reloads the playlist file. The
        // cache service fires it when the download ends. Each PendingIntent gets its own request
        // code from RequestIdGenerator, because PendingIntents differing only in extras would
        // otherwise match and be reused.
        case 11: { // Download and play
            if (playlist == null)
              break;
              
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null && audioItem.canCache() && !audioItem.type.isLiveStream()) {
              int requestCode = RequestIdGenerator.next();

              Playlist playlist = this.playlist;
              String title = audioItem.title;

          // Intent the audio service gets once the file has been cached
          Intent serviceIntent = new Intent("com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.PLAY",
                    null, this, AudioService.class);

          serviceIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.TRACK_INDEX", position);
          serviceIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYER_TYPE", 0);
              
          if (playlist != null)
            serviceIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYLIST_ID", 
              playlist.playlistId);
                
          serviceIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYLIST_MANAGER_PREFIX"
              , Audio613099_PlaylistManager.getActionPrefix());
          
          if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.TITLE", title);
          }

          Intent loadIntent = Audio613099_PlaylistManager
              .createLoadIntent(this, "Audio613099_playlist.json");

          serviceIntent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));

          PendingIntent pendingIntent =
            PendingIntent.getService(this, 
                                         requestCode,
                                         serviceIntent,
                                         0);
          if (pendingIntent != null) {
            // When the cache service is bound it is called directly. Otherwise the same uri,
            // autoplay flag and intent go in a start command.
            if (audioCacheService != null) 
              audioCacheService.download(audioItem.uri, false
                , DOWNLOADS_AUTOPLAY, pendingIntent);
            else {
              // Use a command intent to invoke the service indirectly
              Intent audioCacheIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD
                    , null, getApplicationContext(), AudioCacheService.class);

              audioCacheIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
              audioCacheIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, DOWNLOADS_AUTOPLAY);
              audioCacheIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT
                , pendingIntent);
              startService(audioCacheIntent);
            }

            eventName();
            getActivityTitleForAnalytics();
          }
          else
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // A plain download, with autoplay false, and only for cacheable items that are not live
      // streams.
      case 12: { // Download
          if (playlist == null)
            break;
            
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null && audioItem.canCache() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null)
              audioCacheService.requestDownload(audioItem.uri);
            else {
              // Use a command intent to invoke the service indirectly
              Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD
                    , null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
              intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
              startService(intent);
            }
          }
        }
        break;
      case 13: {  // Cancel download
          // Cancelling needs the bound service, because the item's status is read from its
          // cacheMap before anything is sent.
          if (playlist == null || audioCacheService == null)
            break;
            
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            AudioCacheService service = audioCacheService;
            String uri = audioItem.uri;

            if (service.cacheMap != null && uri != null && uri.length() > 0) {
              CacheItem.Status status = service.cacheMap.getStatus(uri);

              // Only queued or downloading items are cancelled. FileDownloader gets the address,
              // the current time and the name of the current cache file.
              if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.torvalin.Sholawatmuhammadhadiassegaf.FileDownloader.action.CANCEL",
                    null, service.getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                cancelIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP,
                    System.currentTimeMillis());
                cancelIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                    service.currentFileName);
                service.startService(cancelIntent);
              }
            }
          }
          }
          break;
      case 14: // Continue
      // "Continue" and "Play or resume" both restart the track through playTrackAt. Any resume
      // position is left to the service.
      case 15: { // Play or Resume
          playTrackAt(position);

          eventName();
          getActivityTitleForAnalytics();
        }
        break;
      case 16: { // Pause
            // Pause, and Stop below, act only on the row that is current in the playlist the
            // player holds. A row elsewhere in the list is ignored.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setResumePending(false);
              
              Intent intent = new Intent(audioService.getPauseAction()
                  , null, this, audioService.getClass());
              
              startService(intent);
            }
        }
        break;
      case 17: { // Stop
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setResumePending(false);
              
              Intent intent = new Intent(audioService.getStopAction()
                  , null, this, audioService.getClass());
              
              startService(intent);
            }
          }
          break;
       // On the playing row, Reset seeks to 0 and clears the cached progress. On any other row
       // only the cached progress is cleared, and that needs the cache service. The list is
       // redrawn only when something changed.
       case 18: { // Reset
            if (audioService != null && playlist != null) {
              boolean changed = false;

              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setResumePending(false);
              
                // Return to start
                audioService.seekTo(0);
              
                // Also reset the cache item
                if (audioCacheService != null)
                  audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);

                changed = true;
              }
              else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                changed = true;
              }
            
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter(); 

                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file, directly through the bound service or through a start command.
        case 19: { // Delete cached file
           if (playlist == null)
              break;
              
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              if (audioCacheService != null)
                audioCacheService.deleteItem(audioItem.uri);
              else {
                // Use a command intent to invoke the service indirectly
                Intent intent = new Intent(AudioCacheService.ACTION_DELETE
                      , null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }


  private void playTrackAt(final int trackIndex) {
    
    if (playlist != null) {
      // The index is stored before the checks below, so even when the service is not bound yet,
      // the play button later starts from this track.
      playlist.setCurrentIndex(trackIndex);
      }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    // Nothing is sent to the service unless the adapter has an item at this index and the service
    // reference exists.
    if ((adapter != null ? adapter.getItem(trackIndex) : null) == null
       || audioService == null)
      return;

    // Hand our playlist to the service
    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setResumePending(false);

    Intent intent = new Intent(audioService.getPlayAction()
        , null, this, audioService.getClass());

    intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.TRACK_INDEX", trackIndex);

    startService(intent);

    // Nulling the view makes setTrackTitle look it up again. It also makes updateSeekBar take the
    // title from the service's now-playing text.
    trackTitleView = null;

    // In case we're not bound, bind the service now
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      return;
    }

    // Reached only with a live binding. Otherwise onServiceConnected refreshes the controls once
    // the connection is made.
    updateSeekBar();
  }

  @Override
  public void onStart() {

    super.onStart();

    // Get our preferred player type
    playerType = PodcastPreferences.getPlayerType(this);

    // The START intent is used only for binding. BIND_AUTO_CREATE creates the service if it is not
    // running.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
 
      Intent intent = new Intent("com.torvalin.Sholawatmuhammadhadiassegaf.audio.action.START"
        , null, this, AudioService.class);

      intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYER_TYPE", 0);

      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Started as well as bound, so a download still running when the screen stops goes on
    if (!cacheBound) {
      // The cache service is started as well as bound, so a download still running when this
      // screen stops keeps going.
      startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Follow the cache, and the player's state changes that the cache state of the items follows
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);

      filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
      filter.addAction(AudioCacheService.BROADCAST_DELETED);
      filter.addAction(AudioCacheService.BROADCAST_LOADED);
      filter.addAction(AudioCacheService.BROADCAST_ERROR);
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Request notifications about play/pause state changes
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.STATE_CHANGED");

      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.POSITION_CHANGED");
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.TRACK_CHANGED");
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.ERROR");
        
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    // Receives the ringtone service's RINGTONE_SET and ERROR broadcasts.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.ERROR");        
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    // Receives every manager result: loaded, not loaded, saved, expanded and error. These are
    // handled in PlaylistManagerReceiver.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.torvalin.Sholawatmuhammadhadiassegaf.Audio613099.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Refresh the seek bar
    updateSeekBar();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
    
      if (!"com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

 public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      // Broadcasts about any other playlist are dropped before the action is looked at, so another
      // screen's playback never changes these controls.
      String action = intent.getAction();

      // Ignore intents when we're not showing the playing playlist
      if (!isPlayingCurrentPlaylist())
        return;
        
      // The state name is turned back into AudioService.State with valueOf. Preparing clears the
      // seek bar and shows the now-playing text, Stopped resets it, Playing restarts position
      // polling through updateSeekBar, and Paused starts blinking. The list is then redrawn so
      // each row shows its state.
      if ("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.STATE_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.STATE");
        intent.getIntExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYER_TYPE", 0);

        switch (AudioService.State.valueOf(status)) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            showStatusText();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            showStatusText();

            // Stopping clears the title, except when it already shows the "no track" text.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Playing:
            updateSeekBar(); // Will set play / pause button and track title
            updatePlayPauseButtons(true);
            showStatusText();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar and the elapsed-time text without touching the title.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.SEEK_POSITION", 0);
        
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.NOW_PLAYING_TEXT");

        // An empty now-playing text shows "no track". While the player is stopped, a real title is
        // cleared instead of replaced.
        if (nowPlaying == null || nowPlaying.length() == 0)
          nowPlaying = getString(R.string.no_track);
        else if (audioService != null
            && audioService.getState() == AudioService.State.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track)))
          // Clear the title when the player is stopped
          nowPlaying = "";
        
        // Set the text view
        setTrackTitle(nowPlaying);
        }
      else if (!"com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.TRACK_CHANGED".equals(action)
          && "com.torvalin.Sholawatmuhammadhadiassegaf.broadcast.ERROR".equals(action)) {
          // A player error message replaces the track title. With no message the title is kept.
          String error = intent.getStringExtra(
            "com.torvalin.Sholawatmuhammadhadiassegaf.extra.ERROR_MESSAGE");
          
          if (error != null)
            setTrackTitle(error);
        }
      }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Every cache broadcast redraws the list. An error also shows a toast. A status change stops
      // there, but a download, deletion, load or player state change restarts CacheStatusTask,
      // cancelling the previous one first.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null)
        adapter.notifyDataSetChanged();

      // A failed download shows its message: the file's error, the downloader's (under EXTRA_FILE),
      // or the generic one, whose EXTRA_FILE is empty
      if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
        String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);

        // Without an error message the EXTRA_FILE value is tried. If that is null or empty too,
        // the generic download error text is shown.
        if (message == null)
          message = intent.getStringExtra(AudioCacheService.EXTRA_FILE);

        Toast.makeText(Audio613099.this, message != null && message.length() > 0 ? message
          : getString(R.string.download_error), Toast.LENGTH_LONG).show();
      }

      // A status change only redraws the list: CacheStatusTask sets statuses itself.
      if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()))
        return;

      if (cacheStatusTask != null)
        cacheStatusTask.cancel(true);

      cacheStatusTask = new CacheStatusTask();
      cacheStatusTask.activity = Audio613099.this;
      cacheStatusTask.execute();
    }
  }

  // ServiceConnection that allows us to get info from the service
  private ServiceConnection
    serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    // The service instance is read from the ServiceBinder's reference. The code below still checks
    // audioService for null before using it.
    audioService =
      (AudioService) ((ServiceBinder) binder).serviceReference.get();
    
    serviceBound = true;
        
    // Get track position and playing status
    updateSeekBar();
    
    if (audioService != null && isPlayingCurrentPlaylist()
        && audioService.getState() == AudioService.State.Paused)
      startBlinking();

    if (playlist != null && audioService != null) {
      // Sync up the player state with the playlist
      Playlist playerPlaylist = audioService.getPlaylist();

      // If the service has no tracks, it gets this playlist. If it holds the same playlist, this
      // screen adopts the service's object so both edit one copy. If it holds a different one,
      // nothing changes and isPlayingCurrentPlaylist stays false.
      if (playerPlaylist == null || playerPlaylist.size() == 0) {
        // Give the service our playlist
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePending(false);
        }
      else if (playlist.isSameAs(playerPlaylist)) {
        // Use the service's copy of the playlist
        playlist = playerPlaylist;
          
        audioService.startPosition = 0;
        audioService.setResumePending(false);
          
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
          adapter.setPlaylist(playerPlaylist);
         }
      
      // An explicit auto-play index takes precedence over a pending auto-play. Both are cleared
      // once one of them has started playback.
      if (autoPlayIndex >= 0) {
        playTrackAt(autoPlayIndex);

        autoPlayIndex = -1;
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay) {
        // Start playing the first item in the playlist
        playTrackAt(0);

        pendingAutoPlay = false;
      }
    }

    updateIndicators();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {

    serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    // The service is switched to the shared cache file. When the service already has a cache map
    // and another file is open, that file is saved first. An empty current name gets
    // setCurrentFile with true, and all other switches pass false.
    audioCacheService =
      (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
  
    cacheBound = true;
    
    // Switch the service to the shared cache file, saving the current one first
    AudioCacheService service = audioCacheService;

    if (CACHE_FILENAME.length() > 0) {
      if (service.cacheMap != null) {
        if (!CACHE_FILENAME.equals(service.currentFileName)) {
          if (service.currentFileName == null || service.currentFileName.length() <= 0)
            service.setCurrentFile(CACHE_FILENAME, true);
          else {
            service.saveCache(service.currentFileName);
            service.setCurrentFile(CACHE_FILENAME, false);
          }
        }
      }
      else
        service.setCurrentFile(CACHE_FILENAME, false);
    }

    // Merge this activity's own cache file into the shared one
    AudioCacheService mergeService = audioCacheService;

    // This screen's own cache file is merged into the shared one and then deleted by
    // AudioCacheLoader. This happens only when that file exists and is not already the service's
    // current file.
    if ("Audio613099_cache.dat".length() > 0
        && !AudioCacheService.isNotFound(mergeService, "Audio613099_cache.dat")
        && !"Audio613099_cache.dat".equals(mergeService.currentFileName)) {
      Intent intent = new Intent(mergeService, AudioCacheLoader.class);

      intent.putExtra(AudioCacheService.EXTRA_FILENAME, "Audio613099_cache.dat");
      intent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
      mergeService.startService(intent);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {

    // Clearing the flag makes the next onStart start and bind the cache service again.
    cacheBound = false;
    cacheMonitor = null;
    }
  };

  /**
   * Updates the playing/paused button(s).
   */
  private void updatePlayPauseButtons(boolean active) {
    
    // Show the pause button only while playing the current playlist
    if (active)
      active = isPlayingCurrentPlaylist();

    // Exactly one of the two buttons is visible: pause while playing this screen's playlist, play
    // in every other case.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) {

      if (active)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
      }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null) {

      if (active)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /** Show normal status, in case it was hidden by blinking state. */
  private void showStatusText() {

    // Stops the blink and leaves the elapsed time visible. A blink that stopped mid-cycle would
    // otherwise leave the time hidden.
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();

      currentTimeView.setVisibility(View.VISIBLE);
      }
    }

  /** Toggles the current time visibility while paused. */
  private BlinkTask
    blinkTask = new BlinkTask(new Runnable() { @Override public void run() {
      
        // Each run flips the visibility of the elapsed-time view.
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
            : View.INVISIBLE);
             
          blinkVisible = !blinkVisible;
        }
      }
    } );

  /** Called (on the UI thread) to update the seek bar position */
  private Runnable
    progressRunnable = new Runnable() { @Override public void run() {

    // The runnable reschedules itself every 1000 ms while the player is playing, so polling ends
    // on its own when playback stops. A position of -1 shows "0:00".
    if (audioService == null)
      return;
     
    if (seekBar != null) {
      int position = audioService.getCurrentPosition();
      
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
        }
      else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
        }

      if (audioService.isPlaying())
        seekBar.postDelayed(progressRunnable, 1000);
      }
    } };

  /**
   * Shows the current status of the player and position information.
   */
   private void updateSeekBar() {

    // The seek bar is looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar == null)
      return;

    // Without a service, or while another playlist is playing, the controls are zeroed and
    // disabled and the title shows "no track".
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      // Don't have the data we need
      seekBar.setEnabled(false);

      seekBar.setProgress(0);

      updatePlayPauseButtons(false);

      // Clear the info display
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      
      setTrackTitle(getString(R.string.no_track));

      showStatusText();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else {
      seekBar.setEnabled(true);

      // Restore position
      if (audioService.isActive()) {

        // The bar's maximum is the track duration, in the same units as getCurrentPosition, so
        // progress maps directly to a position.
        seekBar.setMax(audioService.getDuration());

        // The service's now-playing text replaces the title only when no title view is cached or
        // the title is missing or shows "no track". A title set by a broadcast is kept.
        if (trackTitleView == null || statusText == null
          || statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.getNowPlayingText());
         
        int pos = audioService.getCurrentPosition();

        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        
        int dur = audioService.getDuration();
        
        if (dur != -1)
          setTotalTimeText(TimeFormatter.format(dur));
        else
          setTotalTimeText("0:00");
        
        // Position polling starts only while playing. progressRunnable then keeps itself going.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
        }
      else {
        seekBar.setProgress(0);
        }
         
      // Listen for seek change events
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromTouch) {

          // Change the media position if it's changed by user
          if (!fromTouch || audioService == null)
            return;
          
          if (isPlayingCurrentPlaylist())
            audioService.seekTo(progress);
          
          setCurrentTimeText(TimeFormatter.format(progress));
        }
         
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
         
      // Update buttons
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
    
  /**
   * Stamped on every expander so the stored playlist is tagged with this screen's name and
   * version.
   */
  private static final String
    VERSION_HEADER = "Audio613099/playlist_0";

  /**
   * Cache file shared by the cache service. cacheServiceConnection switches the service to it and
   * merges this screen's own file into it.
   */
  private static final String
    CACHE_FILENAME = "audio_cache.dat";

  /**
   * Consulted by isParentReachable to check for the material theme.
   */
  private static AndromoActivity.ThemeChecker
    themeChecker = new AndromoActivity.ThemeChecker();

  private static boolean
    autoStart = true;
    
  // Set while the activity is being recreated for a configuration change
  private boolean
    retainingInstance;
    
  // Refresh progress should start once the refresh action exists
  private boolean
    progressRunning;
    
  // Track info dialog
  String
    trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
    trackInfoShoutcast, trackInfoDescription;

  /**
   * The item whose track info is being fetched. It is saved across recreation, and a non-null
   * value makes onCreate pass a maximum age of 0 to the playlist load.
   */
  AudioItem
    pendingItem;

  /**
   * The running metadata task. It is cancelled by the progress dialog's cancel listener and in
   * onDestroy.
   */
  MetadataTask
    pendingTask;

  /**
   * Scroll offset of the track-info description. onSaveInstanceState saves it and onPrepareDialog
   * applies it.
   */
  int
    trackInfoScrollY;

  private View
    trackInfoView;

  private String
    statusText;
    
  boolean
    showingTrackInfo;
 
  // Track list
  protected RecyclerView
    recyclerView;

  protected LinearLayoutManager
    layoutManager;

  // Last stream address whose info could not be fetched
  volatile String 
    lastBadHtml;

  /**
   * True when the playlist comes through the playlist manager. It decides whether onStop saves and
   * onRestart reloads.
   */
  private boolean 
    playlistExpandable;

  /**
   * pendingAutoPlay asks for the first track once the service is ready. needRefreshAction decides
   * whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean
    pendingAutoPlay, needRefreshAction;

  // Refresh action shown while the playlist is being expanded
  private MenuItem refreshItem;

  // Music control views
  private SeekBar seekBar;
  /**
   * The elapsed-time, total-time and title views are looked up lazily by their setters and reused
   * after that.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   
  /** 
    * Clean up.
    */
  @Override
  public void onDestroy() {
    
    // Stop any async tasks we don't need anymore
    if (pendingTask != null) {
      // A task still running after destroy is cancelled, so its callback does not try to show
      // dialogs on a finished activity.
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    
    // Dropping the service reference keeps the destroyed activity from holding on to it.
    audioService = null;
      
    super.onDestroy();
  }

  /**
   * Shuffle and repeat modes live in this named preferences file. The list position and player
   * state are kept separately, in getPreferences.
   */
  private SharedPreferences getPrefs() {

    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /** Gets the saved shuffle mode, or the current one if none is saved. */
  private Playlist.ShuffleMode getShuffleMode() {

    // loadShuffleMode already supplies SEQUENTIAL when nothing is stored, so the fallbacks below
    // run only when getPrefs returns null. getRepeatMode works the same way with OFF.
    Playlist.ShuffleMode result = loadShuffleMode();

    if (result == null)  {
      if (playlist != null)
        result = playlist.shuffleMode;
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return result;
  }

  /** Gets the saved repeat mode, or the current one if none is saved. */
  private Playlist.RepeatMode getRepeatMode() {
    
    Playlist.RepeatMode result = loadRepeatMode();

    if (result == null)  {
      if (playlist != null)
        result = playlist.repeatMode;
      else if (audioService != null)
        result = audioService.getRepeatMode();
      else
        result = Playlist.RepeatMode.OFF;
    }

    return result;
  }

  private Playlist.RepeatMode loadRepeatMode() {

    SharedPreferences prefs = getPrefs();

    // A stored name is turned back into the enum with valueOf. A name that no longer exists in
    // RepeatMode would throw IllegalArgumentException.
    return prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {

    SharedPreferences prefs = getPrefs();

    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Sets the repeat mode.
   * 
   * @param repeatMode  the repeat mode
   * @param message the message string, can be "" or null
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {

    // The new mode goes to the service, this screen's playlist, the indicator and preferences, in
    // that order. commit writes the preferences synchronously, and a toast is shown only for a
    // non-empty message.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
      
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
         
        editor.commit();
       }
     }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Sets the shuffle mode and optionally shows a toast message.
   * 
   * @param shuffleMode the shuffle mode
   * @param message the message string, can be "" or null
   */
  private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String message) {

    // Switching to SHUFFLE reshuffles this screen's playlist. The service's playlist gets a copy
    // of that order when its size fits, and otherwise shuffles itself.
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }

    // Also update the service's playlist
    Playlist playlist = (audioService == null) ? null
      : audioService.getPlaylist();

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean copied = false;

        // Use our shuffle order if it fits the service's playlist
        if (this.playlist != null
          && this.playlist.shuffleOrder != null
          && (playlist.items == null || playlist.items.size() == 0
            || this.playlist.shuffleOrder.size() == playlist.items.size())) {
          // The order is copied when the service playlist is empty or has the same number of
          // items. For example, 10 and 10 copy, while 10 against 12 makes the service shuffle its
          // own order.
          playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
          copied = true;
        }

        if (!copied)
          playlist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
      
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
         
        editor.commit();
       }
     }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Updates the indicator when the shuffle mode changes.
   * 
   * @param shuffleMode the shuffle mode
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

    // SEQUENTIAL shows the shuffle icon in iconColor and SHUFFLE keeps the icon tinted in
    // accentColor. Any other mode gets the icon color and returns early.
    ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
    
    if (view == null)
      return;

    int color;
      
    switch (shuffleMode) {
      case SEQUENTIAL:
        view.setImageDrawable(getResources().getDrawable(
          R.drawable.ic_shuffle_black_24dp));

        color = iconColor;
        break;
          
      case SHUFFLE:
        color = accentColor;
        break;

       default:
        view.setImageDrawable(getResources().getDrawable(
          R.drawable.ic_shuffle_black_24dp));

        view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }

    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  /**
   * Updates the indicator when the repeat mode changes.
   * 
   * @param repeatMode the repeat mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    
    if (view == null)
      return;

    int color;
    
    // OFF uses the plain icon in iconColor. ONE_TRACK uses the repeat-one icon and ALL_TRACKS the
    // plain icon, both ending in accentColor.
    switch (repeatMode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(
          R.drawable.ic_repeat_black_24dp));

        color = iconColor;
        break;
        
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(
          R.drawable.ic_repeat_one_black_24dp));

        color = accentColor;
        break;
          
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(
          R.drawable.ic_repeat_black_24dp));

        view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;

      default:
        view.setImageDrawable(getResources().getDrawable(
          R.drawable.ic_repeat_black_24dp));

        view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }

    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
    
  /** Show toast message with given text for a short duration. */
  private void showToast(String message) {

    // A single Toast is reused, so quick repeated taps replace its text instead of queueing
    // several messages.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
        
      if (toast != null) {
        toast.setText(message);
        toast.show();
       }
     }
    }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {

    // OK and Cancel share one listener, which tells them apart by the button code it receives.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The type and position are stored first, because a permission request finishes later in
   * onRequestPermissionsResult. The request code is the type itself, 1 to 3, which that method
   * maps back to a sound type.
   */
  private void checkPermissionAndSet(int ringtoneType, int position) {    
    // Remember which item we're setting
    pendingRequestCode = ringtoneType;
    pendingItemId = position;
   
    // Check to see if we have permission to write to external storage
    if (ContextCompat.checkSelfPermission(this, EXTERNAL_STORAGE_PERMISSION)
      != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for an explanation, the user confirms first. Declining or cancelling
      // clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        EXTERNAL_STORAGE_PERMISSION)) {

        // Confirm user wants to allow this
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int choice) {

              switch (choice) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request permission
                ActivityCompat.requestPermissions(Audio613099.this,
                  new String[] {EXTERNAL_STORAGE_PERMISSION},
                  pendingRequestCode);
                break;
                
              default:
                // No permission - cancel the pending request
                pendingRequestCode = -1;
                pendingItemId = -1;
                break;
              }
            }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                // No permission - cancel the pending request
                pendingRequestCode = -1;
                pendingItemId = -1;
              }
                 
              }
        );
        return;
      }

      // Explicitly request permission
      ActivityCompat.requestPermissions(this, new String[] {EXTERNAL_STORAGE_PERMISSION},
        ringtoneType);
      return;
    }

    // With permission held, the menu type is mapped to its RingtoneManager constant. The pending
    // state is cleared afterwards in every case.
    switch (ringtoneType) {
        case 1:
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
            }

    // Reset the pending conditions
    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  /**
   * Opens the system "modify system settings" page for this app with request code 50.
   * onActivityResult then continues with the stored type and position, or clears them.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int position) {
    pendingRequestCode = ringtoneType;
    pendingItemId = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int choice) {

            switch (choice) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.torvalin.Sholawatmuhammadhadiassegaf"));
              startActivityForResult(intent, REQUEST_CHANGE_CHECK_SETTINGS);
              break;
            }

            default:
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemId = -1;
          }
        });
  }
   
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
         
    // Request codes 1, 2 and 3 are the ringtone types used in checkPermissionAndSet. Only a
    // granted first result sets the sound. The pending state is cleared whatever the outcome.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        break;
        
      case 2:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        break;
        
      case 3:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }

    pendingRequestCode = -1;
    pendingItemId = -1;
   }

  /** Sets the item at the given position as a ringtone, notification or alarm sound. */
  private void setAsSound(final int position, final int ringtoneType) {
      
    // Setting a sound needs mounted external storage, a valid item that is not a live stream and,
    // for ringtones, a phone-capable device. Each failed check shows its own toast.
    if (checkExternalStorageMounted()) {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
        }
        
      AudioItem playlistItem = null;

      if (playlist.isValidIndex(position))
        playlistItem = playlist.getItem(position);

      if (playlistItem == null) {    
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
        return;
        }
        
      if (playlistItem.type.isLiveStream()) {
      	// Can't create a ringtone from live stream
        Toast.makeText(this, 
          getString(R.string.unable_to_set_live_stream,
          getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        return;
        }
        
      if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      	// Can't set a ringtone on a device without phone
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
          
        return;
      	}   

      // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService, which
      // reports back through the RINGTONE_SET or ERROR broadcasts.
      Intent intent = new Intent(this, SetRingtoneService.class);

      intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.AUDIO_ITEM", playlistItem);
      intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
      }
    else
      Toast.makeText(this, 
        getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

  private String getSoundTypeName(int ringtoneType) {

    // Only the three RingtoneManager types reach this method. Any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
        
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
        
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      }
    
    throw new IllegalArgumentException("Invalid type: " 
      + ringtoneType);
    }

  /** Builds the "listening to" text for an item. */
  private String describeItem(AudioItem item) {

    // Builds "title (artist, album, year)", leaving out the missing parts. For example, title
    // "Song", artist "Ann" and album "Live" give "Song (Ann, Live)", and album "Live" alone gives
    // "Song (Live)". A remote address is appended after a space. The result is wrapped in the
    // "listening to" text, and empty stays empty.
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

            if (hasAlbum)
              details = details + ", " + album;

            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum) {
            if (hasYear)
              details = details + year;
          }
          else {
            details = details + album;

            if (hasYear)
              details = details + ", " + year;
          }

          title = details + ")";
        }

        description = item.hasRemoteUri()
            ? (title.length() > 0 ? title + " " : title) + item.uri
            : title;
      }
      else {
        String uri = item.uri;

        // An item with no title falls back to its address. If that is empty too, the result is
        // empty, and the callers share the activity title instead.
        if (uri != null && uri.length() > 0)
          description = item.uri;
      }
    }

    return description.length() > 0 ? getString(R.string.listening_to, description) : description;
  }

  /**
   * True only with a bound cache service and an existing file at a non-empty path.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(path).exists();
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Records the text as statusText, which is saved across recreation and compared with the "no
   * track" string in several places.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  private boolean canWriteSettings() {
    // Below API 23 no separate grant is needed to write system settings, so the answer is always
    // true there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // When no telephony service is returned, the device counts as phone-capable. Otherwise any
    // phone type except PHONE_TYPE_NONE counts.
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /** Starts blinking the current time, if not already blinking. */
  private void startBlinking() {
    // The first toggle is posted after one interval. The running flag keeps a second call from
    // starting a parallel chain, and showStatusText stops it.
    if (blinkTask != null) {
      BlinkTask task = blinkTask;

      if (!task.running) {
        task.handler.postDelayed(task.runnable, task.intervalMillis);
        task.running = true;
      }
    }
  }

  private static boolean checkExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * If the refresh menu item does not exist yet, progressRunning is set so onCreateOptionsMenu
   * starts the spinner once it creates the item. The flag is saved across recreation.
   */
  private void startProgressRefresh() {
    boolean pending;

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
      pending = false;
    }
    else
      // Start once the refresh action has been created
      pending = true;

    progressRunning = pending;
  }

  private void stopProgressRefresh() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

    progressRunning = false;
  }

  /**
   * Saves the list position and playlist state.
   */
  private void saveListPosition() {

    // Stores the first fully visible row, or 0 when none is fully visible, together with the
    // playlist's player state and current index. These go in this activity's own preferences.
    if (layoutManager == null)
      return;
    
    int newPosition = layoutManager
      .findFirstCompletelyVisibleItemPosition();

    if (newPosition == -1)
      newPosition = 0;
      
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
          
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
        
      if (editor != null) {
        editor.putInt(PREF_LIST_INDEX, newPosition);

        if (playlist != null) {
          editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
          editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          
        editor.commit();
      }
    }
  }

  /**
   * Scrolls to the saved list position.
   */
  private void restoreListPosition() {

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    
    if (prefs != null) {
      // With no saved value the list scrolls to row 0.
      int index = prefs.getInt(PREF_LIST_INDEX, 0);
      
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Determines if the service is playing our playlist.
   * 
   * @return true if it is; otherwise, false
   */
  private boolean isPlayingCurrentPlaylist()
    { return audioService != null && playlist != null
    && playlist.isSameAs(audioService.getPlaylist()); }

  private AudioServiceReceiver
    audioServiceReceiver;

  private PlaylistManagerReceiver
    playlistReceiver;

  private SetRingtoneReceiver
    ringtoneReceiver;

  private AudioCacheServiceReceiver
    cacheReceiver;

  private LocalBroadcastManager broadcastManager;
  private ImageButton playButton;
  private ImageButton pauseButton;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Returning from the settings page resumes the ringtone flow if writing is now allowed and a
    // request is still stored. Otherwise the stored request is dropped.
    if (requestCode == REQUEST_CHANGE_CHECK_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemId != -1)
          checkPermissionAndSet(pendingRequestCode, pendingItemId);
      }
      else {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View view) {

    if (view == null)
      return;

    int id = view.getId();

    if (id == R.id.play) {
      // Play gives the service this playlist and starts it at the current index, or at 0 when
      // there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.torvalin.Sholawatmuhammadhadiassegaf.extra.PLAYER_TYPE", 0);
        startService(intent);

        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop) {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev) {
      // While this playlist plays, previous and next go to the service. Otherwise only the
      // selection moves and the list is redrawn, so the next play starts from there.
      if (isPlayingCurrentPlaylist())
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      else if (playlist != null) {
        playlist.moveToPrevious();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else if (playlist != null) {
        playlist.moveToNext(Playlist.AdvanceType.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between the two modes. The repeat button cycles OFF, ONE_TRACK,
      // ALL_TRACKS and back to OFF, with a toast at each step.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      switch (getRepeatMode()) {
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh item is kept only for expandable playlists. A spinner that was requested before
    // the menu existed starts now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      if (progressRunning)
        startProgressRefresh();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and menu to the base class's three-argument overload.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Scrolls to the current track. When no track is current, a toast says so.
        if (playlist != null && playlist.getCurrentIndex() != -1)
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The list position is saved before expanding, so refreshList can scroll back to it when
        // the new playlist arrives.
        saveListPosition();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
          handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
          handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
          handled = false;
        break;

      case R.id.share: {
        String text = "";

        // While the player is active, the share text is the now-playing text plus the current
        // remote address. Otherwise the current item is described. An empty result falls back to
        // the activity title.
        if (audioService != null && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();

          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, nowPlaying);

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.hasRemoteUri()) {
            if (text.length() > 0)
              text = text + " ";

            text = text + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          text = describeItem(playlist.getCurrentItem());

        String shareText = text.length() == 0
            ? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex))
            : text;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false for both shuffle options, so the item is also passed on to the base
        // class.
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on pause keeps the list position and player state even when the activity is destroyed
    // without stopping cleanly.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    // is shown. Repeat defaults to the "off" entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();

      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();

      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;

        switch (getRepeatMode()) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem checkedItem = subMenu.findItem(checkedId);

        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to an expandable playlist, a stored EXPANDED status starts another expansion, and
    // SAVED reloads the stored file if it is under a day old.
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistManagerStatus status = Audio613099_PlaylistManager.getStoredStatus(this);

      if (status == PlaylistManagerStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistManagerStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing. Otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);

      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio613099_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    // Unbinding also clears bindRequested, so onStart binds again. A bind still waiting for its
    // connection is undone as well.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached views are dropped, so they are looked up again after restart. The refresh spinner
    // is stopped.
    trackTitleView = null;
    seekBar = null;
    stopProgressRefresh();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 leaves the controls bar as it is. The foreground color is always passed
    // on, where -1 again means "use the toolbar theme".
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Supplies the layout the base activity installs, which holds the recycler, music controls and
    // ad layout looked up in onCreate.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {

    super.onDelayedAdLoad();

    AdHelper.showBanner(this
      , (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /** Brings the cache state of the playlist items up to date. */
  final class CacheStatusTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Audio613099 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;

      if (playlist != null && activity.audioCacheService != null) {
        String storageState = Environment.getExternalStorageState();
        // Read-only storage still counts as available, because the cached files only need to
        // exist, not be written.
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

        boolean downloadAllowed = NetworkPolicy.isAllowed();

        if (activity.audioService != null) {
          // When the player holds another playlist, the empty item stands in for the current one,
          // so no row counts as current.
          boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          AudioItem currentItem = playingCurrent
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int count = activity.playlist.size();

          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);

            if (audioItem == null)
              continue;

            String uri = audioItem.uri;
            // Rows are compared by normalized address, ignoring case, so small differences in form
            // still match the playing item.
            boolean isCurrent = currentItem != null && audioItem.uri != null && currentItem.uri != null
                && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);

              // A row marked downloaded whose file is gone loses the mark. A row with DOWNLOADED
              // status but no mark gets the mark if its file exists, and otherwise goes back to
              // NONE.
              if (cacheItem.downloaded) {
                if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                  activity.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                  activity.audioCacheService.setItemFlag(uri, true);
                else
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);

                changed = true;
              }

              CacheItem.Status status = cacheItem.status;

              // When the network policy allows it, queued cacheable items that are not live
              // streams are sent to download. Rows still marked playing or streaming that are no
              // longer current become STOPPED.
              if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                if (audioItem.canCache() && !audioItem.type.isLiveStream())
                  activity.audioCacheService.requestDownload(audioItem.uri);
              }
              else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                  && (!playingCurrent || !isCurrent)) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                changed = true;
              }
            }

            // The current row takes its status from the player: STREAMING or PLAYING while
            // playing, PAUSED while paused. In any other state the row is left unchanged.
            if (playingCurrent && isCurrent) {
              CacheItem.Status status;

              if (activity.audioService.isPlaying()) {
                status = activity.audioService.isStreaming()
                    ? CacheItem.Status.STREAMING
                    : CacheItem.Status.PLAYING;
              }
              else {
                if (!activity.audioService.isPaused())
                  continue;

                status = CacheItem.Status.PAUSED;
              }

              activity.audioCacheService.setItemStatus(uri, status);
              changed = true;
            }
          }
        }
        else {
          // Without a player, only the downloaded marks and file existence are reconciled, using
          // the same rules as above.
          int count = activity.playlist.size();

          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);

            if (audioItem == null)
              continue;

            String uri = audioItem.uri;

            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);

              if (cacheItem.downloaded) {
                if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                  continue;

                activity.audioCacheService.setItemFlag(uri, false);
              }
              else {
                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                  continue;

                if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                  activity.audioCacheService.setItemFlag(uri, true);
                else
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
              }

              changed = true;
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      // The list is redrawn on the UI thread only when the task was not cancelled and something
      // changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
