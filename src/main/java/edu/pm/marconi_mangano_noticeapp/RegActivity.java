/*
 * Collects registration details and returns them to the caller as an activity result. The class
 * spinner is filled from the classi string-array extra of the launching intent and the host
 * spinner from two fixed entries. The OK listener requires four text fields to be non-empty
 * through nonvuoto, then puts all six values into a result intent and finishes, while Cancel
 * finishes without a result.
 */
package edu.pm.marconi_mangano_noticeapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class RegActivity extends AppCompatActivity {
    ArrayAdapter<String> adapter ;
    ArrayAdapter<String> adapterhost ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_layout);
        Intent intent = getIntent();
        // The class spinner's entries come straight from this array, in its order.
        String[] classi = intent.getStringArrayExtra("classi");

        EditText em = findViewById(R.id.email);
        EditText pa = findViewById(R.id.password);
        EditText co = findViewById(R.id.cognome);
        EditText no = findViewById(R.id.nome);
        Spinner sp = findViewById(R.id.spinner);
        adapter = new ArrayAdapter(this,R.layout.spinner_el,classi);
        sp.setAdapter(adapter);
        Spinner sphost = findViewById(R.id.spinnerhost);
        // The host choice is returned as the entry's text, primario or secondario, not as a
        // position.
        String[] hosts = {"primario","secondario"};
        adapterhost = new ArrayAdapter(this,R.layout.spinner_el,hosts);
        sphost.setAdapter(adapterhost);
        Button okbutton = findViewById(R.id.okbutton);
        Button cancelbutton = findViewById(R.id.cancelbutton);
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Only the four text fields are validated; both spinner values are returned as
                // currently selected.
                if( nonvuoto(em) && nonvuoto(pa) && nonvuoto(co) && nonvuoto(no)){
                    Intent result = new Intent();

                    result.putExtra("email", em.getText().toString());
                    result.putExtra("password", pa.getText().toString());
                    result.putExtra("cognome", co.getText().toString());
                    result.putExtra("nome", no.getText().toString());
                    result.putExtra("classe", sp.getSelectedItem().toString());
                    result.putExtra("host", sphost.getSelectedItem().toString());
                    // setResult precedes finish so the extras reach the caller with RESULT_OK.
                    RegActivity.this.setResult(RESULT_OK, result);
                    RegActivity.this.finish();
                }else{
                    // On failure the form stays open with everything typed so far left in place.
                    Toast.makeText( getApplicationContext(), "Tutti i campi sono richiesti.", Toast.LENGTH_LONG).show();
                }
            }
        };
        okbutton.setOnClickListener(okListener);

        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RegActivity.this.finish();
            }
        });


    }
    /**
     * Returns true for any non-empty text, including text made only of spaces, because the
     * comparison is with the empty string and ignoring case changes nothing for it.
     */
    boolean nonvuoto(EditText editText){
        if(editText.getText().toString().equalsIgnoreCase("")){
            return false;
        }else{
            return true;
        }
    }
}
