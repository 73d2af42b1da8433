// Stand-in for React Native's ReactModuleInfo: what a package tells about one of its modules.
package com.facebook.react.module.model;

public class ReactModuleInfo {
    private final String name;

    public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
            boolean needsEagerInit, boolean hasConstants, boolean isCxxModule, boolean isTurboModule) {
        // Only the name is kept here, and the other arguments are ignored.
        this.name = name;
    }

    public String name() {
        return name;
    }
}
