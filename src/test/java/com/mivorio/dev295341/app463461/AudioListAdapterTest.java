/*
 * Drives AudioListAdapter inside a small activity that lays out audio_main and fills its recycler
 * from the Radio94269 resource arrays. The activity is both the play listener and the menu
 * listener, and it records each callback in one shared list, so the test can check the order of
 * events. A tap records a play. A long press opens the context menu dialog. Choosing an entry
 * records that entry's group id and item id.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    /** A screen as the radio screens set up their list: audio_main's recycler with the adapter. */
    public static class ListActivity extends Activity
            implements AudioListAdapter.OnTrackPlayListener, AudioListAdapter.OnTrackMenuListener {
        /**
         * Holds callbacks in the order they arrive. The test reads index 0 for the tap and index 1
         * for the menu choice.
         */
        final List<String> calls = new ArrayList<>();
        Playlist playlist;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.audio_main);
            // Uses the same four resource arrays as the radio screen, so the row count and the
            // downloadable track at row 3 match that screen's list.
            playlist = new Playlist.PlaylistBuilder(this).fromResources(this, R.array.Radio94269_track_files,
                    R.array.Radio94269_track_titles, R.array.Radio94269_track_descriptions,
                    R.array.Radio94269_track_types).build();
            ((RecyclerView) findViewById(R.id.recycler)).setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94269));
        }

        @Override
        public void onTrackPlay(int position) {
            calls.add("play " + position);
        }

        @Override
        public void onCreateTrackMenu(ContextMenu menu, int position) {
            // Adds one entry per row, with the row position as its item id. Row 0's menu holds
            // only this entry, while row 3's menu holds ten.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Records the group id as well as the item id, so the adapter's own entries can be
            // told apart from the group 6 entry added above.
            calls.add("group " + item.getGroupId() + " item " + item.getItemId());
            return true;
        }
    }

    @Test
    public void listShowsOneRowPerTrackTapPlaysAndDownloadableRowsOfferCacheActions() {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        // Takes the recycler's first child as the parent of all row views, and expects one child
        // per track.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(activity.playlist.size(), rows.getChildCount());
        // Row 3 is chosen because its track is downloadable, which gives its long-press menu
        // entries beyond the listener's single one.
        int download = 3;
        assertTrue(activity.playlist.getItem(download).isDownloadable());
        View row = rows.getChildAt(download);
        assertEquals(activity.playlist.getItem(download).title,
                ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        assertEquals("play 3", activity.calls.get(0));

        row.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(10, menu.getAdapter().getCount());
        // Position 9 is the last of the ten entries. It reports group 19 and item 3 (the row's
        // position), not the listener's group 6.
        menu.performItemClick(null, 9, 0);
        assertEquals("group 19 item 3", activity.calls.get(1));

        // Row 0's long press offers only the listener's own entry.
        rows.getChildAt(0).performLongClick();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }
}
