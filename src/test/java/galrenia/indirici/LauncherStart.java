package galrenia.indirici;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import server.DownloadServer;

/**
 * The start: plays Android's host for the launcher in Robolectric, against the download-server stand-in
 * serving FOLDER. Everything the app does comes from its own code.
 * mvn -q test -Dtest=LauncherStart -Daoc.dir=FOLDER [-Daoc.port=8080] [-Daoc.rate=KB/s] [-Daoc.offline=true]
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    static final int ERROR_RED = 0xFFF44336;

    @Test
    public void start() throws Exception {
        DownloadServer server = new DownloadServer(new File(System.getProperty("aoc.dir")), Integer.getInteger("aoc.port", 8080),
                Long.getLong("aoc.rate", 0) * 1024);
        System.setProperty("aoc.baseUrl", "http://localhost:" + server.port() + "/");
        if (Boolean.getBoolean("aoc.offline")) setOffline();
        try {
            Activity launcher = launch();
            host(launcher, Integer.MAX_VALUE);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next == null) return;
            Activity game = launch(next);
            System.out.println("Started: " + game.getClass().getName());
            System.out.println("Data folder:");
            printFiles(new File(launcher.getApplicationInfo().dataDir), "  ");
            Activity again = launch();
            Intent second = shadowOf(again).getNextStartedActivity();
            System.out.println("Second launch: " + (second == null ? "stayed in the launcher" : "went to " + second.getComponent().getClassName()));
        } finally {
            server.stop();
        }
    }

    static void setOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Starts the app as the home screen does: the manifest's launcher activity. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager loads no app icon itself: hand it the manifest's, as Android's would load it
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Idles the main looper while the launcher works, printing each new status, speed and percentage text,
     * and runs the service that it starts until it stops it. Returns that service once the launcher
     * has finished or shows an error.
     */
    static ServiceController<? extends Service> host(Activity launcher, int seconds) throws Exception {
        ShadowApplication app = shadowOf(launcher.getApplication());
        ServiceController<? extends Service> service = null;
        boolean running = false;
        boolean bannerShown = false;
        String[] shown = new String[4];
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = app.getNextStartedService();
            if (started != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, started).create().startCommand(0, 1);
                running = true;
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                System.out.println("[" + type.getSimpleName() + " in the foreground: "
                        + (notification == null ? "no notification" : notification.extras.getCharSequence(Notification.EXTRA_TEXT)) + "]");
            }
            if (running && app.getNextStoppedService() != null) {
                service.destroy();
                running = false;
                System.out.println("[service stopped]");
            }
            List<View> views = new ArrayList<>();
            collect(launcher.findViewById(android.R.id.content), views);
            List<TextView> texts = new ArrayList<>();
            ImageView banner = null;
            for (View view : views) {
                if (view instanceof TextView) texts.add((TextView) view);
                else if (banner == null && view instanceof ImageView) banner = (ImageView) view;
            }
            if (!bannerShown && banner != null && banner.getDrawable() != null) {
                bannerShown = true;
                System.out.println("[banner shown]");
            }
            // the first text is the title; status, speed and percentage follow it
            for (int i = 1; i < texts.size() && i < shown.length; i++) {
                String text = texts.get(i).getVisibility() == View.VISIBLE ? texts.get(i).getText().toString() : "";
                if (!text.isEmpty() && !text.equals(shown[i])) System.out.println(text);
                shown[i] = text;
            }
            boolean failed = texts.size() > 1 && texts.get(1).getCurrentTextColor() == ERROR_RED;
            if (failed || launcher.isFinishing() && !running) return service;
            if (System.currentTimeMillis() > end) throw new AssertionError("the launcher is still at: " + shown[1]);
            Thread.sleep(20);
        }
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    private static void printFiles(File dir, String indent) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
            if (file.isDirectory()) printFiles(file, indent + "  ");
        }
    }
}
