/*
 * Runs at most one background job at a time, either a diagnostic scan or an arbitrary task, on a
 * single low-priority daemon thread. A shared busy flag gates both entry points, and each job
 * clears it in a finally block. Scans capture a generation number, and cancel or a newer scan
 * bumps it, so stale results are neither stored in report nor delivered. Completion callbacks run
 * on the main looper.
 */
package de.renranix.diagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import de.renranix.diagnostics.DiagnosticCollector
import de.renranix.diagnostics.DiagnosticReport
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object ScanSession {
    /**
     * Zero core threads, one maximum and a direct hand-off queue: a job is accepted only if the
     * single thread can take it, and that thread exits after five idle seconds.
     */
    private val executor = ThreadPoolExecutor(
        0,
        1,
        5L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
    ) { runnable ->
        Thread(runnable, "sealion-diagnostic").apply {
            priority = Thread.MIN_PRIORITY
            isDaemon = true
        }
    }
    private val busy = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Incremented by every scan and every cancel; a job whose captured value no longer matches
     * treats itself as stale.
     */
    @Volatile private var generation = 0
    /**
     * Set by the running job so cancel can interrupt it, whether that job is a scan or a runIo
     * task.
     */
    @Volatile private var worker: Thread? = null
    @Volatile var report: DiagnosticReport? = null
        private set

    val isBusy: Boolean get() = busy.get()

    @Synchronized
    fun scan(context: Context, complete: (DiagnosticReport?) -> Unit): Boolean {
        if (!busy.compareAndSet(false, true)) return false
        val generation = ++ScanSession.generation
        this.report = null
        try {
            executor.execute {
            worker = Thread.currentThread()
            try {
                if (generation != ScanSession.generation) return@execute
                val report = try {
                    DiagnosticCollector(context.applicationContext).collect()
                } catch (e: Exception) {
                    // A failed scan still reports back, with no result.
                    main.post { if (generation == ScanSession.generation) complete(null) }
                    return@execute
                }
                // Checked again because cancel may land during collect: captured 3, cancel makes
                // it 4, and the result is dropped.
                if (generation != ScanSession.generation) return@execute
                this.report = report
                // Re-checked on the main thread, since a cancel can arrive between posting and
                // running.
                main.post { if (generation == ScanSession.generation) complete(report) }
            } finally {
                worker = null
                // Clears any interrupt left by cancel so the pooled thread does not carry it into
                // its next job.
                Thread.interrupted()
                busy.set(false)
            }
            }
        } catch (_: RejectedExecutionException) {
            // Do not leave the scan gate busy when no worker was accepted.
            busy.set(false)
            return false
        }
        return true
    }

    @Synchronized
    fun cancel() {
        generation++
        worker?.interrupt()
    }

    @Synchronized
    fun runIo(task: () -> Unit): Boolean {
        // Shares the busy gate with scan but leaves generation alone, so cancel can only interrupt
        // this task.
        if (!busy.compareAndSet(false, true)) return false
        try {
            executor.execute {
            worker = Thread.currentThread()
            try {
                task()
            } finally {
                worker = null
                Thread.interrupted()
                busy.set(false)
            }
            }
        } catch (_: RejectedExecutionException) {
            busy.set(false)
            return false
        }
        return true
    }
}
