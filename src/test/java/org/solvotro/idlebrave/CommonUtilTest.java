/*
 * Robolectric test checking that CommonUtil.buildDb seeds the game database with fixed row counts,
 * and that a second call keeps both those counts and a player's edit. count opens the "idlebrave"
 * database, reads one count(*) and closes the cursor and the connection on every call. seedCounts
 * chains count over twelve tables into one string, so the whole seeded state after each run can be
 * compared in a single assertEquals.
 */
package org.solvotro.idlebrave;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    /**
     * The table argument is pasted straight into the SQL, so it may carry a where clause, as the
     * last assertion does; the result echoes it back, e.g. "SHOP_STATUS where opened=1=1".
     */
    static String count(Context context, String table) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", context);
        Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        // A count(*) query always returns exactly one row, so moveToFirst needs no check.
        cursor.moveToFirst();
        String result = table + "=" + cursor.getInt(0);
        cursor.close();
        db.close();
        return result;
    }

    static String seedCounts(Context context) {
        String result = "";
        for (String table : new String[]{"ITEM", "MY_TEAM", "BACKPACK", "SHOP_STATUS", "SKILL", "SISTER_STATUS",
                "FRIEND_STATUS", "OTHER_ATTRIBUTE", "OTHER_ATTRIBUTE_2", "FARM_STATUS", "MINERAL_STATUS", "ATTRIBUTE"}) {
            result += count(context, table) + " ";
        }
        return result;
    }

    @Test
    public void buildDbSeedsPlayerTablesOnceAndKeepsThemOnRerun() {
        Context context = RuntimeEnvironment.getApplication();
        CommonUtil.buildDb(context);
        String first = seedCounts(context);
        // Only the first four counts are pinned; cutting at " SKILL" leaves "ITEM=4 MY_TEAM=3
        // BACKPACK=9 SHOP_STATUS=20", while the rest are only required not to change on rerun.
        assertEquals("ITEM=4 MY_TEAM=3 BACKPACK=9 SHOP_STATUS=20", first.substring(0, first.indexOf(" SKILL")));
        SQLiteDatabase db = DbUtil.getDb("idlebrave", context);
        // A player change made between the two runs; the final assertion shows the rerun kept this
        // row rather than reseeding SHOP_STATUS.
        db.execSQL("update SHOP_STATUS set opened=1 where id=3");
        db.close();

        CommonUtil.buildDb(context);
        assertEquals(first, seedCounts(context));
        assertEquals("SHOP_STATUS where opened=1=1", count(context, "SHOP_STATUS where opened=1"));
    }
}
