/*
 * Checks which web page each link button opens for a teacher, an ATA staff member and a student,
 * using the site username and password saved in the settings. opened() clicks a button and returns
 * the URI of the VIEW intent MainActivity started. The staff circulars links carry the saved
 * credentials as query parameters. A student's circulars button opens the parents' area instead.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import host.AppHost;

import org.junit.Test;

public class LinksTest extends AppTestBase {
    /**
     * Takes the next started activity, so each call consumes one intent; a button that starts
     * nothing leaves i null and fails here.
     */
    String opened(int button) {
        click(button);
        Intent i = shadowOf(main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void teacherWithSiteCredentialsGetsSubstitutesRadioAndCirculars() {
        AppHost.settings().edit().putString("USERNAME_SITO", "lrusso").putString("PASSWORD_SITO", "segreta").commit();
        login("docente@scuola.example", "docente1");
        assertEquals("http://www.substitutes-portal.example/portal/supplenze.php", opened(R.id.supplenze));
        assertEquals("http://www.substitutes-portal.example/portal/webradio.php", opened(R.id.webradio));
        assertEquals("https://www.substitutes-portal.example/portal/circolari.php?username=lrusso&password=segreta", opened(R.id.circolari));
    }

    @Test
    public void ataStaffGetsTheirCircularsAndStudentsTheParentsArea() {
        AppHost.settings().edit().putString("USERNAME_SITO", "fconti").putString("PASSWORD_SITO", "ata").commit();
        login("ata@scuola.example", "ata1");
        assertEquals("https://www.substitutes-portal.example/portal/circolariata.php?username=fconti&password=ata", opened(R.id.circolari));
        // Menu item 2 logs the staff member out before the student logs in.
        menu(2);
        login(LoginTest.STUDENTE, "studente1");
        assertEquals(View.INVISIBLE, main().findViewById(R.id.supplenze).getVisibility());
        assertEquals("https://www.school-primary.example/area-riservata-genitori/", opened(R.id.circolari));
    }
}
