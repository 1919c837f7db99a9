/*
 * Shows live GPS speed on a speedometer dial, with optional maximum, running-average and odometer
 * panels whose visibility, units and color come from default shared preferences. onCreate restores
 * the average sum, sample count and maximum from saved state or intent extras, builds the UI in
 * loadUi, then starts GPS updates once location permission is granted. Each fix goes through
 * onLocationChanged into updateSpeed, which sets the shared speed field that a once-a-second
 * background loop folds into the average on the UI thread. While the ad-free period is running, a
 * once-a-minute loop checks whether it has ended. onPause stops location updates and flags both
 * loops to exit, and onResume starts them again.
 */
package com.norlavik.povil.speedometer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IBaseGpsListener, RewardedVideoAdListener {

    LocationManager locationManager;


    SpeedometerView speedometerView;

    Button buttonSettings;
    /**
     * speed is the last GPS speed rounded up, in the chosen unit; averageSpeedSum and
     * averageSpeedSize are the running total and count of once-per-second samples, and their
     * quotient is averageSpeed.
     */
    int speed,averageSpeed,averageSpeedSize,maxSpeed;
    /**
     * Accumulated distance, written to the preference "odometern" after every fix so it survives
     * restarts.
     */
    float odometer;
    long averageSpeedSum;
    TextView txtMSpeed,avgSpeed,txtOdometer,mSpeed,txtavgspeed;
    List<Integer> speedList;
    private Thread averageSp;
    private AdView mAdView;
    private Button buttonNoAds;
    private Thread thread;
    /**
     * threadExit ends the minute polling loop and threadExitAvg ends the averaging loop; both are
     * written on the UI thread and read by background threads.
     */
    private Boolean needAds,threadExit,threadExitAvg;
    /**
     * End of the ad-free period, read only in onCreate from the preference "time" in epoch millis;
     * the default 0 is a moment already past, so ads show.
     */
    private Date adDate;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /*Odometer*/
    private Location startLocation;
    /**
     * Panel switches read in loadUi; updateSpeed and onResume branch on them.
     */
    Boolean showOdometer,showMax, showAverage;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set by the first back press and cleared 3 s later; a second press inside that window leaves
     * the app.
     */
    boolean twiceClickedBackButton = false;
    /**
     * Set once a denial comes back, so that onResume stops prompting.
     */
    private boolean permissionRefused = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        speed=0;
        // Saved state takes priority over intent extras; both use the same three keys.
        if(savedInstanceState!=null)
        {
            averageSpeedSum =savedInstanceState.getLong("avgSpeedSum");
            averageSpeedSize=savedInstanceState.getInt("avgSpeedSize");
            maxSpeed=savedInstanceState.getInt("maxSpeed");
        }
        else
        {
            // getExtras() returns null when the intent has no extras, so the caught
            // NullPointerException falls back to 0.
            try{averageSpeedSum = getIntent().getExtras().getLong("avgSpeedSum");} catch (NullPointerException e){averageSpeedSum=0;}
            try{averageSpeedSize = getIntent().getExtras().getInt("avgSpeedSize");} catch (NullPointerException e){averageSpeedSize =0;}
            try{maxSpeed = getIntent().getExtras().getInt("maxSpeed");} catch (NullPointerException e){maxSpeed =0;}
        }
        // Must be cleared before loadUi, which may start the averaging loop; if it were still
        // true, the loop would exit after its first tick.
        threadExitAvg=false;
        speedList = new ArrayList<>();

        sp=PreferenceManager.getDefaultSharedPreferences(this);
        editor=sp.edit();
        // Read before loadUi, because loadUi prints the odometer.
        odometer=sp.getFloat("odometern",0);

        // Must be set before loadUi, whose call to checkIfNeedToShowAds compares the current time
        // against it.
        adDate=new Date(sp.getLong("time",0));

        //preference for color
        loadUi(sp.getInt("color", Color.GREEN));

        locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Prompts only when neither fine nor coarse location is granted; the reply arrives in
        // onRequestPermissionsResult under request code 1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            this.loadLocation();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putLong("avgSpeedSum", averageSpeedSum);
        savedInstanceState.putInt("avgSpeedSize", averageSpeedSize);
        savedInstanceState.putInt("maxSpeed",maxSpeed);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Binds the views and applies the color and fonts. buttonNoAds must be found before
     * checkIfNeedToShowAds runs, because that method hides it.
     */
    public void loadUi(int color) {
        Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/speedhourfont.ttf");
        Typeface odometerTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/odometer.ttf");

        buttonNoAds =findViewById(R.id.buttonNoAds);
        buttonNoAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonNoAds.setEnabled(false);
                buttonNoAds.setVisibility(View.GONE);
                // The button is made visible only by onRewardedVideoAdLoaded, so the ad is
                // normally ready when it is pressed.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();

                }
            }
        });

        // With ads off, the polling loop starts so that ads come back once adDate has passed.
        needAds=checkIfNeedToShowAds();
        if (!needAds)
        {
            checkAds();
        }


        showAverage=sp.getBoolean("average",true);
        showMax=sp.getBoolean("maximum",true);
        showOdometer=sp.getBoolean("odometer",true);

        if(showMax)
        {
            findViewById(R.id.layoutMax).setVisibility(View.VISIBLE);
            mSpeed=findViewById(R.id.maxSpeed);
            txtMSpeed=findViewById(R.id.txtMaxSpeed);
            mSpeed.setTypeface(myTypeface);
            txtMSpeed.setTypeface(myTypeface);
            mSpeed.setTextColor(color);
            txtMSpeed.setTextColor(color);
        }
        else{findViewById(R.id.layoutMax).setVisibility(View.GONE);}

        /*Average*/
        if(showAverage)
        {
            findViewById(R.id.layoutAvg).setVisibility(View.VISIBLE);
            avgSpeed=findViewById(R.id.averageSpeed);
            txtavgspeed=findViewById(R.id.txtaverageSpeed);

            avgSpeed.setTypeface(myTypeface);
            txtavgspeed.setTypeface(myTypeface);

            avgSpeed.setTextColor(color);
            txtavgspeed.setTextColor(color);

            // The averaging loop writes to avgSpeed, so it runs only while the average panel is
            // shown.
            setAverageSpeed();
        }
        else {findViewById(R.id.layoutAvg).setVisibility(View.GONE);}
        txtOdometer=findViewById(R.id.odometer);
        if (showOdometer)
        {
            txtOdometer.setTextColor(color);
            txtOdometer.setTypeface(odometerTypeface);
            txtOdometer.setVisibility(View.VISIBLE);
            // Pads to nine characters with one decimal; for example, 1234.56 becomes "0001234.6".
            String dd = String.format("%09.1f", odometer);
            txtOdometer.setText(dd);
        }
        else
            {
            txtOdometer.setVisibility(View.GONE);
            }

        speedometerView= findViewById(R.id.speed);
        buttonSettings=findViewById(R.id.buttonSettings);

        //preference for color
        speedometerView.setColor(color);
        //preference for custom background
        Drawable myDrawable = getResources().getDrawable(R.drawable.ic_settings);
        // SRC_IN paints the chosen color over the icon's shape only.
        myDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        buttonSettings.setBackground(myDrawable);

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(Settings.class);
            }
        });

    }

    /**
     * While now is before adDate, hides the no-ads button and clears threadExit so polling
     * continues and returns false. Otherwise it loads the banner and rewarded ads and sets
     * threadExit so the polling loop stops after this tick.
     */
    private boolean checkIfNeedToShowAds() {

        if (Calendar.getInstance().getTime().before(adDate))
        {
            threadExit=false;
            buttonNoAds.setVisibility(View.GONE);
            buttonNoAds.setEnabled(false);
            return false;
        }
        else
            {
                initAds();
                threadExit=true;
                return true;
            }
    }

    /**
     * Once per second the current speed is added to the sum, and the average is sum / samples in
     * integer division. For example, 30, 40 and 50 give 120 / 3 = 40. Seconds at 0 km/h count too.
     * The loop stops after onPause sets threadExitAvg; onResume starts it again.
     */
    private void setAverageSpeed() {

        averageSp = new Thread() {
            @Override
            public void run() {
                try {
                    while (!threadExitAvg) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, the same thread on which updateSpeed
                                // writes speed.
                                averageSpeedSum+=speed;
                                averageSpeedSize++;
                                averageSpeed= (int) (averageSpeedSum/averageSpeedSize);
                                avgSpeed.setText(String.valueOf(averageSpeed));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        averageSp.start();
    }

    private void checkAds() {
        // Every 60 s, re-runs checkIfNeedToShowAds on the UI thread; that call sets threadExit
        // once the ad-free time ends, and onPause sets it as well.
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!threadExit) {
                        Thread.sleep(60000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                needAds=checkIfNeedToShowAds();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }


    /**
     * This activity is the rewarded-ad listener, so a finished load reaches
     * onRewardedVideoAdLoaded.
     */
    private void initAds() {
        MobileAds.initialize(this, getString(R.string.banner_ad));
        mAdView =findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        mRewardedVideoAd.loadAd(getString(R.string.rewarded_ad),
                new AdRequest.Builder()
                        .build());
    }

    /*--------------------------------------ACTIVITY LIFE--------------------------*/

    private void startIntent(Class<?> activityClass) {

        // Passes the running stats as extras, under the same keys that onCreate here and in
        // Settings read back.
        Intent intent = new Intent(MainActivity.this,activityClass);
        intent.putExtra("avgSpeedSum",averageSpeedSum);
        intent.putExtra("avgSpeedSize",averageSpeedSize);
        intent.putExtra("maxSpeed",maxSpeed);
        startActivity(intent);

    }

    /*--------------PAUSE------------*/
    @Override
    protected void onPause() {
        super.onPause();

        // Both loops see their flags only after they wake, which is up to 1 s or 60 s later.
        locationManager.removeUpdates(this);
        threadExit=true;
        threadExitAvg=true;

    }
    /*--------------RESUME------------*/
    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // A refusal is not asked again here, or closing the prompt would reopen it.
            if (!permissionRefused) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else
            {locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,0,0,this);}
        // A loop still sleeping from before the pause sees false again and keeps going, so the
        // isAlive check below prevents starting a second loop.
        threadExitAvg=false;
        // averageSp is created only when showAverage is true, so the showAverage test must come
        // first.
        if (showAverage && !averageSp.isAlive()) setAverageSpeed();
        // adDate is read only in onCreate, so a new reward takes effect through the restart in
        // onRewardedVideoAdClosed.
        needAds=checkIfNeedToShowAds();
        // A polling thread still alive from before the pause goes on, so only one runs.
        if (!needAds && (thread == null || !thread.isAlive()))
        {
            checkAds();
        }

    }
    /*-----------------------------SPEED METER--------------------------*/

    private void updateSpeed(CLocation location) {
        // With a null location, speed stays 0 and the dial shows 0.
        float nCurrentSpeed = 0;

        if(location != null)
        {
            location.setUseMetricunits(this.useMetricUnits());
            nCurrentSpeed = location.getSpeed();
        }
        String strUnits = sp.getString("speed_per_hour","KM/H");



        // Rounds any fraction up; for example, 12.1 becomes 13 and 0.0 stays 0.
        speed= (int) Math.ceil(nCurrentSpeed);


        /*Odometer*/
        if(showOdometer)
        {
            // onLocationChanged sets startLocation on the first fix, so that fix adds the distance
            // to itself, and each later fix adds the leg from the previous one.
            if(this.startLocation != null)
            {
                this.odometer += location.distanceTo(this.startLocation);
                editor.putFloat("odometern",odometer);
                // commit writes synchronously, so distance is saved on every fix.
                editor.commit();
                // The next leg is measured from this fix.
                this.startLocation = location;

                String dd = String.format("%09.1f", odometer);
                txtOdometer.setText(dd);

            }
        }

        if(showMax)
        {
            // The maximum is tracked only while its panel is shown.
            if(maxSpeed<speed) {maxSpeed=speed;}
        }

        if(showMax){mSpeed.setText(String.valueOf(maxSpeed));}

        speedometerView.setFrontview(String.valueOf(speed));
        speedometerView.setSpeedhourview(strUnits);

    }



    /**
     * Returns true only for the exact value "KM/H"; any other stored value, such as the "MPH" that
     * Settings writes, counts as non-metric.
     */
    private boolean useMetricUnits() {
        String units=sp.getString("speed_per_hour","KM/H");
        if(units.equals("KM/H")) return true;
        return false;
    }

    /**
     * Called only after a permission check or a grant.
     */
    @SuppressLint("MissingPermission")
    public void loadLocation() {

        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,0,0,this);

        // Draws 0 and the unit label before the first fix arrives.
        updateSpeed(null);

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An interrupted request returns empty results; neither branch then runs, so
                // onResume asks again.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.loadLocation();
                }
                else if(grantResults.length > 0) {permissionRefused=true;}
        }
    }



    @Override
    public void onLocationChanged(Location location) {
        if(location != null)
        {

            if(this.startLocation == null)
            {
                this.startLocation = location;
            }

            CLocation myLocation = new CLocation(location, this.useMetricUnits());
            this.updateSpeed(myLocation);

        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onGpsStatusChanged(int event) {

    }

    @Override
    public void onBackPressed() {
        // On a second press within 3 s, opens the home screen, finishes and ends the process.
        if (twiceClickedBackButton){
            Intent backButton = new Intent(Intent.ACTION_MAIN);
            backButton.addCategory(Intent.CATEGORY_HOME);
            backButton.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backButton);
            finish();
            System.exit(0);

        }
        Toast.makeText(this, getString(R.string.app_exit), Toast.LENGTH_SHORT).show();
        // new Handler() binds to the main looper here, so the reset runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                twiceClickedBackButton=false;
            }
        }, 3000);
        // Set after the toast, so only a press within the next 3 s exits.
        twiceClickedBackButton=true;
    }

    /*-----------------------------REWARDED VIDEO--------------------------*/
    @Override
    public void onRewardedVideoAdLoaded() {
        buttonNoAds.setEnabled(true);
        buttonNoAds.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Replaces the screen with one that has the current stats, so the ad state is evaluated
        // again.
        startIntent(MainActivity.class);
        finish();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Ad-free for 24 h from now, stored as epoch millis under "time" and read again after the
        // restart in onRewardedVideoAdClosed.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, 24);
        Date newDate = c.getTime();
        editor.putLong("time",newDate.getTime());
        editor.commit();
        Toast.makeText(this, getString(R.string.turn_off_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }


}
