// Stand-in for React Native's ViewManager: the type of a package's view managers (none render here).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {}
