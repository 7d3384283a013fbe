/*
 * Loads the current readings list once in onCreate and shows it for editing. On Send, saveValues
 * first writes the changed entries into the database, then sendValues posts every unsent reading
 * of the current account to the server's "values" method. The order matters: sendValues reads
 * unsent rows from the database, not from the list. Only after the server reports success are the
 * readings marked sent and the send count raised, and then the screen closes.
 */
package com.velrevex.linergo;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.velrevex.linergo.data.CounterValueDao;
import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.data.HelperFactory;
import com.velrevex.linergo.data.entities.CounterValue;
import com.velrevex.linergo.data.entities.MobileMeterValueDTO;
import com.velrevex.linergo.utils.CustomJsonHttpResponseHandler;
import com.velrevex.linergo.utils.DelayHandler;
import com.velrevex.linergo.utils.Utils;
import com.velrevex.linergo.view.CounterValueExpandableListAdapter;

import org.apache.http.Header;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Takes this month's readings of the selected counters and sends every unsent reading of the
 * current account to the readings server.
 */
public class SendCountersActivity extends BaseActivity {

    /**
     * Shared with the list adapter; saveValues reads counterValue from these same objects.
     */
    private List<CounterValue> values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_counters);

        values = application().dataProvider().getCurrentCountersValues();
        ExpandableListView list = (ExpandableListView) findViewById(R.id.countersList);
        list.setAdapter(new CounterValueExpandableListAdapter(this, values));

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An SQLException while saving skips sending altogether.
                try {
                    saveValues();
                    sendValues();
                } catch (SQLException e) {
                    ApplicationEx.debug(SendCountersActivity.this, e);
                }
            }
        });
    }

    /**
     * A typed value that is not 0 and differs from the counter's last reading becomes its reading
     * of this month: the one already stored this month is updated, otherwise a new one is made.
     */
    private void saveValues() throws SQLException {
        CounterValueDao dao = HelperFactory.getHelper().getCounterValueDAO();
        Date month = Utils.getFirstMonthDay(new Date());
        for (CounterValue value : values) {
            CounterValue last = dao.getLastCounterValue(value.getCounter());
            // last is the counter's latest stored reading of any month. For example, if it is 120,
            // an entry of 120, 0 or nothing is skipped, while 135 is written.
            if (value.counterValue == null || value.counterValue == 0
                    || (last != null && value.counterValue.equals(last.counterValue)))
                continue;
            // month is the first day of the current month, passed as the bound for finding this
            // month's stored reading.
            CounterValue reading = dao.getLastCounterValue(value.getCounter(), month);
            if (reading == null) {
                reading = CounterValue.create(value.getCounter());
                reading.counterType = value.getCounter().counterType;
            }
            reading.counterValue = value.counterValue;
            // Any change clears the sent flag, so the row goes out again even if an earlier value
            // from this month was already sent.
            reading.isSended = false;
            dao.createOrUpdate(reading);
        }
    }

    private void sendValues() throws SQLException {
        final DataProvider dataProvider = application().dataProvider();
        MobileMeterValueDTO dto = new MobileMeterValueDTO();
        dto.profileDTO = dataProvider.getCurrentProfile();
        // data holds the unsent readings as a JSON string nested inside the DTO, so the server
        // receives them as text within the outer JSON.
        dto.data = application().getGson().toJson(
                HelperFactory.getHelper().getCounterValueDAO().getUnsendedCounterValues(dto.profileDTO.account_value));

        postToServer("values", dto, new CustomJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Rows are marked only on success, so a failed send leaves them unsent for the
                    // next try.
                    HelperFactory.getHelper().getCounterValueDAO().updateAllSended();
                } catch (SQLException e) {
                    ApplicationEx.debug(SendCountersActivity.this, e);
                }
                // The counter MainActivity consults, through DelayHandler, before showing the rate
                // dialogs.
                DelayHandler.incrementSendsAmount(SendCountersActivity.this);
                Toast.makeText(SendCountersActivity.this, R.string.values_sent, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSession(this);
    }
}
