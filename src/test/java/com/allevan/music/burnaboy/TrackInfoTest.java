/*
 * Drives the launched activity's track-info dialog and its set-as-sound actions under Robolectric.
 * A loopback TestServer serves the live stream and its SHOUTcast status page. Each test gets a
 * fresh Host, points a playlist item's uri at the server or a temp file, selects a context item,
 * and calls host.settle so background work and posted dialogs finish before asserting. Track info
 * moves from wait dialog 3 to info dialog 2. The sound tests step through settings, permission and
 * copy in order, then check the broadcasts, media-store rows and default sounds left behind.
 */
package com.allevan.music.burnaboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio612073 activity;
    private Playlist playlist;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted before launch, so storage checks pass unless a test
        // removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.launch();
        playlist = host.audioService.getPlaylist();
        // The live path sends an icy-name header, which the info title shows after a blank line.
        // The status fields 5, 3 and 128 come back as listeners, unique listeners and bitrate.
        server = new TestServer()
                .reply("/live", 200, "audio/mpeg", new byte[16], "icy-name", "My Station")
                .reply("/7.html", 200, "text/html",
                        "<html><body>5,1,9,100,3,128,Song</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // Tests that replace the server close the old one themselves, so only the current one is
        // closed here.
        server.close();
    }

    private View infoView(int id) {
        // Looks views up inside info dialog 2, the dialog that trackInfo waits for.
        return shadowOf(activity).getDialogById(2).findViewById(id);
    }

    private String trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it; Android, at every show.
        activity.removeDialog(2);
        // Menu item 6 first shows wait dialog 3; once settle lets the fetch finish, dialog 2 is
        // shown with the result.
        activity.onContextItemSelected(Host.contextItem(6, position));
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        host.settle();
        assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
        return ((TextView) infoView(R.id.title_text)).getText().toString();
    }

    @Test
    public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
        assertEquals("Tone A", trackInfo(0));
        assertEquals("A short 440 Hz tone", ((TextView) infoView(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, infoView(R.id.artist_heading).getVisibility());

        // A file's own bitrate is no server status.
        playlist.getItem(1).uri = File.createTempFile("tone", ".mp3").getPath();
        // Giving the temp file a bitrate checks that file metadata alone does not fill the status
        // text, which stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(playlist.getItem(1).uri, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                "128000");
        assertEquals("Tone B", trackInfo(1));
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());

        // Pointing row 3 at the server makes its title the item title, a blank line and the
        // stream's icy-name, with status lines read from /7.html.
        playlist.getItem(3).uri = server.url("/live");
        assertEquals("Live Radio\n\nMy Station", trackInfo(3));
        String lines = ((TextView) infoView(R.id.shoutcast_text)).getText().toString();
        assertTrue(lines, lines.contains("Server is online") && lines.contains("Listeners: 5 (3 unique)")
                && lines.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void anUnreadableServerAnswerOpensTheInfoAndIsNotAskedAgain() throws Exception {
        // Counts status-page requests, so the test can tell whether the second lookup asked the
        // server again.
        AtomicInteger asked = new AtomicInteger();
        server.close();
        server = new TestServer()
                .reply("/live", 200, "audio/mpeg", new byte[16])
                .handle("/7.html", exchange -> {
                    asked.incrementAndGet();
                    // A length of 0 makes the server send a chunked body; the text has no
                    // comma-separated fields for the app to read.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write("<html>Offline</html>".getBytes(StandardCharsets.UTF_8));
                    exchange.close();
                });
        playlist.getItem(3).uri = server.url("/live");
        // Without an icy-name header the title is the item title alone, and the description keeps
        // the item's own text.
        assertEquals("Live Radio", trackInfo(3));
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream", ((TextView) infoView(R.id.description_text)).getText().toString());
        assertEquals("Live Radio", trackInfo(3));
        // Two lookups hit the status page only once, so the unreadable answer is remembered rather
        // than fetched again.
        assertEquals(1, asked.get());
    }

    @Test
    public void aFullStreamKeepsItsStatus() throws Exception {
        server.close();
        server = new TestServer()
                .reply("/live", 503, "text/plain", new byte[0])
                .reply("/7.html", 200, "text/html",
                        "<html><body>100,1,100,100,80,128,Song</body></html>".getBytes(StandardCharsets.UTF_8));
        playlist.getItem(3).uri = server.url("/live");
        assertEquals("Live Radio", trackInfo(3));
        String lines = ((TextView) infoView(R.id.shoutcast_text)).getText().toString();
        assertTrue(lines, lines.contains("Server is online") && lines.contains("Listeners: 100 (80 unique)"));
    }

    @Test
    public void cancellingTheWaitDialogStopsTheFetch() {
        List<Runnable> held = new ArrayList<>();
        // Holding background tasks in a list keeps the fetch from running until after the wait
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        playlist.getItem(3).uri = server.url("/live");
        activity.onContextItemSelected(Host.contextItem(6, 3));
        shadowOf(activity).getDialogById(3).cancel();
        // Running the held tasks only after the cancel checks that their result no longer reaches
        // the activity: no task, no pending item and no info dialog remain.
        held.forEach(Runnable::run);
        host.settle();
        assertNull(activity.metadataTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(2));

        // The wait dialog with nothing to fetch closes with an error.
        activity.showDialog(3);
        host.settle();
        assertEquals("Error: unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Setting the WRITE_SETTINGS app op to allowed or errored decides what the app sees when
        // it checks whether it may change system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageThenSetsTheDefault() throws Exception {
        allowWriteSettings(false);
        // Item 1 on row 0 targets the ringtone. With settings writes refused, confirming opens the
        // manage-write-settings screen for a result.
        activity.onContextItemSelected(Host.contextItem(1, 0));
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Returning RESULT_OK after writes are allowed moves on to the storage permission request,
        // which uses code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the storage grant lets the copy start, and settle runs it to completion.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone);
                InputStream chosen = host.app.getAssets().open("audio/tone_a.wav")) {
            // The default ringtone's content must match the asset tone byte for byte.
            assertArrayEquals(readAll(chosen), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1 at end of stream.
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aCopyThatBreaksOffBroadcastsErrorAndLeavesNoMediaEntry() {
        server.handle("/broken.mp3", exchange -> {
            // Length 0 means chunked transfer. 20000 bytes are flushed before the handler throws,
            // so the body never gets its final chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.getResponseBody().flush();
            // The server drops the connection before the last chunk.
            throw new IOException("broken off");
        });
        List<String> outcomes = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("com.allevan.music.burnaboy.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.allevan.music.burnaboy.SetRingtoneService.ERROR");
        // Records only the two outcome actions, in the order they arrive.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction());
            }
        }, filter);
        AudioItem item = playlist.getItem(2);
        item.uri = server.url("/broken.mp3");
        // The service is started directly with the item and TYPE_ALARM, skipping the activity's
        // checks.
        host.start(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        host.settle();
        assertEquals(Arrays.asList("com.allevan.music.burnaboy.SetRingtoneService.ERROR"), outcomes);
        ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
        // One insert followed by one delete under the external audio uri shows the half-written
        // media entry was removed; the alarm default stays unset.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(1, resolver.getDeletedUris().size());
        assertTrue(resolver.getDeletedUris().get(0).toString().startsWith(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theStoragePermissionRationaleLeadsToTheRequest() {
        // With a rationale due, item 3 first shows an explaining dialog; confirming it leads to
        // the request with code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(Host.contextItem(3, 1));
        confirm();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusalsGiveTheirToasts() {
        // Storage is granted up front, so each refusal below comes from the check under test and
        // not from the permission.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, which item 2 refuses with a toast.
        activity.onContextItemSelected(Host.contextItem(2, 3));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With the phone type set to none, item 1 on row 0 is refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(Host.contextItem(1, 0));
        assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());

        // Removed storage refuses item 3 on row 0, and none of the three refusals starts a
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(Host.contextItem(3, 0));
        assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
