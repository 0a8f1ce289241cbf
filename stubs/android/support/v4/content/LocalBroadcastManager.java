// Stand-in for the Android support library's LocalBroadcastManager: in-process broadcasts,
// matched like system broadcasts and delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean unregistered;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // Keyed on the application context: a new application (as between tests) gets a new manager.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            // Unlike this stub, the library's getInstance creates its manager once and keeps it
            // for the life of the process. This stub instead swaps in a new, empty manager
            // whenever the application context changes, and that drops every earlier registration.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.unregistered = true;
                    registrations.remove(i);
                }
            }
        }
    }

    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG);
                if (match >= 0) {
                    matched.add(registration);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        // A copy, so that a sender reusing its Intent cannot change what the receivers see.
        Intent delivered = new Intent(intent);
        // Unlike this stub, the library passes its receivers the same Intent object that was sent.
        // Only this stub delivers a copy made at send time.
        mainHandler.post(() -> {
            for (Registration registration : matched) {
                // Receivers unregistered after the send must not get the broadcast.
                if (!registration.unregistered) {
                    registration.receiver.onReceive(appContext, delivered);
                }
            }
        });
        return true;
    }
}
