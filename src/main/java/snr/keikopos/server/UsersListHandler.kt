package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/**
 * Answers the same list as the /users/all route, because both call getAllUsers. The tests expect
 * the two routes to return equal sizes.
 */
internal class UsersListHandler(
  private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Extract the tenant's email from the route parameters
            val email = call.parameters["email"]!!

            // Get the tenant-specific database
            val db = registryService.getTenantDb(email)
            // An unknown tenant gets a bare 404, and the handler returns before any user query
            // runs.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // Retrieve all users of the tenant
            val users = db.userDao().getAllUsers()
                .map { it.toModel() }

            // Respond with the list of users
            call.respond(users)
        }
    }
}
