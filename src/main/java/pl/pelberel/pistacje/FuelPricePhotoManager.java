package pl.pelberel.pistacje;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Singleton. Takes photos of price signs with the camera app; the caller uploads the file at
 * getRecentlySavedPath() once the camera answers request code 1.
 */
public class FuelPricePhotoManager {
    private static FuelPricePhotoManager ourInstance = new FuelPricePhotoManager();

    private String mRecentlySavedPath;

    public static FuelPricePhotoManager getInstance() {
        return ourInstance;
    }

    private FuelPricePhotoManager() {
    }

    public void takePhotoForStation(Activity activity, int stationId) {
        File photo;
        try {
            File directory = new File(activity.getFilesDir(), "photos");
            directory.mkdirs();
            photo = File.createTempFile("station_" + stationId + "_", ".jpg", directory);
        } catch (IOException e) {
            e.printStackTrace();
            App.showLongErrorToast(activity.getString(R.string.upload_notification_error));
            return;
        }
        mRecentlySavedPath = photo.getAbsolutePath();

        // The camera app writes the photo through this provider's content URI.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".photos", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 1);
    }

    public String getRecentlySavedPath() {
        return mRecentlySavedPath;
    }
}
