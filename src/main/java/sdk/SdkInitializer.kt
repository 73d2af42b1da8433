/*
 * Holds a single static start-up call that hands the Application to FacebookSdk.sdkInitialize.
 */
package sdk

import android.app.Application
import com.facebook.FacebookSdk

/** Starts the attribution SDK for the application. */
class SdkInitializer {
    companion object {
        fun init(application: Application) {
            FacebookSdk.sdkInitialize(application)
        }
    }
}
