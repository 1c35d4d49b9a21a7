package com.brametix.mastermuraibatuaudiotrack;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the screens: Android starts a screen from its launcher entry, and the
 * device gives its media player what a data source holds. Used by the launcher and the tests.
 */
public final class ScreenHost {
    /** Length in ms the "device" reports for every data source. */
    public static final int TRACK_MILLIS = 30000;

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
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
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
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
