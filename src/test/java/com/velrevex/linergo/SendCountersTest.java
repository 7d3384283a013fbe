/*
 * Tests sending meter readings after registering with code 1001. selectTwo marks the first two
 * counters as selected in the database. send opens the send screen from message 0, types one value
 * into each child row of its expandable list and taps send. A successful send must store the
 * values, leave nothing unsent, reach StubServers under the reading's client identity and count
 * one send for the rate prompt, and a second send updates that reading instead of adding one. A
 * send the server refuses keeps the screen open and the value unsent.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.velrevex.linergo.data.CounterValueDao;
import com.velrevex.linergo.data.HelperFactory;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.Setting;
import com.velrevex.linergo.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendCountersTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    private static List<Counter> selectTwo(MainActivity_ main) throws Exception {
        // Selection is written straight through the DAO, so the send screen built afterwards lists
        // only these two counters.
        List<Counter> counters = main.application().dataProvider().getCounters();
        for (Counter counter : counters.subList(0, 2)) {
            counter.isSelected = true;
            HelperFactory.getHelper().getCounterDAO().update(counter);
        }
        return counters.subList(0, 2);
    }

    /** Types the values into the send screen's rows in order and taps send. */
    private static SendCountersActivity send(MainActivity_ main, String... values) throws Exception {
        SendCountersActivity screen = TestSupport.open(main, 0, SendCountersActivity.class);
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.countersList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int typed = 0;
        // Values are used in group order, then child order. Fewer values than rows throws
        // ArrayIndexOutOfBoundsException, so two selected counters need exactly two values.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                ((EditText) adapter.getChildView(g, c, false, null, (ViewGroup) list)
                        .findViewById(R.id.editTextCounterValue)).setText(values[typed++]);
        screen.findViewById(R.id.sendButton).performClick();
        return screen;
    }

    @Test
    public void sentReadingsReachTheServerAndASecondSendUpdatesThem() throws Exception {
        MainActivity_ main = TestSupport.registeredMain("1001", "7");
        List<Counter> counters = selectTwo(main);
        CounterValueDao dao = HelperFactory.getHelper().getCounterValueDAO();

        final SendCountersActivity first = send(main, "120.5", "33");
        // The screen finishes only once the server has accepted the readings.
        TestSupport.idleUntil(first::isFinishing);
        assertEquals(120.5, dao.getLastCounterValue(counters.get(0)).counterValue, 0);
        assertEquals(33, dao.getLastCounterValue(counters.get(1)).counterValue, 0);
        // After a successful send nothing is left unsent for account 7.
        assertTrue(dao.getUnsendedCounterValues("7").isEmpty());
        String id = dao.getLastCounterValue(counters.get(0)).clientIdentity;
        // readings is keyed by the reading's clientIdentity, and each entry holds the fields the
        // server received as JSON.
        assertEquals(120.5, StubServers.readings.get(id).get("counterValue").getAsDouble(), 0);
        assertEquals("7", StubServers.readings.get(id).get("account").getAsString());
        assertEquals(1, main.getSharedPreferences("AppFeedbackPref", Context.MODE_PRIVATE).getInt("SendsAmount", 0));

        final SendCountersActivity second = send(main, "125", "33");
        TestSupport.idleUntil(second::isFinishing);
        // Still two stored values, not four: the second send reuses the first reading's identity,
        // so on the server 125 replaces 120.5.
        assertEquals(2, dao.countOf());
        assertEquals(id, dao.getLastCounterValue(counters.get(0)).clientIdentity);
        assertEquals(125, StubServers.readings.get(id).get("counterValue").getAsDouble(), 0);
    }

    @Test
    public void aRefusedSendStaysUnsent() throws Exception {
        MainActivity_ main = TestSupport.registeredMain("1001", "7");
        selectTwo(main);
        Setting password = HelperFactory.getHelper().getSettingDAO().getValue(Setting.PASSWORD);
        // Replacing the stored password makes the server refuse the send with 401.
        password.value = "00000000";
        HelperFactory.getHelper().getSettingDAO().update(password);

        SendCountersActivity screen = send(main, "10", "0");
        // The wait is keyed to the logged 401, so the checks below run only after the refusal has
        // arrived.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.startsWith("Network") && log.msg.contains("Code=401")));
        assertFalse(screen.isFinishing());
        assertEquals(1, HelperFactory.getHelper().getCounterValueDAO().getUnsendedCounterValues("7").size());
        // A refused send is not counted toward the rate prompt.
        assertEquals(0, main.getSharedPreferences("AppFeedbackPref", Context.MODE_PRIVATE).getInt("SendsAmount", 0));
    }
}
