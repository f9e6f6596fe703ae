/*
 * Checks DateGson's serializer and deserializer on one Gson: a Date is written as quoted ISO-8601
 * text in UTC ending in Z and reads back equal, and text in another format gives null rather than
 * an exception.
 */
package com.sybemex.forecastsdk.utils.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateGsonTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateGson.Serializer())
            .registerTypeAdapter(Date.class, new DateGson.Deserializer())
            .create();

    @Test
    public void dateIsWrittenInGmtAndReadBack() {
        Date date = new Date(1_700_000_000_000L);

        String json = gson.toJson(date);

        // Equality after reading back holds because the instant has no milliseconds, which the
        // written text does not carry.
        assertEquals("\"2023-11-14T22:13:20Z\"", json);
        assertEquals(date, gson.fromJson(json, Date.class));
    }

    @Test
    public void textThatDoesNotParseGivesNull() {
        assertNull(gson.fromJson("\"14 Nov 2023\"", Date.class));
    }
}
