package com.reactlibrary;

import static org.junit.Assert.assertTrue;

import android.app.Application;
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

    @Test
    public void reactNativeCreatesTheAppearanceProviderViewByName() {
        Application app = RuntimeEnvironment.getApplication();
        ThemedReactContext context = new ThemedReactContext(
                CatalystInstanceStandIn.attach(new ReactApplicationContext(app)), app);
        NativeViewHierarchyManager views = new NativeViewHierarchyManager(new ViewManagerRegistry(
                Collections.<ViewManager>singletonList(new RNCAppearanceManager()))) {
            @Override
            public String toString() {
                return String.valueOf(resolveView(2));
            }
        };

        views.createView(context, 2, "RNCAppearanceProvider", null);

        assertTrue(views.toString().startsWith(RNCAppearanceProvider.class.getName()));
    }
}
