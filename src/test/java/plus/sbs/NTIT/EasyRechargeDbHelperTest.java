/*
 * Checks the local SQLite helper's queries against two rates inserted before each test, both for
 * service 8: prefix 017 with type 1 and prefix 018 with type -1. The tests cover prefix lookup,
 * the column order of the rates cursor, saved numbers, service limits and the upgrade path. Each
 * cursor is counted and closed through count().
 */
package plus.sbs.NTIT;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store's rules for services, rates and saved numbers. */
@RunWith(RobolectricTestRunner.class)
public class EasyRechargeDbHelperTest {

    private EasyRechargeDbHelper db;

    @Before
    public void open() {
        db = new EasyRechargeDbHelper(RuntimeEnvironment.getApplication());
        db.insertRate("8", "1", "017", "1", "2.5", "0", "1", "Grameenphone");
        db.insertRate("8", "-1", "018", "1", "2.8", "0", "1", "Robi");
    }

    /**
     * Closes the cursor once its size is read, so that no test leaves one open.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void wildcardTypeMatchesAnyTypeAndTwoPrefixesGiveOneRow() {
        // Type 2 finds only the 018 row, whose type is -1; the 017 row with type 1 is not matched.
        assertEquals(1, count(db.getRateByPrefix("8", "2", "018")));
        assertEquals(0, count(db.getRateByPrefix("8", "2", "017")));
        // Asking with type 1 for both prefixes still gives a single row.
        assertEquals(1, count(db.getRateByPrefixes("8", "1", "017", "018")));
        assertEquals(2, count(db.getPrefixes("8", "1")));
    }

    @Test
    public void getRatesGivesColumnsInTheOrderRateActivityReads() {
        Cursor cursor = db.getRates();
        cursor.moveToFirst();
        // Column 0 is the service id, 1 the type, 2 the title, 4 the rate and 7 the prefix.
        assertEquals(8, cursor.getInt(0));
        assertEquals(1, cursor.getInt(1));
        assertEquals("Grameenphone", cursor.getString(2));
        assertEquals("2.5", cursor.getString(4));
        assertEquals("017", cursor.getString(7));
        cursor.close();
    }

    @Test
    public void savedNumbersInsertDeleteEveryCopyAndClear() {
        db.insertNumber("01712345678");
        db.insertNumber("01712345678");
        db.insertNumber("01812345678");
        // The delete removes both copies of the number, leaving only the 018 one.
        db.deleteNumber("01712345678");
        assertEquals(1, count(db.getNumbers()));
        db.clearNumbers();
        assertEquals(0, count(db.getNumbers()));
    }

    @Test
    public void servicesAreListedAndLimitedByServiceId() {
        db.insertService("Flexiload", "8", "1", "10", "1000", "1", "0", "0", "0");
        Cursor limits = db.getServiceLimits("8");
        limits.moveToFirst();
        // Min and max come from insertService's fourth and fifth arguments, 10 and 1000.
        assertEquals(10, limits.getInt(0));
        assertEquals(1000, limits.getInt(1));
        limits.close();
        db.clearServices();
        assertEquals(0, count(db.getServices()));
    }

    @Test
    public void upgradeRecreatesTheThreeTablesEmpty() {
        db.insertNumber("01712345678");
        // Called directly for versions 1 to 2; afterwards rates and numbers are empty, and the
        // services table still takes new rows.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, count(db.getRates()));
        assertEquals(0, count(db.getNumbers()));
        db.insertService("Flexiload", "8", "1", "10", "1000", "1", "0", "0", "0");
        assertEquals(1, count(db.getServices()));
    }
}
