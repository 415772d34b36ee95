package brilalor.state.outcome

/** The result of an operation: a [Success] with its value, or a [Failure] with why it failed. */
sealed class Outcome<out Failure, out Value> {
    /** The operation gave [value]. */
    data class Success<out Value>(val value: Value) : Outcome<Nothing, Value>()

    /** The operation failed with [failure]. */
    data class Failure<out Failure>(val failure: Failure) : Outcome<Failure, Nothing>()
}
