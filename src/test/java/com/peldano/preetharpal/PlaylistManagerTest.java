/*
 * Runs the same tests against three playlist manager classes, loaded by name, each with its own
 * prefix for actions and broadcasts and its own prefix for extra keys. The managers keep the
 * current playlist in static state, reached only through reflection on the static getter, setter
 * and status method, matched by signature. Each job is an intent handed to the Launch host; once
 * the host settles, the test reads the last broadcast the app sent. Before every test the static
 * playlist is set to null, because static state outlives each test instance.
 */
package com.peldano.preetharpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each job of the three playlist managers, from its intent, as the host delivers it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * The "{0}" name labels each run with the manager's class name. Each row gives that name, its
   * action and broadcast prefix, and its extra prefix; the third manager uses a different package
   * in both prefixes.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> managers() {
    return Arrays.asList(new Object[][] {
      {"Audio328450_PlaylistManager", "com.example.preetharpal.Audio328450.PlaylistManager.", "com.example.preetharpal.PlaylistManager.extra."},
      {"Audio328467_PlaylistManager", "com.example.preetharpal.Audio328467.PlaylistManager.", "com.example.preetharpal.PlaylistManager.extra."},
      {"Audio328478_PlaylistManager", "com.example.musicapp.Audio328478.PlaylistManager.", "com.example.musicapp.PlaylistManager.extra."}});
  }

  /**
   * JUnit builds a new instance for each test, so every test gets a fresh host.
   */
  private final Launch host = new Launch();
  private final Class<?> manager;
  private final String base;
  private final String extra;

  public PlaylistManagerTest(String manager, String base, String extra) throws Exception {
    this.manager = Class.forName("com.peldano.preetharpal." + manager);
    this.base = base;
    this.extra = extra;
  }

  /** The manager's static method that takes these parameters: its playlist getter, setter or status. */
  private Object call(Class<?> returns, Object... args) throws Exception {
    // The first static method whose return type equals the given one exactly and whose parameter
    // count matches is used; a null first argument fits any one-parameter method, so void with one
    // null argument picks the setter by return type and count alone.
    for (Method method : manager.getDeclaredMethods()) {
      if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns && method.getParameterCount() == args.length
          && (args.length == 0 || method.getParameterTypes()[0].isInstance(args[0]) || args[0] == null)) {
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException();
  }

  private Playlist current() throws Exception {
    return (Playlist) call(Playlist.class);
  }

  private Intent intent(String action, String fileName) {
    // The component is set explicitly to the manager class; for the first row, "SAVE" becomes
    // "com.example.preetharpal.Audio328450.PlaylistManager.action.SAVE".
    return new Intent(host.app, manager).setAction(base + "action." + action).putExtra(extra + "FILENAME", fileName);
  }

  private Intent run(Intent intent) throws Exception {
    host.deliver(intent);
    host.settle();
    // Robolectric keeps every broadcast of the test in order, so the last entry is the reply to
    // this intent; if nothing was sent, get(-1) throws.
    List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  @Before
  public void noPlaylist() throws Exception {
    // The cast gives the null argument a type; call still matches on the void return and on one
    // parameter.
    call(void.class, (Playlist) null);
  }

  private static Playlist twoTracks() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id7", "Name");
    builder.author = "Author";
    builder.title = "Title";
    // The second track is a loopback URL typed "stream", so the round trip checks a track that is
    // not a file.
    return builder.addTracks(new String[] {"a.mp3", "http://localhost:1/"}, new String[] {"A", "B"},
        new String[] {"first", "second"}, new String[] {"file", "stream"}).build();
  }

  @Test
  public void saveThenLoadReadsTheWholePlaylistBack() throws Exception {
    call(void.class, twoTracks());
    assertEquals(base + "broadcast.PLAYLIST_SAVED", run(intent("SAVE", "p.json")).getAction());
    // Clearing the playlist after saving means only reading the file back can make the later
    // asserts pass.
    call(void.class, (Playlist) null);

    assertEquals(base + "broadcast.PLAYLIST_LOADED", run(intent("LOAD", "p.json")).getAction());
    Playlist loaded = current();
    assertEquals("id7", loaded.id);
    assertEquals(Arrays.asList("Name", "Author", "Title"), Arrays.asList(loaded.name, loaded.author, loaded.title));
    assertEquals(2, loaded.tracks.size());
    AudioItem stream = loaded.tracks.get(1);
    assertEquals(Arrays.asList("http://localhost:1/", "B", "second", "stream"),
        Arrays.asList(stream.file, stream.title, stream.description, stream.type));
    assertEquals(PlaylistStatus.FRESH, call(PlaylistStatus.class, (ContextWrapper) host.app));
  }

  @Test
  public void loadFailuresSayWhy() throws Exception {
    call(void.class, twoTracks());
    run(intent("SAVE", "old.json"));
    // After 5 ms the file is older than the 1 ms maximum age passed below, so the load must answer
    // STALE.
    Thread.sleep(5);
    Intent stale = run(intent("LOAD", "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 1L));
    assertEquals(base + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
    assertEquals("STALE", stale.getStringExtra(extra + "STATUS"));

    assertEquals("NOT_FOUND", run(intent("LOAD", "missing.json")).getStringExtra(extra + "STATUS"));

    // Mode 0 is MODE_PRIVATE; the file exists but holds no playlist, so it fails with LOADING
    // rather than NOT_FOUND.
    try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
      out.write("not a playlist".getBytes());
    }
    Intent unreadable = run(intent("LOAD", "bad.json"));
    assertEquals(base + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
    assertEquals("LOADING", unreadable.getStringExtra(extra + "STATUS"));

    // An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
    Intent unnamed = run(intent("LOAD", ""));
    assertEquals(base + "broadcast.ERROR", unnamed.getAction());
    assertEquals("ERROR_LOADING", unnamed.getStringExtra(extra + "STATUS"));
  }

  @Test
  public void expandBuildsATrackForEachArrayEntryAndSaves() throws Exception {
    // The base playlist has no tracks, so after expanding the track count must equal the length of
    // each array.
    call(void.class, new Playlist.PlaylistBuilder("base", "Base").build());
    run(intent("EXPAND", "expanded.json")
        .putExtra(extra + "FILES_RES_ID", R.array.track_files)
        .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
        .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    // Exactly one EXPANDED and one SAVED broadcast: SAVE_AFTER_EXPANDING makes the expand save
    // once to expanded.json.
    assertEquals(1, host.broadcasts(base + "broadcast.PLAYLIST_EXPANDED").size());
    assertEquals(1, host.broadcasts(base + "broadcast.PLAYLIST_SAVED").size());
    Playlist expanded = current();
    assertEquals("base", expanded.id);
    String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
    assertEquals(titles.length, expanded.tracks.size());
    assertEquals(titles[1], expanded.tracks.get(1).title);
    assertEquals("stream", expanded.tracks.get(0).type);
    assertTrue(host.app.getFileStreamPath("expanded.json").exists());
  }

  @Test
  public void expandWithoutAPlaylistIsAnError() throws Exception {
    // The @Before step left no playlist, so the expand fails and the playlist stays null.
    Intent error = run(intent("EXPAND", null));
    assertEquals(base + "broadcast.ERROR", error.getAction());
    assertEquals("ERROR_EXPANDING", error.getStringExtra(extra + "STATUS"));
    assertNull(current());
  }

  @Test
  public void cancelStopsLoadingAndExpanding() throws Exception {
    call(void.class, twoTracks());
    run(intent("SAVE", "p.json"));
    // The cancel is only delivered: there is no settle and no broadcast is read for it.
    host.deliver(new Intent(host.app, manager).setAction(base + "action.CANCEL"));

    assertEquals("CANCELLED_LOADING", run(intent("LOAD", "p.json")).getStringExtra(extra + "STATUS"));
    Intent last = run(intent("EXPAND", null).putExtra(extra + "FILES_RES_ID", R.array.track_files));
    assertEquals("CANCELLED_EXPANDING", last.getStringExtra(extra + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(PlaylistStatus.class, (ContextWrapper) host.app));
    // The loaded and the expanded jobs both stopped, so the playlist is still the two tracks set
    // at the start.
    assertEquals(2, current().tracks.size());
  }
}
