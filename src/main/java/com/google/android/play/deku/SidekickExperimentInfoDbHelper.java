/*
 * Keeps two experiment values, a treatment state and a sidekick-rendered flag, in the single row
 * with _id 1 of a SQLite table, and exposes them as a one-row cursor. setTreatmentState and
 * setSidekickRendered each validate and store one column through writeColumn. queryInfo reads both
 * columns through readColumn and turns them into 0/1 columns. Each database failure is caught and
 * logged, and a failed read counts as 0, the same as the column default.
 */
package com.google.android.play.deku;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;

public final class SidekickExperimentInfoDbHelper extends SQLiteOpenHelper {
    public SidekickExperimentInfoDbHelper(Context context) {
        super(context, "sidekick_experiment_info.db", null, 1);
    }

    /** Reads an int column from the single info row, or 0 if it cannot be read. */
    private final int readColumn(String str) {
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            try {
                // The row is looked up by _id 1. A missing row, a null cursor or any error all
                // give 0, so callers cannot tell an unset value from a failure.
                Cursor query = readableDatabase.query("experiment_info", new String[]{str}, "_id = ?", new String[]{"1"}, null, null, null);
                if (query == null) {
                    return 0;
                }
                try {
                    if (!query.moveToFirst()) {
                        query.close();
                        return 0;
                    }
                    int i = query.getInt(0);
                    query.close();
                    return i;
                } catch (Throwable th) {
                    query.close();
                    throw th;
                }
            } catch (Throwable th2) {
                Log.e("SidekickExperimentInfoM", "Failed to get column during query: " + str, th2);
                return 0;
            }
        } catch (Throwable th3) {
            Log.e("SidekickExperimentInfoM", "Failed to get column: ".concat(str), th3);
            return 0;
        }
    }

    /** Writes an int column of the single info row, inserting the row if it does not exist yet. */
    private final void writeColumn(String str, int i) {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(str, Integer.valueOf(i));
            writableDatabase.beginTransaction();
            try {
                // update changes nothing when the row is absent. The insert then adds the row
                // without an _id, and SQLite assigns 1 to the first row of an empty table, while
                // the other column takes its DEFAULT 0.
                if (writableDatabase.update("experiment_info", contentValues, "_id = ?", new String[]{"1"}) == 0) {
                    writableDatabase.insert("experiment_info", null, contentValues);
                }
                // Only marking the transaction successful commits it. If update or insert throws,
                // endTransaction in finally rolls the change back.
                writableDatabase.setTransactionSuccessful();
                Log.i("SidekickExperimentInfoM", "Updated table successfully, column: " + str + " to " + i);
            } catch (Throwable th) {
                Log.e("SidekickExperimentInfoM", "Failed during transaction, column: " + str, th);
            } finally {
                writableDatabase.endTransaction();
            }
        } catch (Throwable th2) {
            Log.e("SidekickExperimentInfoM", "Failed to update column: ".concat(str), th2);
        }
    }

    public final Cursor queryInfo(String[] strArr) {
        try {
            int readColumn = readColumn("treatment_info");
            int readColumn2 = readColumn("sidekick_rendered");
            if (strArr == null) {
                strArr = new String[]{"in_treatment", "in_control", "sidekick_rendered"};
            }
            Log.i("SidekickExperimentInfoM", "Sidekick query: ".concat(String.valueOf(Arrays.toString(strArr))));
            MatrixCursor matrixCursor = new MatrixCursor(strArr);
            MatrixCursor.RowBuilder newRow = matrixCursor.newRow();
            // Columns are filled in the requested order. For example, treatment_info 2 and
            // sidekick_rendered 1 give in_treatment 0, in_control 1 and sidekick_rendered 1, while
            // treatment_info 0 gives 0 in both experiment columns.
            for (String str : strArr) {
                if (str.equals("in_treatment")) {
                    newRow.add(Integer.valueOf(readColumn == 1 ? 1 : 0));
                } else if (str.equals("in_control")) {
                    newRow.add(Integer.valueOf(readColumn == 2 ? 1 : 0));
                } else if (str.equals("sidekick_rendered")) {
                    newRow.add(Integer.valueOf(readColumn2 == 1 ? 1 : 0));
                } else {
                    Log.w("SidekickExperimentInfoM", "Unknown column: ".concat(String.valueOf(str)));
                    // An unknown column name still gets a null cell, so the row width matches the
                    // cursor's column count.
                    newRow.add(null);
                }
            }
            return matrixCursor;
        } catch (Throwable th) {
            Log.e("SidekickExperimentInfoM", "query failed.", th);
            return null;
        }
    }

    public final void setTreatmentState(int i) {
        // Only 0, 1 and 2 are stored. Any other value, such as 3, is logged, and the stored state
        // stays as it was.
        if (i == 1 || i == 2 || i == 0) {
            writeColumn("treatment_info", i);
            return;
        }
        Log.e("SidekickExperimentInfoM", "Unknown experiment state: ".concat(String.valueOf(i)));
    }

    public final void setSidekickRendered(boolean rendered) {
        writeColumn("sidekick_rendered", rendered ? 1 : 0);
    }

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        try {
            sQLiteDatabase.execSQL("CREATE TABLE experiment_info (_id INTEGER PRIMARY KEY, treatment_info INTEGER NOT NULL DEFAULT 0, sidekick_rendered INTEGER NOT NULL DEFAULT 0)");
        } catch (Throwable th) {
            Log.e("SidekickExperimentInfoM", "Failed to create table", th);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        try {
            // An upgrade drops the table with its stored values and recreates it empty, so both
            // values read as 0 until they are written again.
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS experiment_info");
            onCreate(sQLiteDatabase);
        } catch (Throwable th) {
            Log.e("SidekickExperimentInfoM", "Failed to upgrade table", th);
        }
    }
}
