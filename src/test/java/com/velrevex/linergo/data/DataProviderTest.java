/*
 * Checks DataProvider, taken from the running application, against its database: how organization
 * flags decide which counters are listed, how current readings are built for selected counters,
 * and how profiles and the login setting are stored. The first assertions rely on each test
 * starting with no counters or profiles.
 */
package com.velrevex.linergo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrevex.linergo.ApplicationEx;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;
import com.velrevex.linergo.data.entities.OrganizationDTO;
import com.velrevex.linergo.data.entities.ProfileDTO;
import com.velrevex.linergo.data.entities.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final DataProvider data = ((ApplicationEx) RuntimeEnvironment.getApplication()).dataProvider();

    private static ProfileDTO profile(String code, String account) {
        ProfileDTO profile = new ProfileDTO();
        profile.code = code;
        profile.account_value = account;
        return profile;
    }

    /**
     * Saving another organization changes what later getCounters calls return, which lets a test
     * switch flags midway.
     */
    private void organization(boolean integration, boolean checkOnlyAccount) {
        OrganizationDTO organization = new OrganizationDTO();
        organization.integration = integration;
        organization.integration_check_only_account = checkOnlyAccount;
        data.saveOrganization(organization);
    }

    @Test
    public void defaultCountersAreSeededOnceOnlyForNonIntegratedOrganizations() throws Exception {
        assertTrue(data.getCounters().isEmpty());

        data.saveCurrentProfile(profile("1", "7"));
        organization(true, false);
        // With integration set, integration_check_only_account clear and no counter selected, the
        // list stays empty.
        assertTrue(data.getCounters().isEmpty());

        organization(true, true);
        // Setting integration_check_only_account yields 14 counters on the profile's account 7,
        // and a second call still gives 14, so they are created only once.
        List<Counter> counters = data.getCounters();
        assertEquals(14, counters.size());
        assertEquals("7", counters.get(0).account_value);
        assertEquals(14, data.getCounters().size());
        assertFalse(data.alreadySetup());

        counters.get(3).isSelected = true;
        HelperFactory.getHelper().getCounterDAO().update(counters.get(3));
        organization(true, false);
        // Back to integration without check-only-account, only the one counter selected above is
        // returned.
        assertEquals(1, data.getCounters().size());
    }

    @Test
    public void currentValuesAreTheLastReadingsOrNewOnes() throws Exception {
        data.saveCurrentProfile(profile("1", "7"));
        organization(false, false);
        List<Counter> counters = data.getCounters();
        for (Counter counter : counters.subList(0, 2)) {
            counter.isSelected = true;
            HelperFactory.getHelper().getCounterDAO().update(counter);
        }
        CounterValue stored = CounterValue.create(counters.get(0));
        stored.counterValue = 42d;
        HelperFactory.getHelper().getCounterValueDAO().create(stored);

        List<CounterValue> values = data.getCurrentCountersValues();
        assertEquals(2, values.size());
        // The order of the two values is not assumed, so the stored one is found by its counter_id
        // and the other is whichever remains.
        CounterValue last = values.get(0).counter_id.equals(stored.counter_id) ? values.get(0) : values.get(1);
        CounterValue fresh = values.get(0) == last ? values.get(1) : values.get(0);
        assertEquals(stored.clientIdentity, last.clientIdentity);
        assertNotNull(last.getCounter());
        // The counter with no stored reading gets a new value with a null counterValue, linked to
        // its counter and not saved, as the null last value below shows.
        assertNull(fresh.counterValue);
        assertEquals(fresh.counter_id, fresh.getCounter().clientIdentity);
        assertNull(HelperFactory.getHelper().getCounterValueDAO().getLastCounterValue(fresh.getCounter()));
    }

    @Test
    public void profilesAreUpdatedAddedAndDeletedWithTheirRefusals() throws Exception {
        assertEquals("", data.getLogin());
        data.saveCurrentProfile(profile("1", "7"));
        assertEquals(1, data.getAllProfiles().size());
        // While account 7 is the only and current profile, deleting it is refused with false;
        // after account 8 is saved and made current, the same call succeeds.
        assertFalse(data.deleteProfile("7"));

        ProfileDTO changed = profile("1", "7");
        changed.email = "new@example.com";
        data.saveCurrentProfile(changed);
        // Saving the same code and account again updates the stored profile instead of adding a
        // second one.
        assertEquals(1, data.getAllProfiles().size());
        assertEquals("new@example.com", data.getProfileByAccount("7").email);

        data.saveCurrentProfile(profile("1", "8"));
        assertEquals(2, data.getStringProfiles().length);
        assertEquals("8", data.getCurrentProfile().account_value);
        assertTrue(data.isProfileExist(profile("1", "7")));
        // A profile matches on both code and account: the same account under code 2 does not
        // exist.
        assertFalse(data.isProfileExist(profile("2", "7")));
        try {
            data.deleteProfile("9");
            fail();
        } catch (Exception expected) {
        }
        assertTrue(data.deleteProfile("7"));
        assertNull(data.getProfileByAccount("7"));

        Setting login = new Setting();
        login.key = Setting.LOGIN;
        login.value = "device";
        HelperFactory.getHelper().getSettingDAO().create(login);
        // A login written straight through the setting DAO is what getLogin returns; with no such
        // setting it returned an empty string.
        assertEquals("device", data.getLogin());
        assertEquals("device", HelperFactory.getHelper().getSettingDAO().tryGetValue(Setting.LOGIN).value);
    }
}
