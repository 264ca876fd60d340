/*
 * Keeps drafts in a local SQLite table with one row per owner and draft id. save stores the full
 * JSON in metadata, plus copies of key fields, replacing any existing row. list rebuilds each
 * draft from metadata, overlays the column values, and returns the drafts newest first. Schema
 * version 2 added the metadata column.
 */
package it.taltavo.operatori;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DraftStore extends SQLiteOpenHelper {
  DraftStore(Context context) { super(context, "operator-drafts.db", null, 2); }
  /**
   * The composite key lets the same draft id exist separately for different owners.
   */
  @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE drafts(id TEXT NOT NULL, owner TEXT NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL, price TEXT NOT NULL, photo TEXT NOT NULL, updated INTEGER NOT NULL, metadata TEXT NOT NULL DEFAULT '{}', PRIMARY KEY(owner,id))"); }
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Rows from version 1 get '{}' as metadata, so they still parse as empty objects.
    if (oldVersion < 2) db.execSQL("ALTER TABLE drafts ADD COLUMN metadata TEXT NOT NULL DEFAULT '{}'");
  }

  /**
   * The draft must have an id, or getString throws; missing fields are stored as "".
   */
  void save(String owner, JSONObject draft) throws JSONException {
    ContentValues values = new ContentValues();
    values.put("id", draft.getString("id")); values.put("owner", owner);
    for (String field : new String[]{"title", "description", "price", "photo"}) values.put(field, draft.optString(field));
    values.put("updated", System.currentTimeMillis()); values.put("metadata", draft.toString());
    // Replace on conflict overwrites the same owner's draft; -1 means the insert failed.
    long result = getWritableDatabase().insertWithOnConflict("drafts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    if (result == -1) throw new SQLiteException("Salvataggio non riuscito");
  }

  JSONArray list(String owner) throws JSONException {
    JSONArray result = new JSONArray();
    try (Cursor cursor = getReadableDatabase().query("drafts", null, "owner=?", new String[]{owner}, null, null, "updated DESC")) {
      while (cursor.moveToNext()) {
        JSONObject value = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("metadata")));
        for (String field : new String[]{"id", "title", "description", "price", "photo"}) value.put(field, cursor.getString(cursor.getColumnIndexOrThrow(field)));
        // Every listed draft gets a fixed local status, overriding any stored value.
        value.put("status", "Sul dispositivo · non inviata"); result.put(value);
      }
    }
    return result;
  }
}
