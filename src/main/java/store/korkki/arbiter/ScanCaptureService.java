/*
 * Runs a foreground service that, during a recording session, listens for barcode broadcasts from
 * a scanner app, stores each read in a local queue and uploads it to the incident's scans
 * endpoint. Session state comes from the shared preferences file and the token in SecureStore.
 * onStartCommand reads both to decide whether to register the receiver, start the periodic status
 * poll, or only drain the queue. All network work runs on one single-thread executor, so uploads,
 * status syncs and pause requests never overlap. The main-looper handler only schedules that work
 * and shows toasts, and the service stops itself once the queue is empty and no session remains.
 */
package store.korkki.arbiter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ScanCaptureService extends Service {
    public static final String ACTION_START = "store.korkki.arbiter.action.START_CAPTURE";
    public static final String ACTION_STOP = "store.korkki.arbiter.action.STOP_CAPTURE";
    public static final String ACTION_PAUSE = "store.korkki.arbiter.action.PAUSE_SESSION";
    private static final String CHANNEL_ID = "active_recording";
    private static final String ALERT_CHANNEL_ID = "scan_alerts";
    private static final int NOTIFICATION_ID = 4101;
    private static final int DUPLICATE_NOTIFICATION_ID = 4102;
    private static final int UPLOAD_OK = 1;
    private static final int UPLOAD_RETRY = 2;
    private static final int UPLOAD_REJECTED = 3;
    private static final String SCANNER_ACTION = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
    private static final String EXTRA_DATA = "EXTRA_BARCODE_DECODING_DATA";
    private static final String EXTRA_SYMBOLOGY = "EXTRA_BARCODE_DECODING_SYMBOLE";
    /**
     * Single worker thread that serializes every queue flush, policy sync and pause request.
     * Because of this, flushQueue and syncRecordingPolicy never run at the same time against
     * queueStore or the preferences.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ScanQueueStore queueStore;
    /**
     * Mirrors the server's unique-scan count. It is seeded from preferences in onCreate and
     * overwritten by each successful upload or status sync. It is atomic because the executor
     * writes it while main-thread code reads it for notification text.
     */
    private final AtomicInteger acceptedCount = new AtomicInteger();
    /**
     * Main-looper handler used only for timing and UI posts. The delayed tasks it runs hand their
     * work straight to the executor, so no network call happens on the main thread.
     */
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets repeated start commands skip a second registration, and lets unregister skip a receiver
     * that was never registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Kept as a fixed instance so removeCallbacks can cancel a pending poll by identity; the same
     * holds for queueRetryTask below.
     */
    private final Runnable policySyncTask = () -> executor.execute(this::syncRecordingPolicy);
    private final Runnable queueRetryTask = () -> executor.execute(this::flushQueue);

    /**
     * Runs on the main thread. Broadcasts with another action, or arriving while capture is not
     * allowed (paused, stopped, no token), are dropped without being queued.
     */
    private final BroadcastReceiver scannerReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!SCANNER_ACTION.equals(intent.getAction()) || !isCaptureAllowed()) return;
            String data = extraAsString(intent, EXTRA_DATA);
            String symbology = extraAsString(intent, EXTRA_SYMBOLOGY);
            // An empty or missing payload only updates the notification text; nothing is queued.
            if (data == null || data.isEmpty()) { updateNotification("Код не распознан"); return; }
            SharedPreferences prefs = preferences();
            ScanQueueStore.Item item = new ScanQueueStore.Item();
            item.eventId = UUID.randomUUID().toString();
            // Incident, session and segment are stamped at read time, not at upload time. A queued
            // scan therefore keeps the segment it was read in even if the session moves on before
            // the upload succeeds.
            item.incidentId = prefs.getString("incident_id", "");
            item.recordingSessionId = prefs.getString("recording_session_id", "");
            item.segmentIndex = prefs.getInt("recording_segment_index", 0);
            item.rawCode = data;
            item.symbology = symbology;
            item.scannedAt = isoTimestamp();
            // A scan with no session id or a segment below 1 is refused outright rather than
            // queued, and the operator is asked to scan again.
            if (item.recordingSessionId.isEmpty() || item.segmentIndex < 1) {
                updateNotification("Сессия ещё не готова — повторите считывание");
                return;
            }
            // Only a successful enqueue triggers the notification and an immediate flush; a false
            // result leaves no trace here.
            if (queueStore.enqueue(item)) {
                updateNotification("Сохранено на устройстве · отправляем");
                executor.execute(ScanCaptureService.this::flushQueue);
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        queueStore = new ScanQueueStore(this);
        // Restores the last known count, so the notification shows it before any server reply
        // arrives.
        acceptedCount.set(preferences().getInt("unique_scan_count", 0));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // On stop, the receiver and poll are turned off, but the service stays in the foreground
        // and sticky so the backlog can still upload. flushQueue calls stopCapture once the queue
        // is empty and no active session remains.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            unregisterScannerReceiver();
            cancelSessionGuard();
            startForeground(NOTIFICATION_ID, buildNotification(queueStatusText()));
            executor.execute(this::flushQueue);
            return START_STICKY;
        }
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            // Pausing needs a network round trip, so it is handed to the executor instead of
            // running here.
            executor.execute(() -> pauseSession("Пауза выбрана оператором", false));
            return START_STICKY;
        }
        // Nothing to do when there is neither a session nor a queued scan.
        if (!hasActiveSession() && queueStore.pendingCount() == 0) { stopCapture(); return START_NOT_STICKY; }
        // With an active session the text shows the count or pause state; otherwise it shows the
        // queue backlog.
        startForeground(NOTIFICATION_ID, buildNotification(hasActiveSession() ? currentStatusText() : queueStatusText()));
        executor.execute(this::flushQueue);
        // A paused session counts as active but not as capture-allowed. In that case the service
        // stays up to upload the queue, but it neither accepts scans nor polls.
        if (isCaptureAllowed()) { registerScannerReceiver(); scheduleSessionGuard(); }
        else { unregisterScannerReceiver(); cancelSessionGuard(); }
        return START_STICKY;
    }

    private SharedPreferences preferences() { return getSharedPreferences("arbiter_operator", MODE_PRIVATE); }
    private String isoTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Stricter than hasActiveSession: it requires accepting_scans and a status of exactly
     * "recording", whereas "paused" passes only hasActiveSession.
     */
    private boolean isCaptureAllowed() {
        SharedPreferences prefs = preferences();
        return prefs.getBoolean("accepting_scans", false)
                && "recording".equals(prefs.getString("recording_status", ""))
                && !prefs.getString("incident_id", "").isEmpty()
                && !SecureStore.getMobileToken(this).isEmpty();
    }

    private boolean hasActiveSession() {
        SharedPreferences prefs = preferences();
        String status = prefs.getString("recording_status", "");
        return ("recording".equals(status) || "paused".equals(status)) && !prefs.getString("incident_id", "").isEmpty()
                && !SecureStore.getMobileToken(this).isEmpty();
    }

    private String currentStatusText() {
        return "paused".equals(preferences().getString("recording_status", ""))
                ? "Пауза" : "Считано уникальных: " + acceptedCount.get();
    }

    private String queueStatusText() {
        // Returns a zero backlog if the queue store has not been created yet.
        int pending = queueStore == null ? 0 : queueStore.pendingCount();
        return pending > 0 ? "Ожидают отправки: " + pending : "Все коды отправлены";
    }

    private void registerScannerReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter(SCANNER_ACTION);
        // The scanner broadcasts come from a separate system app, so the receiver has to be exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(scannerReceiver, filter, RECEIVER_EXPORTED);
        else registerReceiver(scannerReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterScannerReceiver() {
        if (!receiverRegistered) return;
        try { unregisterReceiver(scannerReceiver); } catch (Exception ignored) { }
        receiverRegistered = false;
    }

    private void scheduleSessionGuard() {
        // Cancelling first keeps at most one poll pending. The first poll runs 2 s after capture
        // starts.
        cancelSessionGuard();
        sessionHandler.postDelayed(policySyncTask, 2_000);
    }

    private void cancelSessionGuard() { sessionHandler.removeCallbacks(policySyncTask); }

    private void stopCapture() {
        // Also cancels the queue retry and removes the ongoing notification before the service
        // stops.
        unregisterScannerReceiver(); cancelSessionGuard(); sessionHandler.removeCallbacks(queueRetryTask);
        stopForeground(true); stopSelf();
    }

    /**
     * Does nothing unless the session is currently recording. Local state changes only after the
     * server accepts the pause; on failure, capture continues unchanged.
     */
    private void pauseSession(String notificationText, boolean beep) {
        if (!isCaptureAllowed()) return;
        if (postSessionAction("pause")) applyPausedState(notificationText, beep);
        else updateNotification("Не удалось поставить запись на паузу");
    }

    private void applyPausedState(String notificationText, boolean beep) {
        // Removing recording_period_started_at makes buildNotification fall back to the current
        // time. session_state_changed is set in the same commit as the new status.
        preferences().edit().putBoolean("accepting_scans", false).putString("recording_status", "paused")
                .remove("recording_period_started_at").putBoolean("session_state_changed", true).apply();
        // The receiver and poll are stopped before the notification is rebuilt, so the
        // notification already shows the paused icon and colour.
        unregisterScannerReceiver(); cancelSessionGuard(); updateNotification(notificationText);
        if (beep) alertAutoPause();
    }

    /**
     * Polls the incident's status every 15 s while capture is allowed. It reschedules only at its
     * end, so the chain stops when it applies a pause or when capture is no longer allowed. Errors
     * and non-2xx replies fall through to the reschedule.
     */
    private void syncRecordingPolicy() {
        if (!hasActiveSession()) return;
        SharedPreferences prefs = preferences();
        String baseUrl = prefs.getString("base_url", "");
        String token = SecureStore.getMobileToken(this);
        String incidentId = prefs.getString("incident_id", "");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + "/api/incidents/" + URLEncoder.encode(incidentId, "UTF-8") + "/record/status");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET"); connection.setConnectTimeout(5_000); connection.setReadTimeout(7_000);
            connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Accept", "application/json");
            // For 4xx and 5xx replies the body is read from the error stream; a null stream yields
            // an empty string.
            int status = connection.getResponseCode(); String bodyText = readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 200 && status < 300) {
                JSONObject body = new JSONObject(bodyText);
                // A missing unique_count keeps the current value, and negatives are clamped to 0.
                int serverUnique = Math.max(0, body.optInt("unique_count", acceptedCount.get()));
                acceptedCount.set(serverUnique);
                prefs.edit().putInt("unique_scan_count", serverUnique)
                        .putInt("repeat_scan_count", Math.max(0, body.optInt("repeat_scans", 0))).apply();
                // Clamped to 5–240 minutes with a default of 60: for example, 2 becomes 5, 500
                // becomes 240, and a missing field gives 60. This class only stores the value.
                int serverMinutes = Math.max(5, Math.min(240, body.optInt("auto_pause_minutes", 60)));
                prefs.edit().putInt("auto_pause_minutes", serverMinutes).apply();
                // A server-side pause is applied only while the device still thinks it is
                // recording, so an already paused device is not alerted again. A pause_reason of
                // auto_pause also triggers the sound and vibration.
                if ("paused".equals(body.optString("status")) && "recording".equals(prefs.getString("recording_status", ""))) {
                    boolean autoPaused = "auto_pause".equals(body.optString("pause_reason"));
                    applyPausedState(autoPaused ? "Автопауза" : "Пауза", autoPaused);
                    // Returning here skips the reschedule, because the session is now paused.
                    return;
                }
            }
        } catch (Exception error) {
            Log.w("ArbiterSession", "Recording policy sync failed", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (isCaptureAllowed()) sessionHandler.postDelayed(policySyncTask, 15_000);
    }

    /**
     * Plays the default notification sound, then vibrates once: 0 ms delay, 250 ms on, 120 ms off,
     * 500 ms on; -1 means no repeat. Failures in either step are ignored.
     */
    private void alertAutoPause() {
        try {
            android.media.Ringtone tone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (tone != null) tone.play();
        } catch (Exception ignored) { }
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            long[] pattern = new long[] {0, 250, 120, 500};
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            else vibrator.vibrate(pattern, -1);
        } catch (Exception ignored) { }
    }

    /**
     * Posts an empty JSON object to /record/<action> and returns true only for a 2xx status. The
     * response body is read but discarded. Any exception is logged and reported as false.
     */
    private boolean postSessionAction(String action) {
        SharedPreferences prefs = preferences();
        String baseUrl = prefs.getString("base_url", "");
        String token = SecureStore.getMobileToken(this);
        String incidentId = prefs.getString("incident_id", "");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + "/api/incidents/" + URLEncoder.encode(incidentId, "UTF-8") + "/record/" + action);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); connection.setConnectTimeout(7_000); connection.setReadTimeout(15_000);
            connection.setDoOutput(true); connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] payload = "{}".getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return status >= 200 && status < 300;
        } catch (Exception error) { Log.w("ArbiterSession", "Session action failed: " + action, error); return false; }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * A byte[] extra is decoded as UTF-8, and any other type goes through String.valueOf, so an
     * Integer 42 becomes "42". A missing extra or an intent with no extras gives null.
     */
    private String extraAsString(Intent intent, String key) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
        return value == null ? null : String.valueOf(value);
    }

    private void flushQueue() {
        // Removing the pending retry first keeps only one retry scheduled, however many triggers
        // arrive.
        sessionHandler.removeCallbacks(queueRetryTask);
        int sent = 0;
        // Handles at most 250 items per call. The first retryable failure ends the round, so
        // nothing after it is attempted until the next flush.
        while (sent < 250) {
            ScanQueueStore.Item item = queueStore.nextDue();
            if (item == null) break;
            int result = uploadScan(item);
            // Rejected scans are dropped as well; only retryable failures stay queued.
            if (result == UPLOAD_OK || result == UPLOAD_REJECTED) {
                queueStore.remove(item.eventId);
                sent++;
                continue;
            }
            // The item's recorded attempts count is passed along when the item is postponed.
            queueStore.postpone(item.eventId, item.attempts);
            break;
        }
        int remaining = queueStore.pendingCount();
        // A non-empty queue is retried every 5 s, whether or not a session is active.
        if (remaining > 0) {
            updateNotification("Нет связи · в очереди: " + remaining);
            sessionHandler.postDelayed(queueRetryTask, 5_000);
        } else if (!hasActiveSession()) {
            SharedPreferences prefs = preferences();
            // The token is cleared only after the queue has fully drained, so queued scans still
            // upload with it first.
            if (prefs.getBoolean("clear_mobile_session_after_flush", false)) {
                SecureStore.clearMobileToken(this);
                prefs.edit().putBoolean("clear_mobile_session_after_flush", false).apply();
            }
            stopCapture();
        } else if (sent == 0) updateNotification(currentStatusText());
    }

    private int uploadScan(ScanQueueStore.Item item) {
        SharedPreferences prefs = preferences();
        String baseUrl = prefs.getString("base_url", "");
        String token = SecureStore.getMobileToken(this);
        // A missing base URL or token counts as retryable, so the scan stays queued rather than
        // being dropped.
        if (baseUrl.isEmpty() || token.isEmpty()) return UPLOAD_RETRY;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + "/api/incidents/" + URLEncoder.encode(item.incidentId, "UTF-8") + "/scans");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); connection.setConnectTimeout(7_000); connection.setReadTimeout(10_000);
            connection.setDoOutput(true); connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // scan_type is always "datamatrix" whatever the symbology, and a null symbology is
            // sent as an empty string.
            JSONObject body = new JSONObject().put("event_id", item.eventId).put("scan_type", "datamatrix")
                    .put("raw_code", item.rawCode).put("symbology", item.symbology == null ? "" : item.symbology)
                    .put("device_scanned_at", item.scannedAt).put("recording_session_id", item.recordingSessionId)
                    .put("segment_index", item.segmentIndex);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            String response = readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 200 && status < 300) {
                JSONObject saved = new JSONObject(response);
                int unique = Math.max(0, saved.optInt("unique_count", acceptedCount.get()));
                acceptedCount.set(unique);
                preferences().edit().putInt("unique_scan_count", unique)
                        .putInt("repeat_scan_count", Math.max(0, saved.optInt("repeat_scans", 0))).apply();
                // is_repeat takes priority, then duplicate, then false. occurrence is raised to at
                // least 2, so a reply of 1 is shown as 2.
                boolean duplicate = saved.optBoolean("is_repeat", saved.optBoolean("duplicate", false));
                if (duplicate) alertDuplicate(item.rawCode, Math.max(2, saved.optInt("occurrence", 2)));
                else alertSuccess(unique);
                return UPLOAD_OK;
            }
            updateNotification(responseMessage(response, "Код пока не отправлен"));
            // Only 400 and 422 drop the scan; any other non-2xx status, such as 401 or 500, keeps
            // it queued.
            return status == 400 || status == 422 ? UPLOAD_REJECTED : UPLOAD_RETRY;
        } catch (Exception error) {
            Log.w("ArbiterScan", "Scan upload failed", error);
            updateNotification("Нет связи — код сохранён в очереди");
            return UPLOAD_RETRY;
        } finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Returns "" for a null stream or a read error. Line breaks are dropped, and reading stops
     * once about 4096 characters are held; the check runs before each append, so the last line can
     * exceed that.
     */
    private String readResponse(InputStream stream) {
        if (stream == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder value = new StringBuilder(); String line; while ((line = reader.readLine()) != null && value.length() < 4096) value.append(line); return value.toString();
        } catch (Exception error) { return ""; }
    }
    /**
     * Falls back when the body is not JSON or has no error field.
     */
    private String responseMessage(String body, String fallback) { try { return new JSONObject(body).optString("error", fallback); } catch (Exception ignored) { return fallback; } }

    /**
     * Before API 26 there are no channels. In that case the duplicate alert instead sets priority
     * and defaults on the notification itself.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_description));
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        NotificationChannel alerts = new NotificationChannel(ALERT_CHANNEL_ID, "Повторные считывания",
                NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription("Немедленное предупреждение о повторном DataMatrix");
        alerts.enableVibration(true);
        alerts.setVibrationPattern(new long[] { 0, 180, 100, 350 });
        manager.createNotificationChannel(alerts);
    }

    /**
     * Runs on the executor thread. The toast is posted to the main handler, and the tone generator
     * is released 260 ms later, after its 150 ms tone has finished.
     */
    private void alertSuccess(int uniqueCount) {
        updateNotification("Код принят · уникальных: " + uniqueCount);
        sessionHandler.post(() -> Toast.makeText(this, "✓ Код принят · " + uniqueCount, Toast.LENGTH_SHORT).show());
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 86);
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
            sessionHandler.postDelayed(tone::release, 260);
        } catch (Exception ignored) { }
    }

    private void alertDuplicate(String rawCode, int occurrence) {
        String code = rawCode == null ? "" : rawCode;
        // Codes longer than 42 characters are cut to 39 plus an ellipsis; a 60-character code is
        // shown as 40 characters.
        if (code.length() > 42) code = code.substring(0, 39) + "…";
        String title = "Повторное считывание — " + occurrence;
        updateNotification("Считано уникальных: " + acceptedCount.get());
        sessionHandler.post(() -> Toast.makeText(this, title, Toast.LENGTH_LONG).show());
        try {
            android.media.Ringtone tone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (tone != null) tone.play();
        } catch (Exception ignored) { }
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] pattern = new long[] { 0, 180, 100, 350 };
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                else vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) { }
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 differs from the 0 used in buildNotification, so the two PendingIntents
        // remain separate.
        PendingIntent pending = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder alert = notificationBuilder(ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification).setColor(0xFFD92D3A).setContentTitle(title)
                .setContentText(code)
                .setStyle(new Notification.BigTextStyle().bigText(code.isEmpty() ? "Этот код уже есть в текущей операции" : code))
                .setAutoCancel(true).setCategory(Notification.CATEGORY_ERROR).setContentIntent(pending);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            alert.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(DUPLICATE_NOTIFICATION_ID, alert.build());
    }

    /**
     * The channel id is used only on API 26 and later.
     */
    private Notification.Builder notificationBuilder(String channelId) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId) : new Notification.Builder(this);
    }

    private Notification buildNotification(String text) {
        SharedPreferences prefs = preferences();
        String document = prefs.getString("document_number", "");
        String zone = prefs.getString("zone_name", "");
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean paused = "paused".equals(prefs.getString("recording_status", ""));
        String title = document.isEmpty() ? "Активная операция" : document;
        String contentText = (zone.isEmpty() ? "" : zone + " · ") + text;
        // Without a stored period start, the chronometer counts from the moment of the rebuild.
        long startedAt = prefs.getLong("recording_period_started_at", System.currentTimeMillis());
        Notification.Builder builder = notificationBuilder(CHANNEL_ID)
                .setSmallIcon(paused ? R.drawable.ic_notification_pause : R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.arbiter_logo))
                .setColor(paused ? 0xFFFFB020 : 0xFFD92D3A)
                .setContentTitle(title).setContentText(contentText)
                .setStyle(new Notification.BigTextStyle().bigText(contentText))
                .setWhen(startedAt).setShowWhen(!paused).setUsesChronometer(!paused)
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pending);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            builder.setColorized(true);
        return builder.build();
    }

    /**
     * Reposts under the foreground ID, replacing the ongoing notification's text. It is called
     * from both the executor and the main thread.
     */
    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification(text));
    }

    /**
     * Start-only service with no binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // shutdownNow stops accepting work and interrupts any running upload before the queue
        // store is closed.
        unregisterScannerReceiver(); cancelSessionGuard(); sessionHandler.removeCallbacks(queueRetryTask); executor.shutdownNow();
        if (queueStore != null) queueStore.close();
        super.onDestroy();
    }
}
