/*
 * Votes through SchedaElettorale, opened by tapping an election's button on the main screen. One
 * test covers a ballot that needs a mailed code. A wrong code leaves VOTA disabled and the right
 * one enables it. The checked candidate is then sent, and that election leaves the main list. The
 * other test covers a ballot that can vote at once and is closed with ANNULLA. Views are located
 * by their text through texts() and child().
 */
package edu.pm.marconi_mangano_noticeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ElezioniTest extends AppTestBase {
    /** The texts of the ballot, or of the main screen, in their order. */
    static List<String> texts(LinearLayout l) {
        // Collects TextView-derived children only, so buttons and check boxes are included and
        // other views are skipped.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i) instanceof TextView) out.add(((TextView) l.getChildAt(i)).getText().toString());
        return out;
    }

    /**
     * Returns the first TextView-derived child whose text matches exactly; failing that, the error
     * lists every text present, to show what was on screen.
     */
    static View child(LinearLayout l, String text) {
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAt(i) instanceof TextView && ((TextView) l.getChildAt(i)).getText().toString().equals(text)) return l.getChildAt(i);
        throw new AssertionError("no " + text + " in " + texts(l));
    }

    SchedaElettorale ballot(String election) {
        click(child(main().findViewById(R.id.mainl), election));
        return opened(SchedaElettorale.class);
    }

    @Test
    public void ballotWithCodeListsCandidatesByListAndVotesOnceTheCodeIsChecked() {
        login(LoginTest.STUDENTE, "studente1");
        SchedaElettorale s = ballot("Elezione rappresentanti d'istituto");
        LinearLayout sel = s.findViewById(R.id.sel);
        assertEquals(List.of("Elezione rappresentanti d'istituto", "Lista Futuro", "Rossi Marco", "Bianchi Giulia",
                "Lista Insieme", "Verdi Luca", "Neri Sara", "Richiedi codice"), texts(sel).subList(0, 8));
        Button vota = (Button) child(sel, "VOTA");
        assertFalse(vota.isEnabled());

        click(child(sel, "Richiedi codice"));
        String mail = host.server.lines.get(host.server.lines.size() - 1);
        assertTrue(mail, mail.startsWith("MAIL " + LoginTest.STUDENTE + ": codice per la votazione 1"));
        // The code field has no text to match, so it is taken as the view just before the
        // Controlla codice button.
        EditText code = (EditText) sel.getChildAt(sel.indexOfChild(child(sel, "Controlla codice")) - 1);
        // The mailed code is the last word of the mail line; prefixing x yields a wrong code of
        // the same shape.
        code.setText("x" + mail.substring(mail.lastIndexOf(' ') + 1));
        click(child(sel, "Controlla codice"));
        assertTrue(toast().startsWith("Codice Errato o Non Autorizzato a votare"));
        assertFalse(vota.isEnabled());
        code.setText(mail.substring(mail.lastIndexOf(' ') + 1));
        click(child(sel, "Controlla codice"));
        assertTrue(vota.isEnabled());

        ((CheckBox) child(sel, "Verdi Luca")).setChecked(true);
        click(vota);
        // The vote line records the voter, the election and the number the ballot sends for the
        // checked candidate, 3 here.
        assertEquals("VOTO " + LoginTest.STUDENTE + " votazione 1: 3", host.server.lines.get(host.server.lines.size() - 1));
        assertEquals("Voto espresso con successo. ", toast());
        assertTrue(s.isFinishing());
        back(s);
        List<String> screen = texts(main().findViewById(R.id.mainl));
        assertTrue(screen.contains("Consulta studentesca"));
        // After the vote, only the election just voted disappears from the main screen; the other
        // one remains.
        assertFalse(screen.contains("Elezione rappresentanti d'istituto"));
    }

    @Test
    public void ballotWithoutCodeCanVoteAtOnceAndAnnullaClosesIt() {
        login(LoginTest.STUDENTE, "studente1");
        SchedaElettorale s = ballot("Consulta studentesca");
        LinearLayout sel = s.findViewById(R.id.sel);
        assertFalse(texts(sel).contains("Richiedi codice"));
        assertTrue(child(sel, "VOTA").isEnabled());
        click(child(sel, "ANNULLA"));
        assertTrue(s.isFinishing());
        // Cancelling sends nothing, so the server records no lines in this whole test.
        assertEquals(0, host.server.lines.size());
    }
}
