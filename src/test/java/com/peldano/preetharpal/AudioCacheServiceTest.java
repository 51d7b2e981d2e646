/*
 * Drives AudioCacheService the way the app does. Each helper builds an intent with the service's
 * action and extra prefixes and hands it to the Launch host, which creates the service once and
 * reuses it. The host then settles before the test checks the broadcasts sent and the service's
 * item state. Persistence is checked by saving, changing memory and loading back. Downloads are
 * checked against a loopback HTTP server whose response each test controls. Tests also call the
 * service's public methods directly between intents.
 */
package com.peldano.preetharpal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.peldano.preetharpal.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache's jobs, from its intents or through its binder, as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Prefixes to which the service appends its broadcast names and extra keys.
   */
  private static final String BROADCAST = "com.example.audioapp.AudioCache.broadcast.";
  private static final String EXTRA = "com.example.audioapp.extra.";
  private final Launch host = new Launch();
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /**
   * Sends exactly one extra, and a null value still adds the key. Returns the live service so a
   * test can inspect or change its items.
   */
  private AudioCacheService send(String action, String extra, String value) throws Exception {
    AudioCacheService service = host.deliver(new Intent(host.app, AudioCacheService.class)
        .setAction("com.example.audioapp.AudioCache.action." + action).putExtra(EXTRA + extra, value));
    host.settle();
    return service;
  }

  /**
   * The STATUS extras of the STATUS_CHANGE broadcasts, in the order they were sent.
   */
  private List<String> statuses() {
    List<String> statuses = new ArrayList<>();
    for (Intent change : host.broadcasts(BROADCAST + "STATUS_CHANGE")) {
      statuses.add(change.getStringExtra(EXTRA + "STATUS"));
    }
    return statuses;
  }

  @Test
  public void loadingAMissingCacheFileIsAnError() throws Exception {
    // Both START and LOAD_CACHE are sent without a file name. The load yields one ERROR and no
    // LOADED.
    send("START", "FILENAME", null);
    send("LOAD_CACHE", "FILENAME", null);
    assertEquals(1, host.broadcasts(BROADCAST + "ERROR").size());
    assertEquals(0, host.broadcasts(BROADCAST + "LOADED").size());
  }

  @Test
  public void aSavedCacheLoadsBackWholeInPlaceOfTheCurrentOne() throws Exception {
    AudioCacheService service = send("START", "FILENAME", null);
    service.setItemPath("http://a/1", "/x/1");
    service.setItemDownloaded("http://a/1", true);
    service.setItemProgressStatus("http://a/1", 100, CacheState.DOWNLOADED);
    // SAVE_CACHE writes every item and reports the file name in SAVED.
    send("SAVE_CACHE", "FILENAME", "c.dat");
    assertEquals("c.dat", host.broadcasts(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

    service.setItemStatus("http://a/2", CacheState.READY);
    send("LOAD_CACHE", "FILENAME", "c.dat");
    assertEquals(1, host.broadcasts(BROADCAST + "LOADED").size());
    assertFalse(service.containsItem("http://a/2"));
    CacheItem item = service.getItem("http://a/1");
    assertEquals(Arrays.asList(CacheState.DOWNLOADED, "/x/1", true, 100),
        Arrays.asList(item.status, item.filePath, item.downloaded, item.progress));
  }

  @Test
  public void requestSaveSavesTheLoadedFileThenLoadsTheNewOne() throws Exception {
    AudioCacheService service = send("START", "FILENAME", null);
    service.setItemStatus("x", CacheState.READY);
    send("SAVE_CACHE", "FILENAME", "b.dat");
    service.setItemStatus("y", CacheState.READY);
    send("SAVE_CACHE", "FILENAME", "a.dat");
    send("LOAD_CACHE", "FILENAME", "a.dat");
    service.setItemStatus("z", CacheState.READY);

    // Trace: b.dat holds x, and a.dat holds x and y. After loading a.dat and adding z, memory
    // holds x, y and z. requestSave("b.dat") first saves memory to a.dat, the file loaded last, as
    // the third SAVED. It then loads b.dat as the second LOADED, leaving x without y.
    service.requestSave("b.dat");
    host.settle();
    assertEquals("a.dat", host.broadcasts(BROADCAST + "SAVED").get(2).getStringExtra(EXTRA + "FILENAME"));
    assertEquals("b.dat", host.broadcasts(BROADCAST + "LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.containsItem("x"));
    assertFalse(service.containsItem("y"));

    // Reloading a.dat shows that z reached it in that save.
    send("LOAD_CACHE", "FILENAME", "a.dat");
    assertTrue(service.containsItem("z"));
  }

  @Test
  public void destroySavesToTheFileLoadedLast() throws Exception {
    AudioCacheService service = send("START", "FILENAME", null);
    send("SAVE_CACHE", "FILENAME", "d.dat");
    send("LOAD_CACHE", "FILENAME", "d.dat");
    service.setItemStatus("w", CacheState.READY);
    // Removing the controller makes the next intent create a new service, so w can only come back
    // from d.dat, written on destroy.
    host.services.remove(AudioCacheService.class).destroy();
    host.settle();

    assertTrue(send("LOAD_CACHE", "FILENAME", "d.dat").containsItem("w"));
  }

  private String download(byte[] body, String type, AtomicReference<String> accept) throws Exception {
    // Records each request's Accept header and answers with the given body and type.
    server = Launch.serve(exchange -> {
      accept.set(exchange.getRequestHeaders().getFirst("Accept"));
      Launch.respond(exchange, 200, type, body);
    });
    String uri = Launch.url(server) + "song.mp3";
    send("DOWNLOAD", "FROM_URI", uri);
    return uri;
  }

  @Test
  public void downloadFetchesIntoTheCacheAndThenFindsItThere() throws Exception {
    byte[] body = "audio bytes".getBytes();
    AtomicReference<String> accept = new AtomicReference<>();
    String uri = download(body, "audio/mpeg", accept);
    // One download moves the item through these three statuses, in this order.
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
    assertEquals("audio/*", accept.get());
    assertEquals(1, host.broadcasts(BROADCAST + "DOWNLOADING").size());
    String path = host.broadcasts(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
    assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

    // A second DOWNLOAD of a cached URI sends ALREADY_IN_CACHE with the same path and leaves the
    // item READY.
    AudioCacheService service = send("DOWNLOAD", "FROM_URI", uri);
    assertEquals(path, host.broadcasts(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
    assertEquals(CacheState.READY, service.getStatus(uri));
  }

  @Test
  public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
    String uri = download("audio bytes".getBytes(), "audio/mpeg", new AtomicReference<>());
    // DELETE removes the file but keeps the item, which goes back to READY and is no longer
    // cached.
    AudioCacheService service = send("DELETE", "FROM_URI", uri);
    assertEquals(1, host.broadcasts(BROADCAST + "DELETED").size());
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertFalse(service.isCached(uri));
    assertEquals(CacheState.READY, service.getStatus(uri));
  }

  @Test
  public void aPageServedAsHtmlIsAnErrorAndLeavesNoFile() throws Exception {
    // An HTML content type fails the download even with a 200 status.
    String uri = download("<html></html>".getBytes(), "text/html; charset=utf-8", new AtomicReference<>());
    // The START intent gives the test the service instance; the download already settled inside
    // download.
    AudioCacheService service = send("START", "FILENAME", null);
    assertEquals(1, host.broadcasts(BROADCAST + "ERROR").size());
    assertEquals(CacheState.ERROR, service.getStatus(uri));
    assertFalse(new File(service.getFilePath(uri)).exists());
  }

  @Test
  public void cancelDownloadStopsItAndLeavesNoPartialFile() throws Exception {
    CountDownLatch released = new CountDownLatch(1);
    // Sends 1000 bytes, then holds the response open until released, so the download stays in
    // progress for up to 10 seconds.
    server = Launch.serve(exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A length of 0 makes the JDK server send a chunked body of unknown length.
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      out.write(new byte[1000]);
      out.flush();
      try {
        released.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      out.write(new byte[1000]);
      exchange.close();
    });
    String uri = Launch.url(server) + "slow.mp3";
    // Delivered without settle, because settle waits while any worker thread runs and the download
    // thread is blocked on the server.
    AudioCacheService service = host.deliver(new Intent(host.app, AudioCacheService.class)
        .setAction("com.example.audioapp.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    // Steps the main looper until the status reaches DOWNLOADING, giving up after 10 seconds.
    for (long end = System.currentTimeMillis() + 10000; service.getStatus(uri) != CacheState.DOWNLOADING && System.currentTimeMillis() < end; ) {
      host.step();
    }
    // Cancels while the transfer is blocked mid-body. One step then lets the main looper and any
    // started services act on it.
    service.cancelDownload(uri);
    host.step();
    // Releasing the server lets the blocked thread end, so settle can return.
    released.countDown();
    host.settle();

    assertEquals(CacheState.CANCELLED, service.getStatus(uri));
    // Cancelling must leave no partial file behind.
    assertFalse(new File(service.getFilePath(uri)).exists());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aBoundClientGetsTheServiceAndHearsStatusChanges() throws Exception {
    AudioCacheService service = send("START", "FILENAME", null);
    // onBind gives a LocalBinder that holds the same instance the intents reach.
    AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    assertSame(service, bound);
    List<String> heard = new ArrayList<>();
    bound.setListener((item, status) -> heard.add(item + " " + status));
    bound.setItemStatus("http://x", CacheState.QUEUED);
    // The listener is called inside setItemStatus, before any looper runs. The STATUS_CHANGE
    // broadcast is checked only after settling.
    assertEquals(Arrays.asList("http://x QUEUED"), heard);
    host.settle();
    assertEquals(Arrays.asList("QUEUED"), statuses());
  }
}
