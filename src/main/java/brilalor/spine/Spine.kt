package brilalor.spine

import brilalor.state.outcome.Outcome

/** One segment of a URL path. */
data class Segment(val segment: String)

/** A URL path. */
data class Path(val segments: List<Segment>)

/** Where a resource stands: its [service], then its path in it. */
data class Id(val service: Segment, val resource: Path)

/** The parameters of an endpoint. */
interface Parameters {
    /** The query parameters, by name. */
    val data: Map<String, String>
}

/** An endpoint, acting on a [Resource]; its [route], if any, follows the resource in the URL. */
open class Operation<Resource, In, Failure, Out, Params : Parameters, Context>(val kind: Kind, val route: Path? = null) {
    /** Checks a request before it is sent; succeeds unless the endpoint overrides it. */
    open suspend fun validate(id: Id, input: In, parameters: Params, context: Context): Outcome<SpineFailure<Failure>, Unit> =
        Outcome.Success(Unit)

    /** What an operation does to its resource. */
    enum class Kind { Read, Create, Edit, Delete, Action }
}

/** A failed response: its [type], and its body as a [failure] or else as a [message]. */
data class SpineFailure<out Failure>(val type: Type, val failure: Failure? = null, val message: String? = null) {
    /** A failure whose body is no [Failure]. */
    constructor(type: Type, message: String) : this(type, null, message)

    /** Why the request failed. */
    enum class Type { InvalidRequest, Unauthenticated, Unauthorized, NotFound, InvalidState, Unknown }
}
