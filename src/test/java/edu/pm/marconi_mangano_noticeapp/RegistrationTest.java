/*
 * Registers a user through RegActivity, opened from menu item 3, and checks what the server
 * stored. Pressing OK with a field left empty only shows a toast and keeps the form open. With
 * every field filled, the form finishes and back() hands its result to MainActivity, which reports
 * success. Cancel hands back a result that registers nobody.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

public class RegistrationTest extends AppTestBase {
    @Test
    public void newUserRegistersThroughTheMenuWithAllFieldsRequired() {
        start();
        menu(3);
        RegActivity form = opened(RegActivity.class);
        Spinner classes = form.findViewById(R.id.spinner);
        // The class spinner offers six entries.
        assertEquals(6, classes.getCount());
        type(form, R.id.email, "nuovo@scuola.example");
        type(form, R.id.password, "nuovo1");
        type(form, R.id.cognome, "Bruno");
        form.findViewById(R.id.okbutton).performClick();
        assertEquals("Tutti i campi sono richiesti.", toast());
        assertFalse(form.isFinishing());

        type(form, R.id.nome, "Carla");
        // Entry 1 is stored as 2B, so what reaches the server is a class name, not the spinner
        // index.
        classes.setSelection(1);
        form.findViewById(R.id.okbutton).performClick();
        back(form);
        assertEquals("Registrazione avvenuta con successo", toast());
        JSONObject user = host.server.user("nuovo@scuola.example");
        assertEquals("2B", user.optString("classe"));
        // No institute code was set in this test, so the default 1 is sent.
        assertEquals("1", user.optString("istituto"));
        assertTrue(user.optJSONArray("topics").toString().contains("TUTTI_GLI_UTENTI"));
    }

    @Test
    public void cancelRegistersNobody() {
        start();
        menu(3);
        RegActivity form = opened(RegActivity.class);
        type(form, R.id.email, "altro@scuola.example");
        form.findViewById(R.id.cancelbutton).performClick();
        back(form);
        // Only the email was typed before cancelling, and the server holds no user under it.
        assertNull(host.server.user("altro@scuola.example"));
    }
}
