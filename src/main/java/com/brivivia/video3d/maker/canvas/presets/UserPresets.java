/*
 * Persists the user presets and the active preset as one JSON string kept through AppSession. save
 * writes an object with an "active_preset" entry and a "presets" array. toJson encodes each preset
 * as its type, name and colors, and load reads the same layout back with fromJson. A JSONException
 * during load discards the partly built result and returns null, so callers get either the whole
 * set or nothing.
 */
package com.brivivia.video3d.maker.canvas.presets;

import android.text.TextUtils;
import android.util.Log;

import com.brivivia.video3d.maker.app.AppSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserPresets {
	private ArrayList<Preset> presets = new ArrayList<Preset>();
	private Preset activePreset = null;
	
	public static UserPresets load() {
		String value = AppSession.getUserPresets();
		UserPresets userPresets = null;
		// An empty or null stored value returns null without parsing, the same result as a failed
		// parse.
		if (!TextUtils.isEmpty(value)) {
			userPresets = new UserPresets();
			try {
				JSONObject json = new JSONObject(value);
				JSONObject activePresetJson = json.getJSONObject("active_preset");
				userPresets.activePreset = fromJson(activePresetJson);
				JSONArray presetsJson = json.getJSONArray("presets");
				for (int i = 0; i < presetsJson.length(); i++) {
					userPresets.presets.add(fromJson(presetsJson.getJSONObject(i)));
				}
			} catch (JSONException err) {
				Log.e("UserPresets", "load()", err);
				userPresets = null;
			}
		}
		return userPresets;
	}
	
	/**
	 * Returns false only when encoding throws. The stored string is then left as it was, because
	 * setUserPresets comes after all the JSON work.
	 */
	public static boolean save(ArrayList<Preset> presets, Preset activePreset) {
		boolean success = true;
		try {
			JSONObject json = new JSONObject();
			JSONArray presetsJson = new JSONArray();
			json.put("active_preset", toJson(activePreset));
			for (Preset preset : presets) {
				presetsJson.put(toJson(preset));
			}
			json.put("presets", presetsJson);
			AppSession.setUserPresets(json.toString());
		} catch (JSONException err) {
			Log.e("UserPresets", "save()", err);
			success = false;
		}
		return success;
	}
	
	private static JSONObject toJson(Preset preset) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", preset.type);
		json.put("name", preset.name);
		JSONArray colors = new JSONArray();
		for (Integer color : preset.colors) {
			colors.put(color);
		}
		json.put("colors", colors);
		return json;
	}
	
	private static Preset fromJson(JSONObject json) throws JSONException {
		Preset preset = new Preset();
		// A missing type defaults to 0. A missing name or colors array throws, and that failure
		// makes the whole load return null.
		preset.type = json.optInt("type", 0);
		preset.name = json.getString("name");
		JSONArray colorsJson = json.getJSONArray("colors");
		for (int i = 0; i < colorsJson.length(); i++) {
			preset.colors.add(colorsJson.getInt(i));
		}
		return preset;
	}
	
	public Preset getActivePreset() {
		return activePreset;
	}
	
	public ArrayList<Preset> getPresets() {
		return presets;
	}
}
