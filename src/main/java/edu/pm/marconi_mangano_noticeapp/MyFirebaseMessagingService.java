/*
 * Receives Firebase Cloud Messaging messages, acknowledges each to the backend and shows it as a
 * system notification that opens MainActivity. onMessageReceived handles the notification payload
 * and the data payload separately; for each one present it builds a JSON body from the email saved
 * in MainActivity.sharedPref and the message tag, posts it through httpapi to the URL made from
 * MainActivity constants, then calls VisualizzaNotifica. VisualizzaNotifica ensures the channel
 * exists, builds a tap intent with a synthetic back stack and posts the notification under a fixed
 * id.
 */
package edu.pm.marconi_mangano_noticeapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Only delegates to the superclass; the new token is neither stored nor sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("cloud message", "From: " + remoteMessage.getFrom());
        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {
            // notifica ricevuta da firebase
            Log.d("NOTIFICA ARRIVATA....", String.valueOf(notification.getTag()));
            JSONObject jsonBody = new JSONObject();
            // A failing put is ignored, so the acknowledgement is still posted with whatever
            // fields were added before it.
            try {
                // The email falls back to an empty string when none has been saved.
                jsonBody.put("email", MainActivity.sharedPref.getString("email", ""));
                jsonBody.put("idnot", notification.getTag());
            } catch (Exception ex) {

            }
            httpapi(MainActivity.URL_IP_ADDRESS + MainActivity.URL_NOTIFYRECEIVED,
                    jsonBody, "Notfifyreceived");
            VisualizzaNotifica(notification.getTag(), notification.getTitle(), notification.getBody());
        }
        // controlla se nel messaggio e' previsto un payload
        Map<String, String> obj = remoteMessage.getData();

        // Checked independently of the notification payload, so a message carrying both is
        // acknowledged twice and shown twice, the second notification replacing the first because
        // the id is the same.
        if (obj != null && !obj.isEmpty()) {
            // Missing keys come back from the map as null; in this log line they print as the text
            // null.
            Log.d("NOTIFICA ARRIVATA obj.", obj.get("tag") + obj.get("title") + obj.get("body"));
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("email", MainActivity.sharedPref.getString("email", ""));
                jsonBody.put("idnot", obj.get("tag"));
            } catch (Exception ex) {

            }
            httpapi(MainActivity.URL_IP_ADDRESS + MainActivity.URL_NOTIFYRECEIVED,
                    jsonBody, "Notfifyreceived");

            VisualizzaNotifica(obj.get("tag"), obj.get("title"), obj.get("body"));
        }
    }

    /**
     * tag serves both as the id sent in the acknowledgement and as the idnot extra stored on the
     * notification.
     */
    private void VisualizzaNotifica(String tag, String title, String body) {


        // Called before every notification because on Android 8.0 and later a notification posted
        // to a channel that does not exist is not shown; creating a channel that already exists
        // does not reset its settings.
        CreateMessageNotificationChannel(this);

        // Create an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Marks the launch intent with goto set to notifiche. The pending intent below uses
        // request code 0 with FLAG_UPDATE_CURRENT, so all notifications share one pending intent
        // whose extras are refreshed each time.
        resultIntent.putExtra("goto", "notifiche");

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the same MainActivity.NOTIFICATION_CHANNEL id the channel was just created with, so
        // both places must keep using that one constant.
        NotificationCompat.Builder builder1 = new NotificationCompat.Builder(this, MainActivity.NOTIFICATION_CHANNEL);

        // Configure the notification's appearance
        builder1.setSmallIcon(R.drawable.logo);
        builder1.setContentTitle(title);
        builder1.setContentText(body);
        builder1.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        // add the intent that will be used if the user taps on the notification content
        builder1.setContentIntent(resultPendingIntent);

        builder1.setAutoCancel(true); // so notification disappears when you tap it

        Bundle extras = new Bundle();

        // The message tag rides along in the notification's extras under idnot.
        extras.putString("idnot", tag);

        builder1.setExtras(extras);

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);

        // The fixed id 101 makes each new message replace the notification currently shown instead
        // of adding another one.
        nm.notify(101, builder1.build());

    }

    private void CreateMessageNotificationChannel(Context context) {

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets the notification show as a heads-up banner as well as in the
            // shade.
            NotificationChannel nc = new NotificationChannel(MainActivity.NOTIFICATION_CHANNEL, "MMNOTICEAPP",
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(nc);

        }
    }

    /**
     * This is a fire-and-forget POST of the JSON text: both the response and any error are
     * ignored. The app's one RequestQueue (backend.queue) sends it.
     */
    void httpapi(String URL, JSONObject obj, String operation) {

        // The JSON is turned into text once here; getBody later sends its UTF-8 bytes.
        final String requestBody = obj.toString();

        RequestQueue queue = backend.queue(this);
        Log.d("VOLLEYSERVICE", operation);
        final Response.Listener<String> myresponseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

            }
        };

        Response.ErrorListener myerrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };


        // Only getBody is overridden, so headers and the body content type stay at StringRequest's
        // defaults.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                myresponseListener, myerrorListener) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    // On an encoding failure the request goes out with no body.
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }


        };

        // add returns at once; the post runs on Volley's worker threads while onMessageReceived
        // goes on to show the notification.
        queue.add(stringRequest);
    }

}
