package com.mivorio.dev295341.app463461;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import station.StandInStation;

/**
 * Starts the app the way Android does: resolves the manifest's MAIN/LAUNCHER activity through the
 * PackageManager, launches it, runs the services it binds and starts, and prints what the screen
 * shows. The stand-in station the app's settings name is started on this machine unless it runs
 * already. Run it with
 * mvn -q -o test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        String packageName = app.getPackageName();
        StandInStation station = startStation();
        // Robolectric's MediaPlayer plays nothing; it is given a length for each track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bind(packageName + ".audio.action.START", AudioService.class);
        bind(packageName + ".AudioCache.action.START", AudioCacheService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(packageName, info.activityInfo.name);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        runServices();

        System.out.println("Launcher: " + info.activityInfo.name);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Up arrow: " + ((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0));
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("Menu:");
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
        if (station != null) {
            station.stop();
        }
    }

    private static StandInStation startStation() {
        try {
            StandInStation station = new StandInStation(StandInStation.DEFAULT_PORT, new File("stubs/station/files"));
            station.start();
            return station;
        } catch (IOException portTaken) {
            // the station runs already
            return null;
        }
    }

    private void bind(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Hands each service the app starts its intent, as Android does, until nothing is left to do. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            }
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of a page the app ships as an asset, as the WebView would show it. */
    private static String pageText(View view, String url) {
        String assets = "file:///android_asset/";
        if (url == null || !url.startsWith(assets)) {
            return "";
        }
        try (Scanner page = new Scanner(view.getContext().getAssets().open(url.substring(assets.length())), "UTF-8")) {
            String html = page.useDelimiter("\\A").next();
            html = html.replaceAll("(?s)<head>.*</head>", "");
            return ": \"" + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() + "\"";
        } catch (IOException e) {
            return " (missing: " + e + ")";
        }
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view.getVisibility() == View.GONE) {
            line += " (hidden)";
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            line += " showing " + url + pageText(view, url);
        } else if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
