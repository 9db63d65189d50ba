/*
 * Stores categories with a usage count in a local SQLite table keyed by code, shared through a
 * single instance. The constructor opens the database and compiles the insert and count-update
 * statements once; insert and update rebind and rerun them, while reads use raw queries. Every
 * method except onDestroy locks on the instance, so two threads never bind the shared statements
 * at the same time. getAllCategory lists rows by count, highest first, and can put a fixed 1001
 * entry in front of them.
 */
package org.welvirel.tnd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welvirel.lib.model.Category;
import com.welvirel.mobile.utility.Utility;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;

public class CategoryDatabase {
    /**
     * Passed through Utility.md5 and appended to App.folder to form the database file path.
     */
    private static final String DBS_NAME = "CategoryStatistical";
    private String mDbName;
    private final SQLiteHelper mDbsHelper;
    private final SQLiteDatabase mDatabase;
    private Context mContext;

    private static final String CATEGORY_TABLE = "category";

    /**
     * The placeholders follow this column order, and insert binds them in the same sequence.
     */
    private static final String INSERT_SQL = "INSERT INTO " + CATEGORY_TABLE
            + " (code,nameV,nameE,count,groupCode,image,nameSearchV,nameSearchE) VALUES(?,?,?,?,?,?,?,?)";

    private static final String UPDATE_COUNT_SQL = "UPDATE " + CATEGORY_TABLE
            + " SET count = ? WHERE code = ?";

    private static final String QUERY_ORDER_COUNT_SQL = "SELECT * FROM " + CATEGORY_TABLE
            + " ORDER BY count DESC";

    private static final String QUERY_BY_CODE = "SELECT * FROM " + CATEGORY_TABLE
            + " WHERE code = ?";

    private final SQLiteStatement mStmtInsertCategory;
    private final SQLiteStatement mStmtUpdateCategory;

    private static CategoryDatabase instance = null;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance. Later calls
     * ignore their context and return the first instance.
     */
    public static final synchronized CategoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryDatabase(context);
        }
        return instance;
    }

    private CategoryDatabase(Context context) {
        mContext = context;
        String dbName = Utility.md5(DBS_NAME);
        mDbName = App.folder + dbName;
        mDbsHelper = new SQLiteHelper(context, mDbName);
        // getWritableDatabase runs onCreate the first time the file is opened; the statements
        // compiled below need the table to exist.
        mDatabase = mDbsHelper.getWritableDatabase();
        mStmtInsertCategory = mDatabase.compileStatement(INSERT_SQL);
        mStmtUpdateCategory = mDatabase.compileStatement(UPDATE_COUNT_SQL);
    }

    /**
     * Returns false only for a null category. Because code is the primary key, inserting a code
     * that is already stored makes execute throw SQLiteConstraintException rather than replace the
     * row.
     */
    public boolean insert(Category category, int count){
        if (category == null)
            return false;

        synchronized (this){
            // The image column gets a one-byte blob; no method in this class reads it back.
            byte [] temp = new byte[1];
            int index = 1;
            mStmtInsertCategory.bindLong(index++, category.code);
            mStmtInsertCategory.bindString(index++, category.nameV);
            mStmtInsertCategory.bindString(index++, category.nameE);
            mStmtInsertCategory.bindLong(index++, count);
            mStmtInsertCategory.bindLong(index++, category.codeParent);
            mStmtInsertCategory.bindBlob(index++, temp);
            mStmtInsertCategory.bindString(index++, category.nameSearchV);
            mStmtInsertCategory.bindString(index++, category.nameSearchE);

            mStmtInsertCategory.execute();
            // Clearing the bindings after each run leaves the shared statement ready for the next
            // call.
            mStmtInsertCategory.clearBindings();
        }
        return true;
    }

    /**
     * Codes of zero or below are ignored, and a code with no row changes nothing. The stored count
     * is replaced, not added to.
     */
    public void update(int categoryCode, int count) {
        if (categoryCode <= 0)
            return;
        synchronized (this) {
            mStmtUpdateCategory.bindLong(1, count);
            mStmtUpdateCategory.bindLong(2, categoryCode);
            mStmtUpdateCategory.execute();
            mStmtUpdateCategory.clearBindings();
        }
    }

    public void deleteAll(){
        synchronized (this){
            // A null where clause deletes every row; the return value is the number removed, which
            // is logged.
            int res = mDatabase.delete(CATEGORY_TABLE, null, null);
            Log.d("Category", "Result: "+res);
        }
    }

    /**
     * Rows come back sorted by count, highest first, in an array of one slot per row plus one for
     * the synthetic 1001 entry when asked for; unfilled slots stay null. That entry uses count
     * MAX_VALUE and sits in slot 0. A positive amountRequired caps filled slots including that entry: 10 rows,
     * amountRequired 5 and the flag set give length 11 with slots 0 to 4 filled.
     */
    public Category[] getAllCategory(int amountRequired, boolean getCategoryUnspecified) {
        synchronized (this) {
            Cursor cursor = mDatabase.rawQuery(QUERY_ORDER_COUNT_SQL, null);
            int n = cursor.getCount();
            Category[] datas = new Category[getCategoryUnspecified ? n + 1 : n];
            int code;
            int i = 0;
            if (getCategoryUnspecified){
                datas[i] = new Category();
                datas[i].code = 1001;
                datas[i].nameV = mContext.getResources().getString(R.string.cate_unspecified_vn);
                datas[i].nameE = mContext.getResources().getString(R.string.cate_unspecified_en);
                datas[i].count = Integer.MAX_VALUE;
                datas[i].codeParent = -1;
                datas[i].nameSearchV = "Khong xac dinh";
                datas[i].nameSearchE = datas[i].nameE;

                i++;
            }
            // Stops at the end of the cursor or, for a positive amountRequired, once i reaches it.
            // The 1001 entry already counts toward i, so amountRequired 1 with the flag set fills
            // only slot 0.
            while ((amountRequired <= 0 || i < amountRequired) && cursor.moveToNext()) {
                // Columns are looked up by name on each row, so the result does not depend on the
                // column order of SELECT *.
                code = cursor.getInt(cursor.getColumnIndex("code"));
                datas[i] = new Category();
                datas[i].code = code;
                datas[i].nameV = cursor.getString(cursor.getColumnIndex("nameV"));
                datas[i].nameE = cursor.getString(cursor.getColumnIndex("nameE"));
                datas[i].count = cursor.getInt(cursor.getColumnIndex("count"));
                datas[i].codeParent = cursor.getInt(cursor.getColumnIndex("groupCode"));
                datas[i].nameSearchV = cursor.getString(cursor.getColumnIndex("nameSearchV"));
                datas[i].nameSearchE = cursor.getString(cursor.getColumnIndex("nameSearchE"));

                i++;

                if (amountRequired > 0 && i == amountRequired)
                    break;
            }

            cursor.close();
            return datas;
        }
    }



    /**
     * Returns null when no row has this code. Since code is the primary key, at most one row can
     * match.
     */
    public Category getCategoryByCode(int code){
        synchronized (this) {
            String [] queryVals = new String [] {String.valueOf(code)};
            Cursor cursor = mDatabase.rawQuery(QUERY_BY_CODE, queryVals);
            Category data = null;
            if (cursor.getCount() < 1)
                data = null;
            else if (cursor.moveToFirst()){
                data = new Category();
                data.code = cursor.getInt(cursor.getColumnIndex("code"));
                data.nameV = cursor.getString(cursor.getColumnIndex("nameV"));
                data.nameE = cursor.getString(cursor.getColumnIndex("nameE"));
                data.count = cursor.getInt(cursor.getColumnIndex("count"));
                data.codeParent = cursor.getInt(cursor.getColumnIndex("groupCode"));
                data.nameSearchV = cursor.getString(cursor.getColumnIndex("nameSearchV"));
                data.nameSearchE = cursor.getString(cursor.getColumnIndex("nameSearchE"));
            }
            cursor.close();
            return data;
        }
    }

    /**
     * Closes only while the database is still open, so a second call does nothing.
     */
    public void onDestroy() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    /**
     * An inner helper that creates the schema on the first open of the file at the given path.
     */
    private class SQLiteHelper extends SQLiteOpenHelper {

        protected static final int DATABASE_VERSION = 1;

        private static final String CREATE_TABLE =
                "CREATE TABLE " + CATEGORY_TABLE + "("
                        + "code INTEGER NOT NULL, "
                        + "nameV TEXT NOT NULL, "
                        + "nameE TEXT NOT NULL, "
                        + "count INTEGER NOT NULL, "
                        + "groupCode INTEGER NOT NULL,"
                        + "image BLOB,"
                        + "nameSearchV TEXT NOT NULL,"
                        + "nameSearchE TEXT NOT NULL,"
                        + "PRIMARY KEY (code ASC)"
                        +");";

        /**
         * Code is already the primary key; this adds a named unique index on the same column.
         */
        protected static final String CREATE_INDEX =
                "CREATE UNIQUE INDEX categoryCode ON " + CATEGORY_TABLE + " (code ASC);";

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

        /**
         * Overriding this with an empty body replaces SQLiteOpenHelper's default, which throws
         * when the stored version is higher than DATABASE_VERSION.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
