/*
 * Stores app settings and marker data in a local SQLite database through SQLiteOpenHelper. The
 * constructor opens the database, which creates the Setting and Marker tables on first run. When
 * no start_date row exists it seeds default settings and a zeroed music marker, and it creates
 * MarkerSet if that table is missing. Private helpers build SQL text from their arguments and turn
 * cursors into org.json objects, and the public marker and setting methods sit on top of them.
 * Every helper closes the cursor it opens.
 */
package extra.chan.audio.extrahz.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import extra.chan.audio.extrahz.extend.MarkerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager extends SQLiteOpenHelper {
    private SQLiteDatabase database;
    private static final String DATABASE_NAME = "sql1.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here runs onCreate on first use, so the seeding below can rely on Setting and
        // Marker existing. Any failure in seeding or table creation is printed and swallowed.
        database = this.getWritableDatabase();
        try {
            JSONObject json = selectSetting(new String[]{"start_date", "is_bg_blur"});
            if(!json.has("start_date")) {
                // The value string carries the inner quotes itself. With key name,value and value
                // start_date','123, the statement reads values ('start_date','123').
                insert("Setting", "name,value", "start_date','"+System.currentTimeMillis());
                insert("Setting", "name,value", "last_login_id','"+0);
                insert("Setting", "name,value", "ssid','"+getUniquePsuedoID(context));
                insert("Setting", "name,value", "db_version','"+1);

                String music = "";
                // The music marker is barCount comma-separated zeros, for example 0,0,0 when
                // barCount is 3.
                for(int ii=0; ii<MarkerView.barCount; ii++) {
                    if(ii>0) music += ",";
                    music += "0";
                }
                insert("Marker", "name,value", "music','"+music);
            }

            // This runs on every construction, and IF NOT EXISTS makes it a no-op once the table
            // exists.
            database.execSQL("create table IF NOT EXISTS MarkerSet (id INTEGER PRIMARY KEY, name VARCHAR(100), value TEXT);");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        Log.e("Database", "oncreate");
        try {
            database.execSQL("create table Setting (name VARCHAR(100), value VARCHAR(100));");
            database.execSQL("create table Marker (name VARCHAR(100), value TEXT);");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

    }

    /**
     * Returns the new row's rowid from last_insert_rowid on this connection, or 0 when the query
     * yields no row. The loop reads only the first row.
     */
    private int insert(String tableName, String key, String value) throws Exception {
        String query = "insert into "+tableName+" ("+key+") values ('"+value+"')";
        database.execSQL(query);
        Cursor cursor = database.rawQuery("select last_insert_rowid()", null);

        int rt = 0;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            rt = cursor.getInt(0);
            break;
        }
        cursor.close();
        return rt;
    }
    /**
     * key is the raw SET clause, such as value='1'. An empty where updates every row.
     */
    private void update(String tableName, String key, String where) throws Exception {
        String query = "update "+tableName+" set "+key+" "+(where.contentEquals("") ? "" : ("where " + where));
        database.execSQL(query);
    }
    /**
     * An empty where deletes every row of the table.
     */
    private void delete(String tableName, String where) throws Exception {
        String query = "delete from "+tableName+" "+( !where.contentEquals("") ? ("where " + where) : "" );
        database.execSQL(query);
    }
    /**
     * The where text can carry trailing clauses, as selectMarkerSet does with order by.
     */
    private JSONArray select(String tableName, String key, String where) throws Exception {
        String where_detail = !where.contentEquals("") ? "where "+where : "";
        Cursor cursor = database.rawQuery("select "+key+" from "+tableName+" "+where_detail, null);
        return cursor2JSONArray(cursor);
    }
    /**
     * True when at least one row matches; an empty where tests whether the table has any rows.
     */
    private boolean has(String tableName, String where) throws Exception {
        String where_detail = !where.contentEquals("") ? "where "+where : "";
        Cursor cursor = database.rawQuery("select * from "+tableName+" "+where_detail, null);
        cursor.moveToFirst();
        boolean isEmpty = cursor.isAfterLast();
        cursor.close();
        return !isEmpty;
    }
    /**
     * Keys are joined as name='a' or name='b', and an empty array returns every setting. Names
     * with no row are absent from the result, and for a duplicate name the last row read wins.
     */
    private JSONObject selectSetting(String[] keys) throws Exception {
        String where = "";
        for(int ii=0; ii<keys.length; ii++) {
            if(!where.contentEquals("")) where += " or ";
            where += "name='"+keys[ii]+"'";
        }
        where = (where.contentEquals("") ? "" : "where ") + where;
        Cursor cursor = database.rawQuery("select name,value from Setting "+where, null);

        JSONObject json = new JSONObject();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            try {
                json.put(cursor.getString(0), cursor.getString(1));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return json;
    }

    /**
     * Columns named id or last_update_date are always read as ints. Other columns follow their
     * SQLite type, and text or null values become strings, with null mapped to an empty string.
     */
    private JSONArray cursor2JSONArray(Cursor cursor) {
        JSONArray rt = new JSONArray();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            JSONObject json = new JSONObject();
            for(int ii=0; ii<cursor.getColumnCount(); ii++) {
                try {
                    if(cursor.getColumnName(ii).contentEquals("id") || cursor.getColumnName(ii).contentEquals("last_update_date"))
                        json.put(cursor.getColumnName(ii), cursor.getInt(ii));
                    else if(cursor.getType(ii) == Cursor.FIELD_TYPE_INTEGER)
                        json.put(cursor.getColumnName(ii), cursor.getInt(ii));
                    else if(cursor.getType(ii) == Cursor.FIELD_TYPE_FLOAT)
                        json.put(cursor.getColumnName(ii), cursor.getFloat(ii));
                    else
                        json.put(cursor.getColumnName(ii), cursor.getString(ii)==null ? "" : cursor.getString(ii));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            rt.put(json);
            cursor.moveToNext();
        }
        cursor.close();
        return rt;
    }
    /**
     * SQLite reports the rowid of the most recent successful insert on this connection,
     * parameterized inserts included, or 0 if there has been none.
     */
    public int getLastInsertId() {
        int rt = 0;
        Cursor cursor = database.rawQuery("select last_insert_rowid()", null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            rt = cursor.getInt(0);
            break;
        }
        cursor.close();
        return rt;
    }

    private String getUniquePsuedoID(Context context) throws Exception
    {
        // Adds seven Build fields byte by byte into an 8-byte buffer, then hex-encodes it. Eight
        // bytes always give 16 hex characters, so the substring passed to AES.encrypt is the whole
        // string, and the result is cut to at most 16 characters.
        byte[] input_bytes = new byte[8];
        input_bytes = byteAdd(input_bytes, Build.BOARD);
        input_bytes = byteAdd(input_bytes, Build.BRAND);
        input_bytes = byteAdd(input_bytes, Build.DEVICE);
        input_bytes = byteAdd(input_bytes, Build.MANUFACTURER);
        input_bytes = byteAdd(input_bytes, Build.MODEL);
        input_bytes = byteAdd(input_bytes, Build.PRODUCT);
        input_bytes = byteAdd(input_bytes, Build.SERIAL);

        String m_szDevIDShortHex = Func.bytesToHex(input_bytes);
        String encrypt = AES.encrypt(m_szDevIDShortHex, m_szDevIDShortHex.substring(0, 16));

        return (encrypt.length() > 16) ? encrypt.substring(0, 16) : encrypt;
    }
    /**
     * Mutates and returns the same array, adding only the first bytes.length bytes of the string's
     * encoding. Longer strings are first trimmed toward their tail. Sums wrap modulo 256, so 0xF0
     * plus 0x20 stores 0x10.
     */
    private byte[] byteAdd(byte[] bytes, String str) {
        if(str.length() > bytes.length)
            str = str.substring(str.length()-1-bytes.length);
        byte[] byte_add = str.getBytes();

        for(int ii=0; ii<bytes.length; ii++) {
            if(ii < byte_add.length)
                bytes[ii] = (byte)(0xff & ( bytes[ii] + byte_add[ii] ));
        }
        return bytes;
    }

    public void logTable(String table) throws Exception {
        JSONArray re = select(table, "*", "");
        Log.e("ck: "+table, re.toString());
    }


    /**
     * The name is bound as a parameter. json.getString throws a JSONException when no Marker row
     * has that name.
     */
    public String selectMarker(String key) throws Exception {
        String where = "name=?";
        String where_detail = !where.contentEquals("") ? "where "+where : "";
        Cursor cursor = database.rawQuery("select name,value from Marker "+where_detail, new String[]{key});

        JSONObject json = new JSONObject();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            try {
                json.put(cursor.getString(0), cursor.getString(1));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return json.getString(key);
    }
    /**
     * This only changes an existing row: an unknown name updates and inserts nothing.
     */
    public void updateMarker(String key, String value) throws Exception {
        database.execSQL("update Marker set value=? where name=?", new Object[]{value, key});
    }

    public JSONArray selectMarkerSet() throws Exception {
        // 1=1 keeps the where clause valid so that order by id can ride in it. Each element holds
        // an int id, a name and a value.
        JSONArray rt = select("MarkerSet", "id,name,value", "1=1 order by id");
        return rt;
    }
    public void insertMarkerSet(String name, String value) throws Exception {
        database.execSQL("insert into MarkerSet (name,value) values (?,?)", new Object[]{name, value});
    }
    public void deleteMarkerSet(int idx) throws Exception {
        delete("MarkerSet", "id='"+idx+"'");
    }

    /**
     * Creates the row with value 0 the first time it is missing. The setting counts as on only
     * when the stored value is exactly 1.
     */
    public boolean isEqualLoudness() throws Exception {
        JSONObject json = selectSetting(new String[]{"is_equal_loudness"});
        if(json.length()>0) {
            return json.getString("is_equal_loudness").contentEquals("1");
        }
        else {
            insert("Setting", "name,value", "is_equal_loudness','0");
            return false;
        }
    }
    public void setEqualLoudness(boolean isEqualLoudness) throws Exception {
        // Updates only an existing row, so isEqualLoudness must have run once before this value is
        // stored.
        update("Setting", "value='"+(isEqualLoudness ? "1" : "0")+"'", "name='is_equal_loudness'");
    }

}
