// Stand-in for the Google Maps Android API map fragment: a support-library Fragment whose view is
// a plain background holding the compass (id 0x1) and the my-location button (id 0x2); its
// GoogleMap keeps what the code gives it, and nothing is drawn from map tiles.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class SupportMapFragment extends Fragment {
    static final int COMPASS_ID = 0x1;
    static final int MY_LOCATION_BUTTON_ID = 0x2;

    private final GoogleMap map = new GoogleMap(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(inflater.getContext());
        root.setBackgroundColor(0xFFE8E6E1);
        int size = (int) (40 * inflater.getContext().getResources().getDisplayMetrics().density);

        // The camera never turns here, so the compass stays hidden, as one does at bearing 0.
        View compass = new View(inflater.getContext());
        compass.setId(COMPASS_ID);
        compass.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(size, size);
        cp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        root.addView(compass, cp);

        ImageButton button = new ImageButton(inflater.getContext());
        button.setId(MY_LOCATION_BUTTON_ID);
        button.setImageResource(android.R.drawable.ic_menu_mylocation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.clickMyLocationButton();
            }
        });
        RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(size, size);
        bp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(button, bp);
        map.updateControls(root);
        return root;
    }

    /** The old synchronous accessor: the map exists as soon as the fragment does. */
    public GoogleMap getMap() {
        return map;
    }

    /** Hands the map to the callback on the main thread, later, as the real map does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
