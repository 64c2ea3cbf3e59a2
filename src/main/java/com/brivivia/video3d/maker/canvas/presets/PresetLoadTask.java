/*
 * Builds the preset lists off the main thread and hands them to a listener. doInBackground reads
 * the saved user presets and active preset through UserPresets.load. It then builds one built-in
 * Preset of type 1 per entry of presetNames, taking five colors from the matching row of
 * presetColors. onPostExecute, which AsyncTask runs on the main thread after the background work,
 * passes user presets, built-ins and the active preset to the listener. When nothing usable was
 * saved, the first built-in becomes active.
 */
package com.brivivia.video3d.maker.canvas.presets;

import android.os.AsyncTask;

import java.util.ArrayList;

public class PresetLoadTask extends AsyncTask<Void, Void, Void> {
	
	private PresetLoadListener listener;
	private ArrayList<Preset> presets;
	private ArrayList<Preset> builtinPresets;
	private Preset activePreset;
	
	//builtin presets
	private final int[] sizes = new int[] {1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Rows line up with presetNames by index. Each row must hold at least five values, since the
	 * loader reads exactly indices 0 to 4 of the row with the same index.
	 */
	private final int[][] presetColors = new int[][] {
			{0xFF000000, 0xFFFFFFFF, 0xFFE53935, 0xFF43A047, 0xFF1E88E5}, // Basic
			{0xFF212121, 0xFF424242, 0xFF757575, 0xFFBDBDBD, 0xFFF5F5F5}, // Sketch
			{0xFF2B2D42, 0xFFEF233C, 0xFFEDF2F4, 0xFFF4A261, 0xFF2A9D8F}, // Retro Animation
			{0xFF3E2723, 0xFF6D4C41, 0xFFA1887F, 0xFFD7CCC8, 0xFFFFF8E1}, // Sketches
			{0xFF1B1B1B, 0xFFB71C1C, 0xFFF2E8CF, 0xFF386641, 0xFF6A994E}, // Old Japan sketches
			{0xFFFF6F61, 0xFFFFD166, 0xFF06D6A0, 0xFF118AB2, 0xFF073B4C}, // Fun sketch
			{0xFFFF006E, 0xFFFB5607, 0xFFFFBE0B, 0xFF8338EC, 0xFF3A86FF}, // Pop Is Everything
			{0xFF39FF14, 0xFFFF073A, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFF33}, // Neon
	};
	private final String[] presetNames = new String[] {
			"Basic",
			"Sketch",
			"Retro Animation",
			"Sketches",
			"Old Japan sketches",
			"Fun sketch",
			"Pop Is Everything",
			"Neon",
	};
	
	public PresetLoadTask(PresetLoadListener listener) {
		this.listener = listener;
	}
	
	public void load() {
		execute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return loadPresets(params);
	}
	
	protected Void loadPresets(Void... params) {
		ArrayList<Preset> builtinPresets = new ArrayList<Preset>();
		
		UserPresets userPresets = UserPresets.load();
		if (userPresets != null) {
			this.activePreset = userPresets.getActivePreset();
			this.presets = userPresets.getPresets();
		} else {
			// No stored presets, or a stored string that failed to parse, gives an empty user list
			// rather than null, so the listener can always iterate it.
			this.presets = new ArrayList<Preset>();
		}

		Preset preset;
		for (int i = 0; i < presetNames.length; i++) {
			preset = new Preset();
			// built-in preset
			preset.type = 1;
			preset.name = presetNames[i];
			for (int colorIndex = 0; colorIndex < 5; colorIndex++) {
				preset.colors.add(presetColors[i][colorIndex]);
			}
			builtinPresets.add(preset);
		}
		// A successful UserPresets.load always carries a parsed active preset, so this fallback
		// applies when load returned null. On a first run, for example, the built-in at index 0
		// becomes active.
		if (this.activePreset == null) {
			this.activePreset = builtinPresets.get(0);
		}

		this.builtinPresets = builtinPresets;
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}
	
	protected void deliverResult(Void result) {
		listener.onPresetsLoaded(presets, builtinPresets, activePreset);
	}
	
	public static interface PresetLoadListener {
		public void onPresetsLoaded(ArrayList<Preset> presets, ArrayList<Preset> builtinPresets, Preset activePreset);
	}
	
}
