package com.telsavio.pocptt.net

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Persistent offline queue of GPS fixes (store-and-forward). Keeps the queue in memory and mirrors
 * it to a JSONL file, appending every offered fix.
 * Thread-safe; file I/O happens on a private single-thread executor off the caller thread.
 */
class GpsQueue(ctx: Context) {
    private val file = File(ctx.filesDir, "gps_queue.jsonl")
    private val tmp = File(ctx.filesDir, "gps_queue.tmp")
    private val q = ArrayDeque<JSONObject>()
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    init { load() }

    @Synchronized fun size(): Int = q.size

    @Synchronized fun oldestTs(): Long = q.peekFirst()?.optLong("ts") ?: 0L

    @Synchronized fun offer(p: JSONObject) {
        q.addLast(p)
        // Append to the persisted file off the main thread (single-writer executor, ordered).
        val line = p.toString()
        // Appends go through the single-thread executor, so they reach the file in the order offer
        // and rewrite queued them.
        io.execute { runCatching { file.appendText(line + "\n") } }
        // Thinning starts only past MAX_POINTS. For example, 3001 fixes gives half = 1500, and
        // dropping non-alert odd indices 1..1499 removes at most 750.
        if (q.size > MAX_POINTS) thin()
    }

    /** Snapshot of up to [max] fixes from the head, without removing them (removed only on ack). */
    @Synchronized fun peek(max: Int): List<JSONObject> {
        if (q.isEmpty()) return emptyList()
        val out = ArrayList<JSONObject>(min(max, q.size))
        // The list holds the same JSONObject instances that are in the queue.
        for (p in q) { if (out.size >= max) break; out.add(p) }
        return out
    }

    /** Remove the first [n] fixes (the prefix that was sent and acknowledged) and persist. */
    @Synchronized fun ack(n: Int) {
        var left = n
        // An n larger than the queue empties it. An n of zero or less removes nothing but still
        // rewrites.
        while (left > 0 && q.isNotEmpty()) { q.removeFirst(); left-- }
        rewrite()
    }

    @Synchronized fun purgeStale(nowSec: Long) {
        var dropped = 0
        while (true) {
            val head = q.peekFirst() ?: break
            // A fix without "ts" counts as age 0 and stops the scan, so only a stale run at the
            // head is dropped.
            if (nowSec - head.optLong("ts", nowSec) > MAX_AGE_SEC) { q.removeFirst(); dropped++ } else break
        }
        if (dropped > 0) { Log.i(TAG, "purged $dropped stale fix(es)"); rewrite() }
    }

    /** Bounded storage: drop every other non-alert fix in the older half; fixes flagged ptt/sos are kept. */
    @Synchronized private fun thin() {
        val all = ArrayList(q)
        val half = all.size / 2
        val kept = ArrayList<JSONObject>(all.size)
        all.forEachIndexed { i, p ->
            val isAlert = p.optBoolean("ptt", false) || p.optBoolean("sos", false)
            if (i < half && !isAlert && i % 2 != 0) return@forEachIndexed
            kept.add(p)
        }
        Log.i(TAG, "queue thinned ${all.size} -> ${kept.size}")
        q.clear(); q.addAll(kept); rewrite()
    }

    private fun rewrite() {
        // The snapshot is built under the lock, so the executor writes the queue as it was at this
        // moment.
        val snapshot = q.joinToString("") { it.toString() + "\n" }
        io.execute {
            runCatching {
                tmp.writeText(snapshot)
                // If the rename fails, the file is written in place instead.
                if (!tmp.renameTo(file)) { file.writeText(snapshot); tmp.delete() }
            }.onFailure { Log.w(TAG, "queue rewrite failed: $it") }
        }
    }

    private fun load() {
        if (!file.exists()) return
        runCatching {
            var bad = 0
            file.forEachLine { line ->
                if (line.isNotBlank()) {
                    // Lines that fail to parse or have no "lat" are skipped and counted as
                    // unreadable.
                    runCatching { JSONObject(line) }.getOrNull()?.takeIf { it.has("lat") }?.let { q.addLast(it) }
                        ?: bad++
                }
            }
            Log.i(TAG, "restored ${q.size} queued fix(es)${if (bad > 0) " ($bad unreadable)" else ""}")
        }.onFailure { Log.w(TAG, "queue load failed: $it") }
    }

    companion object {
        private const val TAG = "GpsQueue"
        const val MAX_POINTS = 3000
        /**
         * Seven days in seconds, 604800.
         */
        const val MAX_AGE_SEC = 7L * 24 * 3600
    }
}
