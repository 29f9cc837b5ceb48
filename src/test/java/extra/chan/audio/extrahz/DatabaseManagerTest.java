/*
 * Checks what a fresh database holds on its first open, that reopening does not seed it again, and
 * how the Ear Balance setting is first created and then stored. Each test starts from a new
 * Robolectric application, so the database begins empty.
 */
package extra.chan.audio.extrahz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import extra.chan.audio.extrahz.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first run of the database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private static List<String> rows(DatabaseManager db, String sql) {
        List<String> rows = new ArrayList<>();
        // No ORDER BY is given; the positional checks below take the rows in the order the query
        // returns them.
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // Each row becomes "name=value", for example "db_version=1".
            rows.add(cursor.getString(0) + "=" + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void theFirstOpenSeedsTheSettingsAndTheMarkerOnce() throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        List<String> settings = rows(db, "select name, value from Setting");
        assertEquals(4, settings.size());
        assertTrue(settings.get(0).startsWith("start_date="));
        assertEquals("last_login_id=0", settings.get(1));
        // ssid is sixteen uppercase hex digits.
        assertTrue(settings.get(2).matches("ssid=[0-9A-F]{16}"));
        assertEquals("db_version=1", settings.get(3));
        // The music marker starts at zero for every point, and no marker sets exist yet.
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", db.selectMarker("music"));
        assertEquals(0, db.selectMarkerSet().length());
        db.close();

        db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // Reopened, the same four rows come back unchanged, start_date and ssid included, so
        // seeding happened once.
        assertEquals(settings, rows(db, "select name, value from Setting"));
        // Exactly one marker row, the seeded music row, so the marker was not seeded twice.
        assertEquals(1, rows(db, "select name, value from Marker").size());
        db.close();
    }

    @Test
    public void earBalanceIsSeededOffThenReadsBackWhatIsStored() throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // On a fresh database the first call leaves the stored value at 0, as the row shows; only
        // the next call stores true.
        db.setEqualLoudness(true);
        assertFalse(db.isEqualLoudness());
        assertTrue(rows(db, "select name, value from Setting").contains("is_equal_loudness=0"));
        db.setEqualLoudness(true);
        assertTrue(db.isEqualLoudness());
        db.setEqualLoudness(false);
        assertFalse(db.isEqualLoudness());
        db.close();
    }
}
