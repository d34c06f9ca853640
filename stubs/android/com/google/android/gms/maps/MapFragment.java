// Stand-in for Google Play services' MapFragment (it draws nothing): an empty view with one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    /** Like the real fragment, the camera outlives the activity being recreated. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("camera_target")) {
            map.camera = new CameraPosition((LatLng) savedInstanceState.getParcelable("camera_target"),
                    savedInstanceState.getFloat("camera_zoom"), 0, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_target", map.camera.target);
        outState.putFloat("camera_zoom", map.camera.zoom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout that draws no map, unlike Play services, whose fragment shows the
        // map itself.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.attach(view);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    /** Always answers later on the main looper, once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here, while Play services throws IllegalStateException
        // when getMapAsync runs off the main thread.
        if (map.hasView()) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }
}
