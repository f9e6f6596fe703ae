/*
 * Gson adapters that convert Date values to and from strings of the form yyyy-MM-dd'T'HH:mm:ss'Z',
 * read and written in GMT. Both adapters build a fresh formatter through the shared helper. They
 * return null instead of throwing on null input and, when reading, on unparsable input.
 */
package com.sybemex.forecastsdk.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateGson
{
	/**
	 * A new formatter per call, because SimpleDateFormat keeps mutable parse state and is not
	 * thread-safe. Locale.US keeps the digits ASCII.
	 */
	private static SimpleDateFormat getSimpleDateFormat()
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return simpleDateFormat;
	}

	public static class Deserializer implements JsonDeserializer<Date>
	{
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		{
			// Any failure returns null rather than an exception, including a non-string element or
			// text that does not match the pattern.
			if (json == null) return null;
			else
			{
				try
				{
					return getSimpleDateFormat().parse(json.getAsString());
				}
				catch (Exception e) { return null; }
			}
		}
	}

	public static class Serializer implements JsonSerializer<Date>
	{
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
		{
			// A null date produces a null element.
			if (src == null) return null;
			else return new JsonPrimitive(getSimpleDateFormat().format(src));
		}
	}
}
