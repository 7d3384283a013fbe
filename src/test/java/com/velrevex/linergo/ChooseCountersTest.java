/*
 * Exercises the counter chooser. The test registers with code 12, opens the settings screen from
 * message 1 and takes the chooser hosted there as the local activity activity2. Tiles are driven
 * through views built by the grid's adapter, and each effect is checked in the database through
 * the counter DAO rather than on screen. The test covers selecting with a required number,
 * unselecting, editing by long press, adding through the trailing other tile, and recycling a
 * tile's view.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ToggleButton;

import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.data.HelperFactory;
import com.velrevex.linergo.data.entities.Counter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseCountersTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    @Test
    public void tilesSelectEditAndAddCountersOfTheCurrentAccount() throws Exception {
        MainActivity_ main = TestSupport.registeredMain("12", "21");
        DataProvider data = main.application().dataProvider();
        // Must come after registering and before settings is opened, because settings hosts its
        // pages as local activities.
        TestSupport.allowLocalActivities();
        SettingsActivity settings = TestSupport.open(main, 1, SettingsActivity.class);
        ChooseCountersActivity choose = (ChooseCountersActivity) settings.getLocalActivityManager().getActivity("activity2");
        GridView grid = (GridView) choose.findViewById(R.id.countersGrid);
        ListAdapter tiles = grid.getAdapter();
        // Fourteen counters, plus one trailing other tile that adds another counter.
        assertEquals(15, tiles.getCount());
        assertTrue(((Counter) tiles.getItem(14)).isOther());

        // Organization 12 wants counter numbers: selecting asks for one.
        Counter first = (Counter) tiles.getItem(0);
        // Under organization 12, selecting opens a dialog whose second field is the counter
        // number, and the selection is stored only after the positive button.
        tiles.getView(0, null, grid).findViewById(R.id.imagepart).performClick();
        TestSupport.dialogFields().get(1).setText("111");
        TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
        Counter stored = HelperFactory.getHelper().getCounterDAO().queryForId(first.clientIdentity);
        assertTrue(stored.isSelected);
        assertEquals("111", stored.counterNumber);

        // A second click on the same tile unselects it without any dialog.
        tiles.getView(0, null, grid).findViewById(R.id.imagepart).performClick();
        assertFalse(HelperFactory.getHelper().getCounterDAO().queryForId(first.clientIdentity).isSelected);

        Counter second = (Counter) tiles.getItem(1);
        // A long press opens a dialog that edits both the place and the number.
        tiles.getView(1, null, grid).findViewById(R.id.imagepart).performLongClick();
        TestSupport.dialogFields().get(0).setText("дача");
        TestSupport.dialogFields().get(1).setText("222");
        TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
        stored = HelperFactory.getHelper().getCounterDAO().queryForId(second.clientIdentity);
        assertEquals("дача", stored.userPlace);
        assertEquals("222", stored.counterNumber);

        // Tapping the trailing tile creates a new counter: the count grows to 16, and the other
        // tile moves to the end.
        tiles.getView(14, null, grid).findViewById(R.id.imagepart).performClick();
        TestSupport.dialogFields().get(0).setText("гараж");
        TestSupport.dialogFields().get(1).setText("333");
        TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(16, tiles.getCount());
        assertTrue(((Counter) tiles.getItem(15)).isOther());

        // Two counters are selected, the edited second one and the new one, since the first was
        // unselected. Their order is not fixed, so the new counter is picked out by its place.
        List<Counter> selected = data.getSelectedCounters();
        assertEquals(2, selected.size());
        Counter added = selected.get(1).userPlace.equals("гараж") ? selected.get(1) : selected.get(0);
        assertEquals("гараж", added.userPlace);
        assertEquals("333", added.counterNumber);
        // A new counter takes the account of the current profile.
        assertEquals("21", added.account_value);

        // A recycled tile shows its new counter unselected and leaves its old counter selected.
        View tile = tiles.getView(2, tiles.getView(1, null, grid), grid);
        assertFalse(((ToggleButton) tile.findViewById(R.id.imagepart)).isChecked());
        assertTrue(HelperFactory.getHelper().getCounterDAO().queryForId(second.clientIdentity).isSelected);
    }
}
