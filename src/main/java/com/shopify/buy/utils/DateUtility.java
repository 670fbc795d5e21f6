/*
 * Parses date strings for Gson. DateDeserializer tries a fixed list of patterns in the US locale
 * and falls back to Gson's own Date parsing, while createDateFormat returns a formatter for the
 * first pattern.
 */
package com.shopify.buy.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtility {

	private static final String TAG = DateUtility.class.getSimpleName();
	private static final String[] DATE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ssZZZZZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ"
	};

	public static class DateDeserializer implements JsonDeserializer<Object> {

		@Override
		public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			return parseDate(json);
		}

		/**
		 * Builds a new SimpleDateFormat for each attempt, so no formatter is shared between calls;
		 * a ParseException just moves on to the next pattern.
		 */
		private static Date parseDate(final JsonElement jsonElement) throws JsonParseException {
			for (String dateFormat : DATE_FORMATS) {
				try {
					return new SimpleDateFormat(dateFormat, Locale.US).parse(jsonElement.getAsString());
				} catch (ParseException e) {
					// try the next format
				}
			}
			// Reached only when every pattern fails; Gson then throws a JsonParseException subtype
			// for a string it cannot read.
			return new Gson().fromJson(jsonElement, Date.class);
		}
	}

	/**
	 * Returns a new formatter on every call, so callers never share one instance.
	 */
	public static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
	}

}
