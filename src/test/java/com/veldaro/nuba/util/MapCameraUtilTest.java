package com.veldaro.nuba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.Place;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapCameraUtilTest {

    @Test
    public void findNearestSortsByDistanceAndSkipsActivities() {
        Location here = new Location("test");
        here.setLatitude(59.90);
        here.setLongitude(10.70);
        LocationFix fix = new LocationFix(here, 0, 0);

        Place far = new Place(1, "Far", 60.50, 10.70);
        Place near = new Place(2, "Near", 59.901, 10.70);
        Place middle = new Place(3, "Middle", 59.95, 10.70);
        Place activity = new Place(4, "Activity", 0.0, 0.0);

        List<Place> nearest = MapCameraUtil.findNearest(Arrays.asList(far, activity, middle, near), fix, 2);

        assertEquals(2, nearest.size());
        assertEquals("Near", nearest.get(0).getName());
        assertEquals("Middle", nearest.get(1).getName());
        assertTrue(Math.abs(nearest.get(0).getDistance() - 111f) < 2f);
    }
}
