package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reactnative.CatalystInstanceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RNCAppearanceManagerTest {

    /** React Native's own view hierarchy manager, which the UI manager drives for each JS view. */
    static class Views extends NativeViewHierarchyManager {
        Views(ViewManager manager) {
            super(new ViewManagerRegistry(Collections.singletonList(manager)));
        }

        View view(int tag) {
            return resolveView(tag);
        }
    }

    @Test
    public void reactNativeCreatesTheAppearanceProviderViewByName() {
        Application app = RuntimeEnvironment.getApplication();
        ThemedReactContext context = new ThemedReactContext(
                CatalystInstanceStandIn.attach(new ReactApplicationContext(app)), app);
        Views views = new Views(new RNCAppearanceManager());

        views.createView(context, 2, "RNCAppearanceProvider", null);

        assertTrue(views.view(2) instanceof RNCAppearanceProvider);
        assertEquals(2, views.view(2).getId());
    }
}
