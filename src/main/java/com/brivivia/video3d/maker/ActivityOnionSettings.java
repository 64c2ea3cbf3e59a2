/*
 * Each of five seek bars maps to one AppSession onion value through a fixed offset. Frame counts
 * are shown as they are. The step is progress + 1. An opacity is (progress + 5) / 100. bind sets
 * each bar's progress before attaching the listener, and onProgressUpdate… onProgressChanged then
 * writes every later change back to AppSession and refreshes that bar's label.
 */
package com.brivivia.video3d.maker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivia.video3d.maker.app.AppSession;

/**
 * Edits the onion skin: how many frames before and after the current one are shown, the step
 * between them and one opacity for all the onion frames on each side. Each change is saved at
 * once, and the screen then returns RESULT_OK.
 */
public class ActivityOnionSettings extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onion_settings);
        setTitle(R.string.onion_settings_title);

        // Each seek bar starts at 0 for its smallest value: step 1 and opacity 5%.
        bind(R.id.framesBefore, AppSession.getOnionFramesBefore());
        bind(R.id.framesAfter, AppSession.getOnionFramesAfter());
        bind(R.id.step, AppSession.getOnionStep() - 1);
        // The stored opacity is a fraction. For example, 0.5 becomes 50%, which is progress 45.
        bind(R.id.opacityBefore, Math.round(AppSession.getOnionOpacityBefore() * 100) - 5);
        bind(R.id.opacityAfter, Math.round(AppSession.getOnionOpacityAfter() * 100) - 5);
    }

    private void bind(int seekBarId, int progress) {
        SeekBar seekBar = (SeekBar) findViewById(seekBarId);
        // The listener is attached only after the initial progress is set, so opening the screen
        // neither writes the values back nor sets a result.
        seekBar.setProgress(progress);
        updateLabel(seekBar);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void updateLabel(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        int id = seekBar.getId();
        if (R.id.framesBefore == id) {
            setLabel(R.id.framesBeforeLabel, R.string.onion_settings_frames_before, "" + progress);
        } else if (R.id.framesAfter == id) {
            setLabel(R.id.framesAfterLabel, R.string.onion_settings_frames_after, "" + progress);
        } else if (R.id.step == id) {
            // The label shows the step value, one more than the progress.
            setLabel(R.id.stepLabel, R.string.onion_settings_step, "" + (progress + 1));
        } else if (R.id.opacityBefore == id) {
            setLabel(R.id.opacityBeforeLabel, R.string.onion_settings_opacity_before, (progress + 5) + "%");
        } else if (R.id.opacityAfter == id) {
            setLabel(R.id.opacityAfterLabel, R.string.onion_settings_opacity_after, (progress + 5) + "%");
        }
    }

    private void setLabel(int labelId, int titleId, String value) {
        ((TextView) findViewById(labelId)).setText(getString(titleId) + ": " + value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        if (R.id.framesBefore == id) {
            AppSession.setOnionFramesBefore(progress);
        } else if (R.id.framesAfter == id) {
            AppSession.setOnionFramesAfter(progress);
        } else if (R.id.step == id) {
            AppSession.setOnionStep(progress + 1);
        } else if (R.id.opacityBefore == id) {
            // For example, progress 45 stores 0.5.
            AppSession.setOnionOpacityBefore((progress + 5) / 100f);
        } else if (R.id.opacityAfter == id) {
            AppSession.setOnionOpacityAfter((progress + 5) / 100f);
        }
        updateLabel(seekBar);
        // Any change at all, even one moved back to the starting value, returns RESULT_OK.
        setResult(RESULT_OK);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
