/*
 * Shows the current profile's account, fetches its account state (balance and amount due) from a
 * REST service, and lets the user pay an edited amount by posting that state back and opening the
 * redirect URL the server returns. onCreate wires the buttons, fills the account label and starts
 * the first fetch; a successful fetch stores saldoDTO and fills the amount and balance fields. The
 * pay button runs postData, which validates the amount field, writes it into saldoDTO and posts
 * the whole object as JSON. Because postData needs saldoDTO, the fetch handlers enable the pay
 * button on success and disable it on failure.
 */
package com.velrevex.linergo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velrevex.linergo.data.entities.ProfileDTO;
import com.velrevex.linergo.data.entities.RedirectUrlDto;
import com.velrevex.linergo.data.entities.SaldoDTO;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class UCSPaymentActivity extends BaseActivity {

    /**
     * Last account state parsed from the fetch; null until a fetch succeeds, and replaced by every
     * later successful fetch. postData overwrites its toPay before sending it.
     */
    private SaldoDTO saldoDTO;
    private ImageButton refreshBalanceButton;
    /**
     * Its code and account_value identify the account in both requests and are shown in the
     * account label.
     */
    private ProfileDTO currentProfile;

    private Button payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ucs_payment);

        payButton = (Button)findViewById(R.id.pay_button);
        refreshBalanceButton = (ImageButton)findViewById(R.id.refresh_button);

        // Read before the calls below because the listeners, the label and the fetch all use it.
        currentProfile = application().dataProvider().getCurrentProfile();

        setButtonListeners();

        setTexts();

        getSaldo();
    }

    private void setTexts() {
        TextView accountText = (TextView)findViewById(R.id.account);
        accountText.setText(currentProfile.account_value);
    }

    private void setButtonListeners() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postData();
            }
        });

        refreshBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSaldo();
            }
        });
    }

    private void getSaldo() {
        // When offline no request is made; the activity navigates up to its parent instead of
        // showing empty fields.
        if(!application().dataProvider().isOnline()){
            Toast.makeText(this, R.string.pop_err_not_online, Toast.LENGTH_LONG).show();
            NavUtils.navigateUpFromSameTask(this);
        } else {
            changeProgressBarVisibility(View.VISIBLE);

            RequestParams params = new RequestParams();
            // For a GET these parameters are sent in the query string.
            params.put("organizationCode", currentProfile.code);
            params.put("accountNumber", currentProfile.account_value);
            Log.d("Get saldo", currentProfile.code+" "+currentProfile.account_value);

            Toast.makeText(this, R.string.pop_inf_receiving_account_data, Toast.LENGTH_SHORT).show();

            client.get("https://rest.payments.example:9595/rest/getAndroidAccountState",
                    params, new JsonHttpResponseHandler(){
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            changeProgressBarVisibility(View.GONE);
                            payButton.setEnabled(false);
                            Toast.makeText(UCSPaymentActivity.this, R.string.pop_err_cant_reach_server, Toast.LENGTH_LONG).show();
                            refreshBalanceButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);

                            payButton.setEnabled(false);

                            changeProgressBarVisibility(View.GONE);
                            Toast.makeText(UCSPaymentActivity.this, responseString, Toast.LENGTH_LONG).show();
                            refreshBalanceButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                            Log.d("UCS PAYMENT SALDO: ", json.toString());
                            payButton.setEnabled(true);
                            saldoDTO = application().getGson().fromJson(json.toString(), SaldoDTO.class);

                            // A missing or zero due amount only triggers a warning: pay stays
                            // enabled and the fields are still filled. compareTo ignores scale, so
                            // 0.00 counts as zero here.
                            if(saldoDTO.getToPay() == null || saldoDTO.getToPay().compareTo(BigDecimal.ZERO) == 0) {
                                Toast.makeText(UCSPaymentActivity.this, R.string.pop_err_cant_get_saldo, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(UCSPaymentActivity.this, R.string.pop_inf_data_received, Toast.LENGTH_SHORT).show();
                            }
                            // The refresh button is only needed after a failure, so it is hidden
                            // again once a fetch succeeds.
                            refreshBalanceButton.setVisibility(View.GONE);
                            changeProgressBarVisibility(View.GONE);
                            setSaldoInfo();
                        }
                    });
        }
    }

    private void changeProgressBarVisibility(int visibility){
        RelativeLayout progressBarLayout = (RelativeLayout) findViewById(R.id.loadingPanel);
        // If the layout has no loading panel, the visibility change is skipped.
        if(progressBarLayout != null)
            progressBarLayout.setVisibility(visibility);
    }

    private void postData() {
        // Nothing is sent if validation fails; checkToPayValue has already shown the reason.
        if(checkToPayValue()){
            // Copies the typed amount into saldoDTO so the posted JSON carries it, while the other
            // fields go back as the server sent them.
            updateSaldoToPayValue();
            changeProgressBarVisibility(View.VISIBLE);

            StringEntity entity = null;
            try {
                entity = new StringEntity(application().getGson().toJson(saldoDTO, SaldoDTO.class), "UTF-8");
                entity.setContentType("application/json");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The organization code goes in the query string and the account state goes in the
            // JSON body.
            client.post(getBaseContext(), "https://rest.payments.example:9595/rest/postDataAndroid?organizationCode="+currentProfile.code, entity, "application/json",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            changeProgressBarVisibility(View.GONE);
                            Toast.makeText(UCSPaymentActivity.this, responseString, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            Toast.makeText(UCSPaymentActivity.this, R.string.pop_err_cant_reach_ucs, Toast.LENGTH_LONG).show();

                            changeProgressBarVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            Toast.makeText(UCSPaymentActivity.this, R.string.pop_err_cant_reach_ucs, Toast.LENGTH_LONG).show();

                            changeProgressBarVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                            Log.d("UCS PAYMENT POST: ", json.toString());
                            changeProgressBarVisibility(View.GONE);

                            RedirectUrlDto result = application().getGson().fromJson(json.toString(), RedirectUrlDto.class);
                            // ACTION_VIEW hands the redirect URL to whatever app the system picks,
                            // such as a browser, to finish the payment.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getRedirect_url()));
                            startActivity(intent);
                        }
                    });
        }
    }

    private boolean checkToPayValue() {
        TextView amountText = (TextView)findViewById(R.id.amount);

        // Accepts digits with an optional dot or comma and one or two decimals. For example,
        // "150", "150,5" and "150.05" pass, while "150.505", ".5" and "-5" fail.
        if(!amountText.getText().toString().matches("^\\d+((\\.|,)\\d{1,2})?$"))
            Toast.makeText(this,R.string.pop_err_incorrect_data, Toast.LENGTH_LONG).show();
        else {
            // BigDecimal parses only a dot separator, so a comma is turned into a dot first
            // ("150,5" becomes 150.5).
            BigDecimal value = new BigDecimal(amountText.getText().toString().replace(',', '.'));
            // Rejects amounts that are not above zero; for example, "0,00" passes the pattern but
            // is stopped here.
            if(value.compareTo(BigDecimal.ZERO)==-1 || value.compareTo(BigDecimal.ZERO)==0) {
                Toast.makeText(this, R.string.pop_err_payment_should_be_positive, Toast.LENGTH_LONG).show();
            } else {
                return true;
            }
        }
        // Reached after either error toast, so postData sends nothing.
        return false;
    }

    private void updateSaldoToPayValue() {
        EditText amountText = (EditText) findViewById(R.id.amount);
        // Parses without its own check, so it relies on postData calling checkToPayValue first.
        saldoDTO.setToPay(new BigDecimal(amountText.getText().toString().replace(',','.')));
    }

    private void setSaldoInfo() {
        TextView amountText = (TextView)findViewById(R.id.amount);
        TextView balanceText = (TextView)findViewById(R.id.balanceValue);

        // The amount is filled only for a positive due amount; otherwise the user's text is left
        // alone. With the default locale, "%.2f" may print a comma (1234.5 becomes "1234,50"), and
        // the amount pattern also accepts that form.
        if(saldoDTO.getToPay() != null && saldoDTO.getToPay().compareTo(BigDecimal.ZERO) == 1)
                amountText.setText(String.format(Locale.getDefault(), "%.2f", saldoDTO.getToPay()));

        // Shows the balance with the ruble sign, or the no-data text when the server gave no
        // balance.
        if(saldoDTO.getBalance() != null)
            balanceText.setText(String.format(Locale.getDefault(), "%.2f \u20BD", saldoDTO.getBalance()));
        else
            balanceText.setText(R.string.no_data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts the session on each start; onStop stops it again, keeping the two calls paired.
        startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopSession(this);
    }
}
