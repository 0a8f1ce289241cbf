// Stand-in for the Android support library's AlertDialog: only its Builder, which is the framework's.
package android.support.v7.app;

import android.content.Context;

public final class AlertDialog {

    /**
     * create() here yields the framework's AlertDialog, not the library's appcompat AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
