package com.calvabex.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The products (subscriptions) the logged-in user owns, as the authorisation server listed them:
 * product code and expiry date.
 */
public class ProductsTable {

    static final String TABLE_NAME = "products";

    private static final String COL_PRODUCT_CODE = "product_code";
    private static final String COL_EXPIRE_DATE = "expire_date";

    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COL_PRODUCT_CODE + " TEXT PRIMARY KEY, "
            + COL_EXPIRE_DATE + " INTEGER NOT NULL DEFAULT 0)";

    /**
     * Stores each object of the array that has a "product_code", with its "expire_date" (0 when
     * absent). A product already stored is replaced.
     */
    public void addProducts(JSONArray products) {
        if (products == null) {
            return;
        }
        SQLiteDatabase db = Database.getDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (product == null) {
                    continue;
                }
                String productCode = product.optString(COL_PRODUCT_CODE, "");
                if (productCode.isEmpty()) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(COL_PRODUCT_CODE, productCode);
                values.put(COL_EXPIRE_DATE, product.optLong(COL_EXPIRE_DATE, 0));
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Forgets every product, e.g. on logout.
     */
    public void deleteAll() {
        Database.getDatabase().delete(TABLE_NAME, null, null);
    }
}
