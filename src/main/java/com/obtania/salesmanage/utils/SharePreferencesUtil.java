/*
 * Wraps one private preferences file, named user, behind a lazily created singleton. A single
 * editor is reused by every write method, and each write commits synchronously and returns
 * commit's success flag. Getters read with fixed defaults. saveExpireTime and isExpired share the
 * dateFormat and calendar fields, so stored and current times use the same yyyyMMddHHmm text and
 * are compared as strings.
 */
package com.obtania.salesmanage.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obtania.salesmanage.SalesApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SharePreferencesUtil {

    public static final String FILE_NAME = "user";
    private final SharedPreferences mUserInfoSp;
    /**
     * A single editor shared by every write method; each method commits right after its put or
     * remove.
     */
    private final SharedPreferences.Editor mEditor;
    // 私有化方法
    private SharePreferencesUtil(Context context) {
        mUserInfoSp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mUserInfoSp.edit();
    }

    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";


    private static SharePreferencesUtil sInstance;
    private final String TAG = "SharePreferencesUtil";

    /**
     * Creates the instance on first use from SalesApp.getContext, so that context must already be
     * available on the first call.
     */
    public static SharePreferencesUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SharePreferencesUtil(SalesApp.getContext());
        }
        return sInstance;
    }

    public boolean commit() {
        return mEditor.commit();
    }


    public boolean saveUserId(String userId) {
        mEditor.putString(KEY_USER_ID, userId);
        return mEditor.commit();
    }

    public boolean savaKeyValue(String key, String value)  {
        mEditor.putString(key, value);
        return mEditor.commit();
    }

    public boolean savaKeyValue(String key, int value)  {
        mEditor.putInt(key, value);
        return mEditor.commit();
    }

    public boolean savaKeyValue(String key, boolean value)  {
        mEditor.putBoolean(key, value);
        return mEditor.commit();
    }

    /**
     * An empty or null key gives the empty string, while a missing key gives null, so callers see
     * two different results for no value.
     */
    public String getStringValue(String key)  {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return mUserInfoSp.getString(key, null);
    }

    public int getIntValue(String key)  {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        return mUserInfoSp.getInt(key, 0);
    }

    public boolean getBooleanValue(String key)  {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return mUserInfoSp.getBoolean(key, false);
    }


    /**
     * With backIsNumber true, a non-empty stored user name is returned in place of the id.
     * Otherwise, or when no name is stored, the stored id is returned, or null if none is stored.
     */
    public String getUserId(boolean backIsNumber) {
        String user_name = backIsNumber ? getUserName() : null;
        if (TextUtils.isEmpty(user_name)) {
            return mUserInfoSp.getString(KEY_USER_ID, null);
        }

        return user_name;
    }

    public boolean saveUserName(String name) {

        // An empty name is skipped and reported as success, so the previously saved name stays.
        if (TextUtils.isEmpty(name)) {
            return true;
        }
        mEditor.putString(KEY_USER_NAME, name);
        return mEditor.commit();
    }


    /**
     * @return 0 sales 或未知角色；1 account；2 account_director；3 member_manager
     */
    public int getUserRole() {
        String role = mUserInfoSp.getString(Constants.USER_ROLE, "");
        // A missing or unknown role string maps to 0, the same as sales; for example,
        // account_director gives 2.
        return TextUtils.isEmpty(role) ? 0 : "sales".equals(role) ? 0 :
                "account".equals(role) ? 1 : "account_director".equals(role) ? 2 :
                        "member_manager".equals(role) ? 3 : 0;
    }

    public String getUserName() {
        return mUserInfoSp.getString(KEY_USER_NAME, null);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        mUserInfoSp.registerOnSharedPreferenceChangeListener(l);
    }

    public void unregisterOnSharePreferenceChageListerner(SharedPreferences.OnSharedPreferenceChangeListener l) {
        mUserInfoSp.unregisterOnSharedPreferenceChangeListener(l);
    }

    public void clear() {
        // Removes every key, including the expiry, so isExpired returns true afterwards.
        mEditor.clear();
        mEditor.commit();
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

    Calendar calendar = Calendar.getInstance();
    public static final String EXPIRE_TIME = "expiretime";

    public boolean saveExpireTime() {
        // Stores now plus eight hours at minute precision; a save at 20:15 gives 04:15 of the next
        // day in yyyyMMddHHmm form.
        calendar.setTime(new Date());
        //设置时间
        calendar.add(Calendar.HOUR_OF_DAY, 8);
        // 获取时间值
        String expire = dateFormat.format(calendar.getTime());
        mEditor.putString(EXPIRE_TIME, expire);
        System.out.println(dateFormat.format(calendar.getTime()));

        return mEditor.commit();
    }

    public String getExpireTime() {
        return mUserInfoSp.getString(EXPIRE_TIME, null);
    }


    /**
     * 是否过期
     * @return true 过期
     */
    public boolean isExpired() {
        String dateString = dateFormat.format(new Date());
        LogUtil.i(TAG, "currentTime" + dateString);
        String expireTime = getExpireTime();
        LogUtil.i(TAG, "expireTime" + expireTime);

        // The strings have fixed-width digits ordered from year down to minute, so a string
        // comparison orders them like the times themselves. A missing expiry counts as expired,
        // and a current time in the same minute as the expiry does not.
        return TextUtils.isEmpty(expireTime) || dateString.compareTo(expireTime) > 0;
    }

     public void remove(String key) {
        mEditor.remove(key);
        mEditor.commit();
     }

}
