/*
 * Exposes the module function as an (Application) -> Unit object, forwarding each call.
 */
package snr.keikopos.server

import io.ktor.server.application.Application

internal object ApplicationModule : (Application) -> Unit {
    override fun invoke(app: Application) { module(app) }
}
