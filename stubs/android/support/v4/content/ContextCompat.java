// Stand-in for the Android support library's ContextCompat: direct framework calls (minSdk 26).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
