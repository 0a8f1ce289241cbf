package com.mivorio.dev546104.app960205;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Runs an audio screen as the app does under Robolectric: opened from the root screen's list, bound
 * to a live AudioService and AudioCacheService, with every service intent the app starts handed to
 * its service (IntentServices run their work at once), and the main looper idled in between.
 */
final class AudioScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private int startId;

    AudioScreenHarness() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source plays for 3 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    /**
     * Taps the screen's entry on the root screen and starts the activity that the tap asks for.
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        shadowOf(root.getListView()).performItemClick(Arrays.asList(Activity000.SCREENS).indexOf(screen));
        Intent intent = shadowOf(root).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    AudioService audioService() {
        return audio.get();
    }

    /**
     * Runs what is due on the main looper and the services started meanwhile, until nothing is left.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.get().onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists bindService intents as started too; the screens bind it without an action.
            if (intent.getAction() != null) {
                cache.get().onStartCommand(intent, 0, ++startId);
            }
        } else {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("cannot run " + name, e);
            }
        }
    }

    void close() {
        audio.destroy();
        cache.destroy();
    }
}
