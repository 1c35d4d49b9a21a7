/*
 * Checks that AspectRatioImageView derives one side from the other by its fitMode attribute, and
 * that audio_main, once its music_controls stub is inflated, and audio_track_info hold the views
 * the screens look up.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView measured(String mode, int widthSpec, int heightSpec) {
        // fitMode is given by its enum name, e.g. "heightFromWidth".
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 drawable, so the width is twice the height.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsAttributes() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Width 300 gives height 300 * 100 / 200 = 150; height 300 gives width 300 * 200 / 100 =
        // 600.
        AspectRatioImageView byWidth = measured("heightFromWidth", exactly300, unspecified);
        assertEquals(150, byWidth.getMeasuredHeight());
        AspectRatioImageView byHeight = measured("widthFromHeight", unspecified, exactly300);
        assertEquals(600, byHeight.getMeasuredWidth());
    }

    @Test
    public void mainLayoutInflatesWithItsPlayerBar() {
        activity.setContentView(R.layout.audio_main);
        ViewStub stub = activity.findViewById(R.id.music_controls);
        // The player bar views exist only after the stub is inflated.
        stub.inflate();
        assertTrue(activity.findViewById(R.id.recycler) instanceof RecyclerView);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.seekbar, R.id.time_current,
                R.id.time_total, R.id.track_title, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.contentAdLayout}) {
            // The resource entry name is the failure message, so a missing view is named.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        // Inflated with a parent for its layout parameters but not attached to it.
        View info = activity.getLayoutInflater().inflate(R.layout.audio_track_info, new FrameLayout(activity), false);
        assertNotNull(info.findViewById(R.id.shoutcast_text));
    }
}
