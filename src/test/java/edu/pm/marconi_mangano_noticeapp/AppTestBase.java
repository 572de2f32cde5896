package edu.pm.marconi_mangano_noticeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import host.AppHost;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app in its host against the school server's replacement, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    AppHost host;
    ActivityController<MainActivity> app;

    @Before
    public void startHost() throws IOException {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    MainActivity start() {
        app = host.launch();
        return main();
    }

    MainActivity main() {
        return app.get();
    }

    String text(int id) {
        return ((TextView) main().findViewById(id)).getText().toString();
    }

    void click(View v) {
        v.performClick();
        AppHost.settle();
    }

    void click(int id) {
        click(main().findViewById(id));
    }

    static void type(Object where, int id, String text) {
        EditText e = where instanceof Activity ? ((Activity) where).findViewById(id) : ((AlertDialog) where).findViewById(id);
        e.setText(text);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app and logs in through the login dialog on the primary host. */
    MainActivity login(String email, String password) {
        start();
        click(R.id.login);
        AlertDialog d = dialog();
        type(d, R.id.lemail, email);
        type(d, R.id.lpassword, password);
        ok(d);
        return main();
    }

    /** Picks an item of the options menu that the app makes. */
    void menu(int id) {
        Menu m = new PopupMenu(main(), main().findViewById(R.id.mainl)).getMenu();
        main().onCreateOptionsMenu(m);
        main().onOptionsItemSelected(m.findItem(id));
        AppHost.settle();
    }

    /** What the app started last for a result. */
    Intent latest() {
        return shadowOf(main()).getNextStartedActivityForResult().intent;
    }

    /** The activity that the app started for a result, created as Android creates it. */
    <T extends Activity> T opened(Class<T> type) {
        T activity = Robolectric.buildActivity(type, latest()).setup().get();
        AppHost.settle();
        return activity;
    }

    /** Hands a finished activity's result back to MainActivity, as Android does. */
    void back(Activity finished) {
        ShadowActivity s = shadowOf(finished);
        shadowOf(main()).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
        AppHost.settle();
    }

    /** Delivers what the scanner that the app started has read. */
    void scan(String code) {
        shadowOf(main()).receiveResult(latest(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        AppHost.settle();
    }
}
