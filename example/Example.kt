import brilalor.progress.coroutines.ProgressReporter
import brilalor.spine.*
import brilalor.spine.ktor.client.*
import io.ktor.client.*
import io.ktor.client.engine.cio.*
import io.ktor.client.plugins.*
import io.ktor.client.plugins.contentnegotiation.*
import io.ktor.serialization.kotlinx.json.*
import kotlinx.coroutines.*

/** The stand-in SPINE server, with two accounts. */
val server = SpineServer(mapOf("alice" to "secret", "bob" to "hunter2"))

/** A client that sends JSON to [server]. */
val client = HttpClient(CIO) {
    install(ContentNegotiation) { json() }
    defaultRequest { url(server.url) }
}

/** The Id of the account [name]. */
fun user(name: String) = Id(Segment("users"), Path(listOf(Segment(name))))

/** Logs in and reads accounts on [server], and prints each outcome. */
fun main() = runBlocking {
    // Always logs in at bob's Id; only the credentials vary, so the second call gets
    // Unauthenticated.
    suspend fun login(username: String, password: String) =
        println(client.request(PasswordLogin, user("bob"), Credentials(username, password), LoginParams("long"), Unit))

    withContext(ProgressReporter { println("progress $it") }) { login("bob", "hunter2") }
    login("bob", "wrong")
    // An empty user name is refused by PasswordLogin.validate, so nothing is sent.
    login("", "")
    for (name in listOf("bob", "carol")) println(client.requestNoFailure(GetUser, user(name), Unit, NoParams, Unit))
    client.close()
    server.stop()
}
