/*
 * Robolectric tests that start ScanCaptureService with its start intent, feed it scanner
 * broadcasts and commands, and then check its notifications, toasts, shared preferences, the
 * SQLite queue and what a local BackendStub received. Before each test, setup writes a token and
 * an active recording session, and points base_url at the stub. After every step, settle drains
 * the main looper and the service's executor, so assertions see the service's network work already
 * finished. Tests that depend on time move the looper clock forward with advance.
 */
package store.korkki.arbiter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

/** Drives ScanCaptureService as Android does, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanCaptureServiceTest {
    private static final String TOKEN = "operator-token";
    /**
     * The broadcast the service takes scans from. The code and its symbology travel in the two
     * EXTRA_BARCODE_DECODING extras.
     */
    private static final String SCANNER_ACTION = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The service reads session state and base_url from this file and writes counts and status
     * back into it.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("arbiter_operator", Context.MODE_PRIVATE);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private BackendStub backend;
    private ServiceController<ScanCaptureService> controller;

    /**
     * commit writes synchronously, so the token and session are in place before any test starts
     * the service.
     */
    @Before public void writeSessionAsTheAppDoes() throws Exception {
        context.getSharedPreferences(SecureStore.FILE, Context.MODE_PRIVATE).edit()
                .putString(SecureStore.KEY_MOBILE_TOKEN, TOKEN).commit();
        // Port 0 lets the system choose a free port. A 60-minute auto-pause limit keeps the stub
        // from pausing during ordinary tests.
        useBackend(new BackendStub(0, TOKEN, 60));
        prefs.edit().putString("incident_id", "inc-1").putString("recording_session_id", "rs-1")
                .putInt("recording_segment_index", 1).putString("recording_status", "recording")
                .putBoolean("accepting_scans", true).putString("document_number", "ДОК-7")
                .putString("zone_name", "Зона А").commit();
    }

    @After public void tearDown() {
        if (controller != null) controller.destroy();
        backend.stop();
    }

    private void useBackend(BackendStub stub) {
        backend = stub;
        // Every replacement stub goes through this method, so the service always talks to the
        // current one.
        prefs.edit().putString("base_url", "http://127.0.0.1:" + stub.port()).commit();
    }

    private ScanCaptureService start() throws Exception {
        // The service is created and started as Android would start it. Later commands reuse this
        // controller with another intent.
        controller = Robolectric.buildService(ScanCaptureService.class, new Intent(ScanCaptureService.ACTION_START));
        controller.create().startCommand(0, 1);
        settle();
        return controller.get();
    }

    private void command(String action) throws Exception {
        controller.withIntent(new Intent(action)).startCommand(0, 2);
        settle();
    }

    private void scan(Object data) throws Exception {
        // Data may be sent as a String or as bytes; the tests use both forms.
        Intent intent = new Intent(SCANNER_ACTION).putExtra("EXTRA_BARCODE_DECODING_SYMBOLE", "DATAMATRIX");
        if (data instanceof byte[]) intent.putExtra("EXTRA_BARCODE_DECODING_DATA", (byte[]) data);
        else intent.putExtra("EXTRA_BARCODE_DECODING_DATA", (String) data);
        context.sendBroadcast(intent);
        settle();
    }

    /** Runs the main looper and lets the service's executor finish what was handed to it. */
    private void settle() throws Exception {
        // The executor is reached by reflection, so renaming that field in the service breaks
        // every test.
        Field field = ScanCaptureService.class.getDeclaredField("executor");
        field.setAccessible(true);
        // Each round idles the main looper and then waits up to 20 seconds for an empty task on
        // the executor. Three rounds cover work that is handed back and forth between the looper
        // and the executor.
        for (int round = 0; round < 3; round++) {
            shadowOf(getMainLooper()).idle();
            ExecutorService executor = (ExecutorService) field.get(controller.get());
            // A shut-down executor would reject the submit, so it is skipped, for example after
            // the service has stopped.
            if (!executor.isShutdown()) executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
    }

    private void advance(int seconds) throws Exception {
        // idleFor moves Robolectric's clock forward and runs delayed looper messages, such as
        // retries and policy syncs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private String text() {
        // 4101 is the id of the ongoing notification, and 4102 is the repeat alert.
        return shadowOf(notifications).getNotification(4101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int pending() {
        // A separate store opens the same database file, so it counts what the service queued.
        ScanQueueStore store = new ScanQueueStore(context);
        try { return store.pendingCount(); } finally { store.close(); }
    }

    /** Leaves one scan in the device queue with the backend down; returns the backend's port. */
    private int queueWhileBackendDown(String code) throws Exception {
        int port = backend.port();
        // The port is kept so that a new stub can bind it again and the saved base_url still
        // works.
        backend.stop();
        scan(code);
        assertEquals("Зона А · Нет связи · в очереди: 1", text());
        return port;
    }

    @Test public void startShowsForegroundNotificationWithChannels() throws Exception {
        ScanCaptureService service = start();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("ДОК-7", shown.extras.getString(Notification.EXTRA_TITLE));
        // Before any scan, the ongoing notification shows the document number as its title and a
        // unique count of zero.
        assertEquals("Зона А · Считано уникальных: 0", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel("active_recording"));
        assertNotNull(notifications.getNotificationChannel("scan_alerts"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test public void startWithoutSessionAndEmptyQueueStopsItself() throws Exception {
        prefs.edit().putString("recording_status", "").commit();
        // With no recording status and nothing queued, the service stops itself at once.
        assertTrue(shadowOf(start()).isStoppedBySelf());
    }

    @Test public void scansReachTheBackendWithTheirSession() throws Exception {
        start();
        scan("CODE-A");
        // Bytes are decoded as UTF-8 and sent like a String. The session id and segment index come
        // from the preferences.
        scan("CODE-B".getBytes("UTF-8"));
        assertEquals(2, backend.scans.size());
        assertEquals("CODE-A", backend.scans.get(0).getString("raw_code"));
        assertEquals("CODE-B", backend.scans.get(1).getString("raw_code"));
        assertEquals("rs-1", backend.scans.get(1).getString("recording_session_id"));
        assertEquals(1, backend.scans.get(1).getInt("segment_index"));
        // An empty code gets the service's own "not recognized" message, unlike the whitespace
        // code below, which gets the backend's rejection text.
        scan("");
        assertEquals("Зона А · Код не распознан", text());
    }

    @Test public void scanBeforeTheRecordingSessionIsReadyIsNotQueued() throws Exception {
        start();
        // The session id is blanked after the start, so the service sees it missing at scan time.
        // It then neither sends nor queues the scan.
        prefs.edit().putString("recording_session_id", "").commit();
        scan("CODE-A");
        assertEquals("Зона А · Сессия ещё не готова — повторите считывание", text());
        assertEquals(0, pending());
        assertTrue(backend.scans.isEmpty());
    }

    @Test public void acceptedRepeatedAndRejectedScansGiveTheirFeedback() throws Exception {
        start();
        scan("CODE-A");
        // The accepted scan's unique count from the reply is saved and shown in both the
        // notification and a toast.
        assertEquals(1, prefs.getInt("unique_scan_count", 0));
        assertEquals("Зона А · Код принят · уникальных: 1", text());
        assertEquals("✓ Код принят · 1", ShadowToast.getTextOfLatestToast());

        scan("CODE-A");
        Notification alert = shadowOf(notifications).getNotification(4102);
        assertEquals("scan_alerts", alert.getChannelId());
        // The alert title carries the occurrence number from the reply, here 2 for the second read
        // of CODE-A.
        assertEquals("Повторное считывание — 2", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("CODE-A", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, prefs.getInt("repeat_scan_count", 0));

        // CR LF is not empty, so the scan is sent, but the stub rejects it after trimming. The
        // error text is shown, and the rejected scan is not left in the queue.
        scan("\r\n");
        assertEquals("Зона А · Скан не принят: пустой код или нет сессии записи", text());
        assertEquals(0, pending());
    }

    @Test public void offlineScanOutlivesTheServiceAndIsSentWhenTheBackendReturns() throws Exception {
        start();
        int port = queueWhileBackendDown("CODE-OFF");
        // Destroying the service leaves the queued row in SQLite for the next service instance.
        controller.destroy();
        useBackend(new BackendStub(port, TOKEN, 60));
        start();
        assertEquals("Зона А · Нет связи · в очереди: 1", text());
        // Five seconds covers the 2-second delay the store sets after one failed attempt.
        advance(5);
        assertEquals("CODE-OFF", backend.scans.get(0).getString("raw_code"));
        assertEquals(0, pending());
    }

    @Test public void operatorPauseStopsCapture() throws Exception {
        start();
        // The pause goes to the backend first; the local status, scan acceptance and notification
        // follow its reply.
        command(ScanCaptureService.ACTION_PAUSE);
        assertEquals("paused", backend.status("inc-1"));
        assertEquals("paused", prefs.getString("recording_status", ""));
        assertFalse(prefs.getBoolean("accepting_scans", true));
        assertEquals("Зона А · Пауза выбрана оператором", text());
        // Once paused, a scan reaches neither the backend nor the queue.
        scan("CODE-LATE");
        assertTrue(backend.scans.isEmpty());
    }

    @Test public void operatorPauseWithTheBackendDownKeepsRecording() throws Exception {
        start();
        backend.stop();
        command(ScanCaptureService.ACTION_PAUSE);
        assertEquals("Зона А · Не удалось поставить запись на паузу", text());
        // Without the backend's confirmation, the local status stays "recording".
        assertEquals("recording", prefs.getString("recording_status", ""));
    }

    @Test public void policySyncSavesCountsAndFollowsAnAutoPause() throws Exception {
        backend.stop();
        // 0.01 minutes is 600 ms, so after two seconds without scans the stub's status reply turns
        // into an auto-pause.
        useBackend(new BackendStub(0, TOKEN, 0.01));
        start();
        scan("CODE-A");
        // The local count is reset, so seeing it return to 1 proves it came from the status sync.
        prefs.edit().putInt("unique_scan_count", 0).commit();
        advance(2);
        assertEquals(1, prefs.getInt("unique_scan_count", 0));
        assertEquals(5, prefs.getInt("auto_pause_minutes", 0));
        assertEquals("paused", prefs.getString("recording_status", ""));
        assertEquals("Зона А · Автопауза", text());
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test public void stopSendsTheQueueThenStopsAndClearsTheToken() throws Exception {
        ScanCaptureService service = start();
        int port = queueWhileBackendDown("CODE-LAST");
        // These flags ask the service to finish its session and clear the token once the queue is
        // empty.
        prefs.edit().putString("recording_status", "finished").putBoolean("clear_mobile_session_after_flush", true).commit();
        useBackend(new BackendStub(port, TOKEN, 60));
        command(ScanCaptureService.ACTION_STOP);
        // A stop while scans are still queued keeps the service running until they are sent.
        assertFalse(shadowOf(service).isStoppedBySelf());
        advance(5);
        assertEquals("CODE-LAST", backend.scans.get(0).getString("raw_code"));
        assertEquals("", SecureStore.getMobileToken(context));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void notificationOpensTheApp() throws Exception {
        ScanCaptureService service = start();
        // Firing the notification's content intent must start MainActivity.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
