/*
 * Wraps the ORMLite DAOs obtained from HelperFactory, plus the Android connectivity service, for
 * the rest of the app. Counters and their last readings come from the counter tables. Login,
 * password, the current profile, the list of all profiles and the organization are rows in the
 * settings table, the last three stored as Gson JSON text under fixed keys. getCounters seeds a
 * default set of counters the first time it finds none, which needs a current profile already
 * saved. Most database failures are logged through ApplicationEx.debug and swallowed, leaving an
 * empty, null or false result.
 */
package com.velrevex.linergo.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velrevex.linergo.ApplicationEx;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;
import com.velrevex.linergo.data.entities.OrganizationDTO;
import com.velrevex.linergo.data.entities.ProfileDTO;
import com.velrevex.linergo.data.entities.Setting;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * helper class for getting access \ set to different data sources (DB, cache on memory, etc...)
 */
public class DataProvider {
    public static final String SETTINGS = "SETTINGS";
    public static final String IS_FIRST_RUN = "IS_FIRST_RUN";
    /**
     * Cache of the last list loaded by getCounters or initCounters; when a query fails it keeps
     * its previous value, which is null before any successful load.
     */
    private List<Counter> counters;
    private  Context context = null;
    private AQuery aq = null;
    /**
     * Shared by getGson, getCurrentProfile, getOrganization and the three save methods, and
     * carries the Date adapter registered below.
     */
    private Gson gson;
    public DataProvider(Context context)
    {
        this.context = context;
        this.aq = new AQuery(context);
        //if you don't do that code, you will fail to get instance of Date from Json
        GsonBuilder gsonb = new GsonBuilder();
        //make custom de-ser for date (it is an integer of ms than have represent an Date)
        gsonb.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // The JSON value must be a number of milliseconds since the epoch, e.g. 1000
                // becomes one second after the epoch; a non-primitive value makes
                // getAsJsonPrimitive throw.
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        this.gson =  gsonb.create();
    }

    /**
     * Inserts 14 default counters, all unselected and each with a fresh random clientIdentity:
     * four COLD_WATER and four HOT_WATER in different places, one GAS, one HEATING, and two each
     * of T1 and T2 in two places. Each one copies account_value from getCurrentProfile(), which
     * re-reads and re-parses profile_json every time, so a current profile must already be saved.
     * A failed insert is logged and the remaining counters are still attempted.
     */
    private void  initCounters()
    {
        Counter c = new Counter();
        c.counterName =  "Холодная вода";
        c.description = "";
        c.userPlace = "кухня";
        c.counterType = Counter.COLD_WATER;
        c.clientIdentity = UUID.randomUUID().toString();
        c.isSelected = false;
        c.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c1 = new Counter();
        c1.counterName =  "Холодная вода";
        c1.description = "";
        c1.userPlace = "ванная";
        c1.counterType = Counter.COLD_WATER;
        c1.clientIdentity = UUID.randomUUID().toString();
        c1.isSelected = false;
        c1.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c1);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c2 = new Counter();
        c2.counterName =  "Холодная вода";
        c2.description = "";
        c2.userPlace = "туалет";
        c2.counterType = Counter.COLD_WATER;
        c2.clientIdentity = UUID.randomUUID().toString();
        c2.isSelected = false;
        c2.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c2);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c3 = new Counter();
        c3.counterName =  "Холодная вода";
        c3.description = "";
        c3.userPlace = "мойка";
        c3.counterType = Counter.COLD_WATER;
        c3.clientIdentity = UUID.randomUUID().toString();
        c3.isSelected = false;
        c3.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c3);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        //hot water
        Counter c4 = new Counter();
        c4.counterName =  "Горячая вода";
        c4.description = "";
        c4.userPlace = "кухня";
        c4.counterType = Counter.HOT_WATER;
        c4.clientIdentity = UUID.randomUUID().toString();
        c4.isSelected = false;
        c4.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c4);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c5 = new Counter();
        c5.counterName =  "Горячая вода";
        c5.description = "";
        c5.userPlace = "ванная";
        c5.counterType = Counter.HOT_WATER;
        c5.clientIdentity = UUID.randomUUID().toString();
        c5.isSelected = false;
        c5.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c5);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c6 = new Counter();
        c6.counterName =  "Горячая вода";
        c6.description = "";
        c6.userPlace = "туалет";
        c6.counterType = Counter.HOT_WATER;
        c6.clientIdentity = UUID.randomUUID().toString();
        c6.isSelected = false;
        c6.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c6);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c7 = new Counter();
        c7.counterName =  "Горячая вода";
        c7.description = "";
        c7.userPlace = "мойка";
        c7.counterType = Counter.HOT_WATER;
        c7.clientIdentity = UUID.randomUUID().toString();
        c7.isSelected = false;
        c7.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c7);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        //gas
        Counter c8 = new Counter();
        c8.counterName =  "Газ";
        c8.description = "";
        c8.userPlace = "кухня";
        c8.counterType = Counter.GAS;
        c8.clientIdentity = UUID.randomUUID().toString();
        c8.isSelected = false;
        c8.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c8);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        //heat
        Counter c9 = new Counter();
        c9.counterName =  "Отопление";
        c9.description = "";
        c9.userPlace = "комната";
        c9.counterType = Counter.HEATING;
        c9.clientIdentity = UUID.randomUUID().toString();
        c9.isSelected = false;
        c9.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c9);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        //day/night electricity
        Counter c10 = new Counter();
        c10.counterName =  "Электр-во (день)";
        c10.description = "";
        c10.userPlace = "общий коридор";
        c10.counterType = Counter.T1;
        c10.clientIdentity = UUID.randomUUID().toString();
        c10.isSelected = false;
        c10.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c10);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c11 = new Counter();
        c11.counterName =  "Электр-во (день)";
        c11.description = "";
        c11.userPlace = "коридор";
        c11.counterType = Counter.T1;
        c11.clientIdentity = UUID.randomUUID().toString();
        c11.isSelected = false;
        c11.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c11);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c12 = new Counter();
        c12.counterName =  "Электр-во (ночь)";
        c12.description = "";
        c12.userPlace = "общий коридор";
        c12.counterType = Counter.T2;
        c12.clientIdentity = UUID.randomUUID().toString();
        c12.isSelected = false;
        c12.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c12);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        Counter c13 = new Counter();
        c13.counterName =  "Электр-во (ночь)";
        c13.description = "";
        c13.userPlace = "коридор";
        c13.counterType = Counter.T2;
        c13.clientIdentity = UUID.randomUUID().toString();
        c13.isSelected = false;
        c13.account_value = getCurrentProfile().account_value;
        try {
            HelperFactory.getHelper().getCounterDAO().create(c13);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        // Reloads the cache from the table so it holds only rows that were actually stored.
        try {
            this.counters = HelperFactory.getHelper().getCounterDAO().getCounters();
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
    }

    /**
     * Builds one entry per selected counter: the latest stored value from getLastCounterValue, or,
     * when a counter has none, a new CounterValue that this method does not save and links to the
     * counter through its clientIdentity. If a query throws partway, the entries gathered so far
     * are returned, e.g. three selected counters with a failure on the second yield a list of one.
     */
    public List<CounterValue> getCurrentCountersValues()
    {
        List<Counter> dbCounters = new ArrayList<Counter>();
        List<CounterValue>  cvs = new ArrayList<CounterValue>();
        try {
            dbCounters = HelperFactory.getHelper().getCounterDAO().getSelectedCounters();
            for (Counter dbc: dbCounters)
            {
                CounterValue cv = HelperFactory.getHelper().getCounterValueDAO().getLastCounterValue(dbc);
                if (cv == null)
                {
                    cv = new CounterValue();
                    cv.clientIdentity =  UUID.randomUUID().toString();
                    cv.counter_id = dbc.clientIdentity;
                    // Time of this call, not of any reading.
                    cv.createdTimestamp = new Date();
                    cv.counterType = dbc.counterType;
                    cv.setCounter(dbc);
                }
                cvs.add(cv);
            }

        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        return cvs;
    }

    /**
     * Returns an empty list when no organization is stored. An organization with integration on
     * and integration_check_only_account off gets only the selected counters. Every other
     * organization gets all counters, and an empty table is first filled by initCounters.
     * getOrganization runs up to twice, each time reading and parsing org_json. When a query
     * fails, the previous cached list is returned.
     */
    public List<Counter> getCounters()
    {
        if (getOrganization() == null)
            return new ArrayList<Counter>();
        if (getOrganization().integration && !getOrganization().integration_check_only_account)
            try {
                //integrated orgs only returns selected counters
                counters = HelperFactory.getHelper().getCounterDAO().getSelectedCounters();
            } catch (SQLException e) {
                ApplicationEx.debug(context, e);
            }
        else {
            try {
                counters = HelperFactory.getHelper().getCounterDAO().getCounters();
                if (counters.isEmpty()) {
                    initCounters();
                }
                // Read again because the list fetched just above is empty whenever seeding
                // happened.
                counters = HelperFactory.getHelper().getCounterDAO().getCounters();

            } catch (SQLException e) {
                ApplicationEx.debug(context, e);
            }//non-integrated orgs include all counters
        }
        return counters;
    }

    public boolean alreadySetup()
    {
        // True only when the counters table has at least one row and both login and password
        // settings exist. Their values are not checked, so a stored empty password still counts.
        // Any database error yields false.
        boolean result = false;
        try {
            if (HelperFactory.getHelper().getCounterDAO().countOf() > 0)
                if (HelperFactory.getHelper().getSettingDAO().getValue("login") != null)
                    if (HelperFactory.getHelper().getSettingDAO().getValue("password") != null)
                        result = true;
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        return result;
    }

    public String getLogin()
    {
        // An unset login gives an empty string; a database error is logged and rethrown unchecked,
        // unlike most methods here.
        try {
            Setting s = HelperFactory.getHelper().getSettingDAO().getValue("login");
            if (s == null) return "";
            else return s.value;
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
            throw new RuntimeException("no login", e);
        }
    }

    public String getPassword()
    {
        // Same contract as getLogin: empty string when unset, unchecked exception on a database
        // error.
        try {
            Setting s = HelperFactory.getHelper().getSettingDAO().getValue("password");
            if (s == null) return "";
            else return s.value;
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
            throw new RuntimeException("no password", e);
        }
    }

    public void saveCurrentProfile(ProfileDTO profile)
    {
        // profile_json is written before updateProfile runs. When all_profiles_json is still
        // unset, updateProfile seeds the list from getCurrentProfile(), which must already return
        // this profile. A failed write is only logged, and the merge still runs.
        Setting s = new Setting();
        s.key = "profile_json";
        s.value = gson.toJson(profile);
        try {
            HelperFactory.getHelper().getSettingDAO().createOrUpdate(s);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
        updateProfile(profile);
    }

    public void saveAllProfiles(List<ProfileDTO> profiles)
    {
        // The whole list is stored as one JSON array, so each caller reads, changes and writes
        // back the full list.
        Setting s = new Setting();
        s.key = "all_profiles_json";
        s.value = gson.toJson(profiles);
        try {
            HelperFactory.getHelper().getSettingDAO().createOrUpdate(s);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
    }

    /**
     * replace the profile with the same account in the saved profiles list, or add it as a new one
     * @param profileDTO modified dto user
     */
    public void updateProfile(ProfileDTO profileDTO)
    {
        // Matching is by account_value alone, so a match is replaced even if its code differs;
        // e.g. stored [A, B] and an incoming A' with account A gives [A', B]. With no stored list,
        // the list is seeded with the current profile and saved before the loop. An unmatched
        // profile goes to saveNewProfile, which reads the list again and appends it unless the
        // same account and code pair is already present.
        List<ProfileDTO> allProfiles = getAllProfiles();
        if(allProfiles == null)
        {
            allProfiles = new ArrayList<ProfileDTO>();
            allProfiles.add(getCurrentProfile());
            saveAllProfiles(allProfiles);
        }
        for (ProfileDTO p: allProfiles)
        {
           if (p.account_value.compareTo(profileDTO.account_value) == 0)
           {
               int i = allProfiles.indexOf(p);
               allProfiles.set(i,profileDTO);
               saveAllProfiles(allProfiles);
                return;
           }
        }
        saveNewProfile(profileDTO);
    }

    /**
     * get profile from db (use this method only if you need profile from actual data in db )
     * @return ProfileDTO current taken from DB.
     */
    public ProfileDTO getCurrentProfile()
    {
        // Any failure, including malformed JSON, is logged and returns null, the same result as an
        // unset profile.
        try {
            Setting s = HelperFactory.getHelper().getSettingDAO().getValue("profile_json");
            if (s == null) return null;
            else {

                return getGson().fromJson(s.value, ProfileDTO.class);
            }
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        } catch(Exception ex)
        {
            ApplicationEx.debug(context, ex);
        }
        return null;
    }

    public List<ProfileDTO> getAllProfiles()
    {
        try {
            Setting s = HelperFactory.getHelper().getSettingDAO().getValue("all_profiles_json");
            // Returns null, not an empty list, when no list has been saved yet.
            if (s == null) return null;
            else {
                // The TypeToken subclass keeps ArrayList<ProfileDTO> at runtime so Gson builds
                // ProfileDTO elements rather than generic maps.
                Type listType = new TypeToken<ArrayList<ProfileDTO>>(){}.getType();
                // A fresh Gson is used here, without the millisecond Date adapter built in the
                // constructor.
                List<ProfileDTO> profileDTOs = new Gson().fromJson(s.value, listType);
                return profileDTOs;
            }
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        } catch(Exception ex)
        {
            ApplicationEx.debug(context, ex);
        }
        return null;
    }

    public ProfileDTO getProfileByAccount(String acc)
    {
        // Returns the first stored profile whose account_value equals acc exactly, or null when
        // none matches.
        List<ProfileDTO> allProfiles = getAllProfiles();
        for(ProfileDTO dto :allProfiles)
        {
            if(dto.account_value.compareTo(acc) == 0)
                return dto;
        }
        return null;
    }

    public void saveNewProfile(ProfileDTO newProfileDTO)
    {
        // Appends only when no stored profile has both the same account_value and code; a profile
        // that shares just the account is still added.
        if(!isProfileExist(newProfileDTO)) {
            List<ProfileDTO> profileDTOs = getAllProfiles();
            profileDTOs.add(newProfileDTO);
            saveAllProfiles(profileDTOs);
        }
    }

    /**
     * Check if incoming profile already saved
     * @param profileToCheck newly created profileDTO
     * @return true if there is such pair of code+account
     */
    public boolean isProfileExist(ProfileDTO profileToCheck)
    {
        // Both fields must be equal for a match; comparing one alone is not enough.
        List<ProfileDTO> profileDTOs = getAllProfiles();
        for(ProfileDTO profile: profileDTOs)
        {
            if(profile.account_value.equals(profileToCheck.account_value)
                    && profile.code.equals(profileToCheck.code))
                return true;
        }
        return false;
    }

    public String[] getStringProfiles()
    {
       return ProfileDTO.profilesToString(getAllProfiles());
    }

    public boolean deleteProfile(String accountToDelete) throws  Exception
    {
        // Refuses to drop the last remaining profile by returning false, and throws when the list
        // is empty. Otherwise it removes the first profile whose account_value equals
        // accountToDelete and saves the list. Example: [A, B] with A gives [B] and true; [A, B]
        // with C throws.
        boolean isDeleted = false;
        List<ProfileDTO> allProfiles = getAllProfiles();
        //So we have at least one account to save
        if(allProfiles.size() == 1)
            return isDeleted;
        if(allProfiles.size() == 0)
            throw new Exception("There is no accounts!");
        for(ProfileDTO profileDTO : allProfiles)
        {
            if(accountToDelete.equals(profileDTO.account_value))
            {
                // Returning right after remove keeps the for-each from advancing over a
                // structurally changed list, which would throw ConcurrentModificationException.
                allProfiles.remove(profileDTO);
                saveAllProfiles(allProfiles);
                return true;
            }
        }
        throw  new Exception("Removal of profile went wrong!");
    }

    public void saveOrganization(OrganizationDTO profile)
    {
        // Stored like profiles, as JSON under org_json; getCounters reads its integration flags
        // back through getOrganization.
        Setting s = new Setting();
        s.key = "org_json";
        s.value = gson.toJson(profile);
        try {
            HelperFactory.getHelper().getSettingDAO().createOrUpdate(s);
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        }
    }

    public OrganizationDTO getOrganization()
    {
        // Returns null both when org_json is unset and when reading or parsing fails, and
        // getCounters then returns an empty list.
        try {
            Setting s = HelperFactory.getHelper().getSettingDAO().getValue("org_json");
            if (s == null) return null;
            else {
                return getGson().fromJson(s.value, OrganizationDTO.class);
            }
        } catch (SQLException e) {
            ApplicationEx.debug(context, e);
        } catch(Exception ex)
        {
            ApplicationEx.debug(context, ex);
        }
        return null;
    }

    public Gson getGson()
    {
        return gson;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when an active network exists and is connected or still connecting, so a link that
        // is not yet usable still counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    public List<Counter> getSelectedCounters() {
        // Unlike getCounters, this ignores the organization and does not seed. A failure is logged
        // and the empty list is returned.
        List<Counter> counters = new ArrayList<Counter>();
        try {
            counters = HelperFactory.getHelper().getCounterDAO().getSelectedCounters();
        } catch (SQLException e) {
            ApplicationEx.debug(null, e);
        }
        return counters;
    }
}
