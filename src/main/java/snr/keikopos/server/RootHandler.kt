/*
 * Answers GET / with a fixed plain-text line, so a client can see the server responds.
 */
package snr.keikopos.server

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class RootHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.call.respondText("KeikoPOS Ktor Server is running")
    }
}
