/*
 * Packs the typed review and the current profile into a MobileMeterValueDTO and posts it to the
 * server's "review" method; when the server answers with success, it shows a toast and closes.
 */
package com.velrevex.linergo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velrevex.linergo.data.entities.MobileMeterValueDTO;
import com.velrevex.linergo.utils.CustomJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Sends the user's review to the readings server.
 */
public class LeaveReviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_review);

        final EditText reviewText = (EditText) findViewById(R.id.reviewText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The review reuses the readings DTO: its data field carries the raw text instead
                // of JSON of readings.
                MobileMeterValueDTO dto = new MobileMeterValueDTO();
                dto.data = reviewText.getText().toString();
                dto.profileDTO = application().dataProvider().getCurrentProfile();
                // Only onSuccess is overridden, so on any failure the screen stays open with the
                // text still in the field.
                postToServer("review", dto, new CustomJsonHttpResponseHandler(LeaveReviewActivity.this) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Toast.makeText(LeaveReviewActivity.this, R.string.review_sent, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        });
    }
}
