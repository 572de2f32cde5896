/*
 * Keeps one shared Volley request queue for the app and offers a static helper that posts a JSON
 * body to a URL without acting on the reply.
 */
package edu.pm.marconi_mangano_noticeapp;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

//------------------------------------------------------------------ AREA API -------------------------------------------------------------
class backend {
    private static RequestQueue queue;

    // One request queue for the whole app: its worker threads are started once and serve every call.
    static synchronized RequestQueue queue(Context context) {
        // The queue is built lazily on the first call with the application context, so it never
        // holds on to the activity that first asked for it.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    /**
     * This is a fire-and-forget POST: the body is obj's JSON text in UTF-8 and the operation name
     * is only logged. Both listeners ignore the reply or the error, so callers learn nothing of
     * the outcome.
     */
    static void httpapi(Context context,String URL, JSONObject obj, final String operation){
        final String requestBody = obj.toString();
        RequestQueue queue = queue(context);
        Log.d("VOLLEYSERVICE",operation);
        Response.Listener<String> myresponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
            }
        };
        Response.ErrorListener myerrorListener = new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, myresponseListener, myerrorListener)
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

}
