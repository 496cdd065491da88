/*
 * Creates two SQLite tables, history and collect, with the same columns. Small helpers run a write
 * statement, or read a query either as a list of rows or as one string. Every query value is read
 * as a string, so callers get text for numeric columns too.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Works on priretor.db. Each helper call opens a connection and closes it before returning, so no
 * handle is held between calls.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Read once in the constructor; raising it makes SQLiteOpenHelper call onUpgrade the next time
     * the database is opened.
     */
    public static int databaseVersion = 3;

    public DatabaseHelper(Context context) {
        super(context, "priretor.db", null, databaseVersion);
    }

    public void execute(String sql) {
        // An empty argument array suits statements without placeholders.
        executeWithArgs(sql, new Object[]{});
    }

    public void executeWithArgs(String sql, Object[] args) {
        // 获取数据库连接
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql, args);
        // 关闭数据库释放资源
        db.close();
    }

    public ArrayList queryList(String sql) {
        return queryListWithArgs(sql, new String[]{});
    }

    /**
     * 查询数据返回一个列表
     * @return ArrayList
     */
    public ArrayList queryListWithArgs(String sql, String[] args) {
        ArrayList arrayList = new ArrayList();
        // 获取数据库连接
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        // With no rows the returned list is empty rather than null.
        int count = c.getCount();
        if (count > 0) {
            String[] columns = c.getColumnNames();
            int columnsLength = columns.length;
            while (c.moveToNext()) {
                HashMap line = new HashMap();
                for (int i = 0; i < columnsLength; i++) {
                    // Each row becomes a map from column name to string value; two result columns
                    // with the same name keep only the later value.
                    line.put(columns[i], c.getString(i));
                }
                arrayList.add(line);
            }
        }
        // 关闭资源
        c.close();
        db.close();
        return arrayList;
    }

    /**
     * 查询数据返回一个字符串
     */
    public String queryString(String sql) {
        return queryStringWithArgs(sql, new String[]{});
    }

    public String queryStringWithArgs(String sql, String[] args) {
        // Returns the empty string when the query has no rows; only the first column of the first
        // row is used.
        String ret = "";
        // 获取数据库连接
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        if (c.moveToFirst()) {
            ret = c.getString(0);
        }
        // 关闭资源
        c.close();
        db.close();
        return ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT,source CHAR(10), vid VARCHAR(32), title VARCHAR(255), thumb VARCHAR(255), duration VARCHAR(10), cdate CHAR(10), artists VARCHAR(100), definition VARCHAR(10));");
        db.execSQL("CREATE TABLE IF NOT EXISTS collect (id INTEGER PRIMARY KEY AUTOINCREMENT,source CHAR(10), vid VARCHAR(32), title VARCHAR(255), thumb VARCHAR(255), duration VARCHAR(10), cdate CHAR(10), artists VARCHAR(100), definition VARCHAR(10));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 2 changes anything, dropping audio_collect; from any other
        // old version the schema is left as it was.
        if (oldVersion == 2) {
            db.execSQL("DROP TABLE IF EXISTS audio_collect;");
        }
    }
}
