package com.mivorio.dev295341.app463461;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import station.StandInStation;

/**
 * What the tests run the app on: the stand-in station, the player and the cache service the screens bind,
 * the screen a test opens, and run(), which does what Android does between two user actions: it delivers
 * what is posted, runs the app's AsyncTask work and hands each service the app started its intent, until
 * nothing is left to do.
 */
final class AppHost {
    /**
     * Actions, extras and class names of the app all begin with this prefix.
     */
    private static final String P = "com.mivorio.dev295341.app463461.";

    final Application app = RuntimeEnvironment.getApplication();
    /** The app's AsyncTask work, waiting for run(). */
    final List<Runnable> backgroundWork = new ArrayList<>();
    /** Intents for a service this host does not run: AudioService or AudioCacheService when it holds none. */
    final List<Intent> otherStarts = new ArrayList<>();
    /** When set, the only services the app may start: any other fails the test. */
    List<Class<?>> expected;
    ServiceController<AudioService> playerService;
    AudioService player;
    AudioCacheService cache;
    private ActivityController<? extends Activity> screen;
    private int startId;

    AppHost() {
        // Each AsyncTask the app executes is queued here instead of running. It later runs on the
        // test's thread when run() reaches it.
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
    }

    /** Builds the cache service and the player (which binds the cache), and has bindService hand them to the screens. */
    AppHost bindServices() {
        // The cache service is registered first, because the player binds it when created.
        cache = bind("AudioCache.action.START", AudioCacheService.class).get();
        playerService = bind("audio.action.START", AudioService.class);
        player = playerService.get();
        return this;
    }

    /** Builds the service, and has bindService hand it out for the intent with this action (the screens' one). */
    static <T extends Service> ServiceController<T> bind(String action, Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(P + action, null, app, type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        // bindService hands out this binder only for an intent equal to this one, so the action
        // and component must match what the screens send.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
        return service;
    }

    /** Runs all that is due until nothing is left. Each round runs the AsyncTask work queued, then hands on the intents started. */
    void run() {
        boolean busy = true;
        while (busy) {
            // Posted messages run first, and they can queue more AsyncTask work or start services.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop ends only after a round with no background work and no started service.
            // Work that keeps queueing more never lets it end.
            busy = !backgroundWork.isEmpty();
            // The loop goes over a copy, since work can queue more. New entries wait for the next
            // round.
            for (Runnable work : new ArrayList<>(backgroundWork)) {
                // Each entry is removed before it runs, so one that throws is not run again.
                backgroundWork.remove(work);
                work.run();
            }
            Intent intent;
            // Intents are handed on in the order the app started them.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                start(intent);
            }
        }
    }

    /** Hands the intent to the service it names: the player or the cache service held here, else a new IntentService. */
    void start(Intent intent) {
        Class<?> type = ReflectionHelpers.loadClass(AppHost.class.getClassLoader(),
                intent.getComponent().getClassName());
        // The class is checked before dispatch, so an unexpected start fails the test without
        // running.
        if (expected != null && !expected.contains(type)) {
            fail("unexpected service " + type.getName());
        }
        if (type == AudioService.class && player != null) {
            // One counter serves both services, so each delivery gets a new start id.
            player.onStartCommand(intent, 0, ++startId);
        } else if (type == AudioCacheService.class && cache != null) {
            cache.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // A fresh IntentService is built for each intent. onHandleIntent, which is protected,
            // is called directly on the test thread, and its worker thread is never used.
            IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                    .create().get();
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        } else {
            // These are only recorded and never run; tests check them there.
            otherStarts.add(intent);
        }
    }

    /** Opens the screen with the intent its navigation entry sends, and lets it load. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume before the queued work runs.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        run();
        return controller;
    }

    /** The rows of the open screen's list. */
    ViewGroup rows() {
        // The recycler's first child holds the rows.
        return (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Clicks the view of the open screen, and runs what that starts. */
    void click(int id) {
        screen.get().findViewById(id).performClick();
        run();
    }

    Menu menu() {
        return shadowOf(screen.get()).getOptionsMenu();
    }

    /** Picks the item of the open screen's options menu, and runs what that starts. */
    void menu(int id) {
        menu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the row and picks the entry of its context menu with this title; what that starts is not run yet. */
    void choose(int row, int titleRes) {
        rows().getChildAt(row).performLongClick();
        // The context menu is taken to be the latest dialog shown, as an AlertDialog list.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are compared by their string form against the title text in the current
            // locale.
            if (title.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                entries.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no entry " + title + " for row " + row);
    }

    /** Starts the stand-in station on the port the app's settings name, waiting while another run holds it. */
    static StandInStation startStation() throws IOException, InterruptedException {
        return startStation(300);
    }

    /** As startStation(), giving up after this many waits of 0.2 s. */
    static StandInStation startStation(int waits) throws IOException, InterruptedException {
        // With waits at 300 this tries 301 times, waiting up to 60 s in all (300 × 0.2 s).
        for (int i = 0; ; i++) {
            try {
                StandInStation station = new StandInStation(StandInStation.DEFAULT_PORT, new File("stubs/station/files"));
                station.start();
                return station;
            } catch (BindException taken) {
                // The last BindException is rethrown once the waits are used up.
                if (i == waits) {
                    throw taken;
                }
                Thread.sleep(200);
            }
        }
    }

    /** A class rule: the stand-in station runs while the test class runs. */
    static ExternalResource station() {
        return new ExternalResource() {
            private StandInStation station;

            @Override
            protected void before() throws Throwable {
                station = startStation();
            }

            @Override
            protected void after() {
                // The station is stopped after the last test of the class.
                station.stop();
            }
        };
    }

    /** Puts the device on an unmetered Wi-Fi network, where NetworkUtils lets the cache keep downloaded files. */
    static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Type Wi-Fi, subtype 0, available and connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From now on, the app's local broadcasts of these actions (prefix + name), each as entry makes it. */
    static <T> List<T> broadcasts(Function<Intent, T> entry, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // The app adds CATEGORY_DEFAULT to its broadcasts, and without it here none would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<T> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver stays registered for the rest of the test, and entry runs at
                // delivery. Results therefore record state at the moment each broadcast arrives.
                received.add(entry.apply(intent));
            }
        }, filter);
        return received;
    }
}
