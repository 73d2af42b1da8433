/*
 * Adds to ConsumerPlugin a start-up hook that takes the Application, plus a list of react packages
 * typed as Any.
 */
package integration

import android.app.Application
import plugins.ConsumerPlugin

/** A plug-in that the application starts and whose react packages it registers. */
interface LifecyclePlugin : ConsumerPlugin {
    fun initialize(app: Application)

    fun reactPackages(): List<Any>
}
