/*
 * React Native view manager that creates a new RNCAppearanceProvider view group for each
 * ThemedReactContext it is given.
 */
package com.reactlibrary;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class RNCAppearanceManager extends ViewGroupManager<RNCAppearanceProvider> {

    /**
     * getName returns this string, so JavaScript finds the native view under this name.
     */
    public static final String CLASS_NAME = "RNCAppearanceProvider";

    @Override
    protected RNCAppearanceProvider createViewInstance(ThemedReactContext context) {
        return new RNCAppearanceProvider(context);
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }

}
