// Stand-in for React Native's ComponentFactory: the renderer's components (no renderer runs here).
package com.facebook.react.fabric;

public class ComponentFactory {}
