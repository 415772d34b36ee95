// A stand-in SPINE server: an embedded Ktor server on a free loopback port, and the users service that it serves.
import brilalor.spine.*
import brilalor.state.outcome.Outcome
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.*
import io.ktor.server.application.*
import io.ktor.server.cio.*
import io.ktor.server.engine.*
import io.ktor.server.plugins.contentnegotiation.*
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import kotlinx.coroutines.*
import kotlinx.serialization.Serializable

/** An account. */
@Serializable
data class User(val username: String)

/** What a user logs in with. */
@Serializable
data class Credentials(val username: String, val password: String)

/** What a login gives. */
@Serializable
data class Token(val value: String)

/** Why a login was refused. */
@Serializable
data class LoginFailure(val reason: String)

/** The query parameter `expiration`: how long a login's token lasts. */
class LoginParams(expiration: String) : Parameters {
    override val data = mapOf("expiration" to expiration)
}

/** No parameters. */
object NoParams : Parameters {
    override val data = mapOf<String, String>()
}

/** Logs a user in; an empty user name is refused before anything is sent. */
object PasswordLogin : Operation<User, Credentials, LoginFailure, Token, LoginParams, Unit>(Kind.Action, Path(listOf(Segment("login")))) {
    override suspend fun validate(id: Id, input: Credentials, parameters: LoginParams, context: Unit) =
        if (input.username.isEmpty()) Outcome.Failure(SpineFailure<LoginFailure>(SpineFailure.Type.InvalidRequest, "Empty user name")) else Outcome.Success(Unit)
}

/** Reads an account. */
object GetUser : Operation<User, Unit, Nothing, User, NoParams, Unit>(Kind.Read)

/** Serves the users service to its [accounts] (user name → password) until [stop]. */
class SpineServer(accounts: Map<String, String>) {
    private val server = embeddedServer(CIO, 0, "127.0.0.1") {
        install(ContentNegotiation) { json() }
        routing {
            post("users/{id}/login") {
                val (username, password) = call.receive<Credentials>()
                if (accounts[username] != password) return@post call.respond(HttpStatusCode.Unauthorized, LoginFailure("Wrong password"))
                call.respond(Token("${call.parameters["id"]}:$username:${call.parameters["expiration"]}"))
            }
            get("users/{id}") {
                val id = call.parameters["id"]!!
                if (id in accounts) call.respond(User(id)) else call.respondText("No user $id", status = HttpStatusCode.NotFound)
            }
        }
    }.start()

    /** The address that clients send to. */
    val url = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors()[0].port }}/"

    /** Stops the server. */
    fun stop() = server.stop()
}
