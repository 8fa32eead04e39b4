/*
 * Lets JVM tests drive the app's React Native modules without the native runtime. A test builds a
 * bridge context from the app and looks up a module through the packages the app's host lists. It
 * then calls the module with a Result in place of the JS promise, and reads back the Result, the
 * emitter calls that events() exposes, or the values a native map was given. The Robolectric
 * shadows replace each native entry point these steps reach, and their state lives on the shadowed
 * instance: recorded calls on one emitter, stored values on one native map, and listeners on the
 * one instance manager a host hands out. reactContextInitialized only reaches listeners already
 * added to that manager, so the activity has to be created first.
 */
package no.talrimex.faktura;

import com.facebook.jni.HybridData;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unified.vpn.sdk.UnifiedSdkInitProviderMain;

/**
 * The host's (JS) part of a React Native run on a JVM, where React Native's native runtime cannot
 * load: modules are made by the packages that TelenorApplication registers, as the runtime makes
 * them, and called directly; a Promise records how a call settled. The shadows below stand in for
 * the native runtime (robolectric.properties installs them): JS maps and arrays are the pure-Java
 * ones, a native map keeps its values, the event emitter's callback records each event, the
 * instance manager only collects its listeners and the JS app does not load. One more shadow keeps
 * androidx AppCompat from making its window decor (see ShadowAppCompatDelegateImpl).
 */
public final class JsHost {

    /**
     * Holds only static helpers and nested shadow classes, so it is never instantiated.
     */
    private JsHost() {
    }

    /** The module of that name from the first of the app's packages that makes it, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(TelenorApplication app, ReactApplicationContext context, String name) throws Exception {
        // getPackages is not public on ReactNativeHost, so it is called reflectively on the app's
        // host. The list order decides which package wins when two of them make a module of the
        // same name.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            // Every package is cast to BaseReactPackage, so a package of another kind throws
            // ClassCastException here instead of being skipped. getModule returns null for a name
            // the package does not make, and the loop then moves on to the next package.
            NativeModule module = ((BaseReactPackage) reactPackage).getModule(name, context);
            if (module != null) {
                // The cast is unchecked under erasure, so asking for the wrong T fails at the
                // caller's assignment, not on this line.
                return (T) module;
            }
        }
        // Null when no package makes the name, which includes the case where the host lists no
        // packages.
        return null;
    }

    public static ReactApplicationContext context(TelenorApplication app) {
        // Each call builds a new bridge context that wraps the app. Nothing here sets it up
        // further, so it is the bare context a module sees before any JS runs.
        return new BridgeReactContext(app);
    }

    /**
     * Sets the module's event emitter as the native TurboModule runtime would; returns the events
     * that JS receives from it (each: name, then data).
     */
    public static List<Object[]> events(BaseJavaModule module) {
        // The emitter is built with a null HybridData. The shadow's invoke only records its
        // arguments and never reads that value.
        CxxCallbackImpl emitter = ReflectionHelpers.callConstructor(CxxCallbackImpl.class, ClassParameter.from(HybridData.class, null));
        // The setter is called reflectively on BaseJavaModule. From then on, each event the module
        // emits reaches the shadow's invoke instead of JS.
        ReflectionHelpers.callInstanceMethod(BaseJavaModule.class, module, "setEventEmitterCallback", ClassParameter.from(CxxCallbackImpl.class, emitter));
        // Returns the shadow's live list, not a copy, so events emitted after this call still show
        // up in it. Calling events() again on the same module installs a new emitter with an empty
        // list, and the earlier list stops growing.
        return ((ShadowCxxCallbackImpl) Shadow.extract(emitter)).calls;
    }

    /** The values a native map was given. */
    public static Map<String, Object> values(WritableNativeMap map) {
        // The live map from the shadow, kept in insertion order. A key put twice keeps its first
        // position but holds the last value.
        return ((ShadowWritableNativeMap) Shadow.extract(map)).values;
    }

    /** Fires "JS context ready" for the listeners that the activity added to its instance manager. */
    public static void reactContextInitialized(TelenorApplication app, ReactContext context) {
        // getReactInstanceManager is shadowed, so this is the manager the shadow allocated for
        // this host. If the activity never asked for it, it is created here with no listeners.
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // Iterates over a copy, so a listener that adds or removes listeners while handling the
        // event does not cause a ConcurrentModificationException on the underlying ArrayList.
        for (ReactInstanceEventListener listener : new ArrayList<>(ShadowReactNativeHost.listeners(manager))) {
            listener.onReactContextInitialized(context);
        }
    }

    /** Creates the VPN SDK's init provider, as the platform does before the app's onCreate. */
    public static void startVpnSdkProvider() {
        // Robolectric creates the provider under that authority and runs its onCreate, so code
        // that depends on the provider should run only after this call.
        Robolectric.setupContentProvider(UnifiedSdkInitProviderMain.class, "no.talrimex.faktura.anchorfree.sdk.init.provider");
    }

    /** A JS promise: keeps how the call settled. */
    public static class Result implements Promise {
        /**
         * Becomes true on the first resolve or reject and never goes back. A second settle call
         * overwrites the fields and leaves no trace of the first.
         */
        public boolean settled;
        public Object value;
        public String code;
        public String message;
        public Throwable error;

        @Override
        public void resolve(Object value) {
            settled = true;
            this.value = value;
        }

        private void fail(String code, String message, Throwable error) {
            settled = true;
            this.code = code;
            // The throwable's message is used only when no message was given. For example,
            // reject("E", new IOException("x")) stores code E and message x, while reject("E",
            // "m", ex) keeps m.
            this.message = message != null ? message : error != null ? error.getMessage() : null;
            this.error = error;
        }

        @Override
        public void reject(String code, String message) {
            fail(code, message, null);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            fail(code, null, throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            fail(code, message, throwable);
        }

        @Override
        public void reject(Throwable throwable) {
            // A throwable-only rejection leaves code null.
            fail(null, null, throwable);
        }

        @Override
        public void reject(Throwable throwable, WritableMap userInfo) {
            // No overload records userInfo; only the code, message and throwable are kept.
            fail(null, null, throwable);
        }

        @Override
        public void reject(String code, WritableMap userInfo) {
            // With neither a message nor a throwable, message stays null and only the code marks
            // the call as a rejection.
            fail(code, null, null);
        }

        @Override
        public void reject(String code, Throwable throwable, WritableMap userInfo) {
            fail(code, null, throwable);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            fail(code, message, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            fail(code, message, throwable);
        }

        @Override
        public void reject(String message) {
            fail(null, message, null);
        }

        @Override
        public String toString() {
            // Chooses the wording from code and message alone, not from settled. resolve("x")
            // prints "resolved x", reject("E", "m") prints "rejected E m", and an unsettled Result
            // prints "resolved null".
            return code == null && message == null ? "resolved " + value : "rejected " + code + " " + message;
        }
    }

    /** The native library that the bridge classes load in their static initialisers. */
    @Implements(ReactBridge.class)
    public static class ShadowReactBridge {
        /**
         * The body is empty, so the shadowed staticInit loads nothing and ReactBridge's class
         * initialisation finishes on the JVM.
         */
        @Implementation
        protected static void staticInit() {
        }
    }

    /** JS maps and arrays made on the Java side are the pure-Java ones. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            // Every map a module builds through Arguments is a JavaOnlyMap, so a test can read it
            // back through the ordinary map getters.
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /** A native map keeps its values in Java. */
    @Implements(WritableNativeMap.class)
    public static class ShadowWritableNativeMap {
        /**
         * One map per shadowed native map. Only the five put methods below fill it, so a value
         * written any other way does not appear here.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        protected void putString(String key, String value) {
            values.put(key, value);
        }

        @Implementation
        protected void putInt(String key, int value) {
            // Ints are stored boxed as Integer and doubles as Double, so a test compares an int
            // field with 3600, not 3600.0.
            values.put(key, value);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Implementation
        protected void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Implementation
        protected void putNull(String key) {
            // Stores an explicit null under the key, so containsKey tells a putNull apart from a
            // key that was never written.
            values.put(key, null);
        }
    }

    /** The event emitter's callback into JS records each call. */
    @Implements(CxxCallbackImpl.class)
    public static class ShadowCxxCallbackImpl {
        /**
         * One list per emitter. Each entry is the varargs array exactly as passed: the event name
         * first, then its data.
         */
        final List<Object[]> calls = new ArrayList<>();

        @Implementation
        protected void invoke(Object... args) {
            calls.add(args);
        }
    }

    /**
     * The instance manager (whose constructor loads the native runtime) is made without its
     * constructor and only collects its listeners; hasInstance() stays false, so the activity's
     * delegate passes no lifecycle calls to it.
     */
    @Implements(ReactNativeHost.class)
    public static class ShadowReactNativeHost {
        /**
         * Held per host instance, so a second host gets its own manager and its own listener list.
         */
        private ReactInstanceManager manager;

        @Implementation
        protected synchronized ReactInstanceManager getReactInstanceManager() {
            // Created lazily, once per host. The method is synchronized so that concurrent first
            // calls share a single manager.
            if (manager == null) try {
                // allocateInstance on sun.misc.Unsafe creates the object without running any
                // constructor, so every field starts at its default of null, 0 or false.
                Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Object unsafe = unsafeField.get(null);
                // After allocation, only the listener list and the context lock are filled in.
                // listeners() reads the first, and every other field keeps its default.
                manager = (ReactInstanceManager) unsafe.getClass().getMethod("allocateInstance", Class.class)
                        .invoke(unsafe, ReactInstanceManager.class);
                set(manager, "mReactInstanceEventListeners", new ArrayList<ReactInstanceEventListener>());
                set(manager, "mReactContextLock", new Object());
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, such as a field name that is not found, is rethrown
                // unchecked from this first call.
                throw new IllegalStateException(e);
            }
            return manager;
        }

        @SuppressWarnings("unchecked")
        static Collection<ReactInstanceEventListener> listeners(ReactInstanceManager manager) {
            // Reads the ArrayList set above by field name. The result is live, which is why
            // reactContextInitialized copies it before iterating.
            return (Collection<ReactInstanceEventListener>) ReflectionHelpers.getField(manager, "mReactInstanceEventListeners");
        }

        private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
            // The lookup is on ReactInstanceManager itself, so only fields declared there, not in
            // a superclass, can be set.
            Field field = ReactInstanceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        }
    }

    /**
     * The JS app (its root view, run by the native runtime from the JS bundle) does not load, so
     * the activity gets no content view.
     */
    @Implements(ReactActivityDelegate.class)
    public static class ShadowReactActivityDelegate {
        /**
         * The body is empty, so the activity's create step ends without a root view or JS bundle.
         */
        @Implementation
        protected void loadApp(String appKey) {
        }
    }

    /**
     * Not the native runtime: androidx AppCompat (under ReactActivity) makes no window decor. It
     * would inflate its decor layouts, but the resource table holds the support library's appcompat
     * layouts of the same names, with the support library's classes (app/aapt-package.sh).
     */
    @Implements(className = "androidx.appcompat.app.AppCompatDelegateImpl")
    public static class ShadowAppCompatDelegateImpl {
        /**
         * The body is empty, so AppCompat inflates nothing and the activity's setup never reaches
         * the mismatched layouts.
         */
        @Implementation
        protected void ensureSubDecor() {
        }
    }
}
