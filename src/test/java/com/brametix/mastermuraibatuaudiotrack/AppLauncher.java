package com.brametix.mastermuraibatuaudiotrack;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app: Robolectric is the host that Android's launcher is on a device. Starts the
 * named screen (e.g. Audio220207) from its launcher entry and prints what it shows.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=com.brametix.mastermuraibatuaudiotrack.AppLauncher -Dexec.args=Audio220207
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final String SCREEN = "launcher.screen";

    public static void main(String[] args) {
        System.setProperty(SCREEN, args.length > 0 ? args[0] : "Audio220207");
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startScreen() {
        String name = System.getProperty(SCREEN);
        Class<? extends Activity> screen;
        try {
            screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        } catch (ClassNotFoundException e) {
            System.out.println(name + " is not a screen in the build.");
            return;
        }
        Activity activity = ScreenHost.launch(screen);
        System.out.println(ScreenHost.describe(activity));
    }
}
