// Stand-in for React Native's TurboReactPackage: a package whose modules are made by name from its
// module infos.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import java.util.ArrayList;
import java.util.List;

public abstract class TurboReactPackage implements ReactPackage {
    public abstract NativeModule getModule(String name, ReactApplicationContext reactContext);

    public abstract ReactModuleInfoProvider getReactModuleInfoProvider();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Every module is made here at once, while React Native makes them lazily, on first use.
        for (ReactModuleInfo info : getReactModuleInfoProvider().getReactModuleInfos().values()) {
            NativeModule module = getModule(info.name(), reactContext);
            if (module != null) modules.add(module);
        }
        return modules;
    }
}
