/*
 * Stands in for the Android system around the app's services. It keeps one ServiceController per
 * class name in services and every recorded local broadcast in broadcasts. send creates and starts
 * a service. settle runs the queued AsyncTasks on a single worker thread, idles every looper,
 * feeds each service the app started back into send, and repeats until a pass changes nothing;
 * then it destroys the services that have stopped. Tests call send and then settle, and read
 * results through broadcast; run does the same for each line of a file.
 */
package com.cyvaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does Android's part for the app's services, with Robolectric as the host. It reads a
 * file of intents in the style of am startservice (service class, -a action, --es/--ez/--ei/--el
 * extras), one a line, and sends each to the instance of its service, created on first use; it starts
 * likewise every service that the app itself starts, lets IntentService workers and AsyncTasks finish,
 * idles the main looper, destroys each service that has stopped itself, and prints every local
 * broadcast of AudioCacheService and the PlaylistManager and each notification posted.
 * Run: mvn -q test -Dtest=IntentsExample -Dintents=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class IntentsExample {
    static final String AUDIO_CACHE = "com.cyvaro.AudioCache.broadcast.";
    /**
     * Actions the recorder listens for; FileDownloader progress is added separately and is never
     * recorded.
     */
    static final String[] BROADCASTS = {AUDIO_CACHE + "STATUS_CHANGE", AUDIO_CACHE + "ALREADY_IN_CACHE",
            AUDIO_CACHE + "CANCELLED", AUDIO_CACHE + "DELETED", AUDIO_CACHE + "DOWNLOADED",
            AUDIO_CACHE + "DOWNLOADING", AUDIO_CACHE + "ERROR", AUDIO_CACHE + "LOADED", AUDIO_CACHE + "SAVED",
            PlaylistManager.ACTION_PLAYLIST_LOADED,
            PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
            PlaylistManager.ACTION_PLAYLIST_EXPANDED,
            PlaylistManager.ACTION_PLAYLIST_SAVED,
            PlaylistManager.ACTION_ERROR};

    /**
     * Robolectric's application for the current test; every service is built against it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One thread runs AsyncTasks in submission order, so settle can wait for all queued tasks by
     * submitting an empty task behind them.
     */
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    /**
     * Counts the tasks handed to the executor; settle compares it across passes to see whether a
     * pass started new work.
     */
    private final AtomicInteger asyncTaskCount = new AtomicInteger();
    /**
     * Last text printed for each notification id, so an unchanged notification is not printed
     * again.
     */
    private final Map<Integer, String> shownNotifications = new HashMap<>();
    /**
     * Start id last sent to each service, matched against stopSelf(startId) in destroyIfStopped.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final IntentFilter filter = new IntentFilter();
    /**
     * One counter for all services, so start ids are unique across them and begin at 1.
     */
    private int startId = 0;
    /**
     * Only run turns printing on; the tests record without printing.
     */
    private boolean print = false;

    public IntentsExample() {
        // a new process: no broadcast manager or cache maps of an earlier one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every AsyncTask goes to the single worker and is counted before it runs, so settle sees
        // it even while it is still queued.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTaskCount.incrementAndGet();
            asyncTasks.execute(task);
        });
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        filter.addAction("com.cyvaro.FileDownloader.broadcast.PROGRESS"); // to show the progress notification
        // An intent that carries CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    // Records and prints the broadcasts, after the services' own receivers have had them
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloader progress is heard only to refresh the printed notifications, not
            // recorded.
            if (!intent.getAction().startsWith("com.cyvaro.FileDownloader")) {
                broadcasts.add(intent);
                if (print) {
                    // Extras are sorted through a TreeSet, so the printed lines come out in a
                    // stable order.
                    TreeSet<String> extras = new TreeSet<>();
                    for (String key : intent.getExtras().keySet()) {
                        extras.add(key + "=" + intent.getExtras().get(key));
                    }
                    System.out.println("broadcast " + intent.getAction() + " " + extras);
                }
            }
            printNotifications();
        }
    };

    @Test
    public void run() throws Exception {
        print = true;
        // Reads the file named by the intents system property; blank lines and lines starting with
        // # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                send(parse(line));
                // Each line settles before the next one, so later intents see the effects of
                // earlier ones.
                settle();
            }
        }
    }

    // service class, then -a action and --es/--ez/--ei/--el key value
    Intent parse(String line) {
        // After the class name the words come in groups: -a takes one word, and a typed extra
        // takes a key and a value. E.g. "C -a X --ez k true" yields action X and the boolean extra
        // k=true.
        String[] words = line.trim().split("\\s+");
        Intent intent = new Intent().setClassName(app, words[0]);
        for (int i = 1; i < words.length; i += 2) {
            if (words[i].equals("-a")) {
                intent.setAction(words[i + 1]);
                continue;
            }
            // ++i steps past the option, and the loop's += 2 then steps past the key and value, so
            // words[i - 1] is the option.
            String key = words[++i];
            String value = words[i + 1];
            switch (words[i - 1]) {
                case "--es": intent.putExtra(key, value); break;
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                default: throw new IllegalArgumentException("unknown option " + words[i - 1]);
            }
        }
        return intent;
    }

    // Sends the intent to the instance of its service, created on first use
    ServiceController<? extends Service> send(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; its class name is the key in services.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // asSubclass rejects a class that is not a Service before anything is built.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, controller);
            // (re)registered last, so that it hears each broadcast after the services' receivers
            LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
            LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        }
        // The id is recorded before delivery, so a stopSelf(startId) made during onStartCommand
        // can be matched.
        lastStartIds.put(controller.get(), ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        printNotifications();
        return controller;
    }

    // Runs until nothing is left: AsyncTasks, loopers (IntentService workers and the main looper)
    // and the services that the app has started; then, as Android does, destroys and forgets each
    // service that has stopped itself
    void settle() throws Exception {
        // seen starts at -1, so the first pass never counts as quiet, whatever the task count.
        for (int seen = -1; ; ) {
            // The empty task returns only after every task queued before it has run.
            asyncTasks.submit(() -> { }).get();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Idling every looper runs the intents queued for IntentService workers as well as
                // the main thread's messages.
                shadowOf(looper).idle();
            }
            boolean started = false;
            // Services the app started are delivered like intents from the file, and they may
            // queue more work.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                send(intent);
            }
            int count = asyncTaskCount.get();
            // A pass is quiet only when no service was started, no AsyncTask was added since the
            // previous pass and the main looper is idle; any new work forces another pass.
            if (!started && count == seen && ShadowLooper.shadowMainLooper().isIdle()) {
                services.values().removeIf(this::destroyIfStopped);
                return;
            }
            seen = count;
        }
    }

    // stopSelf(), or stopSelf(startId) for the last start id that the service was sent
    private boolean destroyIfStopped(ServiceController<? extends Service> controller) {
        ShadowService service = shadowOf(controller.get());
        int stopId = service.getStopSelfId();
        // A stop id of 0 is taken as stopSelf() without an id; any other id must equal the last
        // one sent to that service.
        if (service.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(controller.get()))) {
            // destroy runs onDestroy, and returning true lets removeIf drop the controller, so the
            // next intent builds a new instance.
            controller.destroy();
            return true;
        }
        return false;
    }

    // The last local broadcast of the action, or null
    Intent broadcast(String action) {
        // Searches from the end, so a repeated action yields its latest broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private void printNotifications() {
        if (!print) {
            return;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Progress and its maximum are read with getInt, which gives 0 when they are absent.
            String shown = notification.getChannelId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " " + notification.extras.get(Notification.EXTRA_TEXT) + " "
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            // put returns the text last printed for the id, so only new or changed notifications
            // are printed.
            if (!shown.equals(shownNotifications.put(posted.getId(), shown))) {
                System.out.println("notification " + posted.getId() + " " + shown);
            }
        }
    }
}
