/*
 * Main screen of a school notice app: it works out which API server to use, logs the user in
 * against it, and then drives self-certification, room tracking, circulars and voting from the
 * server's replies. Every server call goes through httpapi, which posts a JSON body and passes the
 * reply to updateUI with an operation tag. updateUI picks its branch by that tag and often starts
 * the next call, so a fresh login runs a server.php lookup, then verify_access, then the five data
 * requests in loginok. State is shared through static fields and SharedPreferences: the base
 * addresses, the stored email and password, and the institute code. Sub-screens are started for a
 * result and come back through onActivityResult by request code 1001, 1002 or 1003, or through the
 * barcode scanner.
 */
package edu.pm.marconi_mangano_noticeapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the voting buttons created in the Getvotazioni branch;
 * every other widget gets its own anonymous listener in onCreate.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Captions for the six self-certification checkboxes: filled from the Getdiciture reply,
     * emptied by logoffok, and passed as extras c1 to c6 whenever AutocertifActivity is opened.
     */
    public String c1, c2, c3, c4, c5, c6;
    /**
     * Content of the last barcode scan, read in onActivityResult.
     */
    String code;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_VERIFY_FAILED = 3;
    private static final int STATE_VERIFY_SUCCESS = 4;
    private static final int STATE_SIGNIN_FAILED = 5;
    private static final int STATE_SIGNIN_SUCCESS = 6;
    private static final String TAG = "Autenticazione";
    private FirebaseAuth mAuth;
    private FirebaseUser user;
    String Uid;
    private String mResponse;
    /**
     * Final one-element array so the password-recovery dialog listener can store the typed email
     * and the later Recuperapassword branch of updateUI can read it back.
     */
    final String[] tmpemail = new String[1];
    DatabaseReference myRef, myRef2;
    /**
     * Endpoint used only by sendMessageToTopic; httpapi calls receive their address as a parameter
     * instead.
     */
    private static String URL = "https://fcm.googleapis.com/fcm/send";
    Button login, recuperapassword, autocertifica, btrack, bsupp, bcirc, webradio;
    Button bcircgen;
    Button bnotifiche;
    FirebaseDatabase database;
    TextView current;
    TextView lastdate;
    TextView semaforo;
    /**
     * Expected school QR content. It starts non-empty, so the autocertifica button asks for a scan
     * until the Getqrcode reply replaces it; an empty value from the server lets the form open
     * without any scan.
     */
    private String CODICEOK = "..";
    private RequestQueue mRequestQue;
    /**
     * Relative API paths; each call puts URL_IP_ADDRESS in front of them, so they only reach the
     * server once that base has been resolved.
     */
    private static String URL_REGISTER = "/mmnoticeapp/api/register.php";
    private static String URL_LOGIN = "/mmnoticeapp/api/verify_access.php";
    private static String URL_LOGOUT = "/mmnoticeapp/api/logout.php";
    private static String URL_GETQRCODE = "/mmnoticeapp/api/getqrcode.php";
    private static String URL_GETTRACK = "/mmnoticeapp/api/gettrack.php";
    private static String URL_GETDICITURE = "/mmnoticeapp/api/getdiciture.php";
    private static String URL_AUTOCERTIFICA = "/mmnoticeapp/api/autocertificazione.php";
    private static String URL_GETLASTDATE = "/mmnoticeapp/api/getlastdate.php";
    private static String URL_GETCLASSI = "/mmnoticeapp/api/getclassi.php";
    private static String URL_SUBSCRIBETOPIC = "/mmnoticeapp/api/subscribetopic.php";
    private static String URL_UNSUBSCRIBETOPIC = "/mmnoticeapp/api/unsubscribetopic.php";
    private static String URL_IP_TRACK = "/mmnoticeapp/api/trackuser.php";
    private static String URL_GETVOTAZIONI = "/mmnoticeapp/api/getvotazioni.php";
    private static String URL_GETVOTAZIONE = "/mmnoticeapp/api/getvotazione.php";
    static String URL_VOTA = "/mmnoticeapp/api/vota.php";
    static String URL_REQCODICE = "/mmnoticeapp/api/reqcodice.php";
    static String URL_CHECKCODICE = "/mmnoticeapp/api/checkcodice.php";
    static String URL_RECUPEROPASSWORD = "/mmnoticeapp/api/recuperapassword.php";
    static String URL_NOTIFYRECEIVED = "/mmnoticeapp/api/notifyreceived.php";
    static final String URL_GETNOTIFY= "/mmnoticeapp/api/getnotify.php";
    /**
     * Base address of the API, taken from the "url" field of a server.php reply and persisted
     * under the same key; it stays empty until the first such reply arrives.
     */
    static String URL_IP_ADDRESS;
    /**
     * Primary host, seeded with a default in onCreate and editable in Settings.
     */
    static String URL_IP_ADDRESS_0;
    /**
     * Secondary host, handled the same way as the primary.
     */
    static String URL_IP_ADDRESS_1;
    /**
     * Host on which server.php is queried; chosen in the login or recovery dialog, persisted, and
     * compared with the primary in loginok to label the session.
     */
    static String src_URL_IP_ADDRESS;
    /**
     * Institute code sent with most requests; defaults to "1" and is editable in Settings.
     */
    String CODICE_ISTITUTO;
    /**
     * Static so listeners and callbacks can reach it; onCreate assigns it from the activity's
     * preferences before any other method reads it.
     */
    static SharedPreferences sharedPref;
    /**
     * Credentials and profile of the current user, rebuilt by logon and filled in by the Login
     * reply.
     */
    Credenziali cred;
    Context context;
    Activity activity;
    LinearLayout mainl;
    /**
     * Voting buttons added to mainl; a non-empty array tells the Getvotazioni branch that the
     * buttons already exist.
     */
    Button[] votazioni;
    ImageView imglogo;
    String mPhoneNumber;
    static String NOTIFICATION_CHANNEL = "CANALENOTIFICHE";
    /**
     * Which scan is pending, "qrscuola" or "qrlocale". It is static and set right after
     * initiateScan, which works because the scan result only comes back later, through
     * onActivityResult.
     */
    static String readingcode;


    /**
     * Handles the sub-screen results by request code and then, for every result, checks whether it
     * came from the barcode scanner. The branches are separate ifs, so a result matches at most
     * one of the first three and still reaches the scan check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Registration form result: its extras fill cred and are sent to register.php.
        if (requestCode == 1001) { // registrazione
            if (resultCode == Activity.RESULT_OK) {
                cred.setEmail(data.getStringExtra("email"));
                cred.setPassword(data.getStringExtra("password"));
                cred.setCognome(data.getStringExtra("cognome"));
                cred.setNome(data.getStringExtra("nome"));
                cred.setClasse(data.getStringExtra("classe"));
                // The "host" extra picks the API base: "primario" selects the primary address, any
                // other value selects the secondary.
                if (data.getStringExtra("host").equalsIgnoreCase("primario"))
                    URL_IP_ADDRESS = URL_IP_ADDRESS_0;
                else
                    URL_IP_ADDRESS = URL_IP_ADDRESS_1;
                TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Without READ_PHONE_NUMBERS the number is sent as the literal text "not
                // available" instead of being left out.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    mPhoneNumber = "not available";
                } else {
                    mPhoneNumber = tMgr.getLine1Number();
                }
                // If a put throws, the fields added so far are kept and the request is still sent.
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("cognome", cred.getCognome());
                    jsonBody.put("nome", cred.getNome());
                    jsonBody.put("email", cred.getEmail());
                    jsonBody.put("password", cred.getPassword());
                    jsonBody.put("classe", cred.getClasse());
                    jsonBody.put("istituto", CODICE_ISTITUTO);
                    jsonBody.put("numerotelefono", mPhoneNumber);
                } catch (Exception e) {
                }
                // The reply goes to the Registrazione branch of updateUI, which subscribes the new
                // user to its topics.
                httpapi(URL_IP_ADDRESS + URL_REGISTER, jsonBody, "Registrazione");
            }

        }

        // Result of the self-certification form, forwarded to autocertificazione.php together with
        // the user's email.
        if (requestCode == 1002) { //autocertificazione qrcode
            if (resultCode == Activity.RESULT_OK) {
                // Each missing boolean extra counts as false.
                Autocertificazione aut = new Autocertificazione(data.getBooleanExtra("check1", false), data.getBooleanExtra("check2", false), data.getBooleanExtra("check3", false), data.getBooleanExtra("check4", false), data.getBooleanExtra("check5", false), data.getBooleanExtra("check6", false), data.getStringExtra("localita"), data.getStringExtra("paese"));
                // "fad" is 0 when the extra is absent.
                int fad = data.getIntExtra("fad", 0);
                String note = data.getStringExtra("note");
                String URL = MainActivity.URL_IP_ADDRESS + MainActivity.URL_AUTOCERTIFICA;
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("email", cred.getEmail());
                    jsonBody.put("check1", aut.isCheck1());
                    jsonBody.put("check2", aut.isCheck2());
                    jsonBody.put("check3", aut.isCheck3());
                    jsonBody.put("check4", aut.isCheck4());
                    jsonBody.put("check5", aut.isCheck5());
                    jsonBody.put("check6", aut.isCheck6());
                    jsonBody.put("localita", aut.getLocalita());
                    jsonBody.put("paese", aut.getPaese());
                    jsonBody.put("fad", fad);
                    jsonBody.put("note", note);

                } catch (Exception e) {

                }
                // The Autocertificazione branch of updateUI shows the returned date and recolours
                // the status label.
                httpapi(URL, jsonBody, "Autocertificazione");
            }
        }

        // Returning from the voting screen rebuilds the activity whatever the result code;
        // clearing the static flag first lets the new instance's Getvotazioni reply add fresh
        // buttons.
        if (requestCode == 1003) { //Votazioni
                bvotazioni = false;
                MainActivity.this.recreate();
        }

        // The scanner helper returns null for results that did not come from its own scan request,
        // so the sub-screen results above fall through here with no effect.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "activityforresult :" + cred.getEmail());
        if (result != null) {
            // Null contents means the scan was cancelled; nothing is sent then.
            this.code = result.getContents();
            if (this.code != null) {
                // School QR: only a case-insensitive match with CODICEOK opens the form; any other
                // content is dropped without a message.
                if (readingcode.equalsIgnoreCase("qrscuola")) {
                    Log.d(TAG, "CODICEnotnull :" + this.code + "=" + CODICEOK);
                    if (this.code.equalsIgnoreCase(CODICEOK)) {
                        Log.d(TAG, "CODICEOK :" + cred.getEmail());

                        Intent i = new Intent(this, AutocertifActivity.class);
                        i.putExtra("cognome", cred.getCognome());
                        i.putExtra("nome", cred.getNome());
                        i.putExtra("classe", cred.getClasse());
                        i.putExtra("c1", c1);
                        i.putExtra("c2", c2);
                        i.putExtra("c3", c3);
                        i.putExtra("c4", c4);
                        i.putExtra("c5", c5);
                        i.putExtra("c6", c6);
                        startActivityForResult(i, 1002);
                    }
                } else if (readingcode.equalsIgnoreCase("qrlocale")) //traccia
                {
                    // Room QR: the scanned text goes to trackuser.php as the room or office code
                    // along with the login; updateUI has no branch for the "trackuser" reply.
                    Log.d(TAG, "codice aula :" + this.code);
                        JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("email", cred.getEmail());
                        jsonBody.put("password", cred.getPassword());
                        jsonBody.put("codicelocale", this.code); //codice classe/ufficio

                    } catch (Exception e) {

                    }
                    httpapi(URL_IP_ADDRESS + MainActivity.URL_IP_TRACK, jsonBody, "trackuser");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only request code 1234, issued from onCreate for READ_PHONE_NUMBERS, is handled, and the
     * answer only shows a toast; the permission is checked again when a registration is sent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1234:
                // An empty grantResults array, as for an interrupted request, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Permissions granted.",
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(context, "Permissions denied.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Binds the views, resolves the server addresses, and then either logs in again automatically
     * or shows the logged-out screen; the views must be bound first because both paths write to
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        login = findViewById(R.id.login);
        recuperapassword = findViewById(R.id.recuperapassword);
        autocertifica = findViewById(R.id.autocertifica);
        btrack = findViewById(R.id.track);
        bsupp = findViewById(R.id.supplenze);
        bcirc = findViewById(R.id.circolari);
        webradio = findViewById(R.id.webradio);
        current = findViewById(R.id.currentuser);
        lastdate = findViewById(R.id.lastdate);
        semaforo = findViewById(R.id.semaforo);
        mainl = findViewById(R.id.mainl);
        imglogo = findViewById(R.id.imglogo);
        cred = new Credenziali();
        context = this;
        activity = this;
        // The launching intent is kept so loginok can honour a "goto" extra once the login
        // completes.
        prov = getIntent();
        // This queue is used only by sendMessageToTopic; httpapi fetches its own queue on each
        // call.
        mRequestQue = backend.queue(context);
        // getPreferences gives a file private to this activity, so these keys are separate from
        // any preferences other activities read the same way.
        sharedPref = getPreferences(Context.MODE_PRIVATE); //get api address
        // On first run the key is absent and getString returns the "" default, so this branch
        // seeds a default host and persists it; later runs read the stored value.
        URL_IP_ADDRESS_0 = sharedPref.getString("URL_IP_ADDRESS_0", ""); //primario
        if (URL_IP_ADDRESS_0 == "") {
            URL_IP_ADDRESS_0 = "https://www.school-primary.example/mm";
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("URL_IP_ADDRESS_0", URL_IP_ADDRESS_0);
            editor.commit();
        }
        URL_IP_ADDRESS_1 = sharedPref.getString("URL_IP_ADDRESS_1", "");
        if (URL_IP_ADDRESS_1 == "") {
            URL_IP_ADDRESS_1 = "https://www.school-secondary.example/mm";
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("URL_IP_ADDRESS_1", URL_IP_ADDRESS_1);
            editor.commit();
        }
        // The server.php host starts as the primary. On first run the primary is asked for the API
        // base, and its reply goes to the getserveripaddress branch, which stores URL_IP_ADDRESS
        // and then posts a login with whatever cred holds.
        src_URL_IP_ADDRESS = sharedPref.getString("src_URL_IP_ADDRESS", "");
        if (src_URL_IP_ADDRESS == "") {
            src_URL_IP_ADDRESS = URL_IP_ADDRESS_0;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("src_URL_IP_ADDRESS", src_URL_IP_ADDRESS);
            editor.commit();
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("server", "primario");
            } catch (Exception e) {
            }
            httpapi(src_URL_IP_ADDRESS + "/server.php", jsonBody, "getserveripaddress");

        }
        // The institute code defaults to "1" the same way.
        CODICE_ISTITUTO = sharedPref.getString("CODICE_ISTITUTO", "");
        if (CODICE_ISTITUTO == "") {
            CODICE_ISTITUTO = "1";
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("CODICE_ISTITUTO", CODICE_ISTITUTO);
            editor.commit();
        }
        // The phone-number permission is requested up front; the answer arrives in
        // onRequestPermissionsResult under code 1234.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, 1234);
        }
        // API base saved by an earlier server.php reply; empty if none has been stored yet.
        URL_IP_ADDRESS = sharedPref.getString("URL_IP_ADDRESS", "");
        // A stored email exists only after a parsed Login reply, because that branch is the only
        // place that writes a non-empty email. The stored pair is checked again, and the reply
        // runs loginok.
        if (islogged()) {
            cred.setEmail(sharedPref.getString("email", ""));
            cred.setPassword(sharedPref.getString("password", ""));
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("email", cred.getEmail());
                jsonBody.put("password", cred.getPassword());
            } catch (Exception e) {
            }
            httpapi(URL_IP_ADDRESS + URL_LOGIN, jsonBody, "Login"); //only login
        } else
            logoffok();


        // Substitutions page, opened in the browser; loginok makes this button visible only for
        // users whose class contains "DOCENTI".
        bsupp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.substitutes-portal.example/portal/supplenze.php"));
                startActivity(i);
            }
        });
        webradio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.substitutes-portal.example/portal/webradio.php"));
                startActivity(i);
            }
        });
        // Circulars: one of three pages is chosen by the user's class and by whether a site
        // username was saved in Settings.
        bcirc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A class containing "DOCENTI" with a saved site username opens the staff page,
                // with the saved site username and password added as query parameters.
                if (cred.getClasse().contains("DOCENTI") && !(sharedPref.getString("USERNAME_SITO", "").isEmpty())) {
                    String url = Uri.parse("https://www.substitutes-portal.example/portal/circolari.php").buildUpon()
                            .appendQueryParameter("username", sharedPref.getString("USERNAME_SITO", ""))
                            .appendQueryParameter("password", sharedPref.getString("PASSWORD_SITO", ""))
                            .build().toString();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(browserIntent);
                } else {
                    // A class equal to "ata", ignoring case, also needs a saved username; everyone
                    // else, including staff with no saved username, gets the parents' area.
                    if (cred.getClasse().equalsIgnoreCase("ata") && !(sharedPref.getString("USERNAME_SITO", "").isEmpty())) {
                        String url = Uri.parse("https://www.substitutes-portal.example/portal/circolariata.php").buildUpon()
                                .appendQueryParameter("username", sharedPref.getString("USERNAME_SITO", ""))
                                .appendQueryParameter("password", sharedPref.getString("PASSWORD_SITO", ""))
                                .build().toString();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        startActivity(browserIntent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.school-primary.example/area-riservata-genitori/"));
                        startActivity(i);
                    }
                }

            }
        });


        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logon();
            }
        });
        // Self-certification, available only while an email is stored.
        autocertifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (islogged()) {
                    // When the status label reads "già" (set when the last date is today), the
                    // toast only warns; the flow goes on and the server decides what to do with a
                    // second entry.
                    if (semaforo.getText().toString().contains("già")) {
                        Toast.makeText(activity, "Autocertificazione per alunno odierna già acquisita!! \r\n E' possbile tuttavia inserire quella per il genitore una sola volta\r\n Ulteriori tentativi verranno segnalati come errore.", Toast.LENGTH_LONG).show();
                    }
                    // With an empty CODICEOK the form opens straight away; otherwise the user must
                    // scan the school QR, which onActivityResult then compares.
                    if (CODICEOK.isEmpty()) {
                        Intent i = new Intent(getApplicationContext(), AutocertifActivity.class);
                        i.putExtra("cognome", cred.getCognome());
                        i.putExtra("nome", cred.getNome());
                        i.putExtra("classe", cred.getClasse());
                        i.putExtra("c1", c1);
                        i.putExtra("c2", c2);
                        i.putExtra("c3", c3);
                        i.putExtra("c4", c4);
                        i.putExtra("c5", c5);
                        i.putExtra("c6", c6);
                        startActivityForResult(i, 1002);
                    } else {
                        Toast.makeText(activity, "Scannerizza il QR-CODE a scuola", Toast.LENGTH_SHORT).show();
                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.setPrompt("Scan a barcode or QRcode");
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                        // Set after the scan starts, which is early enough because
                        // onActivityResult reads it only when the result comes back.
                        readingcode = "qrscuola";
                    }
                } else
                    Toast.makeText(activity, "Utente non autenticato!!! Fai il login ", Toast.LENGTH_SHORT).show();

            }


        });
        // Room-tracking scan; the Gettrack reply shows this button only when the server returns
        // "1".
        btrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(activity);
                if (islogged()) {

                    integrator.setPrompt("Scan a barcode or QRcode");
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                    readingcode = "qrlocale";
                } else
                    Toast.makeText(activity, "Utente non autenticato!!! Fai il login ", Toast.LENGTH_SHORT).show();

            }
        });


        // Tapping the logo rebuilds the activity, which repeats the automatic login and fetches
        // fresh data; the static voting flag is cleared first so the buttons are rebuilt.
        imglogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bvotazioni = false;
                recreate();
            }
        });

        recuperapassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {


                // Password recovery reuses the login layout with the password field hidden, and
                // asks for the email and the host.
                AlertDialog.Builder builder = new AlertDialog.Builder(v1.getContext());
                builder.setTitle("Inserisci email");
                View viewInflated = LayoutInflater.from(context).inflate(R.layout.log_layout, null);
                builder.setView(viewInflated);
                final EditText em = viewInflated.findViewById(R.id.lemail);
                final TextView etipass = viewInflated.findViewById(R.id.etipass);
                final EditText pa = viewInflated.findViewById(R.id.lpassword);
                pa.setVisibility(View.INVISIBLE);
                etipass.setText("Per fare questa operazione verrà effettuato il logout.Ok per continuare.");
                final Spinner sphostl = viewInflated.findViewById(R.id.spinnerhostl);
                String[] hosts = {"primario", "secondario"};
                ArrayAdapter<String> adapterhost = new ArrayAdapter<String>(v1.getContext(), R.layout.spinner_el, hosts);
                sphostl.setAdapter(adapterhost);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The email is kept in tmpemail because the recovery request is sent only
                        // later, from updateUI, after the server.php reply.
                        tmpemail[0] = em.getText().toString();
                        // The spinner holds "primario" and "secondario"; the choice is persisted
                        // as the server.php host for later sessions.
                        if (sphostl.getSelectedItem().toString().equalsIgnoreCase("primario")) {
                            src_URL_IP_ADDRESS = URL_IP_ADDRESS_0;
                        } else
                            src_URL_IP_ADDRESS = URL_IP_ADDRESS_1;

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("src_URL_IP_ADDRESS", src_URL_IP_ADDRESS);
                        editor.commit();
                        JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("email", tmpemail[0]);
                        } catch (Exception e) {
                        }
                        // The reply goes to the Recuperapassword branch, which stores the API
                        // base, sends the recovery request and logs out.
                        httpapi(src_URL_IP_ADDRESS + "/server.php", jsonBody, "Recuperapassword");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }


    /**
     * Posts obj as JSON text to URL without blocking. A reply string goes to updateUI with result
     * true when it is non-null; an HTTP or network error only shows a toast and never reaches
     * updateUI. Requests started together may answer in any order.
     */
    void httpapi(String URL, JSONObject obj, String operation) {

        String requestBody = obj.toString();
        RequestQueue queue = backend.queue(this);
        Response.Listener<String> myresponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                updateUI(response != null, response, operation);
            }
        };
        Response.ErrorListener myerrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors of the SubscribeTopic and Getvotazioni calls are silent, because the
                // match ignores case; any other tag shows a toast, with the error message when one
                // is present.
                if (!operation.equalsIgnoreCase("subscribetopic") && !operation.equalsIgnoreCase("getvotazioni"))
                    if (error.getMessage() == "" || error.getMessage() == null)
                        Toast.makeText(activity, "Response: Errore  " + operation, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(activity, "Response: Errore (" + operation + ") - " + error.getMessage(), Toast.LENGTH_LONG).show();

            }

        };
        // A Volley StringRequest whose body is replaced with the JSON text, so the server receives
        // the JSON text as the body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, myresponseListener, myerrorListener) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is sent as the UTF-8 bytes of the JSON text.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Starts registration: the stored credentials are cleared first, then the institute's class
     * list is fetched. The GetclassiReg branch opens RegActivity with that list, and its result
     * comes back as request code 1001.
     */
    void registrati() {
        logoff();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("istituto", CODICE_ISTITUTO);
        } catch (Exception e) {
        }
        httpapi(URL_IP_ADDRESS + MainActivity.URL_GETCLASSI, jsonBody, "GetclassiReg");
    }

    /**
     * With no stored email, shows the email, password and host dialog; with a stored email it only
     * fetches the school QR code again.
     */
    void logon() {

        AlertDialog.Builder builder;
        if (cred == null) {
            logoff();
            return;
        } else {
            // cred is rebuilt from the preferences, so a later Login reply fills cognome, nome and
            // classe afresh.
            cred = new Credenziali();
            cred.setEmail(sharedPref.getString("email", ""));
            cred.setPassword(sharedPref.getString("password", ""));
            if (cred.getEmail() == null || cred.getEmail().isEmpty()) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Inserisci email & password");
                View viewInflated = LayoutInflater.from(context).inflate(R.layout.log_layout, null);
                builder.setView(viewInflated);
                final EditText em = viewInflated.findViewById(R.id.lemail);
                final EditText pa = viewInflated.findViewById(R.id.lpassword);
                final Spinner sphostl = viewInflated.findViewById(R.id.spinnerhostl);
                String[] hosts = {"primario", "secondario"};
                ArrayAdapter<String> adapterhost = new ArrayAdapter<String>(this, R.layout.spinner_el, hosts);
                sphostl.setAdapter(adapterhost);
                // OK starts the login chain: server.php on the chosen host returns the API base,
                // the getserveripaddress branch stores it and posts verify_access, and the Login
                // branch persists the credentials and calls loginok.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cred.setEmail(em.getText().toString());
                        cred.setPassword(pa.getText().toString());
                        if (sphostl.getSelectedItem().toString().equalsIgnoreCase("primario")) {
                            src_URL_IP_ADDRESS = URL_IP_ADDRESS_0;
                        } else
                            src_URL_IP_ADDRESS = URL_IP_ADDRESS_1;

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("src_URL_IP_ADDRESS", src_URL_IP_ADDRESS);
                        editor.commit();
                        JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("email", cred.getEmail());
                            jsonBody.put("password", cred.getPassword());

                        } catch (Exception e) {
                        }
                        // The typed credentials are sent with this lookup as well.
                        httpapi(src_URL_IP_ADDRESS + "/server.php", jsonBody, "getserveripaddress");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // Returns so the QR request below is not sent before the user has logged in.
                return;
            }
            String URL = URL_IP_ADDRESS + URL_GETQRCODE;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("istituto", CODICE_ISTITUTO);
                jsonBody.put("email", cred.getEmail());
                jsonBody.put("password", cred.getPassword());

            } catch (Exception e) {
            }
            httpapi(URL, jsonBody, "Getqrcode");
        }

    }

    /**
     * Clears the stored identity keys, which makes islogged false, and then resets the screen.
     * Server addresses, the institute code and the site credentials stay stored.
     */
    void logoff() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", "");
        editor.putString("password", "");
        editor.putString("cognome", "");
        editor.putString("nome", "");
        editor.putString("classe", "");
        editor.commit();
        logoffok();
    }

    void updateUI(int result) {

    }

    void updateUI(int result, FirebaseUser user) {

    }

    /**
     * Handles every httpapi reply: it picks the branch by operation tag, parses the JSON reply,
     * and either updates views and fields or starts the next request. Tags with no branch, such as
     * "trackuser", "SubscribeTopic" and "--", are ignored. A JSONException inside a branch is only
     * printed, so the rest of that branch is skipped.
     */
    private void updateUI(boolean result, String mresponse, String operation) {
        JSONObject obj = null;
        String LASTDATE = "";
        if (operation == "Login") {
            if (result) {
                try {
                    // The Login reply must carry cognome, nome, classe and aggiorna; a missing
                    // field throws here, so nothing is persisted and the user stays logged out.
                    JSONObject res = new JSONObject(mresponse);
                    cred.setCognome(res.getString("cognome"));
                    cred.setNome(res.getString("nome"));
                    // A non-empty "aggiorna" holds a new class: the device leaves the old class
                    // topic, joins the new one and keeps the new class.
                    if (!res.getString("aggiorna").isEmpty()) {
                        unsubscribetopic(res.getString("classe"));
                        subscribetopic(res.getString("aggiorna"));
                        cred.setClasse(res.getString("aggiorna"));
                    } else
                        cred.setClasse(res.getString("classe"));
                    // Credentials are persisted only at this point, after a parsed reply, and
                    // islogged checks exactly this email.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("email", cred.getEmail());
                    editor.putString("password", cred.getPassword());
                    editor.commit();
                    // Three topics are joined: the user's email, the class and the all-users
                    // topic; each confirmed subscription is reported to the server.
                    subscribetopic(cred.getEmail());
                    subscribetopic(cred.getClasse());
                    subscribetopic("TUTTI_GLI_UTENTI");
                    loginok();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            if (operation == "Getqrcode") {
                if (result) {
                    try {
                        obj = new JSONObject(mresponse);
                        // Replaces the expected school QR content that the autocertifica button
                        // checks.
                        CODICEOK = obj.getString("qrcode");
                        Log.d(TAG, "OTTENGO CODICE" + CODICEOK);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (operation == "Gettrack") {
                    if (result) {
                        try {
                            obj = new JSONObject(mresponse);
                            // Only the string "1", ignoring case, shows the tracking button; any
                            // other value hides it.
                            if (obj.getString("track").equalsIgnoreCase("1"))
                                btrack.setVisibility(View.VISIBLE);
                            else
                                btrack.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (operation == "Getdiciture") {
                        if (result) {
                            try {
                                obj = new JSONObject(mresponse);
                                // Captions for the six checkboxes, sent to AutocertifActivity as
                                // c1 to c6.
                                c1 = obj.getString("check1");
                                c2 = obj.getString("check2");
                                c3 = obj.getString("check3");
                                c4 = obj.getString("check4");
                                c5 = obj.getString("check5");
                                c6 = obj.getString("check6");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        if (operation == "Autocertificazione") {
                            if (result) {
                                Toast.makeText(activity, "Autocertificazione aggiunta con successo", Toast.LENGTH_SHORT).show();


                                try {
                                    // The reply carries the date of the last stored
                                    // self-certification in "data".
                                    obj = new JSONObject(mresponse);
                                    LASTDATE = obj.getString("data");
                                    Log.d(TAG, "OTTENGO lastdate " + LASTDATE);
                                    lastdate.setText(LASTDATE);
                                    Date date = Calendar.getInstance().getTime();
                                    // Today is formatted as a two-digit day, a two-digit month and
                                    // a four-digit year joined by dashes, and compared with "data"
                                    // ignoring case; a date in any other format never matches, so
                                    // the label turns red.
                                    DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                    String strDate = dateFormat.format(date);
                                    // Red "non presente" when the last date is not today, green
                                    // "già acquisita" when it is; the autocertifica button checks
                                    // for the "già" text.
                                    if (!LASTDATE.equalsIgnoreCase(strDate)) {
                                        semaforo.setBackgroundColor(Color.RED);
                                        semaforo.setText("Autocertificazione odierna \n non presente");
                                    } else
                                    {
                                        semaforo.setBackgroundColor(Color.parseColor("#FF228b22"));
                                        semaforo.setText("Autocertificazione odierna \n già acquisita ");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(activity, "Autocertificazione già presente", Toast.LENGTH_SHORT).show();

                            }
                        } else if (operation == "Getlastdate")
                            if (result) {
                                try {
                                    // Same date check as the Autocertificazione branch, run after
                                    // login to set the status label.
                                    obj = new JSONObject(mresponse);
                                    LASTDATE = obj.getString("data");
                                    Log.d(TAG, "OTTENGO lastdate " + LASTDATE);
                                    lastdate.setText(LASTDATE);
                                    Date date = Calendar.getInstance().getTime();
                                    DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                    String strDate = dateFormat.format(date);
                                    if (!LASTDATE.equalsIgnoreCase(strDate)) {
                                        semaforo.setBackgroundColor(Color.RED);
                                        semaforo.setText("Autocertificazione odierna \n non presente");
                                    } else
                                    {
                                        semaforo.setBackgroundColor(Color.parseColor("#FF228b22"));
                                        semaforo.setText("Autocertificazione odierna \n già acquisita ");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {

                            }
                        else if (operation == "Registrazione") {
                            if (result) {
                                // After a successful registration the user joins the same three
                                // topics that a login joins.
                                subscribetopic(cred.getEmail());
                                subscribetopic(cred.getClasse());
                                subscribetopic("TUTTI_GLI_UTENTI");
                                Toast.makeText(activity, "Registrazione avvenuta con successo", Toast.LENGTH_SHORT).show();
                            } else {

                                Toast.makeText(activity, "Errore Registrazione", Toast.LENGTH_SHORT).show();

                            }
                        } else if (operation == "GetclassiReg") {
                            if (result) {
                                try {
                                    // The reply is a JSON array of class names, copied into a
                                    // String array for RegActivity's class choice.
                                    JSONArray arrclasse = new JSONArray(mresponse);
                                    String[] mClassi = new String[arrclasse.length()];
                                    for (int j = 0; j < arrclasse.length(); j++)
                                        mClassi[j] = arrclasse.get(j).toString();
                                    Intent i = new Intent(this, RegActivity.class);
                                    i.putExtra("classi", mClassi);
                                    startActivityForResult(i, 1001);

                                } catch (JSONException e) {
                                    Toast.makeText(activity, "Errore Registrazione", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, "Errore Registrazione", Toast.LENGTH_SHORT).show();

                            }
                        } else if (operation == "Getvotazioni") {
                            if (result) {
                                try {
                                    // Buttons are built only when none exist yet. loginok runs
                                    // again on each onRestart while logged in, so without this
                                    // check every return would add another set. An empty reply
                                    // leaves a zero-length array, so the next reply is checked
                                    // again.
                                    JSONArray arrvoz = new JSONArray(mresponse);
                                    boolean attivo = votazioni != null && votazioni.length != 0;
                                    // Either way the static flag ends up true after the first
                                    // reply.
                                    bvotazioni = attivo;
                                    if (!attivo) {
                                        bvotazioni = true;
                                        votazioni = new Button[arrvoz.length()];
                                        // The heading is added only when at least one vote is
                                        // open; with two entries, for example, mainl gets the
                                        // heading and two buttons.
                                        if (arrvoz.length() != 0) {
                                            TextView lvo = new TextView(this);
                                            lvo.setText("VOTAZIONI IN CORSO....");
                                            mainl.addView(lvo);
                                        }

                                        for (int j = 0; j < arrvoz.length(); j++) {
                                            votazioni[j] = new Button(this);
                                            // Each button's tag is the vote id, which onClick
                                            // reads back to fetch that vote.
                                            votazioni[j].setTag(arrvoz.getJSONObject(j).getInt("id"));
                                            votazioni[j].setText(arrvoz.getJSONObject(j).getString("descrizione"));
                                            votazioni[j].setOnClickListener(this);
                                            mainl.addView(votazioni[j]);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (operation == "Getvotazione") {
                            if (result) {
                                try {
                                    // Each array row is one choice; its text, list and id go into
                                    // three parallel lists at the same index.
                                    JSONArray arrvoci = new JSONArray(mresponse);
                                    Intent i = new Intent(this, SchedaElettorale.class);
                                    ArrayList<String> voci = new ArrayList<>();
                                    ArrayList<String> lista = new ArrayList<>();
                                    ArrayList<Integer> idvoci = new ArrayList<>();
                                    String votazione = "";
                                    String usacodice = "0";
                                    String idtipovoto = "";
                                    String idvotazione = "";
                                    for (int j = 0; j < arrvoci.length(); j++) {
                                        voci.add(j, arrvoci.getJSONObject(j).getString("voci"));
                                        lista.add(j, arrvoci.getJSONObject(j).getString("lista"));
                                        idvoci.add(j, arrvoci.getJSONObject(j).getInt("id"));
                                        // The vote-wide fields (name, code flag, vote type and
                                        // vote id) are read once, from the first row.
                                        if (votazione == "") {/*devono essere le stesse per tutte le schede della votazione*/
                                            votazione = arrvoci.getJSONObject(j).getString("votazione");
                                            usacodice = arrvoci.getJSONObject(j).getString("usacodice");
                                            idtipovoto = arrvoci.getJSONObject(j).getString("idtipovoto");
                                            idvotazione = arrvoci.getJSONObject(j).getString("idvotazione");
                                        }
                                    }
                                    i.putExtra("email", cred.getEmail());
                                    i.putStringArrayListExtra("voci", voci);
                                    i.putIntegerArrayListExtra("idvoci", idvoci);
                                    i.putStringArrayListExtra("lista", lista);
                                    i.putExtra("votazione", votazione);
                                    i.putExtra("usacodice", usacodice);
                                    i.putExtra("idtipovoto", idtipovoto);
                                    i.putExtra("idvotazione", idvotazione);

                                    // SchedaElettorale comes back as request code 1003, which
                                    // rebuilds this activity.
                                    startActivityForResult(i, 1003);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (operation == "getserveripaddress")
                            if (result) {
                                try {
                                    // The "url" field becomes the API base for all later calls and
                                    // is persisted; then the login is posted to it, so the Login
                                    // branch runs next.
                                    obj = new JSONObject(mresponse);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    URL_IP_ADDRESS = obj.getString("url");
                                    editor.putString("URL_IP_ADDRESS", URL_IP_ADDRESS);
                                    editor.commit();
                                    JSONObject jsonBody = new JSONObject();
                                    try {
                                        jsonBody.put("email", cred.getEmail());
                                        jsonBody.put("password", cred.getPassword());

                                    } catch (Exception e) {
                                    }
                                    httpapi(URL_IP_ADDRESS + URL_LOGIN, jsonBody, "Login"); //only login
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {

                            }
                        else {
                            if (operation == "Recuperapassword") {
                                if (result) {
                                    try {
                                        // The base address is stored as in getserveripaddress. The
                                        // recovery request then goes out with the email from
                                        // tmpemail under a tag that has no branch, and the user is
                                        // logged out and the activity rebuilt without waiting for
                                        // that reply.
                                        obj = new JSONObject(mresponse);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        URL_IP_ADDRESS = obj.getString("url");
                                        editor.putString("URL_IP_ADDRESS", URL_IP_ADDRESS);
                                        editor.commit();
                                        JSONObject jsonBody = new JSONObject();
                                        try {
                                            jsonBody.put("email", tmpemail[0]);
                                        } catch (Exception e) {
                                        }


                                        httpapi(URL_IP_ADDRESS + URL_RECUPEROPASSWORD, jsonBody, "--");
                                        logoff();
                                        this.recreate();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }


    }

    /**
     * Static voting flag: set true by the Getvotazioni branch, cleared by logoffok, onDestroy, the
     * logout item, the logo tap and the return from voting. Being static, it outlives a single
     * instance.
     */
    static boolean bvotazioni = false;

    /**
     * Only the voting buttons use this listener. The tag holds the vote id as an Integer, parsed
     * back from its string form, and the vote's details are requested for the Getvotazioni
     * branch's sibling Getvotazione.
     */
    @Override
    public void onClick(View v) {
        int id = Integer.valueOf(v.getTag().toString());
        //votazioni
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("istituto", CODICE_ISTITUTO);
            jsonBody.put("email", cred.getEmail());
            jsonBody.put("password", cred.getPassword());
            jsonBody.put("idvotazione", id);
        } catch (Exception e) {
        }
        httpapi(URL_IP_ADDRESS + URL_GETVOTAZIONE, jsonBody, "Getvotazione");
    }

    /**
     * Leaves a messaging topic and reports the removal to the server once FCM confirms it; a
     * failed unsubscribe only shows a toast and the server is not told.
     */
    private void unsubscribetopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            JSONObject jsonBody = new JSONObject();
                            try {
                                jsonBody.put("istituto", CODICE_ISTITUTO);
                                jsonBody.put("email", cred.getEmail());
                                jsonBody.put("topic", topic);
                            } catch (Exception e) {
                            }
                            httpapi(URL_IP_ADDRESS + URL_UNSUBSCRIBETOPIC, jsonBody, "UnSubscribeTopic");
                        } else
                            Toast.makeText(MainActivity.this, "Unsunscribe topic FAILED: " + topic, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Switches the screen to the logged-in state and fires five data requests at once; their
     * replies arrive in any order, and each one updates its own part of the screen through
     * updateUI.
     */
    void loginok() {
        login.setEnabled(false);
        login.setVisibility(View.INVISIBLE);
        semaforo.setVisibility(View.VISIBLE);
        String currenthost;
        // The host label compares the server.php host with the primary address, ignoring case; any
        // other host is shown as secondary.
        if (src_URL_IP_ADDRESS.equalsIgnoreCase(URL_IP_ADDRESS_0))
            currenthost = "(Primario)";
        else
            currenthost = "(Secondario)";

        // Uses cognome, nome and classe as filled in by the Login reply.
        current.setText("Logged in as: " + cred.getCognome().toUpperCase() + " - " + cred.getNome().toUpperCase() + "\r\n "
                + cred.getClasse().toUpperCase() + "\r\n " + cred.getEmail().toLowerCase() + "\r\n " + currenthost);
        String url = URL_IP_ADDRESS + URL_GETQRCODE;
        JSONObject jsonBody = new JSONObject();
        // One body serves all five requests below.
        try {
            jsonBody.put("istituto", CODICE_ISTITUTO);
            jsonBody.put("email", cred.getEmail());
            jsonBody.put("password", cred.getPassword());
        } catch (Exception e) {
        }
        if (cred.getClasse().contains("DOCENTI"))
            bsupp.setVisibility(View.VISIBLE);
        else
            bsupp.setVisibility(View.INVISIBLE);
        bcirc.setVisibility(View.VISIBLE);
        httpapi(url, jsonBody, "Getqrcode");
        httpapi(URL_IP_ADDRESS + URL_GETLASTDATE, jsonBody, "Getlastdate");
        httpapi(URL_IP_ADDRESS + URL_GETTRACK, jsonBody, "Gettrack");
        httpapi(URL_IP_ADDRESS + URL_GETDICITURE, jsonBody, "Getdiciture");
        httpapi(URL_IP_ADDRESS + URL_GETVOTAZIONI, jsonBody, "Getvotazioni");
        // A "goto" extra equal to "notifiche" in the launching intent opens the notifications
        // screen once; prov is cleared so a later loginok from onRestart does not open it again.
        if (prov != null && prov.getStringExtra("goto") != null) {
            if (prov.getStringExtra("goto").equalsIgnoreCase("notifiche")) {
                prov = null;
                Intent i = new Intent(getApplicationContext(), notifyActivity.class);
                i.putExtra("email", cred.getEmail());
                startActivity(i);
            }
        }
    }

    /**
     * Resets the views and captions to the logged-out state without touching the stored
     * preferences; logoff clears those before calling this.
     */
    void logoffok() {
        login.setVisibility(View.VISIBLE);
        bsupp.setVisibility(View.INVISIBLE);
        bcirc.setVisibility(View.INVISIBLE);
        login.setEnabled(true);
        semaforo.setVisibility(View.INVISIBLE);
        btrack.setVisibility(View.INVISIBLE);
        lastdate.setText("");
        current.setText("NOT LOGGED");
        c1 = "";
        c2 = "";
        c3 = "";
        c4 = "";
        c5 = "";
        c6 = "";
        bvotazioni = false;

    }

    /**
     * The login state is just whether a non-empty email is stored in the preferences.
     */
    boolean islogged() {
        String email = sharedPref.getString("email", "");
        return !email.isEmpty();
    }

    /**
     * Joins a messaging topic and reports it to the server once FCM confirms; httpapi keeps errors
     * from that report silent.
     */
    void subscribetopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            JSONObject jsonBody = new JSONObject();
                            try {
                                jsonBody.put("istituto", CODICE_ISTITUTO);
                                jsonBody.put("email", cred.getEmail());
                                jsonBody.put("topic", topic);
                            } catch (Exception e) {
                            }
                            httpapi(URL_IP_ADDRESS + URL_SUBSCRIBETOPIC, jsonBody, "SubscribeTopic");
                        } else
                            Toast.makeText(MainActivity.this, "FAILED: " + topic, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Builds a notification payload addressed to "/topics/" plus the topic name, with the title
     * and body, and posts it as JSON to the URL endpoint through mRequestQue; the reply and any
     * error are ignored.
     */
    private void sendMessageToTopic(String topicName, String titolo, String messaggio) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("to", "/topics/" + topicName);
            JSONObject notificationObj = new JSONObject();
            notificationObj.put("title", titolo);
            notificationObj.put("body", messaggio);
            mainObj.put("notification", notificationObj);


            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, mainObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> header = new HashMap<>();
                    header.put("content-type", "application/json");
                    header.put("authorization", "key=YOUR_FCM_SERVER_KEY");
                    return header;
                }
            };
            mRequestQue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Coming back to the activity refreshes everything through loginok while an email is stored,
     * or shows the logged-out screen otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (islogged())
            loginok();
        else
            logoffok();
    }

    @Override
    protected void onDestroy() {
        // Clears the static voting flag, because static fields survive the destruction of this
        // instance.
        bvotazioni = false;
        super.onDestroy();
    }
    /**
     * Launching intent, read by loginok and cleared after the notifications redirect.
     */
    Intent prov;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 4 are matched in onOptionsItemSelected. The order argument sorts from
        // lowest to highest, so the menu shows Notifiche (0), Registrati (1), Logout (2) and
        // Settings (3).
        menu.add(0, 1, 3, "Settings");
        menu.add(0, 2, 2, "Logout");
        menu.add(0, 3, 1, "Registrati");
        menu.add(0, 4, 0, "Notifiche");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        AlertDialog.Builder builder;
        LayoutInflater inf;
        switch (item.getItemId()) {
            // Notifications open only while logged in, but the item is consumed either way.
            case 4:
                if(islogged()) {
                    Intent i = new Intent(getApplicationContext(), notifyActivity.class);
                    i.putExtra("email",cred.getEmail());
                    startActivity(i);
                }
                return true;
            case 1:
                // The Settings dialog is filled in with the current hosts, institute code and site
                // credentials.
                builder = new AlertDialog.Builder(activity);
                builder.setTitle("Settings");
                inf = LayoutInflater.from(context);
                View viewInflated = inf.inflate(R.layout.settings_layout, null);
                builder.setView(viewInflated);
                final EditText host = viewInflated.findViewById(R.id.host);
                final EditText host1 = viewInflated.findViewById(R.id.host1);
                final EditText istituto = viewInflated.findViewById(R.id.istituto);
                final EditText ussite = viewInflated.findViewById(R.id.usernamesito);
                final EditText pasite = viewInflated.findViewById(R.id.passwordsito);
                host.setText(URL_IP_ADDRESS_0);
                host1.setText(URL_IP_ADDRESS_1);
                ussite.setText(sharedPref.getString("USERNAME_SITO", ""));
                pasite.setText(sharedPref.getString("PASSWORD_SITO", ""));
                istituto.setText(CODICE_ISTITUTO);
                builder.setPositiveButton("Salva", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hosts and institute code change only when their field is non-empty, so
                        // blanking a field keeps the old value; the active API base URL_IP_ADDRESS
                        // is left unchanged.
                        if (!host.getText().toString().isEmpty()) {
                            URL_IP_ADDRESS_0 = host.getText().toString();
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("URL_IP_ADDRESS_0", URL_IP_ADDRESS_0);
                            editor.commit();
                        }
                        if (!host1.getText().toString().isEmpty()) {
                            URL_IP_ADDRESS_1 = host1.getText().toString();
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("URL_IP_ADDRESS_1", URL_IP_ADDRESS_1);
                            editor.commit();
                        }
                        if (!istituto.getText().toString().isEmpty()) {
                            CODICE_ISTITUTO = istituto.getText().toString();
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("CODICE_ISTITUTO", CODICE_ISTITUTO);
                            editor.commit();
                        }
                        // Site username and password are always saved, even when blank; a blank
                        // username sends the circulars button to the parents' area.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("USERNAME_SITO", ussite.getText().toString());
                        editor.putString("PASSWORD_SITO", pasite.getText().toString());
                        editor.commit();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return true;
            // Logout clears the stored identity and rebuilds the activity in the logged-out state.
            case 2: //MM logoff
                logoff();
                bvotazioni = false;
                this.recreate();
                return true;
            // Registration starts by logging out, inside registrati.
            case 3: //MM reg
                registrati();
                return true;

        }
        // Any other id is reported as not handled.
        return false;
    }


}
