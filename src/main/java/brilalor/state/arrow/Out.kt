package brilalor.state.arrow

import arrow.core.raise.Raise
import arrow.core.raise.fold
import brilalor.state.outcome.Outcome

/** The receiver of [out]'s block, where `raise(failure)` ends it as that failure. */
class OutcomeRaise<Failure>(raise: Raise<Failure>) : Raise<Failure> by raise {
    /** The value of a success; a failure is raised. */
    fun <Value> Outcome<Failure, Value>.bind(): Value = when (this) {
        is Outcome.Success -> value
        is Outcome.Failure -> raise(failure)
    }
}

/** Builds an [Outcome]: the block's value is the success, and a raised failure is the failure. */
inline fun <Failure, Value> out(block: OutcomeRaise<Failure>.() -> Value): Outcome<Failure, Value> =
    fold({ OutcomeRaise(this).block() }, { Outcome.Failure(it) }, { Outcome.Success(it) })
