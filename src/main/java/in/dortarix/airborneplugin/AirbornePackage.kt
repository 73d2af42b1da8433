/*
 * Registers the native module named "Airborne" with React Native's TurboModule system. getModule
 * builds an AirborneTurboModule only for that exact name, and the info provider describes the same
 * name and class so the runtime can find it, so the two name strings must stay equal.
 */
package `in`.dortarix.airborneplugin

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

import java.util.HashMap

class AirbornePackage : TurboReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == "Airborne") {
      AirborneTurboModule(reactContext)
    } else {
      // Any other name yields null, leaving that module to other packages.
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      moduleInfos["Airborne"] = ReactModuleInfo(
        "Airborne",
        AirborneTurboModule::class.java.name,
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        true,  // hasConstants
        false,  // isCxxModule
        true // isTurboModule
      )
      moduleInfos
    }
  }

}
