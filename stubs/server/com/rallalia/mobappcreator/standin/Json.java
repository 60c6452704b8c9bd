package com.rallalia.mobappcreator.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

// JSON for the stand-in server, read and written by Gson: objects become maps, arrays lists,
// numbers BigDecimal.
final class Json {
	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
			.serializeNulls().disableHtmlEscaping().create();

	static Object parse(String text) {
		return GSON.fromJson(text, Object.class);
	}

	static String write(Object v) {
		return GSON.toJson(v);
	}
}
