/*
 * A ProgressReporter rides in the coroutine context under its companion Key; mapProgressTo swaps
 * in a reporter that scales a block's 0..1 progress into a sub-range of the outer one.
 */
package brilalor.progress.coroutines

import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Receives the progress, from 0.0 to 1.0, of the work in its coroutine context. */
fun interface ProgressReporter : CoroutineContext.Element {
    /** Called when the work reaches [progress]. */
    fun report(progress: Double)

    override val key get() = Key

    /** The key of a [ProgressReporter]. */
    companion object Key : CoroutineContext.Key<ProgressReporter>
}

/** Runs [block], maps its progress into [range], and reports the end of [range] when it returns. */
suspend fun <Value> mapProgressTo(range: ClosedFloatingPointRange<Double>, block: suspend () -> Value): Value {
    val reporter = coroutineContext[ProgressReporter] ?: return block()
    // For example, range 0.0..0.1 turns a report of 0.5 into 0.05, then reports 0.1 when the block
    // returns.
    return withContext(ProgressReporter { reporter.report(range.start + it * (range.endInclusive - range.start)) }) { block() }
        .also { reporter.report(range.endInclusive) }
}
