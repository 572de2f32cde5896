/*
 * Shows a ballot built from the Intent extras and posts the vote to the server. onCreate adds a
 * title, list headers and one checkbox per entry to the sel layout, plus VOTA and ANNULLA buttons.
 * When usacodice is "1" it also adds request-code and check-code buttons with a text field, and
 * keeps VOTA disabled. onClick routes each button by its string tag to httpapi, which posts a JSON
 * body through the shared backend queue. The reply goes to updateUI, where a validated code
 * enables VOTA and a successful vote closes the activity.
 */
package edu.pm.marconi_mangano_noticeapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedaElettorale extends AppCompatActivity implements View.OnClickListener {

    /**
     * The three lists share one index: entry j has label voci[j], server id idvoci[j] and list
     * name lista[j], so idvoci and lista must be at least as long as voci.
     */
    ArrayList<String> voci = new ArrayList<String>();
    ArrayList<Integer> idvoci = new ArrayList<Integer>();
    ArrayList<String> lista = new ArrayList<String>();
    String votazione ;
    String email;
    String idvotazione;
    String idtipovoto;
    String usacodice;
    Button annulla;
    CheckBox[] candidati;
    Button vota;
    Button reqcodice;
    Button checkcodice;
    EditText ed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheda_elettorale);
        Intent i=getIntent();
        LinearLayout sel=  findViewById(R.id.sel);
       voci  =i.getStringArrayListExtra("voci");
       idvoci  =i.getIntegerArrayListExtra("idvoci");
       votazione=i.getStringExtra("votazione");
       usacodice=i.getStringExtra("usacodice");
       idtipovoto=i.getStringExtra("idtipovoto");
       idvotazione=i.getStringExtra("idvotazione");
       email=i.getStringExtra("email");
       lista=i.getStringArrayListExtra("lista");

        // One checkbox per entry, indexed like voci, so onClick can read entry j's id and checked
        // state from candidati[j].
        candidati =new CheckBox[voci.size()];

        // The title is shown only when there is at least one entry.
        if (voci.size()!=0) {
            TextView lvo = new TextView(this);
            lvo.setTextSize(20);
            lvo.setText(votazione);
            sel.addView(lvo);
        }
//---------------------SELEZIONE dei VOTI--------------------
        String listaattuale="";
        for (int j=0;j<voci.size(); j++)
        {
            // A header is added each time the list name differs, ignoring case, from the previous
            // entry's. With lista ["A","A","B"], headers go before entries 0 and 2. Because the
            // loop starts from "", a first non-empty name always gets a header.
            if (!listaattuale.equalsIgnoreCase(lista.get(j))){//votazioni di lista con più liste in abbinamento
                TextView tv = new TextView(this);
                tv.setText(lista.get(j));
                listaattuale=lista.get(j);
                sel.addView(tv);
            }
            candidati[j]=new CheckBox(this);
            candidati[j].setText(voci.get(j));
            // The tag holds an Integer from idvoci, and onClick turns it back into an int through
            // toString.
            candidati[j].setTag(idvoci.get(j));//registra l'id della voce in vista
            sel.addView(candidati[j]);
        }
                 //VERIFICA
            if (usacodice.equalsIgnoreCase("1"))
            {
                //-------AREA  APPLICATIVA VERIFICA CODICE---------
                reqcodice=new Button(this);
                // onClick compares tags, not button text, so these tag strings must match the ones
                // tested there.
                reqcodice.setText("Richiedi codice");
                reqcodice.setTag("richiedi codice");
                reqcodice.setOnClickListener(this);

                checkcodice=new Button(this);
                checkcodice.setText("Controlla codice");
                checkcodice.setTag("controlla codice");
                checkcodice.setOnClickListener(this);

                TextView tv=new TextView(this);
                tv.setText("Inserisci il codice ricevuto per email!");
                ed=new EditText(this);
                sel.addView(reqcodice);
                sel.addView(tv);
                sel.addView(ed);
                sel.addView(checkcodice);
            }
//-----------APP. FINALE---------
            vota=new Button(this);
            annulla=new Button(this);
            vota.setText("VOTA");
            vota.setTag("vota");
            annulla.setText("ANNULLA");
            annulla.setTag("annulla");
            vota.setOnClickListener(this);
            annulla.setOnClickListener(this);
            sel.addView(vota);
            sel.addView(annulla);

            // With code checking on, VOTA stays disabled until updateUI gets "OK" for Checkcodice.
            // A failed check disables it again.
            if (usacodice.equalsIgnoreCase("1")) {
                vota.setEnabled(false);//vota ancora non abilitato: bisogna convalidare prima
            }
    }

    @Override
    public void onClick(View v) {
        String id= (String) v.getTag();


    if (id.equalsIgnoreCase("richiedi codice")) {

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("idvotazione", idvotazione);
        } catch (Exception e) {
        }
            httpapi(MainActivity.URL_IP_ADDRESS+MainActivity.URL_REQCODICE, jsonBody,"Richiestacodice");
   }
   else
    if (id.equalsIgnoreCase("controlla codice")) {

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("idvotazione", idvotazione);
            jsonBody.put("codice", ed.getText());
        } catch (Exception e) {
        }
        httpapi(MainActivity.URL_IP_ADDRESS+MainActivity.URL_CHECKCODICE, jsonBody,"Checkcodice");

    }
    else if (id.equalsIgnoreCase("annulla")){
        finish();
    }
    else if (id.equalsIgnoreCase("vota")){
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("idvotazione", idvotazione);
            jsonBody.put("note","");
            // voti is indexed by entry id, not by screen position: entry j writes 1 if checked and
            // 0 if not at index idvoci[j], and JSONArray fills skipped indexes with null. With
            // idvoci [3,5] and only the first box checked, voti is [null,null,null,1,null,0].
            JSONArray idcand=new JSONArray();

            for (int j=0;j<voci.size(); j++)
            {
                int idasindex=Integer.parseInt(candidati[j].getTag().toString());
                if (candidati[j].isChecked()) {
                    idcand.put(idasindex,1);
                        }
                else
                idcand.put(idasindex,0);

            }
            jsonBody.put("voti", idcand);

        } catch (Exception e) {
        }
        httpapi(MainActivity.URL_IP_ADDRESS+MainActivity.URL_VOTA, jsonBody,"Vota");

    }
        Log.d("voto",id);

    }

    /**
     * Posts obj as a UTF-8 JSON body to URL and hands the reply to updateUI under the given
     * operation name. Errors are reported here by toast instead.
     */
    void httpapi(String URL, JSONObject obj,String operation){
        final String requestBody = obj.toString();
        RequestQueue queue = backend.queue(this);

        Response.Listener<String> myresponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                // A null reply arrives as success false, so the operation's success branch is
                // skipped.
                updateUI(response!=null,response,operation);
            }
        };
        Response.ErrorListener myerrorListener = new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                // A failed code check disables VOTA again. Errors for operation "subscribetopic"
                // show no toast, and other operations show the error message when it has text.
                if (operation.equalsIgnoreCase("Checkcodice"))
                {   vota.setEnabled(false);
                    Toast.makeText(getApplicationContext(), "Codice Errato o Non Autorizzato a votare"+operation, Toast.LENGTH_LONG).show();
                }
                else if (!operation.equalsIgnoreCase("subscribetopic"))
                    if (error.getMessage()!=null && !error.getMessage().isEmpty())
                        Toast.makeText(getApplicationContext(), "Response: Errore ("+operation+") - "+error.getMessage(), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), "Response: Errore  "+operation, Toast.LENGTH_LONG).show();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, myresponseListener, myerrorListener)
        {

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {

                try {
                    // The JSON text is sent as UTF-8, a charset every Java platform must support,
                    // so the catch branch only logs.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        queue.add(stringRequest);
    }
    private void updateUI(boolean success, String response,String operation) {
        if (operation.equalsIgnoreCase("Richiestacodice"))
        {
            if(success){
             Toast.makeText(getApplicationContext(), "Codice richiesto. Controllare email. "  , Toast.LENGTH_LONG).show();
            }

        }
        else
        if (operation=="Checkcodice"){
            try {

                if (success)
                { JSONObject resobj=new JSONObject(response);
                    // The reply must be a JSON object with a "check" field. "OK", in any case,
                    // clears the code field and enables VOTA; any other value leaves things as
                    // they were. A reply without "check" throws JSONException, which is printed.
                    if (resobj.getString("check").equalsIgnoreCase("OK"))
                    { Toast.makeText(getApplicationContext(), "Codice validato! "  , Toast.LENGTH_LONG).show();
                        ed.setText("");
                        vota.setEnabled(true);
                    }

                }



            } catch (JSONException ex) { ex.printStackTrace();
            }
        }
        else if (operation.equalsIgnoreCase("Vota"))
        {
            // On a successful vote the ballot closes and control returns to the previous activity.
            if (success){
                Toast.makeText(getApplicationContext(), "Voto espresso con successo. ", Toast.LENGTH_LONG).show();
                finish();
            }

        }

    }
}
