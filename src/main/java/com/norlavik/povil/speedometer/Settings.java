/*
 * Lets the user toggle the average, maximum and odometer panels, switch units, pick the dial color
 * and reset the odometer, writing each choice to default shared preferences at once with commit.
 * It receives the average sum, sample count and maximum from MainActivity as extras and returns
 * them, converted after a unit change, through startIntent, which opens a new MainActivity and
 * finishes this one. Ads load only once the ad-free time under "time" has passed; an interstitial
 * may then appear between an odometer reset and the return.
 */
package com.norlavik.povil.speedometer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.Date;

import petrov.kristiyan.colorpicker.ColorPicker;

public class Settings extends AppCompatActivity implements View.OnClickListener {
    TextView speedperhour,txtcolor,txtResetOdometer;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    Switch showAverage,showMax,showOdometer;
    /**
     * Copies of MainActivity's running stats, rescaled by changeSpeedPerHour and sent back by
     * startIntent.
     */
    long averageSpeedSum;
    int averageSpeedSize,maxSpeed,odometer;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private Date adDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp=PreferenceManager.getDefaultSharedPreferences(this);
        editor=sp.edit();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Expects the three extras that MainActivity.startIntent adds.
        averageSpeedSum = getIntent().getExtras().getLong("avgSpeedSum");
        averageSpeedSize = getIntent().getExtras().getInt("avgSpeedSize");
        maxSpeed = getIntent().getExtras().getInt("maxSpeed");
        adDate=new Date(sp.getLong("time",0));

        checkIfNeedToShowAds();
        findViewById(R.id.buttonSettingsBack).setOnClickListener(this);
        speedperhour=findViewById(R.id.speedperhoursettings);
        txtcolor=findViewById(R.id.colorview);
        txtcolor.setBackgroundColor(sp.getInt("color", Color.GREEN));
        showAverage=findViewById(R.id.showAvarage);
        showMax=findViewById(R.id.showMax);
        txtResetOdometer=findViewById(R.id.resetOdometer);
        txtResetOdometer.setOnClickListener(this);
        showOdometer=findViewById(R.id.showOdometer);
        // Switches are checked before their listeners are attached, so the initial setChecked
        // calls write nothing back.
        if(sp.getBoolean("odometer",true)){showOdometer.setChecked(true);}
        showOdometer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key names match those MainActivity.loadUi reads on its next onCreate.
                if(isChecked)
                {
                    editor.putBoolean("odometer",true); editor.commit();
                }
                else
                {
                    editor.putBoolean("odometer",false); editor.commit();
                }
            }
        });
        if(sp.getBoolean("average",true)){showAverage.setChecked(true);}
        showAverage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    editor.putBoolean("average",true); editor.commit();
                }
                else
                {
                    editor.putBoolean("average",false); editor.commit();
                }
            }
        });
        if(sp.getBoolean("maximum",true)){showMax.setChecked(true);}
        showMax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    editor.putBoolean("maximum",true); editor.commit();
                }
                else
                {
                    editor.putBoolean("maximum",false); editor.commit();
                }
            }
        });
        String strUnits = sp.getString("speed_per_hour","KM/H");
        speedperhour.setText(strUnits);
        findViewById(R.id.speedperhoursettings).setOnClickListener(this);
        findViewById(R.id.colorview).setOnClickListener(this);
        findViewById(R.id.layoutspeed).setOnClickListener(this);
        findViewById(R.id.layoutcolor).setOnClickListener(this);
        txtcolor.setOnClickListener(this);

    }

    /**
     * Same time test as in MainActivity; past adDate it loads the banner and interstitial ads.
     */
    private boolean checkIfNeedToShowAds() {

        if (Calendar.getInstance().getTime().before(adDate))
        {


            return false;
        }
        else
        {
            initAds();


            return true;
        }
    }

    private void initAds() {
        MobileAds.initialize(this, getString(R.string.banner_ad));
        mAdView =findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.lango_ad));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Closing the interstitial, which is shown only after a reset, returns to MainActivity.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startIntent(MainActivity.class);
            }
        });
    }



    private void startIntent(Class<?> mainActivityClass) {
        Intent intent = new Intent(Settings.this,mainActivityClass);
        intent.putExtra("avgSpeedSum",averageSpeedSum);
        intent.putExtra("avgSpeedSize",averageSpeedSize);
        intent.putExtra("maxSpeed",maxSpeed);
        startActivity(intent);
        finish();
    }

    /**
     * Toggles the unit and rescales the stored stats into it with truncation; for example, a
     * maxSpeed of 100 km/h becomes (int) 62.137 = 62 mph, and switching back gives (int) 99.78 =
     * 99.
     */
    private String changeSpeedPerHour() {
        if(sp.getString("speed_per_hour","KM/H").equals("KM/H")){
            editor.putString("speed_per_hour","MPH");
            double storedOdometer = sp.getFloat("odometern",0);
            // Only the sum is scaled and the sample count is kept, so the average sum / size
            // scales by the same factor.
            averageSpeedSum= (long) (averageSpeedSum*0.621371192);
            maxSpeed= (int) (maxSpeed*0.621371192);
            editor.putFloat("odometern",(float) (storedOdometer * 0.621371192));
            editor.commit();
            return "MPH";
        }
        else{
            editor.putString("speed_per_hour","KM/H");
            double storedOdometer = sp.getFloat("odometern",0);
            averageSpeedSum= (long) (averageSpeedSum*1.609344);
            maxSpeed= (int) (maxSpeed*1.609344);
            editor.putFloat("odometern", (float) (storedOdometer*1.609344));
            editor.commit();
            return "KM/H";
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSettingsBack:
                startIntent(MainActivity.class);
                break;
            case R.id.speedperhoursettings:
            case R.id.layoutspeed:
                speedperhour.setText(changeSpeedPerHour());
                break;
            case R.id.colorview:
            case R.id.layoutcolor:
                openColorPicker();
                break;
            case R.id.resetOdometer:

                String message = getString(R.string.reset_pop_up);

                ForegroundColorSpan foregroundColor = new ForegroundColorSpan(Color.WHITE);
                Spannable textToSpannable = new SpannableStringBuilder(message) ;
                // Colors the whole message white.
                textToSpannable.setSpan(foregroundColor, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(textToSpannable)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            // Zeroes the stored odometer, then leaves through loadAd, which may
                            // show the interstitial first.
                            public void onClick(DialogInterface dialog, int id) {
                                editor.putFloat("odometern",0);
                                editor.commit();
                                loadAd();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .create();
                dialog.show();
                // getButton returns the buttons only after show, which is why this follows
                // dialog.show().
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                break;

        }

    }

    /**
     * mInterstitialAd is null when ads are off; in that case, or when the ad has not loaded, the
     * screen returns at once.
     */
    public void loadAd() {

        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else
            {startIntent(MainActivity.class);}
    }

    /**
     * Seven preset colors in four columns; a choice is saved under "color", which
     * MainActivity.loadUi reads on its next onCreate.
     */
    public void openColorPicker() {

        final ColorPicker colorPicker = new ColorPicker(this);
        colorPicker.setColors(Color.GREEN,Color.BLUE,Color.RED,Color.YELLOW,Color.WHITE,Color.CYAN,Color.MAGENTA)
                .setColumns(4)
                .setOnFastChooseColorListener(new ColorPicker.OnFastChooseColorListener() {
                    @Override
                    public void setOnFastChooseColorListener(int position, int color) {
                        editor.putInt("color",color);
                        editor.commit();
                        txtcolor.setBackgroundColor(color);
                    }
                    @Override
                    public void onCancel(){
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen, and startIntent then opens a new MainActivity
        // carrying the possibly converted stats.
        super.onBackPressed();

        startIntent(MainActivity.class);
    }
}
