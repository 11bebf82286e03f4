package com.cynelor.laguunguband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Callable;
import mediahost.MediaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Long-presses the row and picks the entry of the group from its context menu. */
    static void choose(AppHost host, int position, int group) {
        // Scrolls and idles first, so that the row has a bound view holder even when it lies below
        // the visible area.
        RecyclerView list = host.activity().findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Clicks only the first entry of the group and returns. Reaching the end means the menu
        // lacks that group.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no entry " + group);
    }

    /**
     * Returns the adapter's own playlist, so changes to a track's uri here are what the lookup
     * uses.
     */
    static Playlist playlist(AppHost host) {
        return ((TrackListAdapter) ((RecyclerView) host.activity().findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Track info of the row: the progress dialog, then the info dialog's shown texts. */
    private static String info(AppHost host, int position) {
        // Group 6 is the track info entry. The progress dialog must be showing before the looper
        // is idled.
        choose(host, position, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Idling lets the lookup finish and open the info dialog, which then becomes the latest
        // dialog.
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = "";
        // Only visible texts are joined, each with a newline. A bundled track gives
        // "title\ndescription\n" because its station text is hidden.
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            shown += text.getVisibility() == View.VISIBLE ? text.getText() + "\n" : "";
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it: the next lookup needs a new screen.
        host.restart();
        return shown;
    }

    // Track info of a bundled track, a remote track and the live stream with two listeners on air.
    @Test
    public void showsInfoOfEachKindOfTrack() throws Exception {
        // Serves Ridge's file, the live stream and its /7.html status.
        MediaHost.start(8765);
        AppHost host = AppHost.launch();
        assertEquals("Tuning Up\nThe band finds its note before the set.\n", info(host, 0));
        assertEquals("Ridge\nAlbum cut from the hills, played loud.\n", info(host, 2));
        List<HttpURLConnection> listeners = new ArrayList<>();
        // The status page is seven comma-separated fields with the title last. The limit of 7 in
        // split keeps any comma inside the title.
        Callable<String> song = () -> {
            try (InputStream in = new URL("http://localhost:8765/7.html").openStream()) {
                return new String(in.readAllBytes()).replaceAll("<[^>]*>", "").split(",", 7)[6];
            }
        };
        try {
            // Opens two live listeners. Each is drained on its own thread so the host keeps
            // streaming and counts it as current.
            while (listeners.size() < 2) {
                listeners.add((HttpURLConnection) new URL("http://localhost:8765/live").openConnection());
                InputStream in = listeners.get(listeners.size() - 1).getInputStream();
                new Thread(() -> {
                    try {
                        in.transferTo(OutputStream.nullOutputStream());
                    } catch (IOException closed) { }
                }).start();
            }
            // Both connections come from the loopback address, so the host reports 2 listeners but
            // 1 unique. The title changes each minute, so the shown text may match the title read
            // before or after the lookup.
            String before = song.call(), shown = info(host, 4), station = "\nStation online\nListeners: 2 (1 unique)\n";
            assertTrue(shown, shown.startsWith("Laguun Guband Live\n\n" + before + station)
                    || shown.startsWith("Laguun Guband Live\n\n" + song.call() + station));
            // The bitrate is 8000 samples × 8 bits / 1000 = 64 kbps, and the listener limit is 32.
            assertTrue(shown, shown.endsWith("\nMax listeners: 32\nBitrate: 64 kbps\nThe band radio stream, on air around the clock.\n"));
        } finally {
            // Disconnecting ends the drain threads and lets the host count the listeners down.
            listeners.forEach(HttpURLConnection::disconnect);
        }
    }

    // An unreachable station or a missing asset still shows title and description.
    @Test
    public void failedLookupsStillShowTitleAndDescription() throws Exception {
        AppHost host = AppHost.launch();
        // Binds a free port and closes it when the block ends, so the live uri points at a port
        // that refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            playlist(host).getItem(4).uri = "http://localhost:" + closed.getLocalPort() + "/live";
        }
        // Points row 0 at an asset name that the lookup cannot find.
        playlist(host).getItem(0).uri = "gone.wav";
        // On either failure, the dialog still shows the title and description, with the station
        // text hidden.
        assertEquals("Laguun Guband Live\nThe band radio stream, on air around the clock.\n", info(host, 4));
        assertEquals("Tuning Up\nThe band finds its note before the set.\n", info(host, 0));
    }

    // Cancelling the progress dialog stops the lookup and no info dialog opens.
    @Test
    public void cancellingProgressStopsLookup() throws Exception {
        AppHost host = AppHost.launch();
        // This socket never answers, so the lookup blocks until the socket is accepted and closed
        // below.
        try (ServerSocket silent = new ServerSocket(0)) {
            playlist(host).getItem(4).uri = "http://localhost:" + silent.getLocalPort() + "/live";
            // The ten-second timeout keeps accept from hanging the test forever if no connection
            // arrives.
            silent.setSoTimeout(10000);
            choose(host, 4, 6);
            // The task is taken before cancelling, because the assertions need it after the dialog
            // is gone.
            TrackInfoLoader task = host.activity().trackInfoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Runs the cancel callbacks posted to the main looper before the blocked lookup is
            // released.
            shadowOf(Looper.getMainLooper()).idle();
            // Accepting and closing the pending connection lets the blocked lookup return, so its
            // end can be observed.
            silent.accept().close();
            silent.close();
            host.idle();
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
            // The latest dialog is still the progress dialog, so no info dialog was opened.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }
}
