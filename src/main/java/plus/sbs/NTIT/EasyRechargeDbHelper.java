/*
 * Manages a local SQLite database named easy_recharge at schema version 1, with three tables:
 * services, rates and saved numbers. Each write method opens the writable database, runs one
 * insert or delete and closes it; the insert methods turn SQLite's -1 failure result into false.
 * The read methods return raw Cursors over a database they leave open, and the caller owns each
 * Cursor and must close it. A version change drops all three tables and recreates them empty, so
 * every cached row has to be loaded again.
 */
package plus.sbs.NTIT;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EasyRechargeDbHelper extends SQLiteOpenHelper {

    public EasyRechargeDbHelper(Context context) {
        super(context, "easy_recharge", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // services.TYPE is the lookup key for getServiceTitles and getServiceLimits; CID holds the
        // country id passed to insertService.
        db.execSQL("create table services (ID INTEGER PRIMARY KEY AUTOINCREMENT,TITLE TEXT,TYPE INTEGER,STATUS INTEGER,MIN_AMOUNT INTEGER,MAX_AMOUNT INTEGER,REQUIRED_PIN INTEGER,REQUIRED_NID INTEGER,REQUIRED_NIDNAME INTEGER,CID INTEGER)");
        // In rates, a TYPE of -1 matches any requested type in the rate and prefix lookups below.
        db.execSQL("create table rates(ID INTEGER PRIMARY KEY AUTOINCREMENT,SERVICE_ID INTEGER,TYPE INTEGER,PREFIX TEXT,RATE REAL,COMMISSION REAL,CHARGE REAL,STATUS INTEGER,NAME TEXT)");
        // NUMBER has no unique constraint, so the same number can be stored twice, and
        // deleteNumber removes every copy.
        db.execSQL("create table numbers(ID INTEGER PRIMARY KEY AUTOINCREMENT,NUMBER TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped before onCreate so that its CREATE TABLE statements do not fail
        // on tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS services");
        db.execSQL("DROP TABLE IF EXISTS rates");
        db.execSQL("DROP TABLE IF EXISTS numbers");
        onCreate(db);
    }


    //insert/clean number
    public boolean insertNumber(String number) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("NUMBER", number);
        long insert = db.insert("numbers", null, contentValues);
        db.close();
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return insert != -1;
    }

    public void clearNumbers() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("DELETE FROM numbers");
        database.close();
    }

    public void deleteNumber(String number) {
        SQLiteDatabase database = this.getWritableDatabase();
        // The number is passed as a bound argument, so it is compared as a value and not spliced
        // into the SQL.
        database.execSQL("DELETE FROM numbers WHERE NUMBER=?", new Object[]{String.valueOf(number)});
        database.close();
    }

    //insert/clean services
    public boolean insertService(String title, String type, String status, String minAmount, String maxAmount, String requiredPin, String requiredNID, String requiredNIDName, String countryId) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("TITLE", title);
        contentValues.put("TYPE", type);
        contentValues.put("STATUS", status);
        contentValues.put("MIN_AMOUNT", minAmount);
        contentValues.put("MAX_AMOUNT", maxAmount);
        contentValues.put("REQUIRED_PIN", requiredPin);
        contentValues.put("REQUIRED_NID", requiredNID);
        contentValues.put("REQUIRED_NIDNAME", requiredNIDName);
        contentValues.put("CID", countryId);
        long insert = database.insert("services", null, contentValues);
        database.close();
        return insert != -1;
    }

    public void clearServices() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("DELETE FROM services");
        database.close();
    }

    //insert/clean rates
    public boolean insertRate(String serviceID, String type, String prefix, String rate, String commission, String charge, String status, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("SERVICE_ID", serviceID);
        contentValues.put("TYPE", type);
        contentValues.put("PREFIX", prefix);
        contentValues.put("RATE", rate);
        contentValues.put("COMMISSION", commission);
        contentValues.put("CHARGE", charge);
        contentValues.put("STATUS", status);
        contentValues.put("NAME", name);
        long insert = db.insert("rates", null, contentValues);
        db.close();
        return insert != -1;
    }

    public void clearRates() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("DELETE FROM rates");
        database.close();
    }


    //---------------------------------------------------------------------------------------
    //get tables info
    public Cursor getNumbers() {
        // The database stays open here so that the returned Cursor can still be read.
        SQLiteDatabase database = this.getWritableDatabase();
        return database.rawQuery("SELECT NUMBER FROM numbers", null);
    }

    public Cursor getServices() {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.rawQuery("SELECT TITLE, TYPE, STATUS, CID FROM services", null);
    }

    public Cursor getRates() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        return writableDatabase.rawQuery("SELECT SERVICE_ID, TYPE, NAME, RATE, COMMISSION, CHARGE, STATUS, PREFIX FROM rates", null);
    }

    public Cursor getServiceTitles(String type) {
        SQLiteDatabase database = getWritableDatabase();
        // One TITLE row for each service with that TYPE; an empty Cursor if there is none.
        return database.rawQuery("SELECT TITLE FROM services WHERE TYPE=?", new String[]{String.valueOf(type)});
    }

    public Cursor getServiceLimits(String type) {
        SQLiteDatabase database = getWritableDatabase();
        return database.rawQuery("SELECT MIN_AMOUNT, MAX_AMOUNT, REQUIRED_PIN, REQUIRED_NID, REQUIRED_NIDNAME FROM services WHERE TYPE=?", new String[]{String.valueOf(type)});
    }

    /**
     * Matches either of two prefixes and returns at most one row; with no ORDER BY, SQLite decides
     * which row comes back when both prefixes, or both a typed and a -1 row, match.
     */
    public Cursor getRateByPrefixes(String serviceId, String type, String prefix, String prefix2) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        return writableDatabase.rawQuery("SELECT RATE, COMMISSION, CHARGE, STATUS FROM rates WHERE SERVICE_ID=? AND (TYPE=? OR TYPE='-1') AND (PREFIX=? OR PREFIX=?) LIMIT 1", new String[]{String.valueOf(serviceId), String.valueOf(type), String.valueOf(prefix), String.valueOf(prefix2)});
    }

    public Cursor getRateByPrefix(String serviceId, String type, String prefix) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Unlike getRateByPrefixes this returns every matching row, for example both a row for the
        // given type and a TYPE -1 row with the same prefix.
        return writableDatabase.rawQuery("SELECT RATE, COMMISSION, CHARGE, STATUS FROM rates WHERE SERVICE_ID=? AND (TYPE=? OR TYPE='-1') AND PREFIX=?", new String[]{String.valueOf(serviceId), String.valueOf(type), String.valueOf(prefix)});
    }

    public Cursor getPrefixes(String serviceId, String type) {
        // Returns every PREFIX for the service whose TYPE matches or is -1, with duplicates kept.
        return getWritableDatabase().rawQuery("SELECT PREFIX FROM rates WHERE SERVICE_ID=? AND (TYPE=? OR TYPE='-1')", new String[]{String.valueOf(serviceId), String.valueOf(type)});
    }


}
