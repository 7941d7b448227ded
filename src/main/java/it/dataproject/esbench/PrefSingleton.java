/*
 * Wraps the app's default SharedPreferences in one shared instance, with overloaded
 * setPreference/getPreference pairs for String, int, boolean and TPlayer values. Initialize must
 * run with a Context before any get or set, since until then mMyPreferences is null and each call
 * throws NullPointerException. Every setter writes one key and commits synchronously; the
 * constants name the keys callers use.
 */
package it.dataproject.esbench;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefSingleton {

    private static PrefSingleton mInstance = null ;

    private Context mContext;
    private SharedPreferences mMyPreferences;

    static final String pref_last_servername = "pref_last_servername";
    static final String pref_last_pwd = "pref_last_pwd";
    static final String pref_server_ip = "pref_server_ip";
    static final String pref_server_port = "pref_server_port";
    static final String pref_config_servername = "pref_config_servername";
    static final String pref_config_team = "pref_config_team";
    static final String pref_config_firstConnection = "pref_config_firstConnection";
    /**
     * The key string here is START, not the constant's name; pref_teamtitle likewise stores under
     * Team_Title.
     */
    static final String pref_activeform = "START";
    static final String pref_last_teamtype = "pref_last_teamtype";
    static final String pref_teamtitle = "Team_Title";
    static final String pref_confirmation_box = "pref_confirmation_box";
    static final String pref_LS_DeviceAddress = "pref_LS_DeviceAddress";
    static final String pref_LS_DeviceName = "pref_LS_DeviceName";
    static final String pref_first_time_logging = "pref_first_time_logging";
    static final String pref_connection_type = "pref_connection_type";


    private PrefSingleton(){
    }

    public static PrefSingleton getInstance(){
        if(mInstance == null) {
            mInstance = new PrefSingleton();
        }
        return mInstance;
    }

    /**
     * Can be called again to rebind to another Context; the instance keeps the Context it was
     * given.
     */
    public void Initialize(Context ctxt){
        mContext = ctxt;
        mMyPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void setPreference(String key, String value) {
        SharedPreferences.Editor e = mMyPreferences.edit();
        e.putString(key, value);
        // commit writes to storage before returning, so the value is persisted once the setter
        // returns.
        e.commit();
    }

    public String getPreference(String key, String defvalue) {
        return mMyPreferences.getString(key, defvalue);
    }


    public void setPreference(String key, int value) {
        SharedPreferences.Editor e = mMyPreferences.edit();
        e.putInt(key, value);
        e.commit();
    }

    public int getPreference(String key, int defvalue) {
        return mMyPreferences.getInt(key, defvalue);
    }


    public void setPreference(String key, boolean value) {
        SharedPreferences.Editor e = mMyPreferences.edit();
        e.putBoolean(key, value);
        e.commit();
    }

    public boolean getPreference(String key, boolean defvalue) {
        return mMyPreferences.getBoolean(key, defvalue);
    }


    /**
     * Stores the player as number, position, role name and substitute, each followed by a tab,
     * e.g. 7\t2\tLIBERO1\t\t for an empty substitute; other TPlayer fields are not saved.
     */
    public void setPreference(String key, TPlayer value) {
        SharedPreferences.Editor e = mMyPreferences.edit();
        String value_string = value.getNumber() + "\t" + value.getPosition_on_court() + "\t" + value.getRole().name() + "\t" + value.getSubstitute() + "\t";
        e.putString(key, value_string);
        e.commit();
     }

    /**
     * Overwrites fields of the passed defvalue and returns that same object; a missing key or an
     * empty stored string leaves it unchanged.
     */
    public TPlayer getPreference(String key, TPlayer defvalue) {
        String string_value = "";
        string_value = mMyPreferences.getString(key, string_value);
        if (string_value.length()>0) {
            String[] parts = string_value.split("\t");
            // Fields are applied one by one, so a failure keeps the earlier ones. split drops
            // trailing empty strings, so the example 7\t2\tLIBERO1\t\t yields three parts.
            // parts[3] then throws, and the substitute keeps its previous value while number,
            // position and role are set.
            try {
                defvalue.setNumber(parts[0]);
                defvalue.setPosition_on_court(Integer.valueOf(parts[1]));
                defvalue.setRole(TPlayer.RoleType.valueOf(parts[2]));
                defvalue.setSubstitute(parts[3]);
            } catch (Exception e) {
            }
        }
        return defvalue;
   }



    public boolean isPreferenceStored(String key) {
        return mMyPreferences.contains(key);
    }


}
