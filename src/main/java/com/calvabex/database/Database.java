package com.calvabex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The app's single SQLite database. It holds the tables of sections, section contents, products
 * and audio downloads. initDatabase opens it once at application start; the table classes then
 * use it.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Told when the tables were created anew (first start, or a schema change that dropped the
     * old tables), so that state kept outside the database can be reset.
     */
    public interface DatabaseChangeListener {
        void onDatabaseChanged();
    }

    private static final String DATABASE_NAME = "mf_database.db";
    private static final int DATABASE_VERSION = 1;

    private static Database sInstance;
    private static DatabaseChangeListener sChangeListener;

    private Database(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void setDatabaseChangeListener(DatabaseChangeListener listener) {
        sChangeListener = listener;
    }

    /**
     * Opens (and on first use creates or upgrades) the database.
     */
    public static synchronized void initDatabase(Context context) {
        if (sInstance == null) {
            sInstance = new Database(context);
        }
        sInstance.getWritableDatabase();
    }

    /**
     * Replaces the stored sections: all of them when parentId is negative, otherwise those with
     * that parent id.
     */
    public static void saveSections(Context context, List<SectionTable.Section> sections, int parentId) {
        initDatabase(context);
        new SectionTable().replaceSections(sections, parentId);
    }

    /**
     * The open database for the table classes. initDatabase must have run.
     */
    static synchronized SQLiteDatabase getDatabase() {
        if (sInstance == null) {
            throw new IllegalStateException("Database.initDatabase() has not been called");
        }
        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SectionTable.CREATE_TABLE);
        db.execSQL(ContentTable.CREATE_TABLE);
        db.execSQL(ProductsTable.CREATE_TABLE);
        db.execSQL(AudioDownloadsTable.CREATE_TABLE);
        if (sChangeListener != null) {
            sChangeListener.onDatabaseChanged();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    /**
     * Cached data is re-downloaded, so a schema change simply drops and recreates the tables.
     */
    private void recreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + SectionTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ContentTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ProductsTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AudioDownloadsTable.TABLE_NAME);
        onCreate(db);
    }
}
