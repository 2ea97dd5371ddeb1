/*
 * Shows where the mosaic result was saved and lets the user share the saved image or ask for the
 * next one, with Baidu and Google ads around that. onCreate reads the save paths from the
 * launching intent, builds the ad views and wires both buttons. onDestroy releases the Baidu ad
 * objects. The next button ends the activity with SaveActivity_NEXT_BTN_RESULT_CODE as its result.
 */
package cn.brateren.beard.mosaicgenius;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdSize;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;

import org.json.JSONObject;

public class SaveActivity extends AppCompatActivity {
    private final String TAG = "SaveActivity";

    /**
     * A caller that started this activity for a result receives this value when the user taps the
     * next button.
     */
    public static final int SaveActivity_NEXT_BTN_RESULT_CODE = R.id.chooseNextBtn;


    private TextView savePathTextView = null;
    private Button sharedToBtn = null;
    private Button chooseNextBtn = null;

    public static final String baiduModInterstitialAdPlaceId = "YOUR_BAIDU_AD_PLACE_ID";
    /**
     * onCreate creates one banner per entry, stored in the matching slot of baiduBannerAds, so
     * this array may hold at most three entries.
     */
    public static final String[] baiduModBannerAdPlaceIds = new String[]{
    };
    private LinearLayout adViewLayout = null;
    private RelativeLayout adViewInnerLayout = null;
    InterstitialAd baiduInterAd = null;
    //百度banner广告
    AdView baiduBannerAds[] = new AdView[]{null, null, null};

    /**
     * Filled with the display size in pixels just before the interstitial loads, and reused to
     * reload it after each dismissal.
     */
    private Point deviceDisplaySize = new Point(0, 0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_save);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adViewLayout = (LinearLayout) findViewById(R.id.adViewLayout);
        adViewInnerLayout = (RelativeLayout) findViewById(R.id.adViewInnerLayout);
        // Created here so that the block further down, which sets its listener and loads it, finds
        // it non-null.
        baiduInterAd = new InterstitialAd(this,
                AdSize.InterstitialForVideoPausePlay,
                baiduModInterstitialAdPlaceId);

        // Each banner is added to adViewLayout before its listener is attached, and the listener
        // only logs events.
        for (int index = 0; index < baiduModBannerAdPlaceIds.length; index++) {
            baiduBannerAds[index] = new AdView(this, baiduModBannerAdPlaceIds[index]);
            adViewLayout.addView(baiduBannerAds[index]);
            baiduBannerAds[index].setListener(new AdViewListener() {
                public void onAdShow(JSONObject info) {
                    Log.w("", "onAdShow " + info.toString());
                }

                public void onAdReady(com.baidu.mobads.AdView adView) {
                    Log.w("", "onAdReady " + adView);
                }

                public void onAdFailed(String reason) {
                    Log.w("", "onAdFailed " + reason);
                }

                public void onAdClick(JSONObject info) {
                }

                public void onAdClose(JSONObject arg0) {
                    Log.w("", "onAdClose");
                }


                public void onAdSwitch() {
                    Log.w("", "onAdSwitch");
                }
            });
        }

        // save path description
        String batchPicSaveDir = getIntent().getStringExtra("SaveAsDir");
        // Kept in a field because the share button and the path text both use it.
        mosaicPicSaveAsPath = getIntent().getStringExtra("SaveAsPath");
        savePathTextView = (TextView) findViewById(R.id.savePathTextView);
        savePathTextView.setText(R.string.savePathTextViewText);
        // When SaveAsDir is present, the folder is shown instead of the single file path from
        // SaveAsPath.
        if (batchPicSaveDir != null) {
            savePathTextView.append(" " + batchPicSaveDir);
        } else {
            savePathTextView.append(" " + mosaicPicSaveAsPath);
        }

        // Shared to other APP.
        sharedToBtn = (Button) findViewById(R.id.sharedToBtn);
        // A background alpha of 20 out of 255 makes the button background almost transparent.
        sharedToBtn.getBackground().setAlpha(20);
        sharedToBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the saved file as an image stream through ACTION_SEND so the user can pick
                // the receiving app. It uses SaveAsPath even when a folder was shown.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                File image = new File(mosaicPicSaveAsPath);
                Uri uri = Uri.fromFile(image);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(intent);
            }
        });

        chooseNextBtn = (Button) findViewById(R.id.chooseNextBtn);
        chooseNextBtn.getBackground().setAlpha(20);
        chooseNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button id doubles as the result code.
                setResult(SaveActivity_NEXT_BTN_RESULT_CODE);
                finish();
            }
        });
        // A Google Mobile Ads banner from the layout is loaded as well, independent of the Baidu
        // ads.
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template")
                .build();
        mAdView.loadAd(adRequest);
        //百度插屏广告
        if (baiduInterAd != null) {
            // loadAdForVideoApp takes the screen size in pixels, so the size is read once here.
            getWindowManager().getDefaultDisplay().getSize(deviceDisplaySize);
            baiduInterAd.setListener(new InterstitialAdListener() {

                public void onAdReady() {
                    // The ad is shown inside adViewInnerLayout as soon as it has loaded, without
                    // waiting for a user action.
                    baiduInterAd.showAdInParentForVideoApp(SaveActivity.this, adViewInnerLayout);
                    Log.i("InterstitialAd", "onAdReady");
                }

                public void onAdPresent() {
                    Log.i("InterstitialAd", "onAdPresent");
                }

                public void onAdClick(InterstitialAd arg0) {
                    Log.i("InterstitialAd", "onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.i("InterstitialAd", "onAdDismissed");
                    // A new ad is loaded after each dismissal, so onAdReady shows another one in
                    // the same layout while the activity lives.
                    baiduInterAd.loadAdForVideoApp(deviceDisplaySize.x, deviceDisplaySize.y);
                }

                @Override
                public void onAdFailed(String errorCode) {
                    Log.i("InterstitialAd", "onAdFailed");
                }
            });
            // The listener is set before this first load so that the ready callback, which shows
            // the ad, reaches it.
            baiduInterAd.loadAdForVideoApp(deviceDisplaySize.x, deviceDisplaySize.y);
        }
    }


    private String mosaicPicSaveAsPath = null;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be shown even though no items are added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item closes the activity without setting the next-button result, including the up
        // arrow.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Destroys the interstitial and each banner that was created; null slots are skipped.
        if (baiduInterAd != null) {
            baiduInterAd.destroy();
        }
        for (int index = 0; index < baiduModBannerAdPlaceIds.length; index++) {
            if (baiduBannerAds[index] != null) {
                baiduBannerAds[index].destroy();
            }
        }
        System.gc();
        super.onDestroy();
    }
}
