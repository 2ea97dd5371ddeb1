/*
 * Lets the user edit the shared MosaicParamSettings: two sliders for blur radius and mosaic size,
 * a face detection switch, a choice between two mosaic positions, and an automation switch. Each
 * control is first set from the stored value and only then given its listener, so filling the
 * screen neither writes values back nor calls native code. Slider changes are saved and passed to
 * MosaicNative at once. Turning face detection on also initialises the detector, and a failure
 * switches it back off.
 */
package cn.brateren.beard.mosaicgenius;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.brateren.beard.jni.MosaicNative;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The slider runs from 0 to 15, which the settings store as a radius of 5 to 20.
     */
    private final int BLUR_RADIUS_SEEKBAR_MAX = 15;
    private SeekBar blurRadiusSeekBar;
    /**
     * The slider runs from 0 to 25, which the settings store as a mosaic size of 5 to 30.
     */
    private final int MOSAIC_SIZE_SEEKBAR_MAX = 25;
    private SeekBar mosaicSizeSeekBar;

    private Switch enabledFaceDetectorSwitch = null;
    private RadioGroup mosaicOnPositionRadioGroup = null;
    private ImageView onFaceOrEyesImageView = null;

    /**
     * Entries at the same index belong together: index 0 pairs the onFace button with its image,
     * index 1 the onEyes ones. That index is what mosaic_on_face_position holds.
     */
    private int[] onFaceOrEyesImagesRes = new int[]{R.drawable.mosaic_on_face, R.drawable.mosaic_on_eyes};
    private int[] positionRadioButtonsRes = new int[]{R.id.onFaceRadioButton, R.id.onEyesRadioButton};
    private RadioButton[] mosaicOnPositionRadioButtons = new RadioButton[positionRadioButtonsRes.length];

    private Switch enabledAutomationSwitch = null;

    private TextView settingsAboutBtn = null;

    private MosaicParamSettings mosaicParamSettings = MosaicParamSettings.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.action_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        blurRadiusSeekBar = (SeekBar) findViewById(R.id.blurRadiusSeekBar);
        blurRadiusSeekBar.setMax(BLUR_RADIUS_SEEKBAR_MAX);
        // The getter removes the stored offset of 5, so a stored radius of 15 shows as progress
        // 10.
        blurRadiusSeekBar.setProgress(mosaicParamSettings.getBlur_radius());
        blurRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mosaicParamSettings.setBlur_radius(progress);
                // The field holds the offset value, so progress 10 sends a radius of 15. The
                // mosaic size slot, which this slider does not change, gets -1.
                MosaicNative.setMosaicParams(mosaicParamSettings.blur_radius, -1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mosaicSizeSeekBar = (SeekBar) findViewById(R.id.mosaicSizeSeekBar);
        mosaicSizeSeekBar.setMax(MOSAIC_SIZE_SEEKBAR_MAX);
        mosaicSizeSeekBar.setProgress(mosaicParamSettings.getMosaic_size());
        mosaicSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mosaicParamSettings.setMosaic_size(progress);
                // As with the radius, progress 10 sends a size of 15, with -1 in the radius slot.
                MosaicNative.setMosaicParams(-1, mosaicParamSettings.mosaic_size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        mosaicOnPositionRadioGroup = (RadioGroup) findViewById(R.id.mosaicOnPositionRadioGroup);
        enabledFaceDetectorSwitch = (Switch) findViewById(R.id.enabledFaceDetectorSwitch);
        enabledFaceDetectorSwitch.setChecked(mosaicParamSettings.enabled_face_detector);
        enabledFaceDetectorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Switching detection off also clears automation in the settings, and the checks
                // below mirror that on the automation switch.
                mosaicParamSettings.setEnabled_face_detector(isChecked);

                // When automation is off, its switch is unchecked and disabled, which also runs
                // its own listener and stores false again. Turning detection on then re-enables
                // the switch but leaves it unchecked.
                if (!mosaicParamSettings.enabled_automation) {
                    enabledAutomationSwitch.setChecked(false);
                    enabledAutomationSwitch.setEnabled(false);
                }
                if (isChecked) {
                    enabledAutomationSwitch.setEnabled(true);
                }
                // The position buttons can only be selected while detection is on.
                for (int index = 0; index < mosaicOnPositionRadioButtons.length; index++) {
                    mosaicOnPositionRadioButtons[index].setEnabled(isChecked);
                }
                // The detector is set up only when switching on. If setup fails, a message is
                // shown and the switch is turned back off.
                if (isChecked && !AssetCopyer.getInstance(getBaseContext()).faceDetectorInitial()) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.face_detector_initial_failed),
                            Toast.LENGTH_LONG).show();
                    // Unchecking does not call this listener while it runs, so it is re-entered
                    // with false, which turns detection off and disables automation and the
                    // position buttons.
                    enabledFaceDetectorSwitch.setChecked(false);
                    onCheckedChanged(compoundButton, false);
                }
            }
        });

        // The buttons must be looked up before the stored index is used to check one of them.
        for (int index = 0; index < mosaicOnPositionRadioButtons.length; index++) {
            mosaicOnPositionRadioButtons[index] = (RadioButton) findViewById(positionRadioButtonsRes[index]);
        }
        // A stored index past the last button is clamped to the last one; with two buttons, 5
        // becomes 1.
        if (mosaicParamSettings.mosaic_on_face_position >= mosaicOnPositionRadioButtons.length) {
            mosaicParamSettings.mosaic_on_face_position = positionRadioButtonsRes.length - 1;
        }
        mosaicOnPositionRadioButtons[mosaicParamSettings.mosaic_on_face_position].setChecked(true);
        // The listener is attached after the initial check, so it does not fire while
        // onFaceOrEyesImageView, assigned below, is still null.
        mosaicOnPositionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Finds the checked button id in positionRadioButtonsRes, stores its index, and
                // shows the preview image at that index.
                for (int index = 0; index < mosaicOnPositionRadioButtons.length; index++) {
                    if (checkedId == positionRadioButtonsRes[index]) {
                        mosaicParamSettings.mosaic_on_face_position = index;
                        onFaceOrEyesImageView.setImageResource(onFaceOrEyesImagesRes[index]);
                        break;
                    }
                }
            }
        });
        onFaceOrEyesImageView = (ImageView) findViewById(R.id.onFaceOrEyesImageView);
        onFaceOrEyesImageView.setImageResource(onFaceOrEyesImagesRes[mosaicParamSettings.mosaic_on_face_position]);


        enabledAutomationSwitch = (Switch) findViewById(R.id.enabledAutomationSwitch);
        // The switch simply shows the stored flag; setEnabled_automation is not called for the
        // initial value.
        enabledAutomationSwitch.setChecked(mosaicParamSettings.enabled_automation);
        enabledAutomationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The settings turn a request for true into false while face detection is off.
                mosaicParamSettings.setEnabled_automation(isChecked);
            }
        });

        settingsAboutBtn = (TextView) findViewById(R.id.settingsAboutBtn);
        settingsAboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoAboutActivity();
            }
        });
    }

    /**
     * Opens AboutActivity on top of this screen.
     */
    private void gotoAboutActivity() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item closes the screen, including the up arrow. Changes are already held in the
        // shared settings instance.
        finish();

        return super.onOptionsItemSelected(item);
    }
}
