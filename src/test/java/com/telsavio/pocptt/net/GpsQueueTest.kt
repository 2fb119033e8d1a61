/*
 * Exercises GpsQueue against its file in the app's files directory. It covers first-in first-out
 * offer, peek and ack, a reload that skips bad lines, purging of stale entries at the head, and
 * thinning once the point cap is passed. The fixes differ only in ts, which serves as each entry's
 * identity in the asserts.
 */
package com.telsavio.pocptt.net

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GpsQueueTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val file = File(ctx.filesDir, "gps_queue.jsonl")

    private fun fix(ts: Long) = JSONObject().put("lat", 13.75).put("lon", 100.5).put("ts", ts)
    private fun tsOf(list: List<JSONObject>) = list.map { it.getLong("ts") }

    /** The queue writes on its own thread: wait until the file holds [text]. */
    private fun awaitFile(text: String) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 s. On timeout, the assert shows the file's actual text.
        while (!(file.exists() && file.readText() == text) && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(text, file.readText())
    }

    @Test fun offerPeekAckAndRestore() {
        val q = GpsQueue(ctx)
        listOf(10L, 20L, 30L).forEach { q.offer(fix(it)) }
        assertEquals(listOf(10L, 20L), tsOf(q.peek(2)))
        assertEquals(3, q.size())
        q.ack(2)
        assertEquals(1, q.size())
        assertEquals(30L, q.oldestTs())

        awaitFile(fix(30).toString() + "\n")
        file.appendText("not json\n{\"ts\":40}\n" + fix(50) + "\n")
        // A new queue reads the file back, and only entries 30 and 50 survive. The non-JSON line
        // and the line holding ts alone are dropped.
        assertEquals(listOf(30L, 50L), tsOf(GpsQueue(ctx).peek(10)))
    }

    @Test fun purgeStaleDropsOnlyTheStaleHead() {
        val now = 100 * GpsQueue.MAX_AGE_SEC
        val q = GpsQueue(ctx)
        val stale = now - GpsQueue.MAX_AGE_SEC - 1
        listOf(stale, stale, now, stale).forEach { q.offer(fix(it)) }
        q.purgeStale(now)
        // Purging stops at the first fresh entry, so the stale entry behind it stays.
        assertEquals(listOf(now, stale), tsOf(q.peek(10)))
    }

    @Test fun thinningKeepsAlertsAndDropsEveryOtherOlderFix() {
        val q = GpsQueue(ctx)
        // 0..MAX_POINTS makes MAX_POINTS + 1 offers, one past the cap.
        for (i in 0..GpsQueue.MAX_POINTS) {
            q.offer(fix(i.toLong()).apply { if (i == 1) put("ptt", true); if (i == 3) put("sos", true) })
        }
        // Of the older half (indices 0..1499) the odd ones go, but for the two alerts.
        assertEquals(GpsQueue.MAX_POINTS + 1 - 750 + 2, q.size())
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L, 6L), tsOf(q.peek(6)))
    }
}
