import brilalor.progress.coroutines.ProgressReporter
import brilalor.spine.*
import brilalor.spine.Operation.Kind
import brilalor.spine.SpineFailure.Type
import brilalor.spine.ktor.*
import brilalor.spine.ktor.client.*
import brilalor.state.outcome.Outcome
import io.ktor.client.*
import io.ktor.client.engine.cio.*
import io.ktor.client.request.*
import io.ktor.http.*
import kotlinx.coroutines.*
import kotlin.test.*

// The stand-in server, the client and user() are the example's.
private val alice = user("alice")
private val carol = user("carol")
private val params = LoginParams("long")
private val right = Credentials("alice", "secret")
private val wrong = Credentials("alice", "wrong")

/**
 * A failure kept as text has no typed body, only the message, and with Nothing as its type it fits
 * any operation's Failure.
 */
private fun failed(type: Type, message: String) = Outcome.Failure(SpineFailure<Nothing>(type, message))

class ClientTest {
    @Test
    fun `request gives the output or the typed failure, and validates first`() = runBlocking {
        // The server's token is id:username:expiration, so alice's Id, her name and the long
        // expiration give alice:alice:long.
        assertEquals(Outcome.Success(Token("alice:alice:long")), client.request(PasswordLogin, alice, right, params, Unit))
        // The configuration runs last, so its wrong password is sent.
        var status: HttpStatusCode? = null
        // Validation passes on right, then setBody(wrong) replaces the body, so the server answers
        // 401 with a LoginFailure.
        val failure = client.request(PasswordLogin, alice, right, params, Unit, onResponse = { status = it.status }) { setBody(wrong) }
        assertEquals(Outcome.Failure(SpineFailure(Type.Unauthenticated, LoginFailure("Wrong password"))), failure)
        assertEquals(HttpStatusCode.Unauthorized, status)
        // This client has no server: sending would throw.
        val invalid = HttpClient(CIO).request(PasswordLogin, alice, Credentials("", ""), params, Unit)
        assertEquals(failed(Type.InvalidRequest, "Empty user name"), invalid)
    }

    @Test
    fun `request gives plain text, JSON that is no Failure, and a blank body as text`() = runBlocking {
        // LoginFailure is expected, but the 404 body is plain text, so it stays a message.
        val read = object : Operation<User, Unit, LoginFailure, User, NoParams, Unit>(Kind.Read) {}
        assertEquals(failed(Type.NotFound, "No user carol"), client.request(read, carol, Unit, NoParams, Unit))
        // Failure is User here, and the 401 JSON has no username, so it fails to decode and stays
        // raw text.
        val login = object : Operation<User, Credentials, User, Token, LoginParams, Unit>(Kind.Action, PasswordLogin.route) {}
        assertEquals(failed(Type.Unauthenticated, """{"reason":"Wrong password"}"""), client.request(login, alice, wrong, params, Unit))
        // This Id reaches no server route; the empty 404 body becomes a message built from the
        // status.
        val blank = client.request(read, Id(Segment("none"), Path(listOf())), Unit, NoParams, Unit)
        assertEquals(failed(Type.NotFound, "404 Not Found with no provided body"), blank)
    }

    @Test
    fun `requestNoFailure gives the output or the text, and reports progress`() = runBlocking {
        val read = object : Operation<User, Unit, Nothing, User, NoParams, Unit>(Kind.Read) {
            override suspend fun validate(id: Id, input: Unit, parameters: NoParams, context: Unit) =
                Outcome.Success(currentCoroutineContext()[ProgressReporter]!!.report(0.5))
        }
        val seen = mutableListOf<Double>()
        // Supplies the reporter that validate needs; the expected list puts validation in 0..0.1,
        // where its 0.5 becomes 0.05 and then 0.1.
        val outcome = withContext(ProgressReporter { seen += it }) { client.requestNoFailure(read, alice, Unit, NoParams, Unit) }
        assertEquals(Outcome.Success(User("alice")), outcome)
        // Validation's own report lands in the first tenth.
        assertEquals(listOf(0.05, 0.1, 0.9, 0.95, 1.0), seen)
        // GetUser's Failure is Nothing, so the 404 text is the only failure form it can give.
        assertEquals(failed(Type.NotFound, "No user carol"), client.requestNoFailure(GetUser, carol, Unit, NoParams, Unit))
    }

    @Test
    fun `kinds and statuses map to HTTP and Spine`() {
        assertEquals(listOf("GET", "POST", "PATCH", "DELETE", "POST"), Kind.entries.map { it.toHttp().value })
        // Relies on the declaration order of Type; 500 falls to Unknown.
        assertEquals(Type.entries, listOf(400, 401, 403, 404, 409, 500).map { HttpStatusCode(it, "").toSpine() })
    }
}
