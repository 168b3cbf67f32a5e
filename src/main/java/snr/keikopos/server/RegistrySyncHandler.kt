/*
 * Returns what getAfter gives for the lastVersion query value; a missing or non-numeric value
 * becomes 0, which asks for entries after version 0.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RegistrySyncHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val lastVersion = context.call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val result = registryService.getAfter(lastVersion)
        context.call.respond(result)
    }
}
