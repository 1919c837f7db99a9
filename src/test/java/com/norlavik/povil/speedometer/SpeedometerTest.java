/*
 * Robolectric tests that drive MainActivity and Settings as a user would and check what the
 * screens show and what lands in the default shared preferences. Each test seeds preferences,
 * launches a screen through the helpers, acts by feeding GPS fixes, clicking views or calling
 * callbacks, and idles the main looper so posted work runs before asserting. Screen changes are
 * observed through the intents an activity starts, which next() consumes one at a time, and a
 * returned intent can be passed back into launch to open the following screen.
 */
package com.norlavik.povil.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {

    /**
     * The one permission the tests grant and expect to be asked for; it also serves as the
     * permissions array handed to onRequestPermissionsResult.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the app reads and writes; tests seed keys such as "odometern",
     * "speed_per_hour", "color" and "time" before launching and read them back after acting, and
     * Robolectric gives each test fresh application state, so seeds do not carry over.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * The grant comes before building so the activity finds the permission already held; setup()
     * takes it through create, start and resume, and a null intent gives a plain launch.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        shadowOf(app).grantPermissions(FINE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity main() {
        return launch(null).get();
    }

    /**
     * The extras carry the stats Settings scales, with a long sum and int size and maximum, the
     * same types the later asserts read back with getLongExtra and getIntExtra.
     */
    private Settings settings(long sum, int size, int max) {
        Intent intent = new Intent(app, Settings.class).putExtra("avgSpeedSum", sum)
                .putExtra("avgSpeedSize", size).putExtra("maxSpeed", max);
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    private static Location location(double latitude, float speed) {
        return Start.fix(latitude, 10.7461, speed);
    }

    /**
     * The shadow manager hands the fix to every registered listener, and idling then runs whatever
     * the activity posted, so the views are current when asserted.
     */
    private void fix(double latitude, float speed) {
        shadowOf(lm).simulateLocation(location(latitude, speed));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Each call removes the intent it returns, so repeated calls walk through started activities
     * in order and give null once none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void liveSpeedIsRoundedUpInKmhAndInMph() {
        MainActivity main = main();
        // 10.1 m/s is 36.36 km/h and the screen must show 37, so the value is rounded up; in mph
        // it is 22.59, shown as 23.
        fix(59.9127, 10.1f);
        assertEquals("37", main.speedometerView.getFrontview().getText().toString());
        assertEquals("KM/H", main.speedometerView.getSpeedhourview().getText().toString());
        // The unit is committed before the next fix, and the label changes without a relaunch.
        sp.edit().putString("speed_per_hour", "MPH").commit();
        fix(59.9127, 10.1f);
        assertEquals("23", main.speedometerView.getFrontview().getText().toString());
        assertEquals("MPH", main.speedometerView.getSpeedhourview().getText().toString());
    }

    @Test
    public void maximumKeepsTheHighestSpeed() {
        MainActivity main = main();
        // 20 m/s is 72 km/h, and after a slower 36 km/h fix the maximum must stay at 72 while the
        // live speed drops.
        fix(59.9127, 20);
        fix(59.9127, 10);
        assertEquals("72", text(main, R.id.maxSpeed).getText().toString());
        assertEquals("36", main.speedometerView.getFrontview().getText().toString());
    }

    @Test
    public void averageAddsTheSpeedEverySecondWhileResumed() throws InterruptedException {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity main = controller.get();
        idle();
        int before = main.averageSpeedSize;
        fix(59.9127, 10);
        // The wait is in real time, not looper time; idling afterwards delivers the ticks it let
        // through.
        Thread.sleep(1100);
        idle();
        assertTrue(main.averageSpeedSize > before);
        // Ticks taken before the fix must have added nothing, since the whole sum has to equal 36
        // km/h times the ticks added after it.
        assertEquals(36L * (main.averageSpeedSize - before), main.averageSpeedSum);
        assertEquals(String.valueOf(main.averageSpeedSum / main.averageSpeedSize),
                text(main, R.id.averageSpeed).getText().toString());
        controller.pause();
        // One wait is spent before recording the size, so a tick already due at pause cannot make
        // the next comparison fail.
        Thread.sleep(1100);
        idle();
        int paused = main.averageSpeedSize;
        Thread.sleep(1100);
        idle();
        assertEquals(paused, main.averageSpeedSize);
        controller.resume();
        Thread.sleep(1100);
        idle();
        assertTrue(main.averageSpeedSize > paused);
    }

    @Test
    public void odometerAddsEachSegmentOnceKeepsAndPadsIt() {
        // The stored total is seeded at 5 so the test checks that it is added to, not replaced.
        sp.edit().putFloat("odometern", 5).commit();
        MainActivity main = main();
        fix(59.9127, 0);
        fix(59.9137, 0);
        fix(59.9127, 0);
        // Three fixes make two segments of equal length, about 111 m for 0.001 degrees of
        // latitude; the first fix has no predecessor and adds nothing.
        float expected = 5 + 2 * location(59.9127, 0).distanceTo(location(59.9137, 0));
        assertEquals(expected, sp.getFloat("odometern", 0), 0.01);
        // "%09.1f" pads with zeros to nine characters and one decimal, so about 227.6 shows as
        // 0000227.6.
        assertEquals(String.format("%09.1f", expected), text(main, R.id.odometer).getText().toString());
    }

    @Test
    public void withoutPermissionItAsksOnceAndOnlyAGrantStartsUpdates() {
        // Built without the helper, so nothing is granted and the activity has to ask.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(FINE[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        Object asked = shadowOf(main).getLastRequestedPermission();
        // The same request object afterwards proves a pause and resume after a denial asks nothing
        // new.
        controller.pause().resume();
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The shadow grant is needed as well as the result, so that a permission check made by the
        // activity passes too.
        shadowOf(app).grantPermissions(FINE);
        main.onRequestPermissionsResult(1, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(main));
    }

    @Test
    public void updatesStopOnPauseAndStartAgainOnResume() {
        ActivityController<MainActivity> controller = launch(null);
        controller.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(controller.get()));
    }

    @Test
    public void statsSurviveARecreationAndTheTripThroughSettings() {
        ActivityController<MainActivity> controller = launch(null);
        fix(59.9127, 20);
        // Set directly so the recreation check does not depend on timer ticks.
        controller.get().averageSpeedSum = 100;
        controller.get().averageSpeedSize = 3;
        MainActivity recreated = controller.recreate().get();
        assertEquals("72", text(recreated, R.id.maxSpeed).getText().toString());
        // At least, not equal, since ticks may add to the stats while the activity is recreated.
        assertTrue(recreated.averageSpeedSum >= 100 && recreated.averageSpeedSize >= 3);

        click(recreated, R.id.buttonSettings);
        Intent toSettings = next();
        Settings settings = Robolectric.buildActivity(Settings.class, toSettings).setup().get();
        click(settings, R.id.buttonSettingsBack);
        // The intent Settings started on back is used to relaunch, and the stats it restores must
        // equal the extras that went out.
        MainActivity back = launch(next()).get();
        assertEquals("72", text(back, R.id.maxSpeed).getText().toString());
        assertEquals(toSettings.getLongExtra("avgSpeedSum", -1), back.averageSpeedSum);
        assertEquals(toSettings.getIntExtra("avgSpeedSize", -1), back.averageSpeedSize);
    }

    @Test
    public void settingsOpensFromTheButtonAndBothBacksReturnToANewMainScreen() {
        click(main(), R.id.buttonSettings);
        assertEquals(Settings.class.getName(), next().getComponent().getClassName());
        Settings settings = settings(0, 0, 0);
        click(settings, R.id.buttonSettingsBack);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // The system back on a fresh Settings has to start MainActivity just as the button does.
        settings(0, 0, 0).onBackPressed();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void eachSwitchIsSavedAndHidesItsPart() {
        Settings settings = settings(0, 0, 0);
        click(settings, R.id.showAvarage);
        click(settings, R.id.showMax);
        click(settings, R.id.showOdometer);
        // All three keys default to true here, so any switch left unsaved fails the check.
        assertFalse(sp.getBoolean("average", true) || sp.getBoolean("maximum", true) || sp.getBoolean("odometer", true));
        MainActivity main = main();
        assertEquals(View.GONE, main.findViewById(R.id.layoutAvg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutMax).getVisibility());
        // The odometer text itself is hidden, while the other two hide their whole layouts.
        assertEquals(View.GONE, main.findViewById(R.id.odometer).getVisibility());
        click(settings, R.id.showMax);
        // A second click turns the switch back on, so the switches toggle rather than only clear.
        assertTrue(sp.getBoolean("maximum", false));
    }

    @Test
    public void unitRowSwitchesUnitsAndRescalesTheStats() {
        sp.edit().putFloat("odometern", 100).commit();
        Settings settings = settings(1000, 10, 100);
        // Both the row and the unit text switch the unit; one tap converts the stored 100 km to
        // 62.137 miles.
        click(settings, R.id.layoutspeed);
        assertEquals("MPH", text(settings, R.id.speedperhoursettings).getText().toString());
        assertEquals("MPH", sp.getString("speed_per_hour", null));
        assertEquals(62.137, sp.getFloat("odometern", 0), 0.001);
        click(settings, R.id.speedperhoursettings);
        assertEquals("KM/H", sp.getString("speed_per_hour", null));
        // Switching back restores 100 km to within 0.001.
        assertEquals(100, sp.getFloat("odometern", 0), 0.001);
        click(settings, R.id.buttonSettingsBack);
        Intent intent = next();
        // After the round trip to mph and back the maximum and the sum come out one lower (100 to
        // 99, 1000 to 999), while the sample count stays unscaled at 10.
        assertEquals(99, intent.getIntExtra("maxSpeed", 0));
        assertEquals(999, intent.getLongExtra("avgSpeedSum", 0));
        assertEquals(10, intent.getIntExtra("avgSpeedSize", 0));
    }

    @Test
    public void colourRowOpensThePickerAndTheChosenColourPaintsTheMainScreen() {
        Settings settings = settings(0, 0, 0);
        click(settings, R.id.layoutcolor);
        // The picker's grid is the first child of the dialog's content view.
        GridLayout grid = (GridLayout) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, grid.getColumnCount());
        assertEquals(7, grid.getChildCount());
        // The third of the seven swatches is red.
        grid.getChildAt(2).performClick();
        assertEquals(Color.RED, sp.getInt("color", 0));
        assertEquals(Color.RED, ((ColorDrawable) settings.findViewById(R.id.colorview).getBackground()).getColor());

        MainActivity main = main();
        assertEquals(Color.RED, main.speedometerView.getFrontview().getCurrentTextColor());
        // The background digits use the colour at 15 percent alpha: 15 * 255 / 100 is 38, or 0x26.
        assertEquals(0x26FF0000, main.speedometerView.getBackroundview().getCurrentTextColor());
        for (int id : new int[]{R.id.maxSpeed, R.id.txtMaxSpeed, R.id.averageSpeed, R.id.txtaverageSpeed, R.id.odometer}) {
            assertEquals(Color.RED, text(main, id).getCurrentTextColor());
        }
        // The settings button is tinted by a colour filter rather than by a text colour.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
                main.findViewById(R.id.buttonSettings).getBackground().getColorFilter());
    }

    private AlertDialog resetDialog(Settings settings) {
        click(settings, R.id.resetOdometer);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetOdometerNoKeepsItYesZeroesItAndReturnsWithAdsOnAndOff() {
        sp.edit().putFloat("odometern", 50).commit();
        Settings settings = settings(0, 0, 0);
        // Cancelling must leave the stored 50 untouched and start no screen.
        resetDialog(settings).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(50, sp.getFloat("odometern", 0), 0);
        assertNull(next());
        resetDialog(settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, sp.getFloat("odometern", -1), 0);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // A "time" an hour ahead marks ads as off, so the yes path is checked with ads off as well
        // as on.
        sp.edit().putLong("time", System.currentTimeMillis() + 3600000).commit();
        resetDialog(settings(0, 0, 0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void adsShowTheNoAdsButtonAndOnlyTheRewardTurnsThemOffForADay() {
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonNoAds).getVisibility());
        click(main, R.id.buttonNoAds);
        // Under the ad stubs the rewarded video never rewards, so this tap returns to the main
        // screen with "time" still 0.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(0, sp.getLong("time", 0));

        long now = System.currentTimeMillis();
        // The reward is delivered by hand, and it must push "time" a day past now, within a
        // minute.
        main.onRewarded(null);
        assertEquals(now + 24 * 3600000L, sp.getLong("time", 0), 60000);
        assertEquals(app.getString(R.string.turn_off_message), ShadowToast.getTextOfLatestToast());
        main.onRewardedVideoAdClosed();
        MainActivity reopened = launch(next()).get();
        // The reopened screen reads the stored time and hides the no-ads button.
        assertEquals(View.GONE, reopened.findViewById(R.id.buttonNoAds).getVisibility());
    }

    @Test
    public void firstBackShowsTheToastAndArmsExitForThreeSeconds() {
        MainActivity main = main();
        main.onBackPressed();
        assertEquals(app.getString(R.string.app_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(main.twiceClickedBackButton);
        // At 2.9 s of looper time the exit is still armed, and past 3 s it is disarmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(main.twiceClickedBackButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(main.twiceClickedBackButton);
    }

    @Test
    public void speedometerInflatesItsTextsWithTheFontsAndTheColourAt15Percent() {
        // Built without a grant and with fresh preferences, so this shows the defaults: green
        // digits and the background at 15 percent.
        SpeedometerView view = Robolectric.buildActivity(MainActivity.class).setup().get().speedometerView;
        assertEquals("888", view.getBackroundview().getText().toString());
        assertEquals("0", view.getFrontview().getText().toString());
        assertEquals("KM/H", view.getSpeedhourview().getText().toString());
        assertEquals(Color.GREEN, view.getFrontview().getCurrentTextColor());
        assertEquals(0x2600FF00, view.getBackroundview().getCurrentTextColor());
    }
}
