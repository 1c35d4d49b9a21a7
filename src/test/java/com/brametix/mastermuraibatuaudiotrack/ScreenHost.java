package com.brametix.mastermuraibatuaudiotrack;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the screens: Android starts a screen from its launcher entry, and the
 * device gives its media player what a data source holds. Used by the launcher and the tests.
 */
public final class ScreenHost {
    /** Length in ms the "device" reports for every data source. */
    public static final int TRACK_MILLIS = 30000;

    /** Every service intent that runServices has run, in order. */
    public static final List<Intent> started = new ArrayList<>();
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application application;
    /** The controller of the screen start made last, which can turn (recreate) it. */
    public static ActivityController<? extends Activity> controller;

    private ScreenHost() {
    }

    /** The device's part for media: every data source plays, TRACK_MILLIS long, prepared at once. */
    public static void prepareMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Starts a screen as Android does from its launcher entry and lets the main looper run. */
    public static <T extends Activity> T start(Class<T> screen) {
        prepareMedia();
        ActivityController<T> launched = Robolectric.buildActivity(screen).setup();
        controller = launched;
        idle();
        return launched.get();
    }

    /**
     * Starts a screen as Android does with the app's services running: AudioService and
     * AudioCacheService are bound for real, and each service the app starts is run (see runServices).
     */
    public static <T extends Activity> T launch(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            // A new app (each test has one): its services and local broadcasts start afresh.
            application = app;
            services.clear();
            started.clear();
            resetBroadcasts();
        }
        // AudioService binds the cache; every other bind (the screens') reaches AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        T activity = start(screen);
        runServices();
        return activity;
    }

    /**
     * Android's local broadcasts are per process, and each test is a new app: the support
     * library's one instance would keep earlier tests' receivers, so a test starts it afresh.
     */
    public static void resetBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The one running instance of a service class, created on first use as Android does. */
    public static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Runs each service the app has started, in order, until none is left: an IntentService does
     * its work at once, any other service gets onStartCommand. Each intent is kept in started.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (intent.getAction() == null && !(service instanceof IntentService)) {
                    continue; // a bind, which Robolectric lists among the started services
                }
                started.add(intent);
                if (service instanceof IntentService) {
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, started.size());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(intent.toString(), e);
            } finally {
                idle();
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: each visible text view's text, in layout order, one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
                out.append(id).append(text).append('\n');
            }
        }
        if (view instanceof RecyclerView) {
            // Lays the list out tall enough that every row shows.
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getWidth(), view.getMeasuredHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
