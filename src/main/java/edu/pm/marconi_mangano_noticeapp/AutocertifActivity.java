/*
 * Shows a self-declaration form whose heading and visible fields depend on the extras of the
 * launching intent, then returns the ticked answers to the caller as an activity result. onCreate
 * reads the name, surname and class extras to pick one of two headings, may relabel the six check
 * boxes from extras c1 to c6, fills the country spinner from a string-array resource and pre-fills
 * the parent field from MainActivity.sharedPref. The OK listener validates the form, packs the
 * answers into an Autocertificazione, copies them into result extras and saves the parent name
 * back to the same preferences before finishing. Cancel finishes without setting a result.
 */
package edu.pm.marconi_mangano_noticeapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AutocertifActivity extends AppCompatActivity {
    /**
     * Adapter for the country spinner; it is kept as a field but only created and used inside
     * onCreate.
     */
    ArrayAdapter<String> adapter ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autocertificazione_layout);
        Intent intent = getIntent();
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        EditText localita = findViewById(R.id.localita);
        EditText genitore = findViewById(R.id.genitore);
        RadioButton figlio = findViewById(R.id.figlio);
        RadioButton proprio = findViewById(R.id.proprio);

        Button okbutton = findViewById(R.id.aokbutton);
        Button cancelbutton = findViewById(R.id.acancelbutton);
        TextView intestazione = findViewById(R.id.intestazione);
        TextView intestazione2 = findViewById(R.id.intestazione2);
        TextView intestazione3 = findViewById(R.id.intestazione3);
        intestazione.setText("Il sottoscritto ");
        // Substring match on the class extra: a class name containing any of the four markers gets
        // the first heading and hides the parent field and both radio buttons, and every other
        // class gets the parent-oriented heading. The classe extra is expected to be present,
        // since contains is called on it directly.
        if(intent.getStringExtra("classe").contains("DOCENTI") || intent.getStringExtra("classe").contains("ATA")
                || intent.getStringExtra("classe").contains("ASCOM") || intent.getStringExtra("classe").contains("DSGA")){
            // INVISIBLE hides these views but keeps their space in the layout, so the rest of the
            // form does not shift between the two branches.
            genitore.setVisibility(View.INVISIBLE);
            figlio.setVisibility(View.INVISIBLE);
            proprio.setVisibility(View.INVISIBLE);
            intestazione2.setText(" "+intent.getStringExtra("cognome")+" "+intent.getStringExtra("nome")+" "+intent.getStringExtra("classe")+"\r\n DICHIARA ");
            intestazione3.setText("di essere consapevole delle sanzioni penali, nel caso di dichiarazioni non veritiere, di formazione " +
                    "o uso di atti falsi, richiamate dall'art. 76 del DPR 445 del 28 Dicembre 2000 e di essere a conoscenza che i dati " +
                    "personali forniti nella presente dichiarazione sono necessari per la tutela della salute propria e di tutte le altre " +
                    "persone presenti all' interno di questa struttura; pertanto presta il proprio esplicito e libero consenso al loro " +
                    "trattamento per le finalità di cui alle norme in materia di contenimento e gestione dell'emergenza da Covid-19");

        }else {
            genitore.setVisibility(View.VISIBLE);
            figlio.setVisibility(View.VISIBLE);
            proprio.setVisibility(View.VISIBLE);
            intestazione2.setText("(vuoto per maggiorenni) genitore di " + intent.getStringExtra("cognome") + " " + intent.getStringExtra("nome") + " " + intent.getStringExtra("classe") + "\r\n DICHIARA ");
            intestazione3.setText("di essere consapevole delle sanzioni penali, nel caso di dichiarazioni non veritiere, di formazione " +
                    "o uso di atti falsi, richiamate dall'art. 76 del DPR 445 del 28 Dicembre 2000 e di essere a conoscenza che i dati " +
                    "personali forniti nella presente dichiarazione sono necessari per la tutela della salute propria e di tutte le altre " +
                    "persone presenti all' interno di questa struttura; pertanto presta il proprio esplicito e libero consenso al loro " +
                    "trattamento per le finalità di cui alle norme in materia di contenimento e gestione dell'emergenza da Covid-19");

        }
        // Labels are replaced only when c1 is present; once it is, c2 to c6 are expected too
        // (possibly empty), because isEmpty is called on each of them directly. An empty string
        // keeps the label defined in the layout.
        if(intent.getStringExtra("c1")!=null){
            if(!intent.getStringExtra("c1").isEmpty()) {
                checkBox1.setText(intent.getStringExtra("c1"));
            }
            if(!intent.getStringExtra("c2").isEmpty()){
                checkBox2.setText(intent.getStringExtra("c2"));
            }
            if(!intent.getStringExtra("c3").isEmpty()){
                checkBox3.setText(intent.getStringExtra("c3"));
            }
            if(!intent.getStringExtra("c4").isEmpty()){
                checkBox4.setText(intent.getStringExtra("c4"));
            }
            if(!intent.getStringExtra("c5").isEmpty()){
                checkBox5.setText(intent.getStringExtra("c5"));
            }
            if(!intent.getStringExtra("c6").isEmpty()){
                checkBox6.setText(intent.getStringExtra("c6"));
            }

        }

        Spinner sp = findViewById(R.id.spinnerpaese);
        Resources res = getResources();
        String[] paesistr = res.getStringArray(R.array.strpaesi);
        // Entries come from the strpaesi array; the OK check compares the selected entry with the
        // text nessuna scelta, so that entry is what counts as no country chosen.
        adapter = new ArrayAdapter(this,R.layout.spinner_el,paesistr);
        sp.setAdapter(adapter);
        // Pre-fills the parent name saved by the last successful submission, or an empty string
        // when none has been saved yet.
        genitore.setText(MainActivity.sharedPref.getString("genitore",""));
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Boxes 1 to 5 are all mandatory; if any is unticked the else branch shows a
                // toast, nothing is returned and the form stays open. Box 6 is optional but brings
                // its own requirement below.
                if(  checkBox1.isChecked()&&checkBox2.isChecked()&&checkBox3.isChecked()&&checkBox4.isChecked()&&checkBox5.isChecked() ){
                    boolean mayigo=true;
                    // With box 6 ticked, either a typed locality or a spinner choice other than
                    // nessuna scelta (compared ignoring case) is enough; submission is blocked
                    // only when both are missing.
                    if(checkBox6.isChecked()){
                        if (localita.getText().toString().isEmpty()&&sp.getSelectedItem().toString().equalsIgnoreCase("nessuna scelta")){
                            Toast.makeText(v.getContext(),"Scrivere il nome di una località e/o seleziona una nazione della lista....", Toast.LENGTH_LONG).show();
                            mayigo=false;
                        }

                    }
                    // fad ends as 1 only when figlio is not checked and the parent field is
                    // non-empty. Example: figlio unchecked and parent text present gives 1; figlio
                    // checked gives 0 whatever the text; figlio unchecked with an empty parent
                    // field gives 0 through the check after this block.
                    int fad=1;
                    if(figlio.isChecked()){
                        if (genitore.getText().toString().isEmpty()){
                            Toast.makeText(v.getContext(),"Scrivere nome e cognome di un  genitore", Toast.LENGTH_LONG).show();
                            mayigo=false;
                            fad=0;
                        }
                        else{
                            fad=0;
                        }

                    }
                    else {
                        fad=1;

                    }
                    // Runs whatever the radio choice, so an empty parent field always forces fad
                    // to 0.
                    if (genitore.getText().toString().isEmpty()){
                        fad=0;

                    }

                    // mayigo gathers every failed check, so both toasts can appear in one tap, and
                    // the result is built only when all checks pass.
                    if(mayigo) {
                        // The Autocertificazione object holds the answers and its getters supply
                        // the extras below, which together with fad and note are the whole
                        // returned data.
                        Autocertificazione aut = new
                                Autocertificazione(checkBox1.isChecked(),
                                checkBox2.isChecked(), checkBox3.isChecked(),
                                checkBox4.isChecked(), checkBox5.isChecked(),
                                checkBox6.isChecked(), localita.getText().toString(),
                                sp.getSelectedItem().toString());

                        Intent result = new Intent();

                        result.putExtra("check1", aut.isCheck1());
                        result.putExtra("check2", aut.isCheck2());
                        result.putExtra("check3", aut.isCheck3());
                        result.putExtra("check4", aut.isCheck4());
                        result.putExtra("check5", aut.isCheck5());
                        result.putExtra("check6", aut.isCheck6());
                        result.putExtra("localita", aut.getLocalita());
                        result.putExtra("paese", aut.getPaese());
                        result.putExtra("fad", fad);
                        // The parent text is returned under the key note as well as saved to
                        // preferences.
                        result.putExtra("note", genitore.getText().toString());
                        SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
                        editor.putString("genitore",genitore.getText().toString());
                        // commit writes synchronously, so the parent name is stored before the
                        // activity finishes.
                        editor.commit();

                        // setResult has to come before finish for the caller to get RESULT_OK
                        // together with these extras.
                        AutocertifActivity.this.setResult(RESULT_OK, result);
                        AutocertifActivity.this.finish();
                    }
                }else{
                    Toast.makeText( v.getContext(), "Autocertificazione non in regola e non memorizzata; annulla operazione e contatta il responsabile per la sicurezza o ripeti autocertificazione", Toast.LENGTH_LONG).show();
                }
            }
        };
        okbutton.setOnClickListener(okListener);

        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                AutocertifActivity.this.finish();
            }
        });


    }
}
