package com.sytelix.moment.utility;

import android.util.Log;

import com.google.gson.Gson;
import com.soldedex.SoldedexMediasResponse;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the Soldedex API for its clips. Its base address is the system property soldedex.api.url.
 */
public final class RestClient {

	private static final String TAG = "MOMENTVIDDY";

	/** The answer fetched last. */
	public static SoldedexMediasResponse soldedexMediaResponse;

	private RestClient() {
	}

	/** The clips of the category, or null when the API cannot be reached or answers with an error. */
	public static SoldedexMediasResponse getViddysForCategory(String category) {
		String base = System.getProperty("soldedex.api.url", "http://127.0.0.1:8080");
		try {
			URL url = new URL(base + "/categories/" + URLEncoder.encode(category, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, url + " answered " + connection.getResponseCode());
					return null;
				}
				try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
					soldedexMediaResponse = new Gson().fromJson(reader, SoldedexMediasResponse.class);
				}
			} finally {
				connection.disconnect();
			}
			return soldedexMediaResponse;
		} catch (Exception e) {
			Log.w(TAG, "Soldedex request failed", e);
			return null;
		}
	}
}
