// Stand-in for React Native's DefaultComponentsRegistry: registers the default renderer components,
// of which there are none here.
package com.facebook.react.defaults;

import com.facebook.react.fabric.ComponentFactory;

public final class DefaultComponentsRegistry {
    private DefaultComponentsRegistry() {}

    /**
     * Does nothing here, while React Native registers its core components natively.
     */
    public static void register(ComponentFactory componentFactory) {}
}
