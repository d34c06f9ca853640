/*
 * Process-wide holder that Android creates before any activity. onCreate stores the application
 * context and builds the price font, the Facebook callback manager and the event logger as static
 * fields, which are null until it has run. The static helpers serve any activity: toasts posted to
 * the main thread, a share chooser for the invite text, a Doorbell feedback object, the terms page
 * opened in a viewer, and an About dialog showing the installed version name.
 */
package pl.pelberel.pistacje;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.doorbell.android.Doorbell;

public class App extends Application {
    /**
     * Placeholders, not a Doorbell account: feedback can't reach Doorbell's service from here.
     */
    private static final long DOORBELL_PLACEHOLDER_APP_ID = 0;
    private static final String DOORBELL_PLACEHOLDER_API_KEY = "placeholder-key";

    public static final LatLngBounds PolandBounds = new LatLngBounds(new LatLng(49.0, 14.1), new LatLng(54.9, 24.2));
    public static Typeface priceFont;
    public static CallbackManager fbCallbackManager;
    public static AppEventsLogger fbLogger;

    /**
     * Set in onCreate to the Application itself, so holding it statically keeps no activity alive.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        priceFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        fbCallbackManager = CallbackManager.Factory.create();
        fbLogger = AppEventsLogger.newLogger(this);
    }

    public static Context getContext() {
        return mContext;
    }

    public static void showLongErrorToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    public static void showShortErrorToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Callable from any thread: the toast is shown from the UI thread.
     */
    private static void showToast(final String message, final int duration) {
        // A new Handler on the main looper per call. Even a call from the UI thread is deferred to
        // a later loop pass instead of showing the toast at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, duration).show();
            }
        });
    }

    public static void inviteFriends(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_text));
        // createChooser asks the user to pick the sharing app each time instead of using a
        // remembered default.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.invite_title)));
    }

    public static Doorbell createDoorbell(Activity activity) {
        return new Doorbell(activity, DOORBELL_PLACEHOLDER_APP_ID, DOORBELL_PLACEHOLDER_API_KEY);
    }

    public static void showTOS(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.tos_url))));
    }

    public static void showAbout(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception has to be caught; the dialog then shows "?" in place of the
            // version.
            version = "?";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.action_about)
                .setMessage(activity.getString(R.string.about_text, activity.getString(R.string.app_name), version))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
