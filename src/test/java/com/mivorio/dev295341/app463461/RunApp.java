package com.mivorio.dev295341.app463461;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.IOException;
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
 * PackageManager, launches it, runs the services it binds and starts and its background work, and
 * prints what the screen shows. The stand-in station the app's settings name is started on this
 * machine unless it runs already. Run it with
 * mvn -q -o test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String packageName = app.getPackageName();
        StandInStation station = null;
        try {
            // An IOException is taken to mean the station is already running. The test keeps going
            // and does not stop it at the end.
            station = AppHost.startStation(0);
        } catch (IOException portTaken) {
            // the station runs already
        }
        // Robolectric's MediaPlayer plays nothing; it is given a length for each track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost().bindServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        // resolveActivity returns null when no activity matches MAIN/LAUNCHER in this package. The
        // next line would then throw a NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Naming the class makes the intent explicit, like the one the launcher hands the
        // activity.
        launch.setClassName(packageName, info.activityInfo.name);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist before they are printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs after the launch, so the services and background work the activity started have
        // something to run.
        host.run();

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

    /** The text of a page the app ships as an asset, as the WebView would show it. */
    private static String pageText(View view, String url) {
        String assets = "file:///android_asset/";
        // Only pages under the asset prefix are read. A null or remote URL adds nothing to the
        // line.
        if (url == null || !url.startsWith(assets)) {
            return "";
        }
        try (Scanner page = new Scanner(view.getContext().getAssets().open(url.substring(assets.length())), "UTF-8")) {
            // "\\A" makes the whole stream one token. An empty asset has no token, and next()
            // throws NoSuchElementException.
            String html = page.useDelimiter("\\A").next();
            // (?s) lets the dot match across newlines. The greedy match drops everything from the
            // first <head> to the last </head>.
            html = html.replaceAll("(?s)<head>.*</head>", "");
            // Tags become spaces and whitespace collapses, e.g. "<p>Hi</p>\n<b>there</b>" yields :
            // "Hi there".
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
        // A WebView is a ViewGroup, but its page was already printed as text, so its children are
        // not walked.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
