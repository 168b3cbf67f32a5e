/*
 * Answers with the UsersMasterModel that getByEmail returns for the email path value, or 404 when
 * none matches.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.UsersMasterModel

/** Route handler that looks up a registered user by the "email" parameter. */
internal class RegistryUserHandler(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.parameters["email"]
        // Unlike the handlers that use !!, this one answers 400 when the email parameter is
        // absent.
        if (email == null) {
            call.respond(HttpStatusCode.BadRequest)
            return
        }

        val result: UsersMasterModel? = registryService.getByEmail(email)
        if (result != null) {
            call.respond(result)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
