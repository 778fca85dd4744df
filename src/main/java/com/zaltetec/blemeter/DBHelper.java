/*
 * Builds the bledevices.db schema on first open at version 1. addressTable is keyed by a unique
 * address, and uuidTable by a unique (address, uuid) pair; both hold ping counts and first and
 * last seen text. DBHandler opens it through getWritableDatabase for each operation.
 */
package com.zaltetec.blemeter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	DBHelper(Context context){
		
		super(context, "bledevices.db", null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("create table addressTable ("
				+ "_id integer primary key autoincrement,"
				+ "name text,"
				+ "address text unique,"
				+ "manufacturer text,"
				+ "description text,"
				+ "power int,"
				+ "pings int,"
				+ "dateFirst text,"
				+ "dateLast text"
				+ ");");
		
		// The pair constraint at the end of this table is what makes the insert in addUuidToDB
		// fail for an already known device and UUID.
		db.execSQL("create table uuidTable ("
				+ "_id integer primary key autoincrement,"
				+ "name text,"
				+ "address text,"
				+ "uuid text,"
				+ "rssi int,"
				+ "manufacturer text,"
				+ "pings int,"
				+ "iscta int,"
				+ "power,"
				+ "scanrecord text,"
				+ "dateFirst text,"
				+ "dateLast text,"
				+ "unique (address, uuid)" 
				+ ");");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
