/*
 * Tests DBHandler's address and UUID counters and its table trimming, writing through the handler
 * and reading the results straight from the tables with a separate DBHelper on the same
 * Robolectric application. Rows for the trim test go in through the helper directly so their
 * dateLast values are fixed.
 */
package com.zaltetec.blemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {

    private final DBHandler handler = new DBHandler(RuntimeEnvironment.getApplication());
    private final DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());

    /**
     * Releases the helper's database after each test.
     */
    @After
    public void close() {
        helper.close();
    }

    /**
     * Runs a query whose first column of the first row is a number, with the ? placeholders filled
     * from args.
     */
    private long longFor(String sql, String... args) {
        return DatabaseUtils.longForQuery(helper.getReadableDatabase(), sql, args);
    }

    @Test
    public void addressIsFoundOnceStoredAndCountsPings() {
        assertEquals(-1, handler.findAddressInDB("AA:BB:CC:DD:EE:01"));
        int id = handler.addAddressToDB("Phone", "AA:BB:CC:DD:EE:01", "Apple, Inc.", "LE", -59);
        assertTrue(id > 0);
        // A second insert of a stored address returns -1 and adds no row.
        assertEquals(-1, handler.addAddressToDB("Phone", "AA:BB:CC:DD:EE:01", "Apple, Inc.", "LE", -59));

        assertEquals(id, handler.findAddressInDB("AA:BB:CC:DD:EE:01"));
        assertEquals(id, handler.findAddressInDB("AA:BB:CC:DD:EE:01"));
        // After the insert and the two lookups the row's pings reads 2.
        assertEquals(2, longFor("SELECT pings FROM addressTable WHERE _id = ?", String.valueOf(id)));
    }

    @Test
    public void uuidPairIsInsertedOnceThenCounted() {
        String uuid = "0000fd6f-0000-1000-8000-00805f9b34fb";
        int id = handler.addUuidToDB("Phone", "AA:BB:CC:DD:EE:01", uuid, -60, "Apple, Inc.", 1, true, -59, "0201");
        assertTrue(id > 0);
        // The repeated pair returns -1, and its pings goes from 1 to 2 although this call passes
        // 5.
        assertEquals(-1, handler.addUuidToDB("Phone", "AA:BB:CC:DD:EE:01", uuid, -70, "Apple, Inc.", 5, true, -59, "0201"));
        assertEquals(2, longFor("SELECT pings FROM uuidTable WHERE _id = ?", String.valueOf(id)));
        // The same uuid from another address is a new pair.
        assertTrue(handler.addUuidToDB("Tag", "AA:BB:CC:DD:EE:02", uuid, -80, "Unknown", 1, true, 0, "") > id);

        // A UUID with no row returns -1.
        assertEquals(-1, handler.findUuidInDB("0000180f-0000-1000-8000-00805f9b34fb"));
        assertEquals(id, handler.findUuidInDB(uuid));
        // Only the found row is counted; the other address keeps its own pings.
        assertEquals(3, longFor("SELECT pings FROM uuidTable WHERE _id = ?", String.valueOf(id)));
        assertEquals(1, longFor("SELECT pings FROM uuidTable WHERE address = ?", "AA:BB:CC:DD:EE:02"));
    }

    @Test
    public void shrinkDeletesTheTwoHundredOldestOnlyAboveMaxEntries() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        // Rows get zero-padded dateLast values "000" to "202", so text order equals insertion
        // order.
        for (int i = 0; i < 203; i++) {
            ContentValues row = new ContentValues();
            row.put("address", "address " + i);
            row.put("dateLast", String.format("%03d", i));
            db.insert("addressTable", null, row);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // A max equal to the row count deletes nothing.
        handler.shrinkAddressTable(203);
        assertEquals(203, longFor("SELECT count(*) FROM addressTable"));

        // One row over the max drops the 200 oldest by dateLast, leaving "200", "201" and "202".
        handler.shrinkAddressTable(202);
        Cursor left = helper.getReadableDatabase().rawQuery("SELECT dateLast FROM addressTable ORDER BY dateLast", null);
        assertEquals(3, left.getCount());
        left.moveToFirst();
        assertEquals("200", left.getString(0));
        left.close();
    }
}
