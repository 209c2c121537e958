/*
 * Tests the queue's oldest-first order, its persistence across store instances, and the backoff
 * schedule. ShadowSystemClock moves the time that the store reads from System.currentTimeMillis
 * forward.
 */
package store.korkki.arbiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScanQueueStoreTest {
    private ScanQueueStore store = new ScanQueueStore(RuntimeEnvironment.getApplication());

    @After public void close() { store.close(); }

    private static ScanQueueStore.Item item(String eventId, String rawCode) {
        ScanQueueStore.Item item = new ScanQueueStore.Item();
        item.eventId = eventId;
        item.incidentId = "inc-1";
        item.recordingSessionId = "rs-1";
        item.segmentIndex = 2;
        item.rawCode = rawCode;
        item.symbology = "DATAMATRIX";
        // A fixed time string is enough, because the store never parses scanned_at.
        item.scannedAt = "2026-12-16T04:00:00.000Z";
        return item;
    }

    @Test public void postponedItemWaitsForADelayThatGrowsWithItsAttempts() {
        store.enqueue(item("z", "CODE-Z"));
        store.enqueue(item("a", "CODE-A"));
        // z now waits 2 s with attempts 1, so a is returned first although it was inserted later.
        store.postpone("z", 0);
        assertEquals("a", store.nextDue().eventId);
        store.remove("a");
        // With a removed, nothing is due until z's 2 s have passed.
        assertNull(store.nextDue());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals(1, store.nextDue().attempts);

        // Attempts 1 gives 4 s: at 3 s z is not due, and at 4 s it is.
        store.postpone("z", 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertNull(store.nextDue());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(2, store.nextDue().attempts);

        // Attempts 40 shifts by only 16, and 2000 << 16 is capped at 5 minutes, so z is due again
        // after exactly that long.
        store.postpone("z", 40);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertEquals(41, store.nextDue().attempts);
        assertEquals(1, store.pendingCount());
    }

    @Test public void itemsComeBackOldestFirstFromANewStore() {
        store.enqueue(item("z", "CODE-Z"));
        store.enqueue(item("a", "CODE-A"));
        // The store is reopened to show that rows live in the database file, not in the object.
        store.close();
        store = new ScanQueueStore(RuntimeEnvironment.getApplication());
        assertEquals(2, store.pendingCount());
        ScanQueueStore.Item first = store.nextDue();
        // z comes first because rowid follows insertion order, although "a" would sort before it.
        assertEquals("z", first.eventId);
        assertEquals("CODE-Z", first.rawCode);
        assertEquals("rs-1", first.recordingSessionId);
        assertEquals(2, first.segmentIndex);
        store.remove("z");
        assertEquals("a", store.nextDue().eventId);
    }
}
