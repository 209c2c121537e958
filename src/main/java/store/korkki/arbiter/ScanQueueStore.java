/*
 * Keeps scans waiting for upload in a SQLite table with one row per event id, each row holding an
 * attempt count and the earliest time in epoch milliseconds when it may be tried again. enqueue
 * adds a row that is due at once. nextDue hands back the oldest row whose time has come. After
 * trying that row, the caller either removes it or postpones it, which counts the failure and
 * moves its due time later. pendingCount counts every row, whether it is due or not.
 */
package store.korkki.arbiter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The device queue of scans waiting for upload; kept in SQLite so that it outlives the service. */
public class ScanQueueStore extends SQLiteOpenHelper {
    /**
     * Delay after the first failed attempt; each later failure doubles it.
     */
    static final long BASE_DELAY_MS = 2_000;
    /**
     * Ceiling on the delay, 300000 ms, reached from the eighth failure on.
     */
    static final long MAX_DELAY_MS = 5 * 60_000;
    private static final String TABLE = "scan_queue";

    public static class Item {
        public String eventId;
        public String incidentId;
        public String recordingSessionId;
        public int segmentIndex;
        public String rawCode;
        public String symbology;
        public String scannedAt;
        public int attempts;
    }

    public ScanQueueStore(Context context) { super(context, "scan_queue.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        // event_id is the primary key, so a second item with the same event id cannot be inserted.
        db.execSQL("CREATE TABLE " + TABLE + " (event_id TEXT PRIMARY KEY, incident_id TEXT, recording_session_id TEXT,"
                + " segment_index INTEGER, raw_code TEXT, symbology TEXT, scanned_at TEXT,"
                + " attempts INTEGER NOT NULL DEFAULT 0, next_attempt_at INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public boolean enqueue(Item item) {
        ContentValues values = new ContentValues();
        values.put("event_id", item.eventId);
        values.put("incident_id", item.incidentId);
        values.put("recording_session_id", item.recordingSessionId);
        values.put("segment_index", item.segmentIndex);
        values.put("raw_code", item.rawCode);
        values.put("symbology", item.symbology);
        values.put("scanned_at", item.scannedAt);
        values.put("attempts", item.attempts);
        // A new item is due immediately, whatever its attempt count.
        values.put("next_attempt_at", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 instead of throwing when the insert fails, for example
        // on a duplicate event_id, so enqueue reports that as false.
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    /** The oldest queued item whose next attempt time has come, or null. */
    public Item nextDue() {
        // Rows come back in rowid order, which is insertion order, with a limit of one. postpone
        // does not change the rowid, so once a postponed item is due again it regains its old
        // place.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "next_attempt_at <= ?",
                new String[] { String.valueOf(System.currentTimeMillis()) }, null, null, "rowid", "1")) {
            if (!cursor.moveToFirst()) return null;
            Item item = new Item();
            item.eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"));
            item.incidentId = cursor.getString(cursor.getColumnIndexOrThrow("incident_id"));
            item.recordingSessionId = cursor.getString(cursor.getColumnIndexOrThrow("recording_session_id"));
            item.segmentIndex = cursor.getInt(cursor.getColumnIndexOrThrow("segment_index"));
            item.rawCode = cursor.getString(cursor.getColumnIndexOrThrow("raw_code"));
            item.symbology = cursor.getString(cursor.getColumnIndexOrThrow("symbology"));
            item.scannedAt = cursor.getString(cursor.getColumnIndexOrThrow("scanned_at"));
            // The stored count, which the caller passes back to postpone after a failure.
            item.attempts = cursor.getInt(cursor.getColumnIndexOrThrow("attempts"));
            return item;
        }
    }

    public void remove(String eventId) {
        // Deleting an event id that is not queued changes nothing.
        getWritableDatabase().delete(TABLE, "event_id = ?", new String[] { eventId });
    }

    /** Counts a failed attempt and holds the item back by a delay that doubles with each attempt, up to a ceiling. */
    public void postpone(String eventId, int attempts) {
        // For attempts 0, 1 and 2 this gives 2000, 4000 and 8000 ms. Attempts 8 gives 512000,
        // which is capped to 300000. Limiting the shift to 16 keeps 2000 << 16 = 131072000 well
        // inside a long, so large counts such as 40 also end at the cap.
        long delay = Math.min(MAX_DELAY_MS, BASE_DELAY_MS << Math.min(attempts, 16));
        ContentValues values = new ContentValues();
        // The stored count becomes the caller's value plus one, not the stored value plus one.
        values.put("attempts", attempts + 1);
        values.put("next_attempt_at", System.currentTimeMillis() + delay);
        getWritableDatabase().update(TABLE, values, "event_id = ?", new String[] { eventId });
    }

    /** All queued items, due or not. */
    public int pendingCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            // COUNT(*) always returns exactly one row; the fallback to 0 covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
