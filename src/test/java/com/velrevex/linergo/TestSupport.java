package com.velrevex.linergo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.velrevex.linergo.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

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
    static void fillRegistration(String code, String account, String email) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(code);
        ((EditText) fields.getChildAt(1)).setText(account);
        ((EditText) fields.getChildAt(2)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Starts the app as the launcher does and registers a user. */
    static MainActivity_ registeredMain(final String code, String account) throws Exception {
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        fillRegistration(code, account, "user@example.com");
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
}
