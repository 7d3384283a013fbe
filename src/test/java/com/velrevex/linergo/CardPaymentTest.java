/*
 * Tests card payment on the PaymentActivity that the main screen's fourth message opens after
 * registering with code 12. cardForm fills the card fields, and pay taps pay and answers the
 * confirmation. runService then replays the AlbaIntentService start, if one was queued, and idles
 * the looper so the service's answer reaches the screen. The tests cover a good card leading to
 * ResultActivity, a token that arrives while the form is paused, field validation, a declined
 * confirmation, an empty email and servers that are down.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velrevex.linergo.alba.AlbaIntentService;
import com.velrevex.linergo.alba.PaymentActivity;
import com.velrevex.linergo.alba.ResultActivity;
import com.velrevex.linergo.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once for the whole class, so every test shares the same StubServers.
        TestSupport.startServers();
    }

    private static PaymentActivity cardForm(String card, String cvc) throws Exception {
        // Index 3 is the payment message's position in the main screen's list. The year spinner's
        // selection 1 picks its second entry, so the expiry is filled.
        PaymentActivity form = TestSupport.open(TestSupport.registeredMain("12", "21"), 3, PaymentActivity.class);
        ((TextView) form.findViewById(R.id.card_number)).setText(card);
        ((TextView) form.findViewById(R.id.card_holder)).setText("IVAN PETROV");
        ((TextView) form.findViewById(R.id.cvc)).setText(cvc);
        ((Spinner) form.findViewById(R.id.spinner_year)).setSelection(1);
        return form;
    }

    /** Taps pay, answers the confirmation and runs the service it starts, if any. */
    private static void pay(PaymentActivity form, int answer) {
        // answer is BUTTON_POSITIVE or BUTTON_NEGATIVE of the support AlertDialog that the tap
        // shows.
        form.findViewById(R.id.pay_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
    }

    private static void runService() {
        Application app = RuntimeEnvironment.getApplication();
        // Null when nothing was started, for example after a declined confirmation. Reading the
        // intent consumes it, so each call handles one start at most.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null)
            Robolectric.buildIntentService(AlbaIntentService.class, service).handleIntent();
        // Idles again so the service's reply, which is delivered on the main looper, updates the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGoodCardIsPaidAndTheGatewaysAnswerShown() throws Exception {
        PaymentActivity form = cardForm("4111 1111 1111 1111", "123");
        // The form shows the amount carried by the message, 310.0 for this account.
        assertEquals("310.0", ((TextView) form.findViewById(R.id.cost)).getText().toString());
        pay(form, AlertDialog.BUTTON_POSITIVE);

        // A good card makes the form start ResultActivity, and its NAME extra includes the account
        // 21.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("NAME").contains("21"));
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        // The result screen starts the service in turn to ask for the payment status, so it must
        // be replayed before the status text is checked.
        runService();
        assertEquals("Платёж на сумму 310.0 руб.: не оплачен", ((TextView) result.findViewById(R.id.resultText)).getText().toString());
    }

    @Test
    public void aTokenThatComesWhileTheFormIsPausedIsTakenWhenItResumes() throws Exception {
        PaymentActivity form = cardForm("4111 1111 1111 1111", "123");
        form.findViewById(R.id.pay_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing before the service runs makes the token arrive while the form is in the
        // background.
        instrumentation.callActivityOnPause(form);
        runService();
        // Nothing may start while the form is paused. The token is held until onResume, which then
        // opens ResultActivity.
        assertNull(shadowOf(form).peekNextStartedActivity());
        instrumentation.callActivityOnResume(form);
        assertEquals(ResultActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badFieldsShowTheirErrorsAndRefusalsSendNothing() throws Exception {
        // Both the card number and the CVC are invalid while the holder name is valid, so only the
        // first two error views get text.
        PaymentActivity form = cardForm("4111 1111 1111 1112", "12");
        pay(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Неверный номер карты", ((TextView) form.findViewById(R.id.card_number_errors)).getText().toString());
        assertEquals("Неверный CVC", ((TextView) form.findViewById(R.id.cvc_errors)).getText().toString());
        assertEquals("", ((TextView) form.findViewById(R.id.card_holder_errors)).getText().toString());

        // Declining the confirmation must start no service.
        pay(form, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ((TextView) form.findViewById(R.id.editTextEmail)).setText("");
        // An empty email is rejected before any confirmation dialog and is reported as a toast.
        form.findViewById(R.id.pay_button).performClick();
        assertEquals(form.getString(R.string.validation_error_email_is_empty), ShadowToast.getTextOfLatestToast());

        ((TextView) form.findViewById(R.id.editTextEmail)).setText("user@example.com");
        // Stopping StubServers makes the token request fail. The finally block restarts them so
        // the other tests of the class still have servers.
        StubServers.stop();
        try {
            pay(form, AlertDialog.BUTTON_POSITIVE);
        } finally {
            StubServers.start();
        }
        assertEquals("Ошибка создания токена, возможно отсутствует интернет соединение", ShadowToast.getTextOfLatestToast());
    }
}
