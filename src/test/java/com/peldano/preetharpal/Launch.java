/*
 * Stands in for the Android system under Robolectric. One object starts components, forwards the
 * service starts the app requests to cached ServiceControllers, and pumps loopers until the app
 * goes quiet. settle is the core: it repeatedly idles loopers and delivers started services, and
 * snapshots what a user could observe. It returns only after 300 ms with no change and no worker
 * thread. The static helpers for HTTP, dialogs, toasts and extras are shared with the tests, so
 * tests and the command-line run see the app the same way.
 */
package com.peldano.preetharpal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host of the app here. Run as a test, it starts the activity or service that -Dstart names
 * with the intent that -Daction and -Dextra.NAME=TYPE:VALUE give (TYPE string, int, long, boolean,
 * or res for a resource name such as array/track_files), runs the work until it settles and prints
 * what a user would see; -Dtap=N then taps list row N of an activity. The tests use it as their
 * host too: it delivers each intent that the app starts to its service, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * One controller per service class, so every intent for a class reaches the same instance until
   * its entry is removed.
   */
  final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Counts deliveries so each start gets a fresh id from 1. settle also watches it to spot new
   * starts.
   */
  private int startId;

  @Test
  public void run() throws Exception {
    // start is a simple class name inside this package, such as -Dstart=AudioCacheService.
    Class<?> component = Class.forName(getClass().getPackage().getName() + "." + System.getProperty("start"));
    Intent intent = new Intent(app, component).setAction(System.getProperty("action"));
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("extra.")) {
        // Strips the 6-character "extra." prefix, so -Dextra.KEY=string:v adds extra KEY with
        // value v.
        putExtra(intent, name.substring(6), System.getProperty(name));
      }
    }
    if (Activity.class.isAssignableFrom(component)) {
      // Activities must be ListActivity; any other kind throws ClassCastException here.
      ListActivity activity = (ListActivity) Robolectric.buildActivity(component.asSubclass(Activity.class), intent).setup().get();
      settle();
      // A null adapter prints no rows.
      for (int row = 0; activity.getListAdapter() != null && row < activity.getListAdapter().getCount(); row++) {
        System.out.println("row " + row + ": " + activity.getListAdapter().getItem(row));
      }
      if (System.getProperty("tap") != null) {
        tap(activity, Integer.parseInt(System.getProperty("tap")));
        System.out.println(shown(activity));
      }
    } else {
      // Services get the intent through deliver, as any later start would. Their broadcasts are
      // then printed with all extras.
      deliver(intent);
      settle();
      for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
        System.out.println(broadcast.getAction() + " " + extras(broadcast));
      }
    }
  }

  static void putExtra(Intent intent, String name, String typedValue) {
    String type = typedValue.substring(0, typedValue.indexOf(':'));
    String value = typedValue.substring(type.length() + 1);
    switch (type) {
      case "int": intent.putExtra(name, Integer.parseInt(value)); break;
      case "long": intent.putExtra(name, Long.parseLong(value)); break;
      case "boolean": intent.putExtra(name, Boolean.parseBoolean(value)); break;
      case "res":
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier resolves a name such as "array/track_files" to its id in the app's
        // package, or to 0 when no such resource exists.
        intent.putExtra(name, app.getResources().getIdentifier(value, null, app.getPackageName()));
        break;
      // Any other type, string included, puts the text as it is.
      default: intent.putExtra(name, value);
    }
  }

  /** Creates the intent's service the first time, then hands it the intent, as the system does. */
  @SuppressWarnings("unchecked")
  <T extends Service> T deliver(Intent intent) throws ClassNotFoundException {
    // The intent must name an explicit component, and the class must be a Service.
    Class<? extends Service> component = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    ServiceController<? extends Service> controller = services.get(component);
    // On the first intent for a class, the service is built and created once, as the system does
    // before the first onStartCommand.
    if (controller == null) {
      controller = Robolectric.buildService(component, intent).create();
      services.put(component, controller);
    }
    // startCommand, with flags 0 and the next id, runs onStartCommand directly, then the live
    // instance is returned.
    controller.withIntent(intent).startCommand(0, ++startId);
    return (T) controller.get();
  }

  /** Runs the main looper and delivers the intents that the app has started meanwhile. */
  void step() throws Exception {
    // Runs the tasks due on the main looper first, so anything they start is queued before the
    // drain below.
    shadowOf(Looper.getMainLooper()).idle();
    // Delivering may make the service start others, so the loop drains until none is waiting.
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      deliver(started);
    }
  }

  /** Runs the loopers and the services that the app starts until nothing has changed for a while. */
  void settle() throws Exception {
    // Stops only after 300 ms with an unchanged snapshot and no worker thread alive. There is no
    // other time limit, so a thread that never ends keeps this looping.
    long quietSince = System.currentTimeMillis();
    List<Object> last = null;
    while (System.currentTimeMillis() - quietSince < 300) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        // Idles every live looper, background HandlerThreads included, so their queued work runs
        // each round.
        if (looper.getThread().isAlive()) {
          shadowOf(looper).idle();
        }
      }
      step();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Snapshot of what can be observed: broadcast count, deliveries, toast count, the latest
      // dialog and whether it shows. String.valueOf names the dialog object, so a new dialog
      // counts as a change even when another was showing.
      List<Object> now = Arrays.asList(shadowOf(app).getBroadcastIntents().size(), startId,
          ShadowToast.shownToastCount(), String.valueOf(dialog), dialog != null && dialog.isShowing());
      // A running worker resets the quiet timer, so results posted when it ends are still seen.
      if (!now.equals(last) || workerRunning()) {
        last = now;
        quietSince = System.currentTimeMillis();
      }
      // The sleep gives worker threads and the server time to progress between rounds.
      Thread.sleep(20);
    }
  }

  /** Whether a thread that the app started for its work, a plain one or an AsyncTask's, still runs. */
  private static boolean workerRunning() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // An unnamed new Thread() gets the name "Thread-N", which is what the fetcher and the tag
      // reader create. AsyncTask pool threads stay alive while idle, so they count only while
      // RUNNABLE.
      if (thread.getName().startsWith("Thread-")
          || (thread.getName().startsWith("AsyncTask") && thread.getState() == Thread.State.RUNNABLE)) {
        return true;
      }
    }
    return false;
  }

  void tap(ListActivity activity, int row) throws Exception {
    // Clicks the row as the list would, then settles, so the dialog or toast it leads to is up.
    shadowOf(activity.getListView()).performItemClick(row);
    settle();
  }

  /**
   * The texts of the activity's open dialog, or else the latest toast's. Robolectric's removeDialog
   * forgets a dialog without dismissing it, as Android would, so only a dialog that the activity
   * still holds counts.
   */
  static String shown(Activity activity) {
    // Dialogs shown through showDialog have an id. The last one counts only if the activity still
    // returns it and it is showing.
    Integer id = shadowOf(activity).getLastShownDialogId();
    Dialog dialog = id == null ? null : shadowOf(activity).getDialogById(id);
    if (dialog != null && dialog.isShowing()) {
      List<String> texts = new ArrayList<>();
      collectTexts(dialog.getWindow().getDecorView(), texts);
      return "dialog: " + texts;
    }
    // Otherwise the latest toast, which may be from an earlier step; ShadowToast.shownToastCount
    // tells a new one apart.
    return "toast: " + ShadowToast.getTextOfLatestToast();
  }

  private static void collectTexts(View view, List<String> texts) {
    // Depth first in view order, keeping visible non-empty TextViews. Buttons are TextViews, so a
    // dialog reads like [Track0, About0, OK].
    if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
  }

  /** The broadcasts sent so far with this action. */
  List<Intent> broadcasts(String action) {
    List<Intent> sent = new ArrayList<>();
    for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
      // Matches the action exactly and keeps the send order.
      if (broadcast.getAction().equals(action)) {
        sent.add(broadcast);
      }
    }
    return sent;
  }

  /** A server on loopback that answers every request with the handler. */
  static HttpServer serve(HttpHandler handler) throws IOException {
    // Port 0 lets the system pick a free port, and binding to loopback keeps the server local to
    // the machine.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  static String url(HttpServer server) {
    // Ends with a slash, so callers append a path such as song.mp3.
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
  }

  static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // The declared length is the body size, so the client reads exactly that many bytes.
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  static Map<String, Object> extras(Intent intent) {
    Map<String, Object> extras = new HashMap<>();
    Bundle bundle = intent.getExtras();
    // An intent without extras gives an empty map.
    for (String key : bundle == null ? new ArrayList<String>() : bundle.keySet()) {
      extras.put(key, bundle.get(key));
    }
    return extras;
  }
}
