package com.brivivia.video3d.maker.canvas.presets;

import android.os.AsyncTask;

import java.util.ArrayList;

public class PresetLoadTask extends AsyncTask<Void, Void, Void> {
	
	private PresetLoadListener listener;
	private ArrayList<Preset> presets;
	private ArrayList<Preset> loadedPresets;
	private Preset activePreset;
	
	//builtin presets
	private final int[] sizes = new int[] {1, 2, 3, 4, 5, 6, 7, 8 };
	private final int[][] presetColors = new int[][] {};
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
		execute(new Void[0]);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return loadPresets(params);
	}
	
	protected Void loadPresets(Void... params) {
		ArrayList<Preset> presets = new ArrayList<Preset>();
		
		UserPresets userPresets = UserPresets.load2();
		if (userPresets != null) {
			this.activePreset = userPresets.getActivePreset();
			this.presets = userPresets.getPresets();
		} else {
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
			presets.add(preset);
		}
		if (this.activePreset == null) {
			this.activePreset = presets.get(0);
		}

		this.loadedPresets = presets;
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}
	
	protected void deliverResult(Void result) {
		listener.onPresetsLoaded(presets, loadedPresets, activePreset);
	}
	
	public static interface PresetLoadListener {
		public void onPresetsLoaded(ArrayList<Preset> presets, ArrayList<Preset> builtinPresets, Preset activePreset);
	}
	
}
