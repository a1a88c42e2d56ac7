/*
 * Stores string settings for login, config, flow statistics and function-entry fetches as rows of
 * group, name and value in one SQLite table, through a single shared instance that opens the
 * database for writing when first requested. getValue and setValue find a row by group and name;
 * setValue updates a matching row or inserts a new one, and addFlowStat does the same while adding
 * a number to the stored count. The nested classes hold group and key names, and the typed getters
 * read account keys through getValue. The query and write methods catch and drop all exceptions,
 * so a failure shows up only as a null, empty or unchanged result.
 */
package com.garnovex.video.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnovex.common.utils.StrUtil;

import java.util.Map;
import java.util.TreeMap;

public class LoginDao {
    /**
     * Single table for every group; rows are found only by the pair of group and name, and the
     * schema has no unique constraint on that pair, so lookups read the first match.
     */
    protected static final String TABLE_NAME = "LoginTable";

    private LoginDBHelper mOpenHelper = null;
    /**
     * Writable database opened once in the constructor and kept for the life of the shared
     * instance; being public, other classes can run statements on it directly.
     */
    public SQLiteDatabase mDb = null;

    /**
     * Column names shared by the schema in LoginDBHelper and every query; each nested class
     * declares its own GROUP_NAME holding its group label, which hides this one inside that class.
     */
    public static final String GROUP_NAME = "confgroup";
    public static final String NAME = "name";
    public static final String VALUE = "value";

    /**
     * Single-key lookups fetch only the id and value, since the group and name are already fixed
     * by the selection.
     */
    public static final String[] mValueProjection = new String[] {
        "_id", VALUE
    };

    private static LoginDao _instance = null;
    /**
     * Creates the instance on the first call with that context; later calls ignore their context
     * and return the same object.
     */
    public static LoginDao getInstance(Context ctx) {
        if(null == _instance) {
            _instance = new LoginDao(ctx);
        }
        return _instance;
    }

    private LoginDao(Context ctx) {
        mOpenHelper = new LoginDBHelper(ctx);
        // Opening for writing here runs LoginDBHelper.onCreate when the database file does not
        // exist yet, so the table is ready before any query.
        mDb = mOpenHelper.getWritableDatabase();
    }

    /**
     * Key names stored under the account group and read by the getters below.
     */
    public static final class Account {
        public static final int ACCOUNT_STATE_NONE = 0;
        public static final int ACCOUNT_STATE_NEED_ACTIVATE = 1;
        public static final int ACCOUNT_STATE_NEED_LOGIN = 2;
        public static final int ACCOUNT_STATE_ACTIVE = 3;

        public static final String GLOBAL_USERID = "globaluserid";
        public static final String USER_NAME = "username";
        public static final String NICK_NAME = "nickname";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String LOGON_NAME = "logonname";
        public static final String USER_PASSPORT = "passport";
        public static final String THIRD_USERID = "thirduserid";
        public static final String USER_PASSWORD = "userpassword";
        public static final String USER_STATE = "state";
        public static final String USER_ID = "user_id";
        public static final String IS_TEMP = "is_temp";

        public static final String GROUP_NAME = "account";
    }

    public final String getPassportLocal() {
        return getValue(Account.GROUP_NAME, Account.USER_PASSPORT);
    }

    public final String getLogonName() {
        return getValue(Account.GROUP_NAME, Account.LOGON_NAME);
    }

    public final String getUserPassword() {
        return getValue(Account.GROUP_NAME, Account.USER_PASSWORD);
    }

    public final String getUserName() {
        return getValue(Account.GROUP_NAME, Account.USER_NAME);
    }

    public final String getUserNickName() {
        return getValue(Account.GROUP_NAME, Account.NICK_NAME);
    }

    public final String getEmail() {
        return getValue(Account.GROUP_NAME, Account.EMAIL);
    }

    public final String getPhone() {
        return getValue(Account.GROUP_NAME, Account.PHONE);
    }

    public final String getGlobalUserId() {
        return getValue(Account.GROUP_NAME, Account.GLOBAL_USERID);
    }

    public final String getThirdUserId() {
        return getValue(Account.GROUP_NAME, Account.THIRD_USERID);
    }

    public final String getUserId() {
        return getValue(Account.GROUP_NAME, Account.USER_ID);
    }

    /**
     * Only the exact text 1 counts as true; a missing row, an empty value or other text such as
     * true gives false.
     */
    public final boolean getUserIsTemp() {
        String value = getValue(Account.GROUP_NAME, Account.IS_TEMP);
        if(null != value && "1".equals(value)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Key names under the config group; CFG_FETCH_INTERVAL_MS is 24 * 60 * 60 * 1000 = 86,400,000
     * ms, one day.
     */
    public final static class Config {
        public static final String GROUP_NAME = "config";
        public static final String CFG_NAME_SERVERHOST = "server_host";
        public static final String CFG_NAME_LAST_ADCFG_FETCH_TS = "last_adcfg_fetch_ts";
        public static final String CFG_NAME_LAST_CHECK_VERSION_TS = "last_check_version_ts";

        public static final long CFG_FETCH_INTERVAL_MS = 24 * 60 * 60 * 1000;

        public static final String CFG_NAME_ADCFG = "ad_cfg";
        public static final String CFG_NAME_HOST_FAILED_CNT = "host_failed_cnt";
        public static final String CFG_NAME_HOST_FAILED_TS = "host_failed_ts";
        public static final String CFG_NAME_BACKHOST_LIST = "back_host_list";
        public static final String CFG_NAME_BACKHOST_URLS = "back_host_urls";
        public static final String CFG_NAME_REACH_CHECK_URL = "host_reach_check_url";
        public static final String CFG_NAME_CHANNEL = "channel";
    }

    public final static class FlowStat {
        public static final String GROUP_NAME = "flowstat";
        public static final String LAST_UPLOAD_TIME = "_LastUploadTime";
        /**
         * 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours.
         */
        public static final long DEF_UPLOAD_INTERVAL = 2 * 60 * 60 * 1000;
    }

    public final static class FunctionEntry {
        public static final String GROUP_NAME = "functionentry";
        /**
         * 60 * 60 * 1000 = 3,600,000 ms, one hour.
         */
        public static final long FETCH_INTERVAL_MS = 60 * 60 * 1000;

        public static final String SERVER_HOST = "server_host";
        public static final String LAST_FETCH_TIME = "_LastFetchTime";
    }

    /**
     * Reads the stored timestamp text and hands it to StrUtil.parseLong with 0 as the fallback
     * value.
     */
    public long getFlowStatLastUploadTime() {
        String ts = getValue(FlowStat.GROUP_NAME, FlowStat.LAST_UPLOAD_TIME);
        return StrUtil.parseLong(ts, 0L);
    }

    /**
     * Adds addedValue to the count stored under name in the flowstat group, or creates the row
     * holding addedValue when none exists. For example a stored 500 plus 200 is written back as
     * 700, while stored text that fails to parse counts as 0, so it plus 200 becomes 200.
     */
    public void addFlowStat(String name, long addedValue) {
        Cursor c = null;
        try {
            c = mDb.query(TABLE_NAME, mValueProjection,
                    GROUP_NAME + "=? and " + NAME + "=?",
                    new String[] { FlowStat.GROUP_NAME, name }, null, null, null);
            ContentValues values = new ContentValues();
            values.put(GROUP_NAME, FlowStat.GROUP_NAME);
            values.put(NAME, name);
            // Only the first matching row is read, but the update below rewrites every row with
            // this group and name.
            if(c.getCount() > 0) {
                c.moveToFirst();
                String value = c.getString(c.getColumnIndexOrThrow(VALUE));
                long l = 0;
                if(null != value && value.length() > 0) {
                    try {
                        l = Long.parseLong(value);
                    } catch (Exception ignored) {}
                    values.put(VALUE, l + addedValue);
                }
                mDb.update(TABLE_NAME, values,
                        GROUP_NAME + "=? and " + NAME + "=?",
                        new String[] { FlowStat.GROUP_NAME, name });
            } else {
                values.put(VALUE, addedValue);
                mDb.insert(TABLE_NAME, VALUE, values);
            }
            c.deactivate();
        } catch (Exception e) {
        } finally {
            if (null != c) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Creates the key-value table at version 1 in the database file loginconf.db.
     */
    class LoginDBHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "loginconf.db";
        private static final int DATABASE_VERSION = 1;
        private static final String DEFAULT_STRING = "\"\"";

        public LoginDBHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME);
            sb.append(" (");

            sb.append("_id INTEGER NOT NULL PRIMARY KEY,");
            sb.append(GROUP_NAME + " TEXT DEFAULT " + DEFAULT_STRING +",");
            sb.append(NAME + " TEXT DEFAULT " + DEFAULT_STRING +",");
            sb.append(VALUE + " TEXT DEFAULT " + DEFAULT_STRING + ");");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Any version change drops the table and rebuilds it empty, so all stored account,
            // config and flow values are lost.
            db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME + ";");
            onCreate(db);
        }

    }

    /**
     * Returns every name and value in a group sorted by name through the TreeMap; rows with a null
     * name or value are skipped, a repeated name keeps the last row read, and an error returns
     * whatever was collected so far, possibly an empty map.
     */
    public Map<String,String> getGroupValues(String groupname) {
        Map<String,String> mm = new TreeMap<String,String>();
        Cursor c = null;
        try {
            // A null projection fetches all columns, which is needed because the name column is
            // read here.
            c = mDb.query(TABLE_NAME, null, GROUP_NAME + "=?", new String[] { groupname }, null, null, null);
            while(c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow(NAME));
                String value = c.getString(c.getColumnIndexOrThrow(VALUE));
                if(null != name && null != value) {
                    mm.put(name, value);
                }
            }
        } catch (Exception e) {
        } finally {
            if (null != c) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return mm;
    }

    /**
     * Returns the value of the first row matching the group and name, or null when no row matches
     * or the query fails.
     */
    public String getValue(String groupname, String name) {
        String res = null;
        Cursor c = null;
        try {
            c = mDb.query(TABLE_NAME, mValueProjection,
                    GROUP_NAME + "=? and " + NAME + "=?",
                    new String[] { groupname, name }, null, null, null);
            if(c.getCount() > 0) {
                c.moveToFirst();
                res = c.getString(c.getColumnIndexOrThrow(VALUE));
            }
            c.deactivate();
        } catch (Exception e) {
        } finally {
            if (null != c) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return res;
    }

    /**
     * Looks the pair up first to choose between update and insert, so a pair written only through
     * this method stays on one row; a null value is stored as SQL NULL, which getGroupValues then
     * skips.
     */
    public void setValue(String groupname, String name, String value) {
        Cursor c = null;
        try {
            c = mDb.query(TABLE_NAME, mValueProjection,
                    GROUP_NAME + "=? and " + NAME + "=?",
                    new String[] { groupname, name }, null, null, null);
            ContentValues values = new ContentValues();
            values.put(GROUP_NAME, groupname);
            values.put(NAME, name);
            values.put(VALUE, value);
            if(c.getCount() > 0) {
                mDb.update(TABLE_NAME, values,
                        GROUP_NAME + "=? and " + NAME + "=?", new String[] { groupname, name });
            } else {
                mDb.insert(TABLE_NAME, VALUE, values);
            }
            c.deactivate();
        } catch (Exception e) {
        } finally {
            if (null != c) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
