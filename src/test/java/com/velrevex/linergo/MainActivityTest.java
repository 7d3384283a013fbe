/*
 * Checks registration from the main screen: a known code stores the profile, the credentials, the
 * organization and the counters and fills the message list, while an unknown code leaves the app
 * not set up.
 */
package com.velrevex.linergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.velrevex.linergo.data.DataProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    @Test
    public void registrationStoresTheUserAndShowsTheMainScreen() throws Exception {
        MainActivity_ main = TestSupport.registeredMain("1001", "7");
        DataProvider data = main.application().dataProvider();

        assertEquals("7", data.getCurrentProfile().account_value);
        assertEquals(data.getLogin(), data.getCurrentProfile().device_id);
        // The generated password has eight characters, and the login equals the device id stored
        // in the profile.
        assertEquals(8, data.getPassword().length());
        assertEquals("ucs", data.getOrganization().payment_service);
        // Code 1001 is answered with fourteen counters and the payment service ucs.
        assertEquals(14, data.getCounters().size());
        assertTrue(((ListView) main.findViewById(R.id.messagesList)).getAdapter().getCount() >= 3);
    }

    @Test
    public void unknownCodeIsRefusedAndLeavesTheUserUnregistered() throws Exception {
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // StubServers do not know the code 999. The wait ends once the refusal containing that
        // code is logged, so the check below runs after the answer has arrived.
        TestSupport.fillRegistration("999", "7", "user@example.com", "");
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.startsWith("Network") && log.msg.contains("999")));

        assertFalse(main.application().dataProvider().alreadySetup());
    }
}
