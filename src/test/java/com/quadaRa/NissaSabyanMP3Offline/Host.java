package com.quadaRa.NissaSabyanMP3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Android's part, which Robolectric only records: creates AudioCacheService and binds it, starts
 * each service that the code starts, and runs the main looper and the services' threads until
 * all is quiet. Keeps the service's local broadcasts in the order they arrive.
 */
class Host {
    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            onBroadcast(intent);
        }
    };

    @SuppressWarnings("unchecked")
    Host() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.quadaRa.NissaSabyanMP3Offline.AudioCache.broadcast."+name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
    }

    void onBroadcast(Intent intent) {
    }

    /** The broadcasts of one action, by its last part, such as "SAVED". */
    List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast."+name)) found.add(intent);
        }
        return found;
    }

    void start(String action, String fromUri) throws Exception {
        Intent intent = new Intent("com.quadaRa.NissaSabyanMP3Offline.AudioCache.action."+action);
        if (fromUri!=null) intent.putExtra("com.quadaRa.NissaSabyanMP3Offline.extra.FROM_URI", fromUri);
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    /** Creates the service that the intent names and hands it the intent, as Android would. */
    void run(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    void settle() throws Exception {
        boolean busy;
        do {
            busy = false;
            for (Intent next; (next = shadowOf(application).getNextStartedService())!=null; busy = true) {
                run(next);
            }
            // A marker queued behind the work of each service thread and of AsyncTask runs once
            // that work is done.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread&&thread.getName().startsWith("IntentService[")) {
                    CountDownLatch done = new CountDownLatch(1);
                    if (new Handler(((HandlerThread)thread).getLooper()).post(done::countDown)) await(done);
                }
            }
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            await(done);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        } while (busy);
    }

    private static void await(CountDownLatch done) throws InterruptedException {
        if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("background work did not end");
    }

    void close() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
        controller.destroy();
    }
}
