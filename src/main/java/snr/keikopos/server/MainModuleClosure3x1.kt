package snr.keikopos.server

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class MainModuleClosure3x1 : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.call.respondText("KeikoPOS Ktor Server is running")
    }
}
