/*
 * Drives MainActivity through AppTestBase as a user would, checking password recovery, logout,
 * presence tracking by a scanned room code, and the logo tap. Each test logs in first. It then
 * asserts on the lines the server recorded in host.server.lines and on the saved settings. It also
 * checks whether main() now returns a different activity instance, which is how a restarted screen
 * shows.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import host.AppHost;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Password recovery, logout, presence tracking and the logo. */
public class AccountTest extends AppTestBase {
    @Test
    public void passwordRecoveryMailsThePasswordAndLogsOut() {
        login("docente@scuola.example", "docente1");
        MainActivity before = main();
        click(R.id.recuperapassword);
        AlertDialog d = dialog();
        // The recovery dialog reuses the login layout with the password field hidden, so only the
        // email is typed.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.lpassword).getVisibility());
        type(d, R.id.lemail, "docente@scuola.example");
        ok(d);
        assertTrue(host.server.lines.contains("MAIL docente@scuola.example: la tua password è docente1"));
        // Reading with the default "x" proves the email key was actually written as empty, not
        // merely left absent.
        assertEquals("", AppHost.settings().getString("email", "x"));
        assertNotSame(before, main());
        assertEquals("NOT LOGGED", text(R.id.currentuser));
    }

    @Test
    public void logoutForgetsTheLogin() {
        login("docente@scuola.example", "docente1");
        menu(2);
        assertEquals("", AppHost.settings().getString("email", "x"));
        assertEquals("NOT LOGGED", text(R.id.currentuser));

        // a new process: the settings are read back from storage and the app's static state is gone
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.app.ContextImpl"), "sSharedPrefsCache", null);
        // Clearing this static field as well as the preferences cache above leaves start() nothing
        // from the earlier run to reuse.
        MainActivity.URL_IP_ADDRESS = null;
        start();
        assertEquals("NOT LOGGED", text(R.id.currentuser));
        click(R.id.login);
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        // Menu item 3 must start RegActivity for a result even when logged out.
        menu(3);
        assertEquals(new ComponentName(main(), RegActivity.class), latest().getComponent());
    }

    @Test
    public void trackScansTheRoomCode() {
        login(LoginTest.STUDENTE, "studente1");
        click(R.id.track);
        scan("AULA-12");
        String line = host.server.lines.get(host.server.lines.size() - 1);
        // The last recorded line must begin with the student and then the scanned code; whatever
        // follows is left open. Passing the line as the message shows it on failure.
        assertTrue(line, line.startsWith("PRESENZA " + LoginTest.STUDENTE + " AULA-12 "));
    }

    @Test
    public void logoTapRestartsTheScreenAndReloadsTheElections() {
        login(LoginTest.STUDENTE, "studente1");
        MainActivity before = main();
        click(R.id.imglogo);
        assertNotSame(before, main());
        // The restarted screen must list the elections again, so they are loaded anew after the
        // restart.
        assertTrue(ElezioniTest.texts(main().findViewById(R.id.mainl)).contains("Consulta studentesca"));
    }
}
