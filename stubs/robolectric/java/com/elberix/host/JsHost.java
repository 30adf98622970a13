package com.elberix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elberix.MainActivity;
import com.elberix.MainApplication;
import com.elberix.rn.reactpackage.MyReactPackage;
import com.elberix.utils.ScreenUtils;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.ModuleHolder;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the JS host's part under Robolectric: starts the app as Android does (MainApplication,
 * then MainActivity through onResume), creates the app's React context on the JsBridge stand-in,
 * takes the modules and view managers from the MyReactPackage that the app hands React Native,
 * and calls methods, sets props and sends commands the way the JS side does.
 */
public class JsHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final JsBridge bridge = new JsBridge();
    public final ReactApplicationContext context;
    public final List<ReactPackage> packages;
    public final Map<String, JavaModuleWrapper> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> managers = new LinkedHashMap<>();
    public final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> viewManagers = new HashMap<>();
    /** What the app asked Android to start, oldest first. */
    public final List<Intent> started = new ArrayList<>();
    /** The newest of the app's own screens that it started; Android starts them through onResume. */
    public Activity screen;
    /** The file server that "serve DIR" started; "$SERVER/" in later lines stands for its address. */
    public LocalServer server;
    /** The live room's server that "live" started; "$LIVE" in later lines stands for its address. */
    public LiveServer live;
    private final List<LocalServer> servers = new ArrayList<>();
    private final List<LiveServer> lives = new ArrayList<>();

    /**
     * The tablet's shared storage: one place for the whole run, so Constant's paths stay put; each
     * start finds it empty, as after a fresh install.
     */
    private static final Path STORAGE = storage();

    private static Path storage() {
        try {
            return Files.createTempDirectory("sdcard");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void empty() {
        try (Stream<Path> files = Files.walk(STORAGE)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(STORAGE)).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public JsHost() {
        STORAGE.toFile().mkdirs();
        empty();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // a tablet's back and front cameras
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MainApplication app = (MainApplication) activity.getApplication();
        packages = app.getReactNativeHost().getReactInstanceManager().getPackages();
        context = new ReactApplicationContext(app);
        context.initializeWithInstance(bridge);
        context.onHostResume(activity);
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof MyReactPackage) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), new JavaModuleWrapper(bridge, new ModuleHolder(module)));
                }
                for (ViewManager manager : reactPackage.createViewManagers(context)) {
                    managers.put(manager.getName(), manager);
                }
            }
        }
        idle();
    }

    public String startReport() {
        List<String> names = new ArrayList<>();
        for (ReactPackage p : packages) names.add(p.getClass().getSimpleName());
        return "MainActivity resumed: " + controller.get().getLifecycle().getCurrentState()
                + "\nScreenUtils.rate: " + ScreenUtils.rate
                + "\npackages: " + names
                + "\nmodules: " + modules.keySet()
                + "\nview managers: " + managers.keySet();
    }

    /** Stops every server that the script started, and removes the shared storage. */
    public void close() {
        servers.forEach(LocalServer::stop);
        lives.forEach(LiveServer::stop);
        empty();
        STORAGE.toFile().delete();
    }

    /** Runs what is due on the main thread now, and starts what the app asked Android to start. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent);
            if (bridge.print) System.out.println("  started " + intent);
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                try {
                    screen = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** The views a person sees now: the showing dialog, else the newest started screen, else MainActivity's. */
    public View front() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return (screen != null && !screen.isFinishing() ? screen : activity).getWindow().getDecorView();
    }

    /** Presses the view of this resource id name in front, as a person can: a disabled view is not pressed. */
    public void click(String idName) {
        View view = front().findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        if (view.isEnabled()) view.performClick();
        idle();
    }

    /** The texts shown in front, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(front(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Lets real time pass for background work while the main thread's clock keeps pace. */
    public void waitFor(long millis) {
        for (long t = 0; t < millis; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        idle();
    }

    /** Waits, as waitFor does, until JS has received the named callback or event, and gives its arguments. */
    public List<Object> await(String name) {
        for (int t = 0; t < 1000 && bridge.received(name).isEmpty(); t++) waitFor(10);
        List<JsBridge.Received> found = bridge.received(name);
        if (found.isEmpty()) throw new AssertionError("JS received no " + name + " but " + bridge.received);
        return found.get(0).args;
    }

    /** Stores a cookie for a URL in React Native's cookie store, as a web login's Set-Cookie does. */
    public void setCookie(String url, String cookie) throws IOException, URISyntaxException {
        new ForwardingCookieHandler(context).put(new URI(url), Map.of("Set-Cookie", List.of(cookie)));
        waitFor(100);
    }

    /** The events a view sent JS under this name: a direct event's name, or a topChange's eventType. */
    public List<Map<?, ?>> events(int tag, String name) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (JsBridge.Received r : bridge.received("RCTEventEmitter.receiveEvent")) {
            Map<?, ?> event = (Map<?, ?>) r.args.get(2);
            if (((Number) r.args.get(0)).intValue() == tag && (name.equals(r.args.get(1))
                    || "topChange".equals(r.args.get(1)) && event != null && name.equals(event.get("eventType")))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Waits, as waitFor does, for a view's first event of this name, and gives it. */
    public Map<?, ?> awaitEvent(int tag, String name) {
        for (int t = 0; t < 1000 && events(tag, name).isEmpty(); t++) waitFor(10);
        if (events(tag, name).isEmpty()) throw new AssertionError("view " + tag + " sent no " + name + " but " + bridge.received);
        return events(tag, name).get(0);
    }

    /** Moves the main thread's clock on without waiting. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Calls a module method by its React name, with the JS arguments; callbacks and promises are added as JS adds them. */
    public void call(String module, String method, JSONArray args) throws JSONException {
        JavaModuleWrapper wrapper = modules.get(module);
        if ("getConstants".equals(method)) {
            bridge.record(module + ".getConstants", List.of(((ReadableNativeMap) wrapper.getConstants()).toHashMap()));
            return;
        }
        List<JavaModuleWrapper.MethodDescriptor> descriptors = wrapper.getMethodDescriptors();
        for (int i = 0; i < descriptors.size(); i++) {
            if (method.equals(field(descriptors.get(i), "name"))) {
                Method javaMethod = reactMethod(wrapper.getModule().getClass(), method);
                JSONArray jsArgs = new JSONArray();
                int next = 0;
                int callbacks = 0;
                for (Class<?> type : javaMethod.getParameterTypes()) {
                    if (type == Promise.class) {
                        jsArgs.put(bridge.newCallback(module + "." + method + " resolve"));
                        jsArgs.put(bridge.newCallback(module + "." + method + " reject"));
                    } else if (type == Callback.class) {
                        jsArgs.put(bridge.newCallback(module + "." + method + " callback " + callbacks++));
                    } else {
                        jsArgs.put(args.get(next++));
                    }
                }
                wrapper.invoke(i, array(jsArgs));
                idle();
                return;
            }
        }
        throw new IllegalArgumentException(module + " has no method " + method);
    }

    /**
     * Creates a view as React Native does, with its first props, then lays it out in the activity
     * at the given size.
     */
    public View create(int tag, String manager, int width, int height, JSONObject props) throws JSONException {
        ThemedReactContext themed = new ThemedReactContext(context, activity);
        ViewManager viewManager = managers.get(manager);
        View view = viewManager.createView(themed, props == null ? null : new ReactStylesDiffMap(map(props)), null, null);
        view.setId(tag);
        views.put(tag, view);
        viewManagers.put(tag, viewManager);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(width, height));
        if (view instanceof TextureView) {
            // A device gives a TextureView its surface once it is laid out; Robolectric does not.
            TextureView texture = (TextureView) view;
            texture.setSurfaceTexture(new SurfaceTexture(0));
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), width, height);
        }
        idle();
        return view;
    }

    @SuppressWarnings("unchecked")
    public void props(int tag, JSONObject props) throws JSONException {
        View view = views.get(tag);
        viewManagers.get(tag).updateProperties(view, new ReactStylesDiffMap(map(props)));
        idle();
    }

    @SuppressWarnings("unchecked")
    public void command(int tag, String command, JSONArray args) throws JSONException {
        View view = views.get(tag);
        ViewManager manager = viewManagers.get(tag);
        // a command that the manager names no id for is sent by its number, as JS does then
        int id = command.matches("\\d+") ? Integer.parseInt(command) : (Integer) manager.getCommandsMap().get(command);
        manager.receiveCommand(view, id, array(args));
        idle();
    }

    /** A touch on the view: action is down, move, up, pointer_down, pointer_up or cancel; points are x, y pairs. */
    public void touch(int tag, String action, float... points) {
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        int code;
        switch (action) {
            case "down": code = MotionEvent.ACTION_DOWN; break;
            case "move": code = MotionEvent.ACTION_MOVE; break;
            case "up": code = MotionEvent.ACTION_UP; break;
            case "cancel": code = MotionEvent.ACTION_CANCEL; break;
            // the finger that goes down or up is the last one given
            case "pointer_down": code = MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT); break;
            case "pointer_up": code = MotionEvent.ACTION_POINTER_UP | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT); break;
            default: throw new IllegalArgumentException(action);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, code, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        views.get(tag).dispatchTouchEvent(event);
        event.recycle();
        advance(16);
    }

    /** Runs one line of a script; see example/script.txt for the form. */
    public void run(String line) throws Exception {
        if (server != null) line = line.replace("$SERVER/", server.url(""));
        if (live != null) line = line.replace("$LIVE", live.url());
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "create": {
                String[] a = rest.split("\\s+", 5);
                create(Integer.parseInt(a[0]), a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]), a.length > 4 ? new JSONObject(a[4]) : null);
                break;
            }
            case "props": {
                String[] a = rest.split("\\s+", 2);
                props(Integer.parseInt(a[0]), new JSONObject(a[1]));
                break;
            }
            case "command": {
                String[] a = rest.split("\\s+", 3);
                command(Integer.parseInt(a[0]), a[1], new JSONArray(a.length > 2 ? a[2] : "[]"));
                break;
            }
            case "touch": {
                String[] a = rest.split("\\s+");
                float[] points = new float[a.length - 2];
                for (int i = 2; i < a.length; i++) points[i - 2] = Float.parseFloat(a[i]);
                touch(Integer.parseInt(a[0]), a[1], points);
                break;
            }
            case "serve":
                server = new LocalServer(new File(rest));
                servers.add(server);
                break;
            case "live": {
                String[] a = rest.split("\\s+", 2);
                if (rest.isEmpty()) lives.add(live = new LiveServer());
                else if (a[0].equals("emit")) live.emit(a[1]);
                else if (a[0].equals("sign")) live.sign(Boolean.parseBoolean(a[1]));
                else if (a[0].equals("refuse")) live.refuse();
                else System.out.println("  live server received " + live.log());
                waitFor(200);
                break;
            }
            case "cookie": {
                String[] a = rest.split("\\s+", 2);
                setCookie(a[0], a[1]);
                break;
            }
            case "click":
                click(rest);
                break;
            case "show":
                System.out.println("  shows " + texts());
                break;
            case "back":
                (screen != null && !screen.isFinishing() ? screen : activity).onBackPressed();
                idle();
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                break;
            case "advance":
                advance(Long.parseLong(rest));
                break;
            default: {
                String[] name = words[0].split("\\.", 2);
                call(name[0], name[1], new JSONArray(rest.isEmpty() ? "[]" : rest));
            }
        }
    }

    private static Method reactMethod(Class<?> type, String name) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getAnnotation(ReactMethod.class) != null && m.getName().equals(name)) return m;
        }
        throw new IllegalArgumentException(type.getSimpleName() + " has no method " + name);
    }

    private static Object field(Object descriptor, String name) {
        try {
            Field f = descriptor.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(descriptor);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static WritableNativeArray array(JSONArray values) throws JSONException {
        WritableNativeArray array = new WritableNativeArray();
        for (int i = 0; i < values.length(); i++) {
            Object value = values.get(i);
            if (value == JSONObject.NULL) array.pushNull();
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else if (value instanceof String) array.pushString((String) value);
            else if (value instanceof JSONArray) array.pushArray(array((JSONArray) value));
            else array.pushMap(map((JSONObject) value));
        }
        return array;
    }

    static WritableNativeMap map(JSONObject values) throws JSONException {
        WritableNativeMap map = new WritableNativeMap();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.get(key);
            if (value == JSONObject.NULL) map.putNull(key);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof JSONArray) map.putArray(key, array((JSONArray) value));
            else map.putMap(key, map((JSONObject) value));
        }
        return map;
    }
}
