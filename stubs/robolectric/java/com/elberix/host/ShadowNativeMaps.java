/*
 * Each shadow keeps its values in a Java list or an insertion-ordered map and hands them out
 * through the import methods, with types from typeOf, so no C++ code runs; ints are stored as
 * doubles.
 */
package com.elberix.host;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-ins for the C++ halves of React Native's native maps and arrays: each keeps its values in a
 * Java store, so React Native's own Java code (Arguments, PromiseImpl, CallbackImpl,
 * JavaMethodWrapper) runs unmodified. Numbers are kept as doubles, as JS has them.
 */
public class ShadowNativeMaps {

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        if (value instanceof ReadableArray) return ReadableType.Array;
        throw new IllegalArgumentException("Unsupported value " + value);
    }

    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        final Map<String, Object> store = new LinkedHashMap<>();

        @Implementation
        public String toString() {
            return store.toString();
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        @Implementation
        protected String[] importKeys() {
            return store.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return store.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            List<ReadableType> types = new ArrayList<>();
            for (Object value : store.values()) types.add(typeOf(value));
            return types.toArray();
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        /**
         * Gives null where React Native's initHybrid makes the native peer, so these maps have no
         * C++ half and every put reaches only the Java store.
         */
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        @Implementation
        public void putBoolean(String key, boolean value) {
            store.put(key, value);
        }

        @Implementation
        public void putDouble(String key, double value) {
            store.put(key, value);
        }

        @Implementation
        public void putInt(String key, int value) {
            store.put(key, (double) value);
        }

        @Implementation
        public void putNull(String key) {
            store.put(key, null);
        }

        @Implementation
        public void putString(String key, String value) {
            store.put(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, WritableNativeMap value) {
            store.put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, WritableNativeArray value) {
            store.put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            store.putAll(((ShadowNativeMap) Shadow.extract(source)).store);
        }
    }

    @Implements(value = NativeArray.class, isInAndroidSdk = false)
    public static class ShadowNativeArray {
        final List<Object> store = new ArrayList<>();

        @Implementation
        public String toString() {
            return store.toString();
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        @Implementation
        protected Object[] importArray() {
            return store.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            List<ReadableType> types = new ArrayList<>();
            for (Object value : store) types.add(typeOf(value));
            return types.toArray();
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        /**
         * As for maps, no native peer is made here, unlike React Native, whose initHybrid creates
         * one.
         */
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        @Implementation
        public void pushNull() {
            store.add(null);
        }

        @Implementation
        public void pushBoolean(boolean value) {
            store.add(value);
        }

        @Implementation
        public void pushDouble(double value) {
            store.add(value);
        }

        @Implementation
        public void pushInt(int value) {
            store.add((double) value);
        }

        @Implementation
        public void pushString(String value) {
            store.add(value);
        }

        @Implementation
        protected void pushNativeArray(WritableNativeArray value) {
            store.add(value);
        }

        @Implementation
        protected void pushNativeMap(WritableNativeMap value) {
            store.add(value);
        }
    }
}
