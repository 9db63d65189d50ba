/*
 * Stores search keywords with a timestamp in a local SQLite table that holds at most one row per
 * keyword, shared through a single instance. The constructor opens the database and compiles
 * insert, time-update and delete-by-keyword statements, which later calls rebind and rerun. Reads
 * return keywords ordered by time, newest first. Every method except onDestroy locks on the
 * instance around the shared statements and connection.
 */
package org.welvirel.tnd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.welvirel.mobile.utility.Utility;

import org.welvirel.tnd.app.App;

public class HistoryDatabase {
    public static final String TAG = HistoryDatabase.class.getName();
    private static final String DBS_NAME = "History";
    private String mDbName;
    private final SQLiteHelper mDbsHelper;
    private final SQLiteDatabase mDatabase;

    private static final String HISTORY_TABLE = "history";

    private static final String INSERT_SQL = "INSERT INTO " + HISTORY_TABLE
            + " (keyword,time) VALUES(?,?)";

    private static final String UPDATE_COUNT_SQL = "UPDATE " + HISTORY_TABLE
            + " SET time = ? WHERE keyword = ?";

    private static final String QUERY_ORDER_TIME_LIMIT_SQL = "SELECT * FROM " + HISTORY_TABLE
            + " ORDER BY time DESC LIMIT ?";

    private static final String QUERY_ORDER_TIME_SQL = "SELECT * FROM " + HISTORY_TABLE
            + " ORDER BY time DESC";

    private static final String DELETE_BY_KEYWORD_SQL = "DELETE FROM " + HISTORY_TABLE
            + " WHERE keyword = ?";

    private final SQLiteStatement mStmtInsert;
    private final SQLiteStatement mStmtUpdate;
    private final SQLiteStatement mStmtDelete;

    private static HistoryDatabase instance = null;

    public static final synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context);
        }
        return instance;
    }

    private HistoryDatabase(Context context) {
        // Passed through Utility.md5 and appended to App.folder to form the database file path.
        String dbName = Utility.md5(DBS_NAME);
        mDbName = App.folder + dbName;
        mDbsHelper = new SQLiteHelper(context, mDbName);
        mDatabase = mDbsHelper.getWritableDatabase();
        mStmtInsert = mDatabase.compileStatement(INSERT_SQL);
        mStmtUpdate = mDatabase.compileStatement(UPDATE_COUNT_SQL);
        mStmtDelete = mDatabase.compileStatement(DELETE_BY_KEYWORD_SQL);
    }

    /**
     * The unique index on keyword makes inserting a keyword that is already stored throw
     * SQLiteConstraintException. checkKeyword reports whether the row exists, and update then
     * refreshes its time instead.
     */
    public void insert(String keyword, long time){
        synchronized (this){
            mStmtInsert.bindString(1, keyword);
            mStmtInsert.bindLong(2, time);

            mStmtInsert.execute();
            mStmtInsert.clearBindings();
        }
    }

    /**
     * Sets the time of the row with exactly this keyword; a keyword with no row changes nothing.
     */
    public void update(String keyword, long time){
        synchronized (this){
            mStmtUpdate.bindLong(1, time);
            mStmtUpdate.bindString(2, keyword);
            mStmtUpdate.execute();
            mStmtUpdate.clearBindings();
        }
    }

    /**
     * Returns at most limit keywords, newest first. The value is bound as text to LIMIT ?, and in
     * SQLite a negative limit sets no upper bound.
     */
    public String[] query(int limit){
        synchronized (this) {
            String [] params = new String[] {limit+""};
            Cursor cursor = mDatabase.rawQuery(QUERY_ORDER_TIME_LIMIT_SQL, params);
            int n = cursor.getCount();
            String[] allKeywords = new String[n];
            int i = 0;
            while (cursor.moveToNext()) {
                allKeywords[i] =  cursor.getString(cursor.getColumnIndex("keyword"));
                i++;
            }
            cursor.close();
            return allKeywords;
        }
    }

    /**
     * Returns every row with both keyword and time, newest first. An empty table gives an array of
     * length 0.
     */
    public HistoryData[] query(){
        synchronized (this) {
            Cursor cursor = mDatabase.rawQuery(QUERY_ORDER_TIME_SQL, null);
            int n = cursor.getCount();
            HistoryData[] allData = new HistoryData[n];
            int i = 0;
            while (cursor.moveToNext()) {
                allData[i] = new HistoryData();
                allData[i].keyword = cursor.getString(cursor.getColumnIndex("keyword"));
                allData[i].time = cursor.getLong(cursor.getColumnIndex("time"));
                i++;
            }
            cursor.close();
            return allData;
        }
    }

    /**
     * Uses the same ordering as query(limit) but with no cap on the number of keywords.
     */
    public String[] queryAllKeyword(){
        synchronized (this) {
            Cursor cursor = mDatabase.rawQuery(QUERY_ORDER_TIME_SQL, null);
            int n = cursor.getCount();
            String[] allKeywords = new String[n];
            int i = 0;
            while (cursor.moveToNext()) {
                allKeywords[i] =  cursor.getString(cursor.getColumnIndex("keyword"));
                i++;
            }
            cursor.close();
            return allKeywords;
        }
    }

    public void deleteAll(){
        synchronized (this){
            mDatabase.delete(HISTORY_TABLE, null, null);
        }
    }

    /**
     * Removes the row with exactly this keyword; an absent keyword changes nothing.
     */
    public void delete(String keyword){
        synchronized (this){
            mStmtDelete.bindString(1, keyword);
            mStmtDelete.execute();
            mStmtDelete.clearBindings();
        }
    }

    /**
     * True when a row matches the keyword exactly. With SQLite's default text comparison, the
     * match is case-sensitive.
     */
    public boolean checkKeyword(String keyword){
        synchronized (this) {
            String selection = "keyword = ?";
            String[] selectionArgs = {keyword};
            Cursor cursor = mDatabase.query(HISTORY_TABLE, null, selection, selectionArgs, null, null, null);
            boolean check = false;
            if (cursor.moveToNext())
                check = true;
            cursor.close();
            return check;
        }
    }

    public void onDestroy() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }


    /**
     * One row as returned by query(): the keyword and the time it was stored with.
     */
    public static class HistoryData {
        public String keyword;
        public long time;
    }

    private class SQLiteHelper extends SQLiteOpenHelper {

        protected static final int DATABASE_VERSION = 1;

        /**
         * The id column is generated automatically, and no method here reads it; rows are ordered
         * by time instead.
         */
        private static final String CREATE_TABLE =
                "CREATE TABLE " + HISTORY_TABLE + "("
                        +"id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "keyword TEXT NOT NULL, "
                        + "time INTEGER NOT NULL "
                        + ");";

        /**
         * Because this index is unique, each keyword can appear in only one row.
         */
        protected static final String CREATE_INDEX =
                "CREATE UNIQUE INDEX keyword ON " + HISTORY_TABLE + " (keyword ASC);";

        public SQLiteHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_INDEX);
        }

        /**
         * With DATABASE_VERSION raised, this empty hook leaves the existing table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
