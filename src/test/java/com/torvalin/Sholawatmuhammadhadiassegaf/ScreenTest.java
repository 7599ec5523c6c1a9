/*
 * Runs the Audio613099 screen under Robolectric against a ScreenHost, which serves the media host,
 * binds the player and cache services and runs the services the screen starts. Each test acts as a
 * user, tapping rows, buttons, options and context items. It then calls host.pump() so started
 * services and the main looper settle before it checks the views, the player's state, toasts,
 * dialogs and started activities. row() lays the window out at 1080 by 1920 so the list has child
 * views to read.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Every job of the screen, run from the screen as the app joins it; ScreenHost plays the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The URI of row 1, Sample Track, used by the share text and the cache lookups.
     */
    static final String TRACK = "http://media.example.com:8765/audio/sample_track.mp3";

    ScreenHost host;
    ActivityController<Audio613099> controller;
    Audio613099 activity;

    @Before
    public void setUp() throws Exception {
        // The host comes first because its bind intents have to be registered before the screen
        // binds.
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio613099.class).setup();
        activity = controller.get();
        // Lets the startup work that the screen hands to started services run; the playlist file
        // and the relay row checked later come from it.
        host.pump();
    }

    @After
    public void tearDown() {
        // host.close destroys the services, so the activity is torn down first.
        controller.pause().stop().destroy();
        host.close();
    }

    AudioService player() {
        // The same instance the host bound, so what the screen does to the player shows here.
        return (AudioService) host.service(AudioService.class).get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View row(int position) {
        // Without a measure and layout pass the RecyclerView has no children; children are counted
        // from the first row shown, so position matches the adapter position only while the list
        // is at the top.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // A click mostly starts services whose results come back through broadcasts, so the host
        // is pumped after each one.
        host.pump();
    }

    /***
     * Long-press a row and pick the context menu item of a group; null when it is not offered.
     */
    MenuItem contextItem(int position, int group) throws Exception {
        // The group id picks the action: the first item of that group is selected and returned
        // once the host settles, and a row whose menu lacks the group gives null.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.pump();
                return menu.getItem(i);
            }
        }
        return null;
    }

    MenuItem optionsItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void option(int id) throws Exception {
        // Dispatched as the toolbar would, then pumped like a click.
        activity.onOptionsItemSelected(optionsItem(id));
        host.pump();
    }

    @Test
    public void screenOpensWithTheExpandedListAndNoTrack() {
        assertEquals("Sholawat", activity.getTitle().toString());
        // Four rows after expansion, the last being the relay from the served playlist file; there
        // is no fifth row.
        String[] titles = {"Placeholder Tone", "Sample Track", "Sample Live Stream", "Relay"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertNull(row(4));
        assertEquals("No track", text(R.id.track_title));
        // The expanded list was saved to the playlist file.
        assertTrue(activity.getFileStreamPath("Audio613099_playlist.json").exists());
        // Restarting the screen starts the cache service with ACTION_START again.
        controller.stop().start();
        assertTrue(shadowOf(host.app).getAllStartedServices().stream()
            .anyMatch(i -> AudioCacheService.ACTION_START.equals(i.getAction())));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() throws Exception {
        row(0).performClick();
        host.pump();
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Placeholder Tone", text(R.id.track_title));
        // The host gives every source a 60000 ms duration, shown as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        // The foreground notification names the track, and its content intent carries
        // fromNotification set to true.
        Notification playing = shadowOf(player()).getLastForegroundNotification();
        assertEquals("Placeholder Tone", shadowOf(playing).getContentText());
        assertTrue(shadowOf(playing.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
        // While playing, the play button is hidden; it returns after pause and after stop.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Acts as a user drag to 30000 ms: the player seeks there and the current time shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Pausing drops the foreground state.
        assertTrue(shadowOf(player()).isForegroundStopped());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        click(R.id.pause);
        contextItem(0, 14);
        assertTrue(player().getCurrentPosition() >= 30000); // Continue resumes where it paused
        // Next and previous move between rows 0 and 1.
        click(R.id.next);
        assertEquals("Sample Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Placeholder Tone", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    int icon(int id) {
        // Reads which drawable resource the button's image was made from, so the repeat icon can
        // be checked.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Each tap on the repeat indicator moves one step, first to one track and then to all
        // tracks, each announced by a toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // The options menu sets the modes directly: shuffle off, then repeat single.
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        option(R.id.repeat_mode_single);

        controller.stop();
        // A new activity against the same host services; the old one was only stopped.
        controller = Robolectric.buildActivity(Audio613099.class).setup();
        activity = controller.get();
        host.pump();
        // Called by hand so the menu's check marks are set from the modes that were kept.
        activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
        assertTrue(optionsItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    }

    /***
     * Lay the list out one row high and answer the row it shows.
     */
    int firstShownRow(RecyclerView list, int height) {
        // With the height of one row only one row fits, so the first visible position is the row
        // on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheTrack() throws Exception {
        option(R.id.goto_current_track);
        // With nothing playing there is no track to go to, and a toast says so.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        host.pump();
        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share starts an activity whose text holds the title and the URI.
        assertEquals("Listening to Sample Track " + TRACK, share.getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        int oneRow = row(0).getHeight();
        list.scrollToPosition(3);
        // Scrolled to row 3 in a list one row high.
        assertEquals(3, firstShownRow(list, oneRow));
        ShadowToast.reset();
        // Go-to-track needs no pump: it scrolls back to the playing row 1 without a toast.
        activity.onOptionsItemSelected(optionsItem(R.id.goto_current_track));
        assertEquals(1, firstShownRow(list, oneRow));
        assertEquals(0, ShadowToast.shownToastCount());
        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());

        // Refresh sits in the toolbar as an action button; while the reload runs its item has an
        // action view, which is gone once pump lets the reload finish.
        assertTrue(((MenuItemImpl) optionsItem(R.id.refresh)).requestsActionButton());
        activity.onOptionsItemSelected(optionsItem(R.id.refresh));
        assertNotNull(optionsItem(R.id.refresh).getActionView());
        host.pump();
        assertNull(optionsItem(R.id.refresh).getActionView());
        // The refreshed list still ends with the relay.
        assertEquals("Relay", ((TextView) row(3).findViewById(R.id.item_title)).getText().toString());
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // The asset's key is built the same way as in AudioServiceTest, so metadata given for it
        // reaches the retriever when the screen reads row 0's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = activity.getAssets().openFd("placeholder_tone.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ya Nabi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hadi");
        // Group 6 opens the info dialog with the file's tags and the track's description.
        contextItem(0, 6);
        assertEquals("Ya Nabi", dialogText(R.id.title_text));
        assertEquals("Hadi", dialogText(R.id.artist_text));
        assertEquals("A one-second tone bundled with the app.", dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it; a device prepares it each time.
        activity.removeDialog(2);
        // For the live stream, the title gains the now-playing line from the host's 7.html page,
        // and the status text shows listener counts from it.
        contextItem(2, 6);
        assertEquals("Sample Live Stream\n\nHadi - Ya Nabi", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid, which decides whether the screen may
        // change a system sound.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void trackIsSharedAndSetAsSoundThroughThePermissionPrompts() throws Exception {
        // Group 4 shares the track through an activity started for a result.
        contextItem(0, 4);
        assertEquals("Listening to Placeholder Tone",
            shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures what the screen writes to media store entry 1.
        shadowOf(activity.getContentResolver()).registerOutputStream(
            Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With WRITE_SETTINGS refused, confirming the dialog sends the user to the
        // manage-write-settings screen.
        contextItem(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Back from settings with the op allowed, the screen next asks for external storage.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting it under request code 2 copies the track into the captured entry and sets that
        // entry as the notification sound.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertTrue(written.size() > 0);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
            Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    String status(int position) {
        TextView view = (TextView) row(position).findViewById(R.id.item_status);
        // A hidden status view reads as empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void cacheJobsFromTheContextMenuAndTheListFollows() throws Exception {
        // The live stream row offers no item in group 12.
        assertNull(contextItem(2, 12));
        host.status = 404;
        // The host answers 404, and the failure is shown as a toast with the status line.
        contextItem(1, 12);
        assertEquals("Server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
        host.status = 200;
        // With 200 the download completes and the file exists at the cache service's path.
        contextItem(1, 12);
        assertEquals("Downloaded", status(1));
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class).get();
        String path = cache.getItemPath(TRACK);
        assertTrue(new File(path).exists());
        // Group 19 deletes the copy and clears the row's status.
        contextItem(1, 19);
        assertFalse(new File(path).exists());
        assertEquals("", status(1));

        host.gate = new CountDownLatch(1);
        // The host holds back the second half of the body, so the download is still running when
        // cancel, group 13, is picked.
        contextItem(1, 12);
        assertEquals("Downloading", status(1));
        contextItem(1, 13);
        // Releasing the rest lets the request end; it is recorded as CANCELLED, with no cached
        // copy and a blank status.
        host.gate.countDown();
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(TRACK));
        assertEquals("", status(1));
        assertFalse(cache.isCached(TRACK));

        // Group 11 downloads and then plays from the copy, so the player is not streaming.
        contextItem(1, 11);
        assertEquals("Downloaded", status(1));
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Sample Track", text(R.id.track_title));
        assertFalse(player().isStreaming());

        player().seekTo(20000);
        // After group 18 the position is back at 0 from the 20000 ms seek.
        contextItem(1, 18);
        assertEquals(0, player().getCurrentPosition());
    }
}
