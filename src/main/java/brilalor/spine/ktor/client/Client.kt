package brilalor.spine.ktor.client

import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.JsonConvertException
import brilalor.progress.coroutines.mapProgressTo
import brilalor.spine.Id
import brilalor.spine.Operation
import brilalor.spine.Parameters
import brilalor.spine.SpineFailure
import brilalor.spine.ktor.toHttp
import brilalor.spine.ktor.toSpine
import brilalor.state.arrow.out
import brilalor.state.outcome.Outcome

/**
 * Sends a Spine request to a SPINE server.
 *
 * Example:
 *
 * ```
 * client.request(
 *     operation = PasswordLogin,
 *     parameters = LoginParams(RequestedTokenExpiration.Long),
 *     input = credentials,
 *     id = Id(domain, Domain)
 * )
 * ```
 *
 * @param operation The Spine RPC endpoint to execute.
 * @param id The ID of the [brilalor.spine.Service] based on which the [brilalor.spine.Resource] is located.
 * @param input The input parameters of the operation.
 * @param parameters User-defined parameters, related to the endpoint.
 * @param context Spine operation-specific context to execute within.
 * @param onResponse Fetches the raw response and does something with it. Can be used to fetch headers, for example to handle authentication.
 * @param configuration Optional parameters that are passed to the [HttpClient] to configure the request.
 */
suspend inline fun <reified Resource, reified In, reified Failure : Any, reified Out, Params : Parameters, Context> HttpClient.request(
    operation: Operation<Resource, In, Failure, Out, Params, Context>,
    id: Id,
    input: In,
    parameters: Params,
    context: Context,
    contentType: ContentType = ContentType.Application.Json,
    noinline onResponse: (HttpResponse) -> Unit = {},
    noinline configuration: HttpRequestBuilder.() -> Unit = {},
): Outcome<SpineFailure<Failure>, Out> = out {
    // Validation runs before anything is sent, so a failed check raises out of `out` without any
    // network call; it accounts for the first 10% of progress.
    mapProgressTo(0.0..0.1) {
        // Execute the validation function of the endpoint
        operation.validate(id = id, input = input, parameters = parameters, context = context).bind()
    }

    val result = mapProgressTo(0.1..0.9) {
        request {
            method = operation.kind.toHttp()

            // Segments are appended in this order: service, then resource, then route. For
            // example, service "users", resource ["42"] and route ["login"] give
            // ".../users/42/login".
            url { // A missing route is ignored
                appendPathSegments(id.service.segment)
                appendPathSegments(id.resource.segments.map { it.segment })
                operation.route?.let { route -> appendPathSegments(route.segments.map { it.segment }) }
            }

            // Each entry becomes a query parameter.
            parameters.data.forEach { (name, value) ->
                parameter(name, value)
            }
            contentType(contentType)
            setBody(input)
            // This runs last, so it can override the method, query parameters, content type or
            // body set above.
            configuration()
        }
    }

    mapProgressTo(0.9..0.95) {
        // Called for every response, successful or not, before the body is decoded.
        onResponse(result)
    }

    return@out mapProgressTo(0.95..1.0) {
        // Only 2xx statuses are decoded as Out; every other status becomes a SpineFailure.
        if (result.status.isSuccess()) {
            result.body<Out>()
        } else {
            val kind = result.status.toSpine()

            // We return a full SpineFailure<Failure> only if the output format matches what we expect.
            // In case of error, we might encounter a proxy or a HTTP server which does not fully respect the protocol.
            // This is why we fallback to a SpineFailure<String> if the response has an unexpected content-type.
            raise(
                try {
                    // This throws if no converter handles the response content type, or if the
                    // JSON does not match Failure.
                    SpineFailure(kind, result.body<Failure>())
                } catch (e: NoTransformationFoundException) {
                    // A blank body is replaced by the status, for example "404 Not Found with no
                    // provided body".
                    val text = result.body<String>().ifBlank { "${result.status} with no provided body" }
                    SpineFailure(kind, text)
                } catch (e: JsonConvertException) {
                    val text = result.body<String>().ifBlank { "${result.status} with no provided body" }
                    SpineFailure(kind, text)
                }
            )
        }
    }
}

/**
 * Sends a [Nothing]-failing Spine request to a SPINE server.
 *
 * This function sends a request in the same way as [HttpClient.request], but because the endpoint has a [Nothing] failure type, a failed
 * response is always reported with its body as text.
 *
 * See [HttpClient.request] for full documentation.
 */
suspend inline fun <reified Resource, reified In, reified Out, Params : Parameters, Context> HttpClient.requestNoFailure(
    operation: Operation<Resource, In, Nothing, Out, Params, Context>,
    id: Id,
    input: In,
    parameters: Params,
    context: Context,
    contentType: ContentType = ContentType.Application.Json,
    noinline onResponse: (HttpResponse) -> Unit = {},
    noinline configuration: HttpRequestBuilder.() -> Unit = {},
): Outcome<SpineFailure<Nothing>, Out> = out {
    mapProgressTo(0.0..0.1) {
        // Execute the validation function of the endpoint
        operation.validate(id = id, input = input, parameters = parameters, context = context).bind()
    }

    val result = mapProgressTo(0.1..0.9) {
        request {
            method = operation.kind.toHttp()

            url { // A missing route is ignored
                appendPathSegments(id.service.segment)
                appendPathSegments(id.resource.segments.map { it.segment })
                operation.route?.let { route -> appendPathSegments(route.segments.map { it.segment }) }
            }

            parameters.data.forEach { (name, value) ->
                parameter(name, value)
            }
            contentType(contentType)
            setBody(input)
            configuration()
        }
    }

    mapProgressTo(0.9..0.95) {
        // Called for every status, before the body is read.
        onResponse(result)
    }

    return@out mapProgressTo(0.95..1.0) {
        if (result.status.isSuccess()) {
            result.body<Out>()
        } else {
            val kind = result.status.toSpine()

            // The endpoint declares no failure type, so the response body is reported as text.
            val text = result.body<String>().ifBlank { "${result.status} with no provided body" }
            // Raising ends the `out` block, so the Outcome is a failure carrying the text.
            raise(SpineFailure(kind, text))
        }
    }
}
