/*
 * Exercises the self-declaration flow from MainActivity into AutocertifActivity and back. A
 * student must be logged in and must scan the school code before the form opens. A teacher logged
 * in with institute code 2 in the settings gets the form at once. The form checks the ticked
 * boxes, then the parent's name or the place, and finishes with a result. back() hands that result
 * to MainActivity, which reports the outcome in a toast and updates the date and status labels.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import host.AppHost;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class AutocertificazioneTest extends AppTestBase {
    /**
     * Ticks each given box by id; boxes not listed keep whatever state they already had.
     */
    static void tick(AutocertifActivity form, int... ids) {
        for (int id : ids) ((CompoundButton) form.findViewById(id)).setChecked(true);
    }

    /**
     * Clicks OK without settling, since the form validates on the spot and its result reaches
     * MainActivity only later through back().
     */
    static void ok(AutocertifActivity form) {
        form.findViewById(R.id.aokbutton).performClick();
    }

    /**
     * Goes from the main screen to an open form: the click starts the scanner for a result, scan()
     * returns the accepted code, and opened() builds the activity MainActivity then started.
     */
    AutocertifActivity scanSchoolCode() {
        click(R.id.autocertifica);
        scan("MM-SCUOLA-1");
        return opened(AutocertifActivity.class);
    }

    @Test
    public void studentDeclaresAfterScanningTheSchoolCodeOncePerDay() {
        start();
        click(R.id.autocertifica);
        assertEquals("Utente non autenticato!!! Fai il login ", toast());

        login(LoginTest.STUDENTE, "studente1");
        click(R.id.autocertifica);
        assertEquals("Scannerizza il QR-CODE a scuola", toast());
        scan("UN-ALTRO-CODICE");
        // A code other than the school's must not lead to the form.
        assertNotEquals(new ComponentName(main(), AutocertifActivity.class), latest().getComponent());

        AutocertifActivity form = scanSchoolCode();
        assertEquals("di non avere febbre superiore a 37.5°C", ((CheckBox) form.findViewById(R.id.checkBox1)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.genitore).getVisibility());
        tick(form, R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.figlio);
        ok(form);
        // With the child box ticked, the parent field is required, so this first OK only shows a
        // toast.
        assertEquals("Scrivere nome e cognome di un  genitore", toast());
        type(form, R.id.genitore, "Gallo Paolo");
        ok(form);
        assertTrue(form.isFinishing());
        back(form);
        assertEquals("Autocertificazione aggiunta con successo", toast());
        // The last-date label uses the pattern dd-MM-yyyy: two-digit day, two-digit month,
        // four-digit year, joined by dashes.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), text(R.id.lastdate));
        assertEquals("Autocertificazione odierna \n già acquisita ", text(R.id.semaforo));

        form = scanSchoolCode();
        // The second form is prefilled with the parent name typed the first time, so it is kept
        // between openings.
        assertEquals("Gallo Paolo", ((EditText) form.findViewById(R.id.genitore)).getText().toString());
        tick(form, R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.figlio);
        ok(form);
        back(form);
        // A second declaration on the same day is refused, and the toast shows the error response.
        assertEquals("Response: Errore  Autocertificazione", toast());
    }

    @Test
    public void staffFormOpensAtOnceWithoutSchoolCodeAndChecksBoxesAndPlace() {
        // Institute code 2 is saved before login so that the staff path applies from the start.
        AppHost.settings().edit().putString("CODICE_ISTITUTO", "2").commit();
        login("docente@scuola.example", "docente1");
        // Teachers get no presence-tracking button.
        assertEquals(View.INVISIBLE, main().findViewById(R.id.track).getVisibility());
        click(R.id.autocertifica);
        AutocertifActivity form = opened(AutocertifActivity.class);
        assertEquals(View.INVISIBLE, form.findViewById(R.id.genitore).getVisibility());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.figlio).getVisibility());
        // The heading names the logged-in user and their group.
        assertTrue(((android.widget.TextView) form.findViewById(R.id.intestazione2)).getText().toString().contains("Russo Laura DOCENTI"));

        tick(form, R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox6);
        ok(form);
        // Boxes 1 to 4 and 6 ticked with box 5 left unticked is rejected as not compliant.
        assertTrue(toast().startsWith("Autocertificazione non in regola"));
        tick(form, R.id.checkBox5);
        ok(form);
        // All boxes are now ticked but no place is chosen, so the place check, which runs after
        // the box check, stops the form.
        assertTrue(toast().startsWith("Scrivere il nome di una località"));
        assertFalse(form.isFinishing());
        ((Spinner) form.findViewById(R.id.spinnerpaese)).setSelection(3);
        ok(form);
        // Position 3 of the spinner was chosen just before this OK, so the result carries that
        // country and a fad extra of 0.
        assertEquals("Francia", shadowOf(form).getResultIntent().getStringExtra("paese"));
        assertEquals(0, shadowOf(form).getResultIntent().getIntExtra("fad", -1));
        back(form);
        assertEquals("Autocertificazione aggiunta con successo", toast());
    }
}
