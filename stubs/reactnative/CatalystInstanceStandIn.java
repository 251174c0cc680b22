package reactnative;

// Stand-in for React Native's CatalystInstanceImpl, the bridge to the JavaScript engine. The real one runs
// in native code (libreactnativejni.so, built for Android devices only). This one holds React Native's own
// queue configuration with every queue on the main thread, and has no JavaScript behind it.

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.MemoryPressure;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import java.util.Collection;
import java.util.Collections;

public class CatalystInstanceStandIn implements CatalystInstance {
    private final ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
            new ReactQueueConfigurationSpec.Builder()
                    .setJSQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
                    .setNativeModulesQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
                    .build(),
            e -> {
                throw new RuntimeException(e);
            });
    private boolean destroyed;

    /** Joins a React application context to this bridge, as ReactInstanceManager does on device. */
    public static ReactApplicationContext attach(ReactApplicationContext context) {
        context.initializeWithInstance(new CatalystInstanceStandIn());
        return context;
    }

    @Override public void runJSBundle() { }
    @Override public void invokeCallback(int callbackId, NativeArray arguments) { }
    @Override public void destroy() { destroyed = true; }
    @Override public boolean isDestroyed() { return destroyed; }
    @Override public void initialize() { }
    @Override public ReactQueueConfiguration getReactQueueConfiguration() { return queues; }
    @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) { return null; }
    @Override public <T extends NativeModule> T getNativeModule(Class<T> type) { return null; }
    @Override public Collection<NativeModule> getNativeModules() { return Collections.emptyList(); }
    @Override public void handleMemoryPressure(MemoryPressure level) { }
    @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { }
    @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { }
    @Override public boolean supportsProfiling() { return false; }
    @Override public void startProfiler(String title) { }
    @Override public void stopProfiler(String title, String filename) { }
    @Override public void setGlobalVariable(String name, String value) { }
}
