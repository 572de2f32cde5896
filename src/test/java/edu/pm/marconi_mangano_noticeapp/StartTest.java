/*
 * On a first start with nobody logged in, MainActivity shows NOT LOGGED, stores the default
 * institute code and the host addresses, and asks for the phone-number permission. Calling
 * onRequestPermissionsResult by hand then checks the toast shown for a grant and for a denial.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTestBase {
    @Test
    public void firstStartStoresSettingsAsksServerAndPermission() {
        MainActivity a = start();
        assertEquals("NOT LOGGED", text(R.id.currentuser));
        SharedPreferences s = AppHost.settings();
        assertEquals("1", s.getString("CODICE_ISTITUTO", ""));
        // Both the source and the current host settings hold the primary address AppHost wrote
        // before launch.
        assertEquals(host.base, s.getString("src_URL_IP_ADDRESS", ""));
        assertEquals(host.base, s.getString("URL_IP_ADDRESS", ""));

        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1234, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_NUMBERS}, asked.requestedPermissions);
        // The callback is invoked directly with the same request code and permission, once granted
        // and once denied.
        a.onRequestPermissionsResult(1234, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permissions granted.", toast());
        a.onRequestPermissionsResult(1234, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions denied.", toast());
    }
}
