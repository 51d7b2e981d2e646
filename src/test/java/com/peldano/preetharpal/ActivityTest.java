/*
 * Runs every test once for each of two activity classes. Each class is paired with a companion
 * <name>_PlaylistManager class, whose static setter holds the in-memory playlist, and with the
 * broadcast prefix that app uses. A test primes that setter and starts the activity through the
 * shared Launch host, which settles all background work. It then reads list rows, taps them and
 * compares the dialog or toast text shown. Stream tracks are served by a loopback HTTP server
 * whose page the test swaps between taps.
 */
package com.peldano.preetharpal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The two apps' main screens: their playlist, and a track's info on a tap. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivityTest {

  /**
   * The first value names the case and the class. The second is the prefix to which PLAYLIST_SAVED
   * and PLAYLIST_LOADED are appended.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> activities() {
    return Arrays.asList(new Object[][] {
      {"Audio328467", "com.example.preetharpal.Audio328467.PlaylistManager.broadcast."},
      {"Audio328478", "com.example.musicapp.Audio328478.PlaylistManager.broadcast."}});
  }

  private final Launch host = new Launch();
  private final Class<? extends Activity> activity;
  private final Method setPlaylist;
  private final String broadcast;
  private HttpServer server;
  /**
   * The server thread reads this on each request while the test changes it between taps, hence
   * volatile.
   */
  private volatile String page;

  public ActivityTest(String activity, String broadcast) throws Exception {
    this.activity = Class.forName("com.peldano.preetharpal." + activity).asSubclass(Activity.class);
    Class<?> manager = Class.forName("com.peldano.preetharpal." + activity + "_PlaylistManager");
    // The two managers name their setter differently. Invoking it with a null receiver works
    // because the method is static.
    setPlaylist = manager.getDeclaredMethod(activity.equals("Audio328467") ? "setCurrentPlaylist" : "setPlaylist", Playlist.class);
    this.broadcast = broadcast;
  }

  @Before
  public void newProcess() throws Exception {
    // Clears the held playlist so each test starts the way a fresh process would, with only what
    // is on disk.
    setPlaylist.invoke(null, (Playlist) null);
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  private ListActivity start() throws Exception {
    // settle lets the playlist work the activity started finish, so its rows and broadcasts are in
    // place before returning.
    ListActivity started = (ListActivity) Robolectric.buildActivity(activity).setup().get();
    host.settle();
    return started;
  }

  /** Starts the activity with a playlist of these tracks, each given as file and type. */
  private ListActivity startWith(String... filesAndTypes) throws Exception {
    List<String> files = new ArrayList<>(), titles = new ArrayList<>(), descriptions = new ArrayList<>(), types = new ArrayList<>();
    for (int i = 0; i < filesAndTypes.length; i += 2) {
      files.add(filesAndTypes[i]);
      types.add(filesAndTypes[i + 1]);
      // i / 2 is the row index, so the pairs give Track0/About0, Track1/About1 and so on, which
      // tells rows apart in the dialog text.
      titles.add("Track" + i / 2);
      descriptions.add("About" + i / 2);
    }
    setPlaylist.invoke(null, new Playlist.PlaylistBuilder("test", "Test").addTracks(files.toArray(new String[0]),
        titles.toArray(new String[0]), descriptions.toArray(new String[0]), types.toArray(new String[0])).build());
    return start();
  }

  private static List<String> rows(ListActivity shown) {
    List<String> rows = new ArrayList<>();
    for (int row = 0; row < shown.getListAdapter().getCount(); row++) {
      rows.add((String) shown.getListAdapter().getItem(row));
    }
    return rows;
  }

  private String tap(ListActivity shown, int row) throws Exception {
    host.tap(shown, row);
    return Launch.shown(shown);
  }

  private String streamUrl() throws Exception {
    // Every path gets the current page, so a request for /7.html is answered whatever the stream
    // URL's path.
    server = Launch.serve(exchange -> Launch.respond(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8)));
    return Launch.url(server);
  }

  @Test
  public void firstStartBuildsThePlaylistFromTheArraysAndALaterStartLoadsIt() throws Exception {
    ListActivity first = start();
    // With nothing in memory, the first start builds the playlist from the app's built-in arrays,
    // giving these two rows, and saves it exactly once.
    assertEquals(Arrays.asList("Loopback Radio", "Sample Track"), rows(first));
    assertEquals(1, host.broadcasts(broadcast + "PLAYLIST_SAVED").size());

    // Dropping the in-memory playlist forces the second start to load the saved file, which must
    // give the same rows.
    setPlaylist.invoke(null, (Playlist) null);
    ListActivity second = start();
    assertEquals(1, host.broadcasts(broadcast + "PLAYLIST_LOADED").size());
    assertEquals(rows(first), rows(second));
  }

  @Test
  public void streamTrackShowsItsShoutcastStatus() throws Exception {
    // Streamstatus is 1 and the bitrate 96. The title's comma must survive into the dialog.
    page = "<html><body>3,1,5,32,4,96,Song, with a comma</body></html>";
    assertEquals("dialog: [Track0, Song, with a comma (96 kbps), About0, OK]", tap(startWith(streamUrl(), "stream"), 0));
  }

  @Test
  public void streamFailuresShowAToastAndKeepABadPage() throws Exception {
    // Streamstatus 0 means the stream is down. The activity must keep this raw page, tags
    // included, in lastBadHtml.
    page = "<html><body>0,0,0,32,0,128,</body></html>";
    ListActivity shown = startWith(streamUrl(), "stream");
    assertEquals("toast: Unable to get track info", tap(shown, 0));
    assertEquals(page, shown.getClass().getDeclaredField("lastBadHtml").get(shown));

    // Not a status line, so the kept page must now be this one. The text of this tap itself is not
    // checked.
    page = "Not a status line";
    tap(shown, 0);
    assertEquals(page, shown.getClass().getDeclaredField("lastBadHtml").get(shown));

    // With the server stopped no page can be had. The kept page must stay the second one, and each
    // of the three failed taps has shown a toast.
    server.stop(0);
    assertEquals("toast: Unable to get track info", tap(shown, 0));
    assertEquals(3, ShadowToast.shownToastCount());
    assertEquals(page, shown.getClass().getDeclaredField("lastBadHtml").get(shown));
  }

  @Test
  public void fileTracksShowTheirTagOrTitleAndDescription() throws Exception {
    // A 300-byte file whose last 128 bytes hold a tag. The title is space-padded and the artist
    // NUL-padded, so both kinds of padding get trimmed, and the rest of the file stays zero.
    byte[] tagged = new byte[300];
    byte[] tag = "TAGTitle                         Artist\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0Album 2                       1999"
        .getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(tag, 0, tagged, 300 - 128, tag.length);
    try (FileOutputStream out = host.app.openFileOutput("tagged.mp3", 0)) {
      out.write(tagged);
    }
    try (FileOutputStream out = host.app.openFileOutput("untagged.mp3", 0)) {
      out.write(new byte[300]);
    }
    // A directory with an audio file's name, which cannot be read as a file.
    new File(host.app.getFilesDir(), "folder.mp3").mkdir();
    // The rows are: a tagged file, an untagged file, a file that does not exist, an absolute path
    // with a non-file type, and the directory.
    ListActivity shown = startWith("tagged.mp3", "file", "untagged.mp3", "file", "missing.mp3", "file",
        new File(host.app.getFilesDir(), "untagged.mp3").getPath(), "other", "folder.mp3", "file");

    // Only the tagged file adds artist, album and year. The untagged, missing and non-file rows
    // show just title and description, and the directory gives the error toast.
    assertEquals("dialog: [Track0, Artist, Album 2, 1999, About0, OK]", tap(shown, 0));
    assertEquals("dialog: [Track1, About1, OK]", tap(shown, 1));
    assertEquals("dialog: [Track2, About2, OK]", tap(shown, 2));
    assertEquals("dialog: [Track3, About3, OK]", tap(shown, 3));
    assertEquals("toast: Unable to get track info", tap(shown, 4));
  }
}
