/*
 * Records BLE sightings in the two SQLite tables that DBHelper defines: one row per device
 * address, and one per address-and-UUID pair. Each public method builds a new DBHelper, opens the
 * writable database, works on it and closes the helper before returning, so no connection is meant
 * to outlive a call. The db and dbHelper fields only hold the most recent pair, which closeDB
 * closes again. Lookups also count a sighting by adding one to pings and stamping dateLast, and
 * the add methods return the new row id or -1.
 */
package com.zaltetec.blemeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DBHandler {

	private Context mContext;
	
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private final String TAG = "Data Base";
	int test =0 ;

	public DBHandler(Context c){
		mContext = c;
	}
	/**
	 * Returns the _id of the row with this address, or -1 when there is none. As a side effect it
	 * adds one to that row's pings and sets dateLast; the update matches by address, which the
	 * unique column limits to that single row.
	 */
	public int findAddressInDB(String address){
		int id = -1;
		dbHelper = new DBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		
		
		 Cursor cursor = db.rawQuery("SELECT * FROM addressTable WHERE address = ? LIMIT 1", new String[] { String.valueOf(address) });
	       
		 if (cursor.moveToFirst()) {
			 
	        	id = cursor.getInt(cursor.getColumnIndex("_id"));
	        	
	        	ContentValues cv = new ContentValues();
	        	cv.put("pings", cursor.getInt(cursor.getColumnIndex("pings")) + 1);
	        	
	        	// A fixed pattern with the US locale gives the same text layout on every device.
	        	cv.put("dateLast",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis()));
	           
	        	db.update("addressTable", cv, "address = ?", new String[] { String.valueOf(address) }); 
	        }
		
		
		cursor.close();
		dbHelper.close();
		
		return id;
	}
	
/**
 * Same lookup and ping count for uuidTable, but matched on uuid alone, so when several addresses
 * share a UUID only the first row found is returned and updated; the update then targets that row
 * by its _id.
 */
public int findUuidInDB(String uuid){
	int id = -1;
	dbHelper = new DBHelper(mContext);
	db = dbHelper.getWritableDatabase();
	
	
	 Cursor cursor = db.rawQuery("SELECT * FROM uuidTable WHERE uuid = ? LIMIT 1", new String[] { String.valueOf(uuid) });
       
	 if (cursor.moveToFirst()) {
		 
        	id = cursor.getInt(cursor.getColumnIndex("_id"));
        	
        	ContentValues cv = new ContentValues();
        	cv.put("pings", cursor.getInt(cursor.getColumnIndex("pings")) + 1);
        	
        	// DateFormat.getInstance uses the device's default locale and short style, unlike the
        	// fixed pattern in findAddressInDB.
        	cv.put("dateLast",DateFormat.getInstance().format(System.currentTimeMillis()));
           
        	db.update("uuidTable", cv, "_id = ?", new String[] { String.valueOf(id) }); 
        }
	
	
	cursor.close();
	dbHelper.close();
	
	return id;
}
	
	/**
	 * maxEntries only decides whether to trim. Once the count is above it, the 200 rows with the
	 * oldest dateLast, stored as sortable text, are deleted, whatever maxEntries is.
	 */
	public void shrinkAddressTable(double maxEntries){
		
		dbHelper = new DBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		
		
		// With maxEntries 1000 and 1001 rows, the count is above the limit, so 200 rows are
		// deleted and 801 remain; at exactly 1000 rows nothing is deleted.
		if (DatabaseUtils.queryNumEntries(db, "addressTable") > maxEntries){
		db.delete("addressTable" , "_id IN (SELECT _id FROM addressTable ORDER by dateLast ASC LIMIT 200)" , null);
		}
		
		dbHelper.close();
		
	}
	
	/**
	 * Inserts a new address row with dateFirst set, leaving pings and dateLast empty; because
	 * address is unique, inserting a known address fails and the method returns -1.
	 */
	public int addAddressToDB(String name, String address, String manufacturer, String description, int power){
		dbHelper = new DBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("address", address);
        
        cv.put("dateFirst",DateFormat.getInstance().format(System.currentTimeMillis()));
        
        cv.put("manufacturer", manufacturer);
        cv.put("description", description);

        cv.put("power", power);
        
        // SQLiteDatabase.insert returns a long row id, or -1 on error, and the cast to int keeps
        // that -1.
        int insertid =  (int) db.insert("addressTable", null, cv);
        dbHelper.close();
        return insertid;
		
		
		
	}
	
	
	/**
	 * Upserts a sighting of a UUID at an address. The first update bumps pings and dateLast on an
	 * existing (uuid, address) row and changes nothing when no such row exists. The insert then
	 * tries to add a full row, and the unique (address, uuid) constraint makes it fail with -1
	 * when the pair already exists. So a repeat sighting returns -1, and a new pair returns its
	 * row id with dateFirst and dateLast both set to now.
	 */
	public int addUuidToDB(String name, String address, String uuid, int rssi, String manufacturer, int pings, boolean iscta, int power, String scanrecord){
		dbHelper = new DBHelper(mContext);
		db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		
		Cursor cursor = db.rawQuery("SELECT * FROM uuidTable WHERE uuid = ? AND address = ? LIMIT 1", new String[] { String.valueOf(uuid), String.valueOf(address) });
	    
		if (cursor.moveToFirst()){
			int pingslast = cursor.getInt(cursor.getColumnIndex("pings")) + 1;
        	
			cv.put("pings", pingslast);
		}
		cursor.close();
		
		cv.put("dateLast",DateFormat.getInstance().format(System.currentTimeMillis()));
		
		db.update("uuidTable", cv, "uuid = ? AND address = ?", new String[] { String.valueOf(uuid), String.valueOf(address) }); 
		
		// The same values, including dateLast, are reused for the insert of a new row
        cv.put("name", name);
        cv.put("address", address);
        cv.put("uuid", uuid);
        cv.put("rssi", rssi);
        cv.put("manufacturer", manufacturer);
        // This replaces the incremented count with the caller's pings, which only the inserted row
        // uses.
        cv.put("pings", pings);
        cv.put("iscta", iscta);
        cv.put("power", power);
        
        cv.put("scanrecord", scanrecord);
        
        cv.put("dateFirst",DateFormat.getInstance().format(System.currentTimeMillis()));
       
        
        int insertid = (int) db.insert("uuidTable", null, cv);
        
        dbHelper.close();
        return insertid;
		
	}
	/**
	 * Closes whatever the last call left in the fields; the null checks cover a call made before
	 * any database work.
	 */
	public void closeDB(){
		if( db != null){
			db.close();
		}
		if( dbHelper != null){
			dbHelper.close();
		}
	}

}
