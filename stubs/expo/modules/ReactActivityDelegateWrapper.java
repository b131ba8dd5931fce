// Stand-in for expo-modules-core's ReactActivityDelegateWrapper: forwards to the wrapped delegate.
package expo.modules;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
    private final ReactActivityDelegate delegate;

    /**
     * The architecture flag is ignored and no expo module lifecycle listeners run, unlike
     * expo-modules-core's wrapper, which notifies them.
     */
    public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled,
                                        ReactActivityDelegate delegate) {
        super(activity, delegate.getMainComponentName());
        this.delegate = delegate;
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return delegate.getReactInstanceManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        delegate.onResume();
    }

    @Override
    public void onPause() {
        delegate.onPause();
    }

    @Override
    public void onDestroy() {
        delegate.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        return delegate.onBackPressed();
    }
}
