// Stand-in for the Google Maps SDK's SupportMapFragment: a plain fragment whose view is an empty
// frame (no map is drawn) and whose GoogleMap keeps markers, camera and listeners.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The callback runs later on the main thread, as with the real map. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Play services requires getMapAsync on the main thread; this stub posts from any thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) {
                map = new GoogleMap(getContext());
            }
            callback.onMapReady(map);
        });
    }
}
