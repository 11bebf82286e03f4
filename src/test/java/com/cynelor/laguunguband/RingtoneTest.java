/*
 * Tests for making a track the default ringtone, notification or alarm sound. Before each test, a
 * local MediaHost serves remote tracks and a small provider registered under the media authority
 * receives the sound entries. Broadcasts from SetRingtoneService are logged as action and message.
 * Tests pick entries through TrackInfoTest.choose. They then compare the bytes behind the type's
 * default URI with the source file, or check the toast shown and that no service was started.
 */
package com.cynelor.laguunguband;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import mediahost.MediaHost;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Asset directory of the bundled tones; their files are compared byte for byte with the
     * default sounds.
     */
    private static final String TONES = "src/main/assets/Audio556714/playlist_999586_636870_556714/";
    private static final String P = "com.cynelor.laguunguband.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private AppHost host;

    /** The device's MediaStore: each inserted entry gets an id and a file. */
    public static class Media extends ContentProvider {
        /**
         * Id counter; the first insert gets id 1.
         */
        int rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Each insert gets the next id, and openFile maps that id to a cache file. Bytes written
         * through an entry's URI can therefore be read back through the same URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void launch() {
        MediaHost.start(8765);
        // Registered under the media authority, so MediaStore URIs resolve to this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        host = AppHost.launch();
        // Granted up front so tests skip the storage request unless they deny it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null message is concatenated as "null", so a success is logged as
                // "RINGTONE_SET null".
                answers.add(intent.getAction().substring(P.length()) + " " + intent.getStringExtra(P + "MESSAGE"));
            }
        }, filter);
    }

    /** The type's default sound is a MediaStore entry holding the file's bytes. */
    private void assertSound(String file, int type) throws Exception {
        // The default URI stored for the type is opened through the provider's openFile.
        try (InputStream in = app.getContentResolver().openInputStream(getActualDefaultRingtoneUri(app, type))) {
            assertArrayEquals(Files.readAllBytes(Paths.get(file)), in.readAllBytes());
        }
    }

    // Each of the three entries makes the track (bundled or remote) that default sound.
    @Test
    public void eachEntrySetsThatDefaultSound() throws Exception {
        // As the assertions show, choice 1 sets the ringtone, 2 the notification sound and 3 the
        // alarm sound.
        TrackInfoTest.choose(host, 0, 1);
        TrackInfoTest.choose(host, 3, 2);
        TrackInfoTest.choose(host, 1, 3);
        host.idle();
        assertSound(TONES + "tone_a.wav", TYPE_RINGTONE);
        assertSound("stubs/media/harbour.wav", TYPE_NOTIFICATION);
        assertSound(TONES + "tone_e.wav", TYPE_ALARM);
        assertEquals(Collections.nCopies(3, "RINGTONE_SET null"), answers);
    }

    // Through the write-settings screen and the storage permission request to the alarm sound.
    @Test
    public void setsSoundThroughBothPermissionSteps() throws Exception {
        // With write-settings at the default mode and storage denied, the app must first send the
        // user to the settings screen and then ask for storage.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackInfoTest.choose(host, 1, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        ShadowActivity screen = shadowOf(host.activity());
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Returning from settings with the permission granted makes the screen request storage
        // next.
        screen.receiveResult(settings, 0, null);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertSound(TONES + "tone_e.wav", TYPE_ALARM);
    }

    private void refused(String toast) {
        // A refusal shows this toast and starts no service.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    // Storage not mounted, a live stream, no phone radio: a toast, nothing started; a 404 answers ERROR.
    @Test
    public void refusalsAndFailures() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.choose(host, 0, 2);
        refused("Unable to set the notification sound: no external storage.");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 4 is a live stream, so it is refused as an alarm sound.
        TrackInfoTest.choose(host, 4, 3);
        refused("A live stream cannot be set as the alarm sound.");
        // The context menu for row 0 is built by hand, and the phone type is set to none before
        // the ringtone item is selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity());
        host.activity().onPopulateContextMenu(menu, 0);
        shadowOf(host.activity().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(1, menu.getItem(1).getGroupId());
        host.activity().onContextItemSelected(menu.getItem(1));
        refused("This device has no phone, so it has no ringtone to set.");
        // Points row 2 at a URL that MediaHost answers with 404, so the service broadcasts ERROR
        // and no notification sound is set.
        TrackInfoTest.playlist(host).getItem(2).uri = "http://localhost:8765/audio/missing.wav";
        TrackInfoTest.choose(host, 2, 2);
        host.idle();
        assertEquals(Arrays.asList("ERROR Unable to set the sound: HTTP 404 http://localhost:8765/audio/missing.wav"), answers);
        assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    }
}
