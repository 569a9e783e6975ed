/*
 * Robolectric tests of SplashActivity covering three behaviours: its startup permission request,
 * which ignores back and then opens MainActivity; a launch held back while paused until resume;
 * and opening app settings when a permission is denied. Each test builds the activity through
 * setup() and inspects the intents it started through its shadow.
 */
package xnj.lazydog.usbserialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void theSplashAsksForPermissionIgnoresBackAndOpensTheMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(1023, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        // Robolectric records the permission request as a started activity, so it is the first
        // intent queued.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // getNextStartedActivity removes what it returns, so null here means nothing besides the
        // permission request has started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());

        assertEquals(MainActivity.class.getName(), Helpers.startedBy(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashPausedWhileItWaitsOpensTheMainScreenOnResume() throws Exception {
        // Both permissions are granted before the activity is built, so the splash can go straight
        // to waiting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.pause();
        // While paused, the sleep lets the wait pass, and the assertion below checks that no
        // activity is opened until resume.
        Thread.sleep(1700);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.resume();
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionOpensTheAppSettingsAndClosesTheSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The first permission is granted and the second denied, so the denial path runs.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertNotNull(ShadowToast.getTextOfLatestToast());
        Intent settings = Helpers.startedBy(splash);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's own package.
        assertEquals("package:xnj.lazydog.usbserialport", settings.getDataString());
        assertTrue(splash.isFinishing());
    }
}
