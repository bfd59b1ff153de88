/*
 * Runs RecipeDatabase on Robolectric's SQLite in the application context. An empty database loads
 * as "", and a saved state comes back whole, including one large enough to need several chunks. A
 * database file left with version 1 and its single-row app_state table is still read. Invalid
 * input is refused and the previous state stays loadable.
 */
package de.dalvonor.privat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RecipeDatabase unter Robolectrics echtem SQLite. */
@RunWith(RobolectricTestRunner.class)
public class RecipeDatabaseTest {
    private static final String STATE = "{\"recipes\":[{\"name\":\"Suppe\"}],\"shopping\":[]}";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedStatesComeBackWholeAcrossChunks() {
        RecipeDatabase database = new RecipeDatabase(context);
        assertEquals("", database.load());
        assertTrue(database.save(STATE));
        assertEquals(STATE, database.load());

        StringBuilder name = new StringBuilder();
        while (name.length() < 300000) name.append("Zwiebel \uD83E\uDDC5 ");
        String large = "{\"recipes\":[{\"name\":\"" + name + "\"}],\"shopping\":[]}";
        assertTrue(database.save(large));
        assertEquals(large, database.load());
        // A shorter save afterwards leaves no stale chunk behind.
        assertTrue(database.save(STATE));
        database.close();
        // A new instance after close reads the short state, so it was stored, not just cached.
        assertEquals(STATE, new RecipeDatabase(context).load());
    }

    @Test
    public void versionOneJsonIsReadWhenThereAreNoChunks() {
        // Writes the version-1 layout under the file name RecipeDatabase uses, before any
        // RecipeDatabase opens it; setVersion(1) marks it as that version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dalvonor.db"), null);
        old.execSQL("CREATE TABLE app_state (id INTEGER PRIMARY KEY CHECK(id=1), json TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        ContentValues row = new ContentValues();
        row.put("id", 1);
        row.put("json", STATE);
        row.put("updated_at", 1L);
        old.insert("app_state", null, row);
        old.setVersion(1);
        old.close();
        assertEquals(STATE, new RecipeDatabase(context).load());
    }

    @Test
    public void invalidStatesAreRefusedAndThePreviousStays() {
        RecipeDatabase database = new RecipeDatabase(context);
        assertTrue(database.save(STATE));
        assertFalse(database.save(null));
        assertFalse(database.save("kein JSON"));
        // Valid JSON is still refused when the shopping list is missing.
        assertFalse(database.save("{\"recipes\":[]}"));
        assertEquals(STATE, database.load());
    }
}
