/*
 * Lists the notices for the user whose email arrives in the Intent. onCreate binds an ArrayAdapter
 * over data to the list view, then posts the email to the notify endpoint. updateUI fills data
 * from the JSON array reply, one row per element, and refreshes the list. A failed request only
 * shows a toast.
 */
package edu.pm.marconi_mangano_noticeapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

public class notifyActivity extends AppCompatActivity {

    ArrayAdapter<String> aa;
    ArrayList<String> data;
    ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        setContentView(R.layout.not_layout);
        Intent ii=getIntent();

       lv = findViewById(R.id.listnotif);

        // simple_list_item_1 shows each string of data as a single text row.
        int resID = android.R.layout.simple_list_item_1;
        data = new ArrayList<String>();
        aa=new ArrayAdapter<String>(this, resID, data) ;
        lv.setAdapter(aa);

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", ii.getStringExtra("email"));

        } catch (Exception e) {
        }
        httpapi(MainActivity.URL_IP_ADDRESS+MainActivity.URL_GETNOTIFY, jsonBody,"getnotify");

    }
    /**
     * Follows the same POST pattern as the ballot screen: obj goes out as UTF-8 JSON text, and
     * Volley delivers the reply to updateUI on the main thread. Errors show a toast naming the
     * operation.
     */
    void httpapi(String Url, JSONObject obj, final String operation){
        final String requestBody = obj.toString();
        RequestQueue queue = backend.queue(this);
        Log.d("VOLLEYSERVICE",operation);
        Response.Listener<String> myresponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {

                updateUI(response!=null,response,operation);
            }
        };
        Response.ErrorListener myerrorListener = new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(getApplicationContext(), "Response: Errore  "+operation, Toast.LENGTH_LONG).show();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url, myresponseListener, myerrorListener)
        {

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {

                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        queue.add(stringRequest);
    }
    private void updateUI(boolean success, String response, String operation) {
        // The rows are cleared before the reply is checked, so each reply replaces the list rather
        // than adding to it.
        data.clear();


        if (operation=="getnotify")
        {
           if (success) {

               try {
                    // The reply must be a JSON array, and each element is shown by its toString. A
                    // string element appears as its text and an object as compact JSON:
                    // ["a",{"n":1}] gives the rows a and {"n":1}.
                    JSONArray obj = new JSONArray(response);
                    for (int j=0;j<obj.length(); j++)
                    {
                        data.add(obj.get(j).toString());
                    }
                   // The adapter is told only after all rows are added, so the list redraws once
                   // per reply.
                   aa.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

}
