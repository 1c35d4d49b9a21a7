package com.brametix.mastermuraibatuaudiotrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the screen's content, its toolbar and its Up arrow, and hands the
 * toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds a screen's parent among the classes it names. */
    public static class ActivityHelper {
        /**
         * Whether one of the activity's parent classes is an activity of this app. flavour names
         * the navigation style; the toolbar's Up arrow is the only one here.
         */
        public boolean isReachable(Activity activity, String flavour) {
            return parentIntent(activity) != null;
        }

        static Intent parentIntent(Activity activity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);

                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's background and text colours, -1 each when the toolbar has no theme. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Runs once, after the screen has started; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** The screen's views exist by now: hand it the toolbar theme's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                Context themed = ThemeUtils.createThemedContext(this, themeRes);
                onToolbarSwatchReady(ThemeUtils.getAttrColor(themed, R.attr.colorPrimary),
                    ThemeUtils.getTextColor(themed));
            } else {
                onToolbarSwatchReady(-1, -1);
            }
        }
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Called with the screen's menu already inflated; the base adds no items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The Up arrow goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = item.getItemId() == android.R.id.home ? ActivityHelper.parentIntent(this) : null;

        if (parent != null) {
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
