/*
 * Robolectric tests of the accounts dialog on MainActivity's generated subclass, against servers
 * started once before the class. The helpers open the dialog through the third message's button,
 * read its rows from the list adapter and answer dialogs through TestSupport. twoAccounts
 * registers a second account so each test starts with two. The tests check switching the current
 * account and which accounts may be deleted.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.view.UserMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    /**
     * Position 2 is the accounts message in MainActivity's fixed order; getView builds a fresh row
     * whose button can be clicked without layout.
     */
    private static ListView openAccounts(MainActivity_ main) {
        ListView messages = (ListView) main.findViewById(R.id.messagesList);
        messages.getAdapter().getView(2, null, messages).findViewById(R.id.buttonMessageAction).performClick();
        // The accounts dialog's content view is the ListView passed to setView.
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static View row(ListView accounts, int position) {
        return accounts.getAdapter().getView(position, null, accounts);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row's delete icon, then the positive button of the latest dialog.
     */
    private static void delete(ListView accounts, int position) {
        row(accounts, position).findViewById(R.id.delete_image).performClick();
        TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** Registers 1001/7 at "ул. Ленина, 5", then adds 1001/8 from the accounts dialog: 8 is current. */
    private static MainActivity_ twoAccounts(String secondAddress) throws Exception {
        final MainActivity_ main = TestSupport.registeredMain("1001", "7");
        openAccounts(main);
        // In the accounts dialog the positive button is Add, which opens a cancellable
        // registration dialog.
        TestSupport.clickDialog(AlertDialog.BUTTON_POSITIVE);
        TestSupport.fillRegistration("1001", "8", "second@example.com", secondAddress);
        // Registration is answered asynchronously, so this waits until the second profile is
        // stored.
        TestSupport.idleUntil(() -> main.application().dataProvider().getAllProfiles().size() == 2);
        return main;
    }

    @Test
    public void switchingMakesTheOtherAccountCurrent() throws Exception {
        MainActivity_ main = twoAccounts("ул. Мира, 12");
        DataProvider data = main.application().dataProvider();
        assertEquals("8", data.getCurrentProfile().account_value);

        ListView accounts = openAccounts(main);
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals("ул. Ленина, 5", text(row(accounts, 0), R.id.address));
        assertEquals("ул. Мира, 12", text(row(accounts, 1), R.id.address));
        // Selecting row 0 makes account 7 current. Closing the dialog fires its dismiss listener,
        // which rebuilds the messages.
        row(accounts, 0).findViewById(R.id.radioButton).performClick();
        TestSupport.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("7", data.getCurrentProfile().account_value);
        // Reading the item after the dialog closes shows the description was rebuilt with account
        // 7.
        UserMessage accountsMessage = (UserMessage) ((ListView) main.findViewById(R.id.messagesList)).getAdapter().getItem(2);
        assertEquals(main.getString(R.string.msg_accounts_descr, "7"), accountsMessage.getDescription());
    }

    @Test
    public void theCurrentAndTheLastAccountCantBeDeleted() throws Exception {
        // An empty address checks that a blank field is stored and shown as an empty string.
        MainActivity_ main = twoAccounts("");
        DataProvider data = main.application().dataProvider();
        ListView accounts = openAccounts(main);
        assertEquals("", text(row(accounts, 1), R.id.address));

        // Row 1 is account 8, current since twoAccounts added it, so deleting it is refused.
        delete(accounts, 1);
        assertEquals(main.getString(R.string.pop_err_cant_del_current_profile), ShadowToast.getTextOfLatestToast());
        assertEquals(2, data.getAllProfiles().size());

        // Row 0 is account 7, which isn't current, so it is deleted and the adapter shrinks to one
        // row.
        delete(accounts, 0);
        assertEquals(main.getString(R.string.pop_suc_deleting_profile), ShadowToast.getTextOfLatestToast());
        assertEquals(1, data.getAllProfiles().size());
        assertEquals(1, accounts.getAdapter().getCount());

        // The one remaining row is the current account, refused with the same message.
        delete(accounts, 0);
        assertEquals(main.getString(R.string.pop_err_cant_del_current_profile), ShadowToast.getTextOfLatestToast());
        assertEquals(1, data.getAllProfiles().size());
    }
}
