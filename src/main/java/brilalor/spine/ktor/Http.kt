/*
 * Translates operation kinds into HTTP methods and HTTP status codes into SPINE failure types.
 */
package brilalor.spine.ktor

import brilalor.spine.Operation.Kind
import brilalor.spine.SpineFailure.Type
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

/** The HTTP method that carries an operation of this kind. */
fun Kind.toHttp(): HttpMethod = when (this) {
    Kind.Read -> HttpMethod.Get
    // Create and Action both use POST.
    Kind.Create, Kind.Action -> HttpMethod.Post
    Kind.Edit -> HttpMethod.Patch
    Kind.Delete -> HttpMethod.Delete
}

/** The type of failure that this HTTP status reports. */
fun HttpStatusCode.toSpine(): Type = when (value) {
    400 -> Type.InvalidRequest
    401 -> Type.Unauthenticated
    403 -> Type.Unauthorized
    404 -> Type.NotFound
    // Any code not matched above, such as 500, falls to Unknown.
    409 -> Type.InvalidState
    else -> Type.Unknown
}
