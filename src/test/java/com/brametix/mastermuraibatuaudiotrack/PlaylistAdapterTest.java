/*
 * Binds a two-track playlist to PlaylistAdapter in a RecyclerView laid out at 480x800, checks each
 * row's title, description and state text, and checks that a tap and a long press reach the two
 * listeners with the row's position.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTracksAndStateAndPassTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(activity);
        // The second track has an empty title, and its row shows the file "b.mp3" in the title
        // view.
        Playlist playlist = builder.expand(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", ""},
                new String[]{"first", "second"}, new String[]{"asset", "url"}).build();
        // Track 1 is current and Paused, so only its row shows a state.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio220207));
        activity.setContentView(list);
        // Explicit measure and layout make the RecyclerView create its rows without a drawing
        // pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        assertEquals("b.mp3 second Paused", text(row, R.id.row_title) + " " + text(row, R.id.row_description)
                + " " + text(row, R.id.row_state));
        // A row that is not current leaves its state text empty.
        assertEquals("", text(list.getChildAt(0), R.id.row_state));
        row.performClick();
        list.getChildAt(0).performLongClick();
        // The listeners are called in event order: the tap on row 1, then the long press on row 0.
        assertEquals("[click 1, menu 0]", calls.toString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
