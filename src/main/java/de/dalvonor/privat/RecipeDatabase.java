/*
 * Stores the whole app state as one JSON text in SQLite, split across ordered rows of
 * state_chunks. A single-row app_state table holds the older single-column format and the last
 * save time. save checks the JSON, then in one transaction rewrites all chunks and blanks the old
 * column. load puts the chunks back together and falls back to the old column when there are none.
 * Both methods are synchronized on the helper instance, so through the same object a load cannot
 * see a save half done.
 */
package de.dalvonor.privat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistente Datenbankhaltung des App-Zustands, in Teilstücken gespeichert. */
public final class RecipeDatabase extends SQLiteOpenHelper {
    private static final int CHUNK_CHARS = 131072;
    /**
     * That is 41,943,040 characters; isValidState refuses larger states.
     */
    private static final int MAX_STATE_CHARS = 40 * 1024 * 1024;

    public RecipeDatabase(Context context) {
        // Schema version 2; opening a version 1 database runs onUpgrade.
        super(context, "dalvonor.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHECK(id=1) limits this table to one row.
        db.execSQL("CREATE TABLE app_state (id INTEGER PRIMARY KEY CHECK(id=1), json TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE state_chunks (position INTEGER PRIMARY KEY, chunk TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 databases only have app_state. Adding the chunk table keeps their JSON
        // readable through load's fallback.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS state_chunks (position INTEGER PRIMARY KEY, chunk TEXT NOT NULL)");
        }
    }

    public synchronized String load() {
        final StringBuilder chunks = new StringBuilder();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT chunk FROM state_chunks ORDER BY position", null)) {
            while (cursor.moveToNext()) chunks.append(cursor.getString(0));
        }
        // A valid state is a non-empty JSON object, so every save writes at least one chunk. No
        // chunks means nothing has been saved in this format yet.
        if (chunks.length() > 0) return chunks.toString();

        // Altformat ist sofort lesbar und wird beim nächsten Speichern umgestellt.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM app_state WHERE id=1", null)) {
            // Returns an empty string when neither format holds any data.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /** Prüft den Zustand vor dem Schreiben und speichert ihn in einer Transaktion als Teilstücke. */
    public synchronized boolean save(String json) {
        if (!isValidState(json)) return false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // Old chunks are removed first so that a shorter state leaves no stale rows at the
            // end.
            db.delete("state_chunks", null, null);
            int position = 0;
            for (int offset = 0; offset < json.length(); position++) {
                int end = Math.min(json.length(), offset + CHUNK_CHARS);
                // Nicht zwischen UTF-16-Ersatzzeichen trennen.
                if (end < json.length() && Character.isHighSurrogate(json.charAt(end - 1))) end--;
                ContentValues chunk = new ContentValues();
                chunk.put("position", position);
                chunk.put("chunk", json.substring(offset, end));
                db.insertOrThrow("state_chunks", null, chunk);
                offset = end;
            }
            ContentValues values = new ContentValues();
            values.put("id", 1);
            // Clears the legacy copy so that load no longer falls back to it.
            values.put("json", "");
            values.put("updated_at", System.currentTimeMillis());
            db.insertWithOnConflict("app_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            // Returning without setTransactionSuccessful makes endTransaction roll back, so the
            // previous chunks stay intact.
            return false;
        } finally {
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Accepts only a parsable JSON object that has both "recipes" and "shopping" as arrays.
     * Anything else, including null, is rejected.
     */
    static boolean isValidState(String json) {
        if (json == null || json.length() > MAX_STATE_CHARS) return false;
        try {
            JSONObject state = new JSONObject(json);
            JSONArray recipes = state.optJSONArray("recipes");
            JSONArray shopping = state.optJSONArray("shopping");
            return recipes != null && shopping != null;
        } catch (Exception e) {
            return false;
        }
    }
}
