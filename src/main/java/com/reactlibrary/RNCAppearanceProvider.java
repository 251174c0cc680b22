package com.reactlibrary;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

public class RNCAppearanceProvider extends ReactViewGroup {

    public RNCAppearanceProvider(ThemedReactContext context) {
        super(context);
    }
}
