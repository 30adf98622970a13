/*
 * Records what native code sends toward JS: callbacks under the names that newCallback gave their
 * IDs, and JS-module calls as "Interface.method"; the UI, native-module and JS queues are all one
 * inline queue.
 */
package com.elberix.host;

import android.content.res.AssetManager;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModule;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.MessageQueueThreadPerfStats;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.turbomodule.core.interfaces.JSCallInvokerHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Stand-in for React Native's CatalystInstance, the bridge to the JS engine, which cannot run on a
 * JVM. JS is played by whoever drives the modules: every callback, promise result and JS-module
 * call (events) that the native side sends is recorded, and printed when printing is on. Its
 * queues run work inline on the calling thread.
 */
public class JsBridge implements CatalystInstance {

    /** One thing JS received: a callback's name and arguments, or a JS module's method and arguments. */
    public static class Received {
        public final String name;
        public final List<Object> args;

        Received(String name, List<Object> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + " " + JSONObject.wrap(args);
        }
    }

    public final List<Received> received = new ArrayList<>();
    public boolean print;
    private final Map<Integer, String> callbacks = new HashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public synchronized int newCallback(String name) {
        callbacks.put(callbacks.size(), name);
        return callbacks.size() - 1;
    }

    public synchronized List<Received> received(String name) {
        List<Received> found = new ArrayList<>();
        for (Received r : received) if (r.name.equals(name)) found.add(r);
        return found;
    }

    synchronized void record(String name, List<Object> args) {
        Received r = new Received(name, args);
        received.add(r);
        if (print) System.out.println("  -> " + r);
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    @Override
    public void invokeCallback(int callbackID, NativeArrayInterface arguments) {
        // React Native would pass this call on to JS; here it is recorded under the name
        // registered for the ID.
        record(callbacks.get(callbackID), ((ReadableNativeArray) arguments).toArrayList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) jsModules.computeIfAbsent(jsInterface, type -> Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[]{type}, (proxy, method, args) -> {
                    // Object methods such as toString and hashCode are answered by the bridge
                    // itself and are not recorded.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    List<Object> list = new ArrayList<>();
                    for (Object arg : args == null ? new Object[0] : args) list.add(toJava(arg));
                    record(type.getSimpleName() + "." + method.getName(), list);
                    return null;
                }));
    }

    private final MessageQueueThread inline = new MessageQueueThread() {
        @Override
        public void runOnQueue(Runnable runnable) {
            runnable.run();
        }

        @Override
        public <T> Future<T> callOnQueue(Callable<T> callable) {
            try {
                // A callable that throws makes this call throw at once, wrapped, where React
                // Native's queue would fail the returned future instead.
                return CompletableFuture.completedFuture(callable.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isOnThread() {
            return true;
        }

        @Override
        public void assertIsOnThread() {
        }

        @Override
        public void assertIsOnThread(String message) {
        }

        @Override
        public void quitSynchronous() {
        }

        @Override
        public MessageQueueThreadPerfStats getPerfStats() {
            return null;
        }

        @Override
        public void resetPerfStats() {
        }
    };

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        return new ReactQueueConfiguration() {
            @Override
            public MessageQueueThread getUIQueueThread() {
                return inline;
            }

            @Override
            public MessageQueueThread getNativeModulesQueueThread() {
                return inline;
            }

            @Override
            public MessageQueueThread getJSQueueThread() {
                return inline;
            }

            @Override
            public void destroy() {
            }
        };
    }

    // What follows belongs to a JS engine, which this stand-in does not have.

    @Override
    public void runJSBundle() {
        throw new UnsupportedOperationException("no JS engine");
    }

    @Override
    public boolean hasRunJSBundle() {
        return false;
    }

    @Override
    public String getSourceURL() {
        return null;
    }

    @Override
    public void callFunction(String module, String method, NativeArray arguments) {
        // Records the argument array as the single element of the list, unlike the module proxy,
        // which records each argument separately.
        record(module + "." + method, Arrays.asList(toJava(arguments)));
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean isDestroyed() {
        // Stays false even after destroy, which does nothing here.
        return false;
    }

    @Override
    public void initialize() {
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
        return false;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
        return null;
    }

    @Override
    public JSIModule getJSIModule(JSIModuleType moduleType) {
        return null;
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return new ArrayList<>();
    }

    @Override
    public void extendNativeModules(NativeModuleRegistry modules) {
    }

    @Override
    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    }

    @Override
    public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    }

    @Override
    public void registerSegment(int segmentId, String path) {
    }

    @Override
    public void setGlobalVariable(String propName, String jsonValue) {
    }

    @Override
    public JavaScriptContextHolder getJavaScriptContextHolder() {
        return null;
    }

    @Override
    public void addJSIModules(List<JSIModuleSpec> jsiModules) {
    }

    @Override
    public JSCallInvokerHolder getJSCallInvokerHolder() {
        return null;
    }

    @Override
    public void setTurboModuleManager(JSIModule getter) {
    }

    @Override
    public void handleMemoryPressure(int level) {
    }

    @Override
    public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
    }

    @Override
    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
    }

    @Override
    public void loadScriptFromDeltaBundle(String sourceURL, com.facebook.react.bridge.NativeDeltaClient deltaClient, boolean loadSynchronously) {
    }

    @Override
    public void setSourceURLs(String deviceURL, String remoteURL) {
    }
}
