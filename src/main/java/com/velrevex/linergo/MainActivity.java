/*
 * Main screen, built by AndroidAnnotations as the MainActivity_ subclass. init runs after the
 * views are bound and, until the provider reports setup, opens a registration dialog that can't be
 * dismissed. register posts a ProfileDTO under a login and password that are reused from settings
 * or newly made. Only on success does it store them with the organization and profile, and then
 * refresh fills the counters list and the message list. Each message's button opens readings
 * sending, counter settings, the accounts dialog or, when the organization allows it, a payment
 * flow chosen by payment_service.
 */
package com.velrevex.linergo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velrevex.linergo.alba.PaymentActivity;
import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.data.HelperFactory;
import com.velrevex.linergo.data.entities.BalanceMobile;
import com.velrevex.linergo.data.entities.OrganizationDTO;
import com.velrevex.linergo.data.entities.ProfileDTO;
import com.velrevex.linergo.data.entities.Setting;
import com.velrevex.linergo.utils.CustomJsonHttpResponseHandler;
import com.velrevex.linergo.utils.DelayHandler;
import com.velrevex.linergo.utils.LoginCatcher;
import com.velrevex.linergo.utils.RateDialog;
import com.velrevex.linergo.utils.StringUtils;
import com.velrevex.linergo.view.AccountsAdapter;
import com.velrevex.linergo.view.CounterHistoryAdapter;
import com.velrevex.linergo.view.UserMessage;
import com.velrevex.linergo.view.UserMessageAction;
import com.velrevex.linergo.view.UserMessageAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The start: registers a new user, then lists the selected counters with their last readings and
 * the messages whose buttons open the other screens.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    /**
     * Bound by field name from activity_main by the generated subclass; these fields are null
     * until init runs.
     */
    @ViewById
    ListView messagesList;
    @ViewById
    ListView countersList;
    @ViewById
    RelativeLayout rateLayout;

    private DataProvider dataProvider;

    @AfterViews
    void init() {
        dataProvider = application().dataProvider();
        DelayHandler.updateValues(this);
        // On a fresh install, this opens the dialog with isAnotherAccount false, so it has no
        // Cancel button and can't be cancelled.
        if (!dataProvider.alreadySetup())
            showRegistrationDialog(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds both lists on every return to this screen, so readings saved in
        // SendCountersActivity show at once.
        refresh();
    }

    private void refresh() {
        // getUserMessages dereferences the current profile and the organization, which exist only
        // after registration, so nothing is drawn before setup.
        if (!dataProvider.alreadySetup())
            return;
        countersList.setAdapter(new CounterHistoryAdapter(this, dataProvider.getSelectedCounters()));
        messagesList.setAdapter(new UserMessageAdapter(this, getUserMessages()));
        // DelayHandler decides whether the rate dialogs show; SendCountersActivity raises its send
        // count after each successful send.
        if (DelayHandler.isShouldShowDialog(this))
            RateDialog.showDialogs(this, rateLayout);
    }

    /**
     * The order is fixed: the accounts message must stay at position 2, which AccountsTest reads
     * by index.
     */
    private List<UserMessage> getUserMessages() {
        List<UserMessage> messages = new ArrayList<UserMessage>();
        messages.add(new UserMessage(getString(R.string.msg_send), getString(R.string.msg_send_descr), new UserMessageAction() {
            public void runUserMessageAction(UserMessage userMessage) {
                startActivity(new Intent(MainActivity.this, SendCountersActivity.class));
            }
        }));
        messages.add(new UserMessage(getString(R.string.msg_counters), getString(R.string.msg_counters_descr), new UserMessageAction() {
            public void runUserMessageAction(UserMessage userMessage) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        }));
        // Its description embeds the current account number, so after switching accounts the list
        // must be rebuilt; the accounts dialog's dismiss listener calls refresh for that.
        messages.add(new UserMessage(getString(R.string.accounts),
                getString(R.string.msg_accounts_descr, dataProvider.getCurrentProfile().account_value), new UserMessageAction() {
            public void runUserMessageAction(UserMessage userMessage) {
                showAccountsDialog();
            }
        }));
        final OrganizationDTO organization = dataProvider.getOrganization();
        // The payment message is added only when the organization allows mobile payment; a
        // payment_service that is neither "ucs" nor "alba" makes its button do nothing.
        if (organization.mobile_payment)
            messages.add(new UserMessage(getString(R.string.msg_payment), getString(R.string.msg_payment_descr), new UserMessageAction() {
                public void runUserMessageAction(UserMessage userMessage) {
                    if ("ucs".equals(organization.payment_service))
                        startActivity(new Intent(MainActivity.this, UCSPaymentActivity.class));
                    else if ("alba".equals(organization.payment_service))
                        openCardPayment();
                }
            }));
        return messages;
    }

    /**
     * Asks the server's "balance" method for the current account's balance and opens the card
     * payment screen with balance.amount as the COST extra.
     */
    private void openCardPayment() {
        RequestParams params = new RequestParams();
        params.put("account", dataProvider.getCurrentProfile().account_value);
        // Uses the activity's client, so this GET carries the basic auth set in
        // BaseActivity.onCreate or by register.
        client.get(getString(R.string.server_url) + "balance", params, new CustomJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                BalanceMobile balance = application().getGson().fromJson(json.toString(), BalanceMobile.class);
                Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                intent.putExtra("COST", balance.amount);
                startActivity(intent);
            }
        });
    }

    /**
     * Lists the stored profiles. The Add button reopens registration as cancellable, and
     * dismissing the dialog in any way calls refresh, so a switched or deleted account shows on
     * the main screen.
     */
    private void showAccountsDialog() {
        List<String> profiles = new ArrayList<String>(Arrays.asList(dataProvider.getStringProfiles()));
        ListView list = new ListView(this);
        list.setAdapter(new AccountsAdapter(this, this, profiles));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.accounts)
                .setView(list)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showRegistrationDialog(true);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                refresh();
            }
        });
        dialog.show();
    }

    /**
     * Organization code, account, e-mail and address; code and account come prefilled from the
     * install referrer. The first registration can't be cancelled.
     */
    private void showRegistrationDialog(final boolean isAnotherAccount) {
        SharedPreferences referrer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key gives an empty field, which shows its hint instead.
        final EditText code = addField(R.string.organization_code, referrer.getString(LoginCatcher.COMPANY_CODE, ""));
        final EditText account = addField(R.string.account_number, referrer.getString(LoginCatcher.ACCOUNT, ""));
        final EditText email = addField(R.string.email, "");
        final EditText address = addField(R.string.address, "");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(account);
        layout.addView(email);
        layout.addView(address);

        // With setCancelable(false) and no negative button, the first registration dialog closes
        // only through Register; if that registration fails, the failure handlers reopen it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.registration)
                .setView(layout)
                .setCancelable(isAnotherAccount)
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        register(code.getText().toString(), account.getText().toString(), email.getText().toString(),
                                address.getText().toString());
                    }
                });
        if (isAnotherAccount)
            builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Makes a single-line field with the given string resource as its hint and the given text
     * prefilled.
     */
    private EditText addField(int hint, String text) {
        EditText field = new EditText(this);
        field.setSingleLine();
        field.setHint(hint);
        field.setText(text);
        return field;
    }

    /**
     * The device keeps one login (also its device_id) and password for all its accounts.
     */
    private void register(String code, String account, String email, String address) {
        // Stored credentials are reused, so every account on the device shares one login; only an
        // empty value is replaced, by a random UUID login or a generated password.
        String storedLogin = dataProvider.getLogin();
        String storedPassword = dataProvider.getPassword();
        final String login = StringUtils.isEmpty(storedLogin) ? UUID.randomUUID().toString() : storedLogin;
        final String password = StringUtils.isEmpty(storedPassword) ? Setting.generatePassword() : storedPassword;
        final ProfileDTO profile = new ProfileDTO();
        profile.code = code;
        profile.account_value = account;
        profile.email = email;
        profile.address = address;
        // The login doubles as device_id, so the server sees the same device for each registered
        // account.
        profile.device_id = login;

        // Set before posting, so the register request authenticates with these credentials even
        // though they aren't stored yet.
        client.setBasicAuth(login, password, true);
        postToServer("register", profile, new CustomJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // Credentials are stored only after the server accepts. A failed first
                // registration therefore stores none, and the next try makes a new login and
                // password.
                saveSetting(Setting.LOGIN, login);
                saveSetting(Setting.PASSWORD, password);
                dataProvider.saveOrganization(application().getGson().fromJson(json.toString(), OrganizationDTO.class));
                dataProvider.saveCurrentProfile(profile);
                // Its result is not used here.
                dataProvider.getCounters();
                refresh();
            }

            // Both failure overloads reopen the non-cancellable dialog while no account is set up,
            // so a first-run user can't stay on an empty main screen. When adding another account,
            // a failure just ends the attempt.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!dataProvider.alreadySetup())
                    showRegistrationDialog(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                super.onFailure(statusCode, headers, responseBody, e);
                if (!dataProvider.alreadySetup())
                    showRegistrationDialog(false);
            }
        });
    }

    /**
     * Writes one key/value setting through the DAO. A database error is only logged, so register's
     * success path goes on as if the setting were stored.
     */
    private void saveSetting(String key, String value) {
        Setting setting = new Setting();
        setting.key = key;
        setting.value = value;
        try {
            HelperFactory.getHelper().getSettingDAO().createOrUpdate(setting);
        } catch (SQLException e) {
            ApplicationEx.debug(this, e);
        }
    }

    /**
     * onStart and onStop open and close the analytics session through BaseActivity.
     */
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
