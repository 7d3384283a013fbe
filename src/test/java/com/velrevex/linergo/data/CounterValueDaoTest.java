/*
 * Exercises CounterValueDao with a selected gas counter on account 7 and an unselected water
 * counter on account 8, created before each test. Readings with chosen timestamps then check month
 * lookups, the monthly history, strict ordering of previous readings, unsent readings per account
 * and pending recognition requests.
 */
package com.velrevex.linergo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrevex.linergo.data.entities.Constants;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CounterValueDaoTest {

    private CounterValueDao dao;
    private Counter gas;
    private Counter water;

    @Before
    public void counters() throws Exception {
        dao = HelperFactory.getHelper().getCounterValueDAO();
        gas = counter("gas", "7", true);
        water = counter("water", "8", false);
    }

    private static Counter counter(String id, String account, boolean selected) throws Exception {
        Counter counter = new Counter();
        counter.clientIdentity = id;
        counter.counterName = id;
        counter.account_value = account;
        counter.isSelected = selected;
        HelperFactory.getHelper().getCounterDAO().create(counter);
        return counter;
    }

    private CounterValue reading(Counter counter, Date when, double value) throws Exception {
        CounterValue reading = CounterValue.create(counter);
        reading.createdTimestamp = when;
        reading.counterValue = value;
        dao.create(reading);
        return reading;
    }

    /**
     * GregorianCalendar months are zero-based, so date(2026, 0, 31, ...) is January 31 and month 2
     * is March.
     */
    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month, day, hour, minute, second).getTime();
    }

    @Test
    public void monthWindowsAndHistoryWithEmptyMonths() throws Exception {
        reading(gas, date(2026, 0, 1, 0, 0, 0), 1);
        reading(gas, date(2026, 0, 31, 23, 59, 59), 2);
        reading(gas, date(2026, 2, 1, 0, 0, 0), 3);
        reading(water, date(2026, 2, 5, 0, 0, 0), 9);

        // Asking with January 1 gives 2, the reading at 23:59:59 on January 31, so the lookup
        // covers the whole month of the given date up to its last second; February has no gas
        // reading and gives null.
        assertEquals(2, dao.getLastCounterValue(gas, date(2026, 0, 1, 0, 0, 0)).counterValue, 0);
        assertNull(dao.getLastCounterValue(gas, date(2026, 1, 1, 0, 0, 0)));
        assertEquals(3, dao.getLastCounterValue(gas).counterValue, 0);
        // The latest date is water's March 5 reading, so this spans counters, selected or not.
        assertEquals(date(2026, 2, 5, 0, 0, 0), dao.getLastCounterValueDate());

        List<CounterValue> history = dao.getCounterValues();
        // One entry per month from January to March, with null for February, which has no gas
        // reading; water's 9 is not in the list.
        assertEquals(3, history.size());
        assertEquals(2, history.get(0).counterValue, 0);
        assertNull(history.get(1));
        assertEquals(3, history.get(2).counterValue, 0);
    }

    @Test
    public void previousIsStrictlyOlder() throws Exception {
        CounterValue first = reading(gas, date(2026, 0, 10, 0, 0, 0), 1);
        // same and latest share a timestamp, so getting first back for latest shows that a reading
        // at an equal time is not counted as previous; the last assertion confirms the timestamps
        // are equal.
        CounterValue same = reading(gas, date(2026, 1, 10, 0, 0, 0), 2);
        CounterValue latest = reading(gas, date(2026, 1, 10, 0, 0, 0), 3);
        latest.setCounter(gas);
        assertEquals(first.clientIdentity, dao.getPreviousCounterValue(latest).clientIdentity);
        first.setCounter(gas);
        assertNull(dao.getPreviousCounterValue(first));
        assertEquals(same.createdTimestamp, latest.createdTimestamp);
    }

    @Test
    public void unsentByAccountMarkSentAndRecognitionStatusNew() throws Exception {
        CounterValue gasReading = reading(gas, new Date(), 1);
        reading(water, new Date(), 2);
        // Only the gas reading comes back for account 7; the water reading belongs to account 8.
        List<CounterValue> unsent = dao.getUnsendedCounterValues("7");
        assertEquals(1, unsent.size());
        assertEquals(gasReading.clientIdentity, unsent.get(0).clientIdentity);

        CounterValue photo = reading(gas, new Date(), 3);
        photo.isPhotoMode = true;
        photo.recognitionStatus = Constants.RC_NEW_VALUE;
        dao.update(photo);
        // A photo reading marked as new is not listed while still unsent, and appears once
        // updateAllSended has marked every reading as sent.
        assertTrue(dao.getCounterValuesWithRecognitionStatusNew().isEmpty());

        dao.updateAllSended();
        assertTrue(dao.getUnsendedCounterValues("7").isEmpty());
        assertTrue(dao.getUnsendedCounterValues("8").isEmpty());
        List<CounterValue> recognizing = dao.getCounterValuesWithRecognitionStatusNew();
        assertEquals(1, recognizing.size());
        assertEquals(photo.clientIdentity, recognizing.get(0).clientIdentity);
    }
}
