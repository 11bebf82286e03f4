/*
 * Robolectric tests of the music screen that AppHost launches fresh for each test. They drive it
 * only through views, menus and dialogs, and check the results in views, toasts, saved
 * preferences, started intents and the AudioService. setUp derives the colour filters that active
 * and inactive icons are expected to carry from the toolbar theme. row and menu give the tests one
 * track row and the group ids of that row's context menu. Some tests need the order of their
 * steps: playing before pausing, and restarting before reading views again.
 */
package com.cynelor.laguunguband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import mediahost.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreenTest {
    private AppHost host;
    /**
     * The current activity; shuffleAndRepeat reassigns it after a restart, because views of the
     * old activity are stale.
     */
    private Audio556714 a;
    /**
     * The icon and text colour the theme gives on the toolbar's primary colour.
     */
    private int color;
    /**
     * The expected filters are compared with assertEquals against ImageView.getColorFilter, so
     * mode and colour must match exactly.
     */
    private PorterDuffColorFilter active;
    private PorterDuffColorFilter inactive;

    @Before
    public void setUp() {
        // Every test starts from a newly launched app, so state from one test does not carry into
        // the next.
        host = AppHost.launch();
        a = host.activity();
        // Only colorPrimary is read; getColor(0, 0) below falls back to 0 if the style lacks it.
        TypedArray t = a.obtainStyledAttributes(R.style.ToolbarTheme, new int[]{R.attr.colorPrimary});
        color = ThemeUtils.getForegroundColor(t.getColor(0, 0));
        active = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        // The inactive colour depends on both the primary colour and the foreground colour.
        inactive = new PorterDuffColorFilter(ThemeUtils.getInactiveColor(t.getColor(0, 0), color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * This looks up a bound view holder without scrolling, so position i must already be laid out;
     * a row with no holder gives null and this line throws.
     */
    private View row(int i) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Long-presses row i and collects the group id of every entry in its context dialog. It clicks
     * each entry whose group is pick, then returns the sorted set, for example "[1, 2, 3]". The
     * tests pass 0 only to read the groups: no expected list contains 0, so nothing is clicked.
     */
    private String menu(int i, int pick) {
        row(i).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // A TreeSet drops repeated group ids and keeps them in ascending order, which makes the
        // returned string stable.
        TreeSet<Integer> groups = new TreeSet<>();
        for (int k = 0; k < items.getCount(); k++) {
            groups.add(((MenuItem) items.getItem(k)).getGroupId());
            if (((MenuItem) items.getItem(k)).getGroupId() == pick) {
                // Every matching entry is clicked, unlike TrackInfoTest.choose, which stops at the
                // first.
                shadowOf(dialog).clickOnItem(k);
            }
        }
        // Dismissing here keeps a leftover dialog from being taken for the next long press's
        // dialog.
        dialog.dismiss();
        return groups.toString();
    }

    // The start opens the screen with its title, the shipped tracks, the music controls and the ad area.
    @Test
    public void start() {
        // With no track chosen, the screen shows the title "Music", "No track", zero times, the
        // play button only and a disabled seek bar.
        assertEquals("Music", a.getSupportActionBar().getTitle().toString());
        String[] titles = a.getResources().getStringArray(R.array.Audio556714_track_titles);
        // The adapter holds exactly the five bundled titles, in the order of the string array.
        assertEquals(5, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) a.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicator_repeat).getVisibility());
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        // The placeholder banner adds an "Ad" line to the screen text.
        assertTrue(host.screenText().contains("Ad\n"));
        // An image matched against a view that is not its ancestor keeps the size it is given.
        View image = new AspectRatioImageView(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.relativeViewId, "@id/recycler").addAttribute(R.attr.heightRatio, "0.5").build());
        ((ViewGroup) a.findViewById(R.id.artwork_frame)).addView(image);
        // Lets the added view be attached before it is measured on its own.
        host.idle();
        // Exact specs of 80 by 60. Height 60 means the 0.5 ratio against the recycler was not
        // applied.
        image.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        assertEquals(60, image.getMeasuredHeight());
    }

    // Shuffle and repeat from the indicators and the menu: toasts, indicators, kept across a restart.
    @Test
    public void shuffleAndRepeat() {
        // Mode 0 is MODE_PRIVATE; the test reads the same preferences file the screen writes.
        SharedPreferences prefs = a.getSharedPreferences("com.cynelor.laguunguband.AudioActivity", 0);
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // The first click turns shuffle on: toast, stored "SHUFFLE" and active tint. The second
        // click reverses all three.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(active, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());
        assertEquals(inactive, shuffle.getColorFilter());
        // Repeat clicks cycle one track, all tracks, then off. Off reuses the all-tracks icon, so
        // only the inactive tint tells it apart.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        PorterDuffColorFilter[] colors = {active, active, inactive};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(colors[i], repeat.getColorFilter());
        }
        // Choosing modes from the options menu must show no toast, so the count taken here must be
        // unchanged after the four clicks.
        int shown = ShadowToast.shownToastCount();
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        // Ends with shuffle on and repeat all; the restart below must restore exactly this state.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(shown, ShadowToast.shownToastCount());
        // After the restart, the activity and views are looked up again, because those held before
        // belong to the destroyed screen.
        host.restart();
        a = host.activity();
        shuffle = a.findViewById(R.id.indicator_shuffle);
        repeat = a.findViewById(R.id.indicator_repeat);
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(active, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // The options menu is read from the toolbar whose id is action_bar, and its check marks
        // must match the restored modes.
        Menu options = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());
    }

    // Share from the options menu and from a row's context menu sends the "listening to" text.
    @Test
    public void share() {
        // Sharing before any track is picked names Tuning Up and appends no address.
        shadowOf(a).clickMenuItem(R.id.share);
        // getNextStartedActivity takes intents off the queue in the order they were started, so
        // each share is read right after it is made.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Tuning Up", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Picking Ridge, a remote row, makes the share text end with its http address.
        row(2).performClick();
        host.idle();
        shadowOf(a).clickMenuItem(R.id.share);
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Ridge http://localhost:8765/audio/ridge.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 is the context menu's share entry, here for Harbour Lights in row 3.
        menu(3, 4);
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Harbour Lights http://localhost:8765/audio/harbour.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // While paused the elapsed time blinks; playing again stops it.
    @Test
    public void pausedTimeBlinks() {
        // Plays row 0 and pauses it, so the blink starts from the paused state.
        row(0).performClick();
        host.idle();
        a.findViewById(R.id.pause).performClick();
        host.idle();
        View time = a.findViewById(R.id.time_current);
        // The elapsed time toggles every 500 ms: invisible at 500, visible at 1000, invisible
        // again at 1500.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // After play it must stay visible through three more 500 ms steps.
        a.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).isPlaying());
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    // Icon and text colours come from the toolbar theme.
    @Test
    public void colorsFromToolbarTheme() {
        // The play icon gets the active filter, the title text the plain foreground colour, and
        // shuffle, which is off at launch, the inactive filter.
        assertEquals(active, ((ImageView) a.findViewById(R.id.play)).getColorFilter());
        assertEquals(color, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(inactive, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    // The row context menu offers track info, sounds, share and the download entries where they apply.
    @Test
    public void rowContextMenu() {
        // Serves the remote tracks on port 8765, the address the playlist uses.
        MediaHost.start(8765);
        // The shadow of this manager changes the phone type at the end of the test.
        TelephonyManager phone = a.getSystemService(TelephonyManager.class);
        // Rows 0 and 4 give the same groups. Row 2 adds 11 and 12, which the test's comment calls
        // the download entries.
        assertEquals("[1, 2, 3, 4, 6, 14, 18]", menu(0, 0));
        assertEquals("[1, 2, 3, 4, 6, 11, 12, 14, 18]", menu(2, 0));
        assertEquals("[1, 2, 3, 4, 6, 14, 18]", menu(4, 0));
        row(0).performClick();
        host.idle();
        // Once row 0 plays, its 14 gives way to 16 and 17. After the pause, 16 becomes 15.
        assertEquals("[1, 2, 3, 4, 6, 16, 17, 18]", menu(0, 0));
        a.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals("[1, 2, 3, 4, 6, 15, 17, 18]", menu(0, 0));
        // Picks group 12 on row 3. While that runs, the row shows 13 in place of 11 and 12; after
        // idle, it shows 19.
        menu(3, 12);
        assertEquals("[1, 2, 3, 4, 6, 13, 14, 18]", menu(3, 0));
        host.idle();
        assertEquals("[1, 2, 3, 4, 6, 14, 18, 19]", menu(3, 0));
        // With no phone, group 1 leaves the menu and the rest stay.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("[2, 3, 4, 6, 14, 18, 19]", menu(3, 0));
    }
}
