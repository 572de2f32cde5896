/*
 * The app's host here, where Robolectric stands for Android: it starts the school server's
 * replacement (stubs/server) on 127.0.0.1, points the app's primary and secondary hosts at it
 * through the app's own settings, launches MainActivity as the launcher does and runs the main
 * looper until the app's requests have been answered and handed back to it.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import edu.pm.marconi_mangano_noticeapp.MainActivity;

import java.io.IOException;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    public final SchoolServer server;
    public final String base;

    public AppHost() throws IOException {
        server = new SchoolServer(Paths.get("stubs/server/scuola.json"));
        base = server.start();
        settings().edit().putString("URL_IP_ADDRESS_0", base).putString("URL_IP_ADDRESS_1", base).commit();
    }

    /** MainActivity's own preferences (Activity.getPreferences). */
    public static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity as the launcher does: create, start, resume. */
    public ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until no Volley request is under way and nothing is left to run. */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; quiet < 4; ) {
            looper.idle();
            quiet = looper.isIdle() && volleyIdle() ? quiet + 1 : 0;
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the app did not settle");
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean volleyIdle() {
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            Thread t = threads[i];
            if ((t instanceof NetworkDispatcher || t instanceof CacheDispatcher) && t.getState() != Thread.State.WAITING)
                return false;
        }
        return true;
    }

    public void stop() {
        server.stop();
    }
}
