/*
 * Checks that a GPS fix reaches both the FrontUser preferences and the stub backend through the
 * service that the tab screen starts. The fix is injected into the shadow LocationManager before
 * the tab screen opens. Robolectric only records started services and does not run them, so the
 * test reads back the recorded intent and builds ServiceMain from it by hand. It then waits for
 * the backend to keep a position for the customer and compares both copies.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.service.ServiceMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubbackend.Store;

/** the service started by the tabs reports each location fix to the tabs and to the backend. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest extends HelpDriveTestBase {

    @Test
    public void aFixIsStoredOnTheDeviceAndKeptByTheBackend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Granted before the service is built, so that any permission check it makes finds fine
        // location allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.397455);
        fix.setLatitude(39.909187);
        fix.setTime(System.currentTimeMillis());
        // Simulated before the service exists, so the fix is already the provider's last known
        // location when the service starts listening.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        BaseTabActivity tabs = tabs();
        Intent started = shadowOf(tabs).getNextStartedService();
        // Consumes the one intent the tab screen recorded; it must name ServiceMain, or the
        // service built below would not be the one the app asked for.
        assertEquals(ServiceMain.class.getName(), started.getComponent().getClassName());
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class, started).create();
        try {
            idleUntil(() -> backend.store().lastLonLat(customer.userCode) != null, 5000);
            // The preferences keep the coordinates as strings, so the doubles must come back with
            // exactly these digits.
            assertEquals("116.397455", MyCommon.get_sp(app, "FrontUser", "lon"));
            assertEquals("39.909187", MyCommon.get_sp(app, "FrontUser", "lat"));
            Store.LonLat kept = backend.store().lastLonLat(customer.userCode);
            // A delta of 1e-9 allows for the double losing precision on its way to the backend
            // while still catching a wrong coordinate.
            assertEquals(116.397455, kept.lon, 1e-9);
            assertEquals(39.909187, kept.lat, 1e-9);
        } finally {
            // Destroyed in finally, so the service's listeners stop even when an assertion fails.
            service.destroy();
        }
    }
}
