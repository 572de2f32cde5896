/*
 * Opens the settings dialog from menu item 1 and checks that it shows the primary host and
 * institute 1 currently in effect. It then saves new values and reads the stored preferences back.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import host.AppHost;

import org.junit.Test;

public class SettingsTest extends AppTestBase {
    @Test
    public void settingsShowAndSaveValuesAndEmptyFieldsKeepTheOldOnes() {
        start();
        menu(1);
        AlertDialog d = dialog();
        assertEquals(host.base, ((EditText) d.findViewById(R.id.host)).getText().toString());
        assertEquals("1", ((EditText) d.findViewById(R.id.istituto)).getText().toString());
        // Emptying the primary host field checks that an empty field keeps the previous value
        // instead of storing a blank.
        type(d, R.id.host, "");
        type(d, R.id.host1, "http://127.0.0.1:8080/mm");
        type(d, R.id.istituto, "2");
        type(d, R.id.usernamesito, "lrusso");
        type(d, R.id.passwordsito, "segreta");
        ok(d);
        SharedPreferences s = AppHost.settings();
        // The emptied field left URL_IP_ADDRESS_0 at the address AppHost wrote, while each filled
        // field replaced its stored value.
        assertEquals(host.base, s.getString("URL_IP_ADDRESS_0", ""));
        assertEquals("http://127.0.0.1:8080/mm", s.getString("URL_IP_ADDRESS_1", ""));
        assertEquals("2", s.getString("CODICE_ISTITUTO", ""));
        assertEquals("lrusso", s.getString("USERNAME_SITO", ""));
        assertEquals("segreta", s.getString("PASSWORD_SITO", ""));
    }
}
