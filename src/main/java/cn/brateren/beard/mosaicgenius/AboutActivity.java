/*
 * Shows a portrait-only about screen: the logo at double scale, the app name with a version line
 * built from three string resources joined by dots, and a fixed about text. onOptionsItemSelected
 * handles leaving the screen.
 */
package cn.brateren.beard.mosaicgenius;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    private ImageView logoImageView = null;
    private TextView versionTextView = null;
    private TextView aboutTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_about);
        //返回键
        setTitle(R.string.aboutTitle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // CENTER_INSIDE keeps the whole logo inside the view, and the view itself is then drawn at
        // twice its size on both axes.
        logoImageView.setScaleX(2);
        logoImageView.setScaleY(2);

        versionTextView = (TextView) findViewById(R.id.versionTextView);
        versionTextView.setText(R.string.display_app_name);
        // With the three version resources set to 1, 2 and 3, this appends a new line reading "Ver
        // 1.2.3" below the app name.
        versionTextView.append("\r\nVer "
                        + getString(R.string.masterVerion) + "."
                        + getString(R.string.mediumVerion) + "."
                        + getString(R.string.minorVerion)
        );

        aboutTextView = (TextView) findViewById(R.id.aboutTextView);
        aboutTextView.setText(R.string.aboutInfo);
    }

    /**
     * Every menu item closes the screen, including the up arrow enabled in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
