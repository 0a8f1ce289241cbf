// Stand-in for the Android support library's FragmentActivity: only the custom
// non-configuration-instance hook, on top of the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the custom object bare; the library wraps it together with fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
