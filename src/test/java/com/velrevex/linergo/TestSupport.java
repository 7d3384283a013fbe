package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.velrevex.linergo.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the tests: the stand-in servers, waiting for answers, registering. */
class TestSupport {

    static void startServers() throws Exception {
        StubServers.start();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Fills and sends the registration dialog that is showing. */
    static void fillRegistration(String code, String account, String email, String address) {
        List<EditText> fields = dialogFields();
        fields.get(0).setText(code);
        fields.get(1).setText(account);
        fields.get(2).setText(email);
        fields.get(3).setText(address);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** Starts the app as the launcher does and registers a user. */
    static MainActivity_ registeredMain(final String code, String account) throws Exception {
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        fillRegistration(code, account, "user@example.com", "ул. Ленина, 5");
        idleUntil(() -> main.application().dataProvider().alreadySetup());
        return main;
    }

    /**
     * Robolectric's SDK 35 fails LocalActivityManager.startActivity, which SettingsActivity needs,
     * unless this sandbox flag is off: a limit of the host, not of the app.
     */
    static void allowLocalActivities() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    /** Taps the button of the main screen's message and builds the activity it starts. */
    static <T extends Activity> T open(MainActivity_ main, int message, Class<T> type) throws Exception {
        ListView messages = (ListView) main.findViewById(R.id.messagesList);
        messages.getAdapter().getView(message, null, messages).findViewById(R.id.buttonMessageAction).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The EditText children of the dialog built in code that is showing. */
    static List<EditText> dialogFields() {
        List<EditText> fields = new ArrayList<>();
        ViewGroup layout = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof EditText)
                fields.add((EditText) layout.getChildAt(i));
        return fields;
    }

    static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
