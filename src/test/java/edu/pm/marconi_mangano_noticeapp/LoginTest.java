/*
 * Logs in through the dialog and checks what MainActivity does with the server's answer: the user
 * label, the saved email and the push topics recorded for the user. It also checks the declaration
 * status, the statement texts and the election buttons. A second launch must restore the login
 * from the settings alone and reuse the existing Volley request queue. A wrong password must leave
 * the user logged out with no email saved.
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import host.AppHost;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTestBase {
    static final String STUDENTE = "studente@scuola.example";

    @Test
    public void loginShowsUserSubscribesTopicsFetchesSchoolDataAndIsRemembered() throws Exception {
        MainActivity a = login(STUDENTE, "studente1");
        // The label joins the upper-case surname and name, the class, the email and (Primario) for
        // the host used, each part separated by CRLF and a space.
        assertEquals("Logged in as: GALLO - MATTEO\r\n 4A\r\n " + STUDENTE + "\r\n (Primario)", text(R.id.currentuser));
        assertEquals(STUDENTE, AppHost.settings().getString("email", ""));
        // the school moved the student from 3A to 4A: the class topic follows
        JSONArray topics = host.server.user(STUDENTE).getJSONArray("topics");
        Set<String> got = new HashSet<>();
        for (int i = 0; i < topics.length(); i++) got.add(topics.getString(i));
        // The topics are compared as a set, so order and duplicates in the server's array are
        // ignored; exactly the user's email, the class and the all-users topic must be present.
        assertEquals(Set.of(STUDENTE, "4A", "TUTTI_GLI_UTENTI"), got);

        assertEquals("Autocertificazione odierna \n non presente", text(R.id.semaforo));
        assertEquals(View.VISIBLE, a.findViewById(R.id.track).getVisibility());
        assertEquals("di non avere febbre superiore a 37.5°C", a.c1);
        LinearLayout mainl = a.findViewById(R.id.mainl);
        assertEquals("Consulta studentesca", ((Button) mainl.getChildAt(mainl.getChildCount() - 1)).getText().toString());
        // The last child of mainl is an election button, and the child two places before it is the
        // voting heading.
        assertEquals("VOTAZIONI IN CORSO....", ((TextView) mainl.getChildAt(mainl.getChildCount() - 3)).getText().toString());

        // Counts Volley network worker threads before the relaunch; the assertion below compares
        // this count with the one taken after it.
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        MainActivity again = host.launch().get();
        assertTrue(((TextView) again.findViewById(R.id.currentuser)).getText().toString().startsWith("Logged in as: GALLO"));
        // the app's one request queue served the new login's calls: no worker threads were added
        assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void wrongPasswordGivesErrorAndStaysLoggedOut() {
        // login() fills the dialog exactly as before; only the server's answer differs.
        login(STUDENTE, "sbagliata");
        assertEquals("Response: Errore  Login", toast());
        assertEquals("NOT LOGGED", text(R.id.currentuser));
        assertEquals("", AppHost.settings().getString("email", ""));
    }
}
