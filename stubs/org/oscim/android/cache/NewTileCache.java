// Stand-in for org.oscim.android.cache.NewTileCache of the older VTM fork the app was written for;
// no package serves it. VTM's TileCache plus clearAllCache().
package org.oscim.android.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class NewTileCache extends TileCache {
    private final String mPath;

    public NewTileCache(Context context, String cacheDirectory, String dbName) {
        super(context, cacheDirectory, dbName);
        mPath = cacheDirectory != null ? new File(cacheDirectory, dbName).getAbsolutePath()
                : context.getDatabasePath(dbName).getAbsolutePath();
    }

    /** Deletes every cached tile. */
    public void clearAllCache() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete(TABLE_NAME, null, null);
        db.close();
    }
}
