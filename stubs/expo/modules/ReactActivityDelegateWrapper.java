// Stand-in for Expo's activity delegate wrapper (expo.modules.ReactActivityDelegateWrapper, npm
// package expo; no Maven registry serves it). It adds nothing of its own: every call that
// ReactActivity makes on its delegate goes to the wrapped delegate, the protected ones by
// reflection.
package expo.modules;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.PermissionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {

    private final ReactActivityDelegate delegate;

    /**
     * This stub ignores isNewArchitectureEnabled, while Expo's wrapper takes it into account.
     */
    public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
        super(activity, delegate.getMainComponentName());
        this.delegate = delegate;
    }

    @Override
    public String getMainComponentName() {
        return delegate.getMainComponentName();
    }

    @Override
    protected ReactNativeHost getReactNativeHost() {
        return (ReactNativeHost) callProtected("getReactNativeHost", new Class<?>[0]);
    }

    @Override
    public ReactHost getReactHost() {
        return delegate.getReactHost();
    }

    @Override
    protected ReactDelegate getReactDelegate() {
        return (ReactDelegate) callProtected("getReactDelegate", new Class<?>[0]);
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return delegate.getReactInstanceManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This stub only forwards the call. Expo's wrapper also calls the lifecycle listeners of
        // the installed Expo modules here, and does the same in onResume, onPause and onDestroy.
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void loadApp(String appKey) {
        callProtected("loadApp", new Class<?>[]{String.class}, appKey);
    }

    @Override
    public void onUserLeaveHint() {
        delegate.onUserLeaveHint();
    }

    @Override
    public void onPause() {
        delegate.onPause();
    }

    @Override
    public void onResume() {
        delegate.onResume();
    }

    @Override
    public void onDestroy() {
        delegate.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return delegate.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return delegate.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return delegate.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return delegate.onBackPressed();
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return delegate.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        delegate.requestPermissions(permissions, requestCode, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private Object callProtected(String name, Class<?>[] types, Object... args) {
        try {
            Method method = ReactActivityDelegate.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
