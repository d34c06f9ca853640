/*
 * Talks to a JSON web API for fuel stations: the two search methods and getListOfCompanies build a
 * GET URL and pass it to performMapRequest, while uploadFuelPrices and addStation post form data
 * through the OkHttp client, and uploadFuelPriceSignPhoto queues a photo in the background upload
 * service. Each JSON reply is parsed by readFromJSONStream, which walks the top-level keys itself
 * and hands nested parts to Gson with custom deserializers. One instance, created when the class
 * loads, fills static lookup tables for fuel types and facilities from app resources. The company
 * table is replaced whenever a reply carries a companies object. Methods that return a Response or
 * a list report failures as null, often with an error toast.
 */
package pl.pelberel.pistacje;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton
 */

public class SearchService {
    /**
     * Built during class initialization, before the static initializers further down run, so
     * App.getContext() must already return a context the first time the class is touched. The
     * fields the constructor fills have no initializers of their own; giving them one would
     * overwrite the constructor's values.
     */
    private static SearchService ourInstance = new SearchService();

    /**
     * Declared by the readers below; every caller catches it separately to show the
     * invalid-response message rather than the generic one.
     */
    public static class InvalidResponseException extends Exception {
        public InvalidResponseException() {}

        public InvalidResponseException(String message) {
            super(message);
        }
    }

    /**
     * Holds whichever top-level keys a reply contained. Status and version stay "unknown" when
     * absent, and the other fields stay null unless their key appears. Companies sent as an
     * id-keyed object never land here; they replace the shared company table instead.
     */
    public static class Response {
        public String status = "unknown";
        public String version = "unknown";
        public Error error;
        /**
         * Keyed by the numeric id taken from each JSON member name.
         */
        public Map<Integer, Station> stations;
        /**
         * Holds at most one route, because readRoutesFromJSON keeps only the first.
         */
        public List<Route> routes;
        public List<Company> companiesList;
    }

    /**
     * Expects an object with numeric "lat" and "lng" members; a missing member leaves get() with
     * nothing to convert, and the parse fails.
     */
    public static class LatLngDeserializer implements JsonDeserializer<LatLng> {
        public LatLng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            final JsonObject latLngJson = json.getAsJsonObject();
            final double latitude = latLngJson.get("lat").getAsDouble();
            final double longitude = latLngJson.get("lng").getAsDouble();

            return new LatLng(latitude, longitude);
        }
    }

    public static class NearestStationsParams {
        /**
         * Sent URL-encoded as the point query parameter; a value such as "52.1,21.0" goes out as
         * "52.1%2C21.0".
         */
        public String point;
        /**
         * Radius in kilometres, as the log line in findNearestStations reads it, sent as text.
         */
        public String radius = "10";
        /**
         * Optional filter; null or empty means no fuelTypes parameter is sent.
         */
        public Station.FuelTypes fuelTypes;
    }

    public static class StationsOnRouteParams {
        public String origin;
        public String destination;
        public Station.FuelTypes fuelTypes;
    }

    public static class AddFuelPricesParams {
        public int stationId;
        public FuelPrices fuelPrices;
    }

    public static SearchService getInstance() {
        return ourInstance;
    }

    /**
     * Shared by the two POST methods; the GET requests go through HttpURLConnection instead.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Filled only as a side effect of parsing a reply with a "companies" object, so getCompanyByID
     * finds nothing until such a reply has arrived.
     */
    private static SparseArray<Company> mCompanies = new SparseArray<Company>();
    /**
     * Insertion order is kept, so getAvailableFuelTypes lists the types in the order the
     * constructor adds them.
     */
    private static LinkedHashMap<String, FuelType> mFuelTypes;
    /**
     * Facility id to display name, loaded from two paired resource arrays.
     */
    private static HashMap<String, String> mFacilities;
    private static Context mAppContext;

    private SearchService() {
        mAppContext = App.getContext();
        Resources res = mAppContext.getResources();

        // Capacity matches the eleven entries put below.
        mFuelTypes = new LinkedHashMap<>(11);
        mFuelTypes.put("PB95", new FuelType("PB95", "PB95", "Benzyna bezołowiowa 95-oktanowa", res.getColor(R.color.fuel_pb95_background), -1, FuelType.Category.Gasoline));
        mFuelTypes.put("PB98", new FuelType("PB98", "PB98", "Benzyna bezołowiowa 98-oktanowa", res.getColor(R.color.fuel_pb98_background), -1, FuelType.Category.Gasoline));
        mFuelTypes.put("PB98+", new FuelType("PB98+", "PB98+", "Benzyna bezołowiowa 98-oktanowa wzbogacana", res.getColor(R.color.fuel_pb98plus_background), -1, FuelType.Category.Gasoline));
        mFuelTypes.put("PB100+", new FuelType("PB100+", "PB100+", "Benzyna bezołowiowa 100-oktanowa wzbogacana", res.getColor(R.color.fuel_pb100plus_background), -1, FuelType.Category.Gasoline));
        mFuelTypes.put("ON", new FuelType("ON", "ON", "Olej napędowy", res.getColor(R.color.fuel_on_background), -1, FuelType.Category.Diesel));
        mFuelTypes.put("ON+", new FuelType("ON+", "ON+", "Olej napędowy wzbogacany", res.getColor(R.color.fuel_onplus_background), -1, FuelType.Category.Diesel));
        mFuelTypes.put("LPG", new FuelType("LPG", "LPG", "Gaz propan butan", res.getColor(R.color.fuel_lpg_background), -1, FuelType.Category.Other));
        mFuelTypes.put("BIO85", new FuelType("BIO85", "BIO85", "Biopaliwo do silników FFV", res.getColor(R.color.fuel_bio85_background), -1, FuelType.Category.Gasoline));
        mFuelTypes.put("BIO100", new FuelType("BIO100", "BIO100", "Biodiesel", res.getColor(R.color.fuel_bio100_background), -1, FuelType.Category.Diesel));
        mFuelTypes.put("CNG", new FuelType("CNG", "CNG", "Gaz ziemny", res.getColor(R.color.fuel_cng_background), -1, FuelType.Category.Other));
        mFuelTypes.put("E", new FuelType("E", "E", "Energia elektryczna", res.getColor(R.color.fuel_e_background), -1, FuelType.Category.Other));

        // The two arrays are paired by index: a values array shorter than the keys array makes the
        // loop below throw, extra values are ignored, and a repeated key keeps the later value.
        String[] facilitesKeys = res.getStringArray(R.array.facilites_keys);
        String[] facilitesValues = res.getStringArray(R.array.facilites_values);

        mFacilities = new LinkedHashMap<>(facilitesKeys.length);
        for (int i = 0; i < facilitesKeys.length; i++) {
            mFacilities.put(facilitesKeys[i], facilitesValues[i]);
        }
    }

    /**
     * Builds a GET URL with source, destination and the device's language code, then fetches and
     * parses it on the calling thread, so this blocks on network I/O. Returns null if the URL
     * cannot be built or the request fails.
     */
    public Response findStationsOnRoute(StationsOnRouteParams params) {
        URL url = null;

        Log.d("SearchService", "Looking for stations between " + params.origin + " and " + params.destination);

        try {
            // URLEncoder uses form encoding, so a space becomes "+" and non-ASCII letters become
            // UTF-8 percent escapes.
            String url_str = "http://api.fuelstations.example/json/routes?source=" + URLEncoder.encode(params.origin, "UTF-8") + "&destination=" + URLEncoder.encode(params.destination, "UTF-8") + "&lang=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");
            if (params.fuelTypes != null && params.fuelTypes.size() > 0) {
                // The filter is sent in whatever form FuelTypes.toString() produces.
                url_str += "&fuelTypes=" + URLEncoder.encode(params.fuelTypes.toString(), "UTF-8");
            }

            url = new URL(url_str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        Log.d("SearchService", "URL: " + url.toString());

        return performMapRequest(url);
    }

    /**
     * Same flow as findStationsOnRoute, but against the stations endpoint with a centre point and
     * radius.
     */
    public Response findNearestStations(NearestStationsParams params) {
        URL url = null;

        Log.d("SearchService", "Looking for stations around " + params.point + " within " + params.radius + "km radius");

        try {
            String url_str = "http://api.fuelstations.example/json/stations?point=" + URLEncoder.encode(params.point, "UTF-8") + "&radius=" + URLEncoder.encode(params.radius, "UTF-8") + "&lang=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");
            if (params.fuelTypes != null && params.fuelTypes.size() > 0) {
                url_str += "&fuelTypes=" + URLEncoder.encode(params.fuelTypes.toString(), "UTF-8");
            }

            url = new URL(url_str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        Log.d("SearchService", "URL: " + url.toString());

        return performMapRequest(url);
    }

    /**
     * Queues a multipart upload and returns at once; the upload id is "pistacje_" followed by the
     * file path, and its progress and result are shown only through the notification configured
     * here.
     */
    public void uploadFuelPriceSignPhoto(int stationId, String photoPath) {
        UploadRequest req = new UploadRequest(mAppContext, "pistacje_" + photoPath, "http://api.fuelstations.example/json/stations/" + stationId + "/upload_fuel_price_sign");
        // The MIME type comes from the fixed "jpg" extension, whatever the file at photoPath
        // actually holds, matching the fixed "upload.jpg" file name below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        req.addFileToUpload(photoPath, "fuel_price_photo[photo]", "upload.jpg", mimeType);
        req.setNotificationConfig(android.R.drawable.ic_menu_upload, mAppContext.getString(R.string.upload_notification_title), mAppContext.getString(R.string.upload_notification_in_progress), mAppContext.getString(R.string.upload_notification_complete), mAppContext.getString(R.string.upload_notification_error), false);
        try {
            UploadService.startUpload(req);
            // This toast only means the upload was queued, not that it finished.
            App.showShortErrorToast(mAppContext.getString(R.string.upload_notification_in_progress));
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
            App.showLongErrorToast(mAppContext.getString(R.string.upload_notification_error));
        }
    }

    /**
     * Posts the given prices as a form and returns the parsed reply. A non-2xx status returns null
     * with only a log line. Read, parse and other errors return null with a toast.
     */
    public Response uploadFuelPrices(int stationId, Map<String, FuelPrice> fuelPrices) {
        URL url = null;

        try {
            String url_str = "http://api.fuelstations.example/json/fuels";

            url = new URL(url_str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        Log.d("SearchService", "URL: " + url.toString());

        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_read_error));
            e.printStackTrace();
            return null;
        }
        try {
            urlConnection.setDoOutput(true);

            FormEncodingBuilder formEncodingBuilder =
                    new FormEncodingBuilder()
                    .add("fuels[added_by]", "Android")
                    .add("fuels[station_id]", String.valueOf(stationId));

            for (Map.Entry<String, FuelPrice> fuelPriceEntry : fuelPrices.entrySet()) {
                // One field per entry, e.g. key "PB95" with price 5.49 gives
                // fuels[prices][PB95]=5.49. A null price fails here and lands in the catch-all
                // below.
                formEncodingBuilder.add(String.format("fuels[prices][%s]", fuelPriceEntry.getKey()), fuelPriceEntry.getValue().price.toString());
            }

            RequestBody formBody = formEncodingBuilder.build();

            Log.d("SearchService", "Form data: " + formBody.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response r;

            // Blocks the calling thread until the server answers.
            com.squareup.okhttp.Response response = client.newCall(request).execute();
            // isSuccessful() covers status codes 200 to 299.
            if (!response.isSuccessful()) {
                Log.d("SearchService", "Unexpected code " + response);
                response.body().close();
                return null;
            } else {
                try {
                    r = readFromJSONStream(response.body().byteStream());
                } finally {
                    response.body().close();
                }
            }

            // r is never null here: readFromJSONStream either returns a Response or throws.
            Log.d("SearchService", "Response status: " + r.status);
            Log.d("SearchService", "Protocol version: " + r.version);

            if (r.stations != null) {
                Log.d("SearchService", "Stations: " + r.stations.size());
            }

            if (r.routes != null) {
                Log.d("SearchService", "Routes: " + r.routes.size());
            }

            return r;
        } catch (IOException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_read_error));
            e.printStackTrace();
            return null;
        } catch (InvalidResponseException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_invalid_response));
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_unknown_problem));
            e.printStackTrace();
            return null;
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Requests the companies endpoint and returns its companies_list array. It returns null if the
     * request failed or the key was absent, and an empty list if the array was empty. A
     * "companies" object in the same reply also refreshes the shared company table.
     */
    public List<Company> getListOfCompanies() {
        URL url = null;

        try {
            String url_str = "http://api.fuelstations.example/json/companies";
            url = new URL(url_str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        Log.d("SearchService", "URL: " + url.toString());

        Response r = performMapRequest(url);
        if (r != null && r.companiesList != null) {
            return r.companiesList;
        }
        else {
            return null;
        }
    }

    /**
     * Posts a new station as a form and returns the parsed reply, with the same null and toast
     * outcomes as uploadFuelPrices.
     */
    public Response addStation(Station newStation) {
        URL url = null;

        try {
            String url_str = "http://api.fuelstations.example/json/stations";
            url = new URL(url_str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        Log.d("SearchService", "URL: " + url.toString());

        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_read_error));
            e.printStackTrace();
            return null;
        }
        try {
            urlConnection.setDoOutput(true);

            RequestBody formBody =
                    new FormEncodingBuilder()
                            .add("station[name]", newStation.name)
                            .add("station[company_id]", String.valueOf(newStation.company_id))
                            .add("station[lat]", String.valueOf(newStation.location.latitude))
                            .add("station[lng]", String.valueOf(newStation.location.longitude))
                            .add("station[descriptive_location]", newStation.descriptive_location)
                            .add("station[fuel_types]", newStation.fuel_types.toString())
                            .add("station[facilities]", "")
                            .add("station[opening_hours]", "")
                            .build();

            Log.d("SearchService", "Form data: " + formBody.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response r;

            com.squareup.okhttp.Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.d("SearchService", "Unexpected code " + response);
                response.body().close();
                return null;
            } else {
                try {
                    r = readFromJSONStream(response.body().byteStream());
                } finally {
                    response.body().close();
                }
            }

            Log.d("SearchService", "Response status: " + r.status);
            Log.d("SearchService", "Protocol version: " + r.version);

            if (r.stations != null) {
                Log.d("SearchService", "Stations: " + r.stations.size());
            }

            if (r.routes != null) {
                Log.d("SearchService", "Routes: " + r.routes.size());
            }

            return r;
        } catch (IOException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_read_error));
            e.printStackTrace();
            return null;
        } catch (InvalidResponseException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_invalid_response));
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_unknown_problem));
            e.printStackTrace();
            return null;
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Issues a GET and parses the body. A server error status surfaces as an IOException from
     * getInputStream, so it gets the read-error toast, whereas the POST methods return null
     * silently for the same case. A failure to open the connection returns null without a toast.
     */
    private static Response performMapRequest(URL url) {
        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // getInputStream is where the connection is actually made and the request sent.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            Response r = readFromJSONStream(in);
            Log.d("SearchService", "Response status: " + r.status);
            Log.d("SearchService", "Protocol version: " + r.version);

            if (r.stations != null) {
                Log.d("SearchService", "Stations: " + r.stations.size());
            }

            if (r.routes != null) {
                Log.d("SearchService", "Routes: " + r.routes.size());
            }

            return r;
        } catch (IOException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_read_error));
            e.printStackTrace();
            return null;
        } catch (InvalidResponseException e) {
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_invalid_response));
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // Includes the IllegalStateException JsonReader throws when the reply's structure
            // differs from what the readers expect, e.g. a top-level array.
            App.showLongErrorToast(mAppContext.getString(R.string.search_service_unknown_problem));
            e.printStackTrace();
            return null;
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Streams the reply object key by key, so keys may come in any order and unknown keys are
     * skipped. A repeated key keeps its last value. A fresh Gson with all custom adapters is built
     * on every call.
     */
    private static Response readFromJSONStream(InputStream in) throws IOException, InvalidResponseException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        Gson gson;
        GsonBuilder gsonB = new GsonBuilder();
        gsonB.registerTypeAdapter(Station.FuelTypes.class, new Station.FuelTypes.Deserializer());
        gsonB.registerTypeAdapter(Station.Facilities.class, new Station.Facilities.Deserializer());
        gsonB.registerTypeAdapter(OpeningHours.class, new OpeningHours.Deserializer());
        gsonB.registerTypeAdapter(LatLng.class, new LatLngDeserializer());
        gsonB.registerTypeAdapter(Route.class, new Route.Deserializer());
        // Date fields are read as timestamps with milliseconds and a literal trailing Z.
        gsonB.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        gson = gsonB.create();

        Response response = new Response();

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("status")) {
                response.status = reader.nextString();
            }
            else if (name.equals("version")) {
                response.version = reader.nextString();
            }
            else if (name.equals("error")) {
                response.error = gson.fromJson(reader, Error.class);
            }
            else if (name.equals("stations")) {
                response.stations = readStationsFromJSON(reader, gson);
            }
            else if (name.equals("routes")) {
                response.routes = readRoutesFromJSON(reader, gson);
            }
            else if (name.equals("companies")) {
                // Replaces the shared static table wholesale instead of filling the Response, so
                // it affects every later getCompanyByID call.
                mCompanies = readCompaniesFromJSON(reader, gson);
            }
            else if (name.equals("companies_list")) {
                response.companiesList = readCompaniesListFromJSON(reader, gson);
            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();

        return response;
    }

    /**
     * Reads an object whose member names are station ids, e.g. {"17": {...}} puts the parsed
     * station under key 17. A repeated id keeps the later station, and a non-numeric name throws
     * NumberFormatException.
     */
    private static Map<Integer, Station> readStationsFromJSON(JsonReader reader, Gson gson) throws IOException, InvalidResponseException {

        Map<Integer, Station> stations = new HashMap<>();

        String nextId;
        Station nextStation;

        reader.beginObject();

        while (reader.hasNext()) {
            nextId = reader.nextName();
            nextStation = gson.fromJson(reader, Station.class);
            stations.put(Integer.valueOf(nextId), nextStation);
        }

        reader.endObject();

        return stations;
    }

    /**
     * Reads an array of routes but keeps only the first; an empty array gives an empty list, not
     * null.
     */
    private static List<Route> readRoutesFromJSON(JsonReader reader, Gson gson) throws IOException, InvalidResponseException {

        List<Route> routes = new ArrayList<>(1);

        // Obecnie parsowana jest tylko pierwsza trasa

        Route nextRoute;

        reader.beginArray();

        while (reader.hasNext()) {
            // True only until the first route is added, so with three routes the first is parsed
            // and the other two are skipped. skipValue keeps the reader positioned on the next
            // element.
            if (routes.size() == 0) {
                nextRoute = gson.fromJson(reader, Route.class);
                routes.add(nextRoute);
            }
            else {
                reader.skipValue();
            }
        }

        reader.endArray();

        return routes;
    }

    /**
     * Parses every element of the array in order.
     */
    private static List<Company> readCompaniesListFromJSON(JsonReader reader, Gson gson) throws IOException, InvalidResponseException {

        List<Company> companies = new ArrayList<>();

        Company nextCompany;

        reader.beginArray();

        while (reader.hasNext()) {
            nextCompany = gson.fromJson(reader, Company.class);
            companies.add(nextCompany);
        }

        reader.endArray();

        return companies;
    }

    /**
     * Same id-keyed layout as readStationsFromJSON, stored in a SparseArray for int keys.
     */
    private static SparseArray<Company> readCompaniesFromJSON(JsonReader reader, Gson gson) throws IOException, InvalidResponseException {

        SparseArray<Company> companies = new SparseArray<>();

        String nextId;
        Company nextCompany;

        reader.beginObject();

        while (reader.hasNext()) {
            nextId = reader.nextName();
            nextCompany = gson.fromJson(reader, Company.class);
            companies.put(Integer.valueOf(nextId), nextCompany);
        }

        reader.endObject();

        return companies;
    }

    /**
     * Returns the shared map itself, so changes a caller makes are seen by all other users.
     */
    public LinkedHashMap<String, FuelType> getAvailableFuelTypes() {
        return mFuelTypes;
    }

    /**
     * Returns null for an id not in the table.
     */
    public FuelType getFuelType(String id) {
        return mFuelTypes.get(id);
    }

    /**
     * Returns null if no company reply has been parsed yet or the id is unknown.
     */
    public Company getCompanyByID(int id) {
        return mCompanies.get(id);
    }

    /**
     * Returns null for an id not present in the facility resources.
     */
    public String getFacilityName(String facility_id) {
        return mFacilities.get(facility_id);
    }
}
