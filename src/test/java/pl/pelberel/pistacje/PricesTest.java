/*
 * Tests the add-prices flow from the map: the manual entry form stores typed prices and shows them
 * on the station's tile, an empty form stays open with the server's message, and a camera photo
 * reaches the upload directory. Intents pass from map to the method chooser to EnterPrices or the
 * camera, and each result is fed back up the same chain.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PricesTest {

    /**
     * Opens station 12 (Warszawa, no prices yet) on the map and presses its add-prices button.
     */
    private static ShadowActivity.IntentForResult openAddPrices(DisplayMap map) {
        map.displayStationDetails(DisplayMapTest.findStation(map, 12));
        map.findViewById(R.id.station_add_prices).performClick();
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        // The add-prices screen is started with request code 1.
        assertEquals(1, request.requestCode);
        return request;
    }

    private static Station warszawaStation(int id) {
        SearchService.NearestStationsParams params = new SearchService.NearestStationsParams();
        params.point = "Warszawa";
        // Asks SearchService again, so the assertions read the service's stored prices rather than
        // the map's copy.
        return SearchService.getInstance().findNearestStations(params).stations.get(id);
    }

    @Test
    public void typedPricesAreStoredAndShownOnTheMap() throws Exception {
        DisplayMap map = TestSupport.loaded(TestSupport.search("Warszawa", null));
        ShadowActivity.IntentForResult request = openAddPrices(map);
        final SelectPriceAdditionMethodActivity select = Robolectric.buildActivity(SelectPriceAdditionMethodActivity.class, TestSupport.marshalled(request.intent)).setup().get();

        select.findViewById(R.id.enter_manually).performClick();
        ShadowActivity.IntentForResult enterRequest = shadowOf(select).getNextStartedActivityForResult();
        // EnterPrices is built from the chooser's request intent, like the chooser was built from
        // the map's.
        final EnterPrices enter = Robolectric.buildActivity(EnterPrices.class, TestSupport.marshalled(enterRequest.intent)).setup().get();
        ((EditText) enter.getWindow().getDecorView().findViewWithTag("PB95")).setText("5,79");
        ((EditText) enter.getWindow().getDecorView().findViewWithTag("LPG")).setText("2.95");
        enter.findViewById(R.id.send_prices).performClick();
        // Sending finishes the screen only once the server has answered, so the test polls until
        // it is finishing.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return enter.isFinishing();
            }
        });

        // Enter's result goes to the chooser, which finishes and passes its own result on to the
        // map.
        shadowOf(select).receiveResult(enterRequest.intent, Activity.RESULT_OK, shadowOf(enter).getResultIntent());
        assertTrue(select.isFinishing());
        shadowOf(map).receiveResult(request.intent, shadowOf(select).getResultCode(), TestSupport.marshalled(shadowOf(select).getResultIntent()));

        TextView pb95 = (TextView) map.findViewById(R.id.station_details).findViewWithTag(SearchService.getInstance().getFuelType("PB95"));
        // The map's tile for PB95 shows the fuel id, a newline, then the new price.
        assertEquals("PB95\n5.79", pb95.getText().toString());

        Station stored = warszawaStation(12);
        assertEquals("5.79", stored.fuels.get("PB95").price.toPlainString());
        assertEquals("2.95", stored.fuels.get("LPG").price.toPlainString());
        // ON was left blank and is not stored at all.
        assertFalse(stored.fuels.containsKey("ON"));
    }

    @Test
    public void anEmptyFormIsRefusedByTheServerAndTheScreenStays() throws Exception {
        // Station 13 is handed straight to EnterPrices, with no map, and no price is typed.
        Intent intent = new Intent().putExtra(SelectPriceAdditionMethodActivity.EXTRA_STATION, warszawaStation(13));
        final EnterPrices enter = Robolectric.buildActivity(EnterPrices.class, TestSupport.marshalled(intent)).setup().get();
        enter.findViewById(R.id.send_prices).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Nie podano żadnej ceny", ShadowToast.getTextOfLatestToast());
        // After the refusal the screen keeps its form instead of finishing.
        assertFalse(enter.isFinishing());
    }

    @Test
    public void aPhotoOfThePriceSignIsUploadedToTheServer() throws Exception {
        DisplayMap map = TestSupport.loaded(TestSupport.search("Warszawa", null));
        SelectPriceAdditionMethodActivity select = Robolectric.buildActivity(SelectPriceAdditionMethodActivity.class, TestSupport.marshalled(openAddPrices(map).intent)).setup().get();

        select.findViewById(R.id.take_a_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is asked to write to a content URI, not a plain file path.
        assertEquals("content", ((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        // The camera app writes its JPEG to the file behind that URI, then answers OK.
        final byte[] jpeg = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        // Writes the bytes to the path the photo manager recorded for the capture request, in
        // place of the camera app.
        Files.write(new File(FuelPricePhotoManager.getInstance().getRecentlySavedPath()).toPath(), jpeg);
        final File uploads = new File(System.getProperty("java.io.tmpdir"), "pistacje-standin-uploads");
        // Recorded before the result is delivered, so only files written afterwards can match.
        final long before = System.currentTimeMillis();
        // The camera answers with no data intent; the photo is read from the saved file.
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertTrue(select.isFinishing());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                File[] files = uploads.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // A match needs the station12- prefix, a time no more than a second before
                        // the start, and exactly the written bytes; the second of slack covers
                        // file times coarser than currentTimeMillis.
                        if (file.getName().startsWith("station12-") && file.lastModified() >= before - 1000 && java.util.Arrays.equals(jpeg, Files.readAllBytes(file.toPath()))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}
