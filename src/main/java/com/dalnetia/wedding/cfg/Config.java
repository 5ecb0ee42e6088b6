/*
 * Builds the server's info address from three values, fetches any URL's body as UTF-8 text parsed
 * into a JSONObject, and flattens that object's top-level entries into a string map. ServerURL is
 * a mutable static that every built address starts with, so repointing it before a call, as the
 * tests do, redirects all requests.
 */
package com.dalnetia.wedding.cfg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the book server is, and how its answers are read.
 */
public class Config {

	/** The book server's base address: this machine by default. */
	public static String ServerURL = "http://localhost:8080/";

	/** The info address of the book for these groom's, bride's and key values. */
	public static String GetInfoURL(String boyName, String girlName, String key)
			throws IOException {
		// Each value is percent-encoded, so a space becomes + and an & inside a name cannot cut
		// the value short.
		return ServerURL + "GetInfo?boy=" + URLEncoder.encode(boyName, "UTF-8")
				+ "&girl=" + URLEncoder.encode(girlName, "UTF-8") + "&key="
				+ URLEncoder.encode(key, "UTF-8");
	}

	public static JSONObject GetJSONfromURL(String url) throws IOException,
			JSONException {
		InputStream is = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in 1 KB chunks until read returns -1, and gathers all the bytes before
			// decoding, so a multi-byte UTF-8 character split across two chunks stays whole.
			for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
				out.write(buffer, 0, len);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			// The stream is closed even when reading or JSON parsing throws.
			is.close();
		}
	}

	/**
	 * Each value of the answer by its name: "State", and with "State" "1",
	 * "File" (the zip's address), "ser" (its file name) and "cover".
	 */
	public static HashMap<String, String> GetInfo(JSONObject jsonObject)
			throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			map.put(name, jsonObject.getString(name));
		}
		return map;
	}
}
