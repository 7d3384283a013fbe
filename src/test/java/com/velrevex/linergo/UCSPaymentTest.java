/*
 * Drives the services payment screen under Robolectric against the in-process StubServers: each
 * test opens it from a registered main screen, waits for the account state, then checks the shown
 * values, what reaches the payments server and which page is opened. StubServers.payments is a
 * static list that start() and stop() never clear, so payment counts are taken relative to its
 * size before acting.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.TextView;

import com.velrevex.linergo.data.entities.ProfileDTO;
import com.velrevex.linergo.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UCSPaymentTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    /** Opens the payment screen from the main screen and waits for the account's state. */
    private static UCSPaymentActivity paymentScreen(MainActivity_ main) throws Exception {
        final UCSPaymentActivity screen = TestSupport.open(main, 3, UCSPaymentActivity.class);
        // The condition is read from the view on each pass, so the wait also ends when loading
        // fails, as in the unknown-account test, which uses this helper and then looks for an
        // error toast.
        TestSupport.idleUntil(() -> screen.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        return screen;
    }

    private static String text(UCSPaymentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPaymentOpensTheServicesPaymentPage() throws Exception {
        final UCSPaymentActivity screen = paymentScreen(TestSupport.registeredMain("1001", "7"));
        assertEquals("7", text(screen, R.id.account));
        // Building the expected text with String.format in the default locale keeps the check
        // independent of that locale's decimal separator, provided the screen formats the same
        // way.
        assertEquals(String.format("%.2f \u20BD", -1520.5), text(screen, R.id.balanceValue));
        assertEquals(String.format("%.2f", 1520.5), text(screen, R.id.amount));

        int before = StubServers.payments.size();
        ((TextView) screen.findViewById(R.id.amount)).setText("100,5");
        screen.findViewById(R.id.pay_button).performClick();
        TestSupport.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // StubServers gives a payment the id list size plus one before adding it, and builds the
        // redirect from the size after adding. So with before = 4, the comma amount "100,5" opens
        // /pay/5 and is stored as toPay 100.5.
        assertEquals("https://rest.payments.example:9595/pay/" + (before + 1), page.getDataString());
        assertEquals(100.5, StubServers.payments.get(before).get("toPay").getAsDouble(), 0);
        assertFalse(StubServers.payments.get(before).get("paid").getAsBoolean());
    }

    @Test
    public void emptyMalformedAndZeroAmountsAreNotPosted() throws Exception {
        UCSPaymentActivity screen = paymentScreen(TestSupport.registeredMain("1001", "7"));
        int before = StubServers.payments.size();
        String[] amounts = {"", "12,345", "0"};
        // Each amount pairs with the toast at the same index: empty text and three decimals are
        // rejected as incorrect data, while a well-formed zero gets the positive-amount message.
        int[] toasts = {R.string.pop_err_incorrect_data, R.string.pop_err_incorrect_data, R.string.pop_err_payment_should_be_positive};
        for (int i = 0; i < amounts.length; i++) {
            ((TextView) screen.findViewById(R.id.amount)).setText(amounts[i]);
            screen.findViewById(R.id.pay_button).performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // The pause and idle pass give any wrongly sent request time to reach the server, so an
        // unchanged count means nothing was posted, not that a post was still in flight.
        Thread.sleep(200);
        TestSupport.idleUntil(() -> true);
        assertEquals(before, StubServers.payments.size());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void unknownAccountStoppedServiceAndOfflineAreShown() throws Exception {
        MainActivity_ main = TestSupport.registeredMain("1001", "7");
        ProfileDTO profile = main.application().dataProvider().getCurrentProfile();
        profile.account_value = "404";
        main.application().dataProvider().saveCurrentProfile(profile);
        UCSPaymentActivity screen = paymentScreen(main);
        // This is the plain-text body StubServers sends when getAndroidAccountState finds no such
        // account.
        assertEquals("Лицевой счёт не найден", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.refresh_button).getVisibility());
        assertFalse(screen.findViewById(R.id.pay_button).isEnabled());

        StubServers.stop();
        try {
            screen.findViewById(R.id.refresh_button).performClick();
            TestSupport.idleUntil(() -> screen.getString(R.string.pop_err_cant_reach_server).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // stop() nulls the server list, so this start() rebuilds all three servers; the
            // finally keeps them running for later tests even if the wait above fails.
            StubServers.start();
        }

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UCSPaymentActivity offline = Robolectric.buildActivity(UCSPaymentActivity.class).setup().get();
        assertEquals(screen.getString(R.string.pop_err_not_online), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity_.class.getName(), NavUtils.getParentActivityName(offline));
    }
}
