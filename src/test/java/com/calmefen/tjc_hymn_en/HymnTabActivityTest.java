/*
 * Robolectric tests for the tabbed start screen, its update check, and the search and playlist
 * tabs. Before each test, a local HTTP server on a free port serves hymn_ver.txt from the version
 * field and counts the requests, and update_server is pointed at it. After each test, the server
 * stops. Tests that wait on background work poll with waitFor, which idles the main looper between
 * sleeps so posted toasts and dialogs get shown.
 */
package com.calmefen.tjc_hymn_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HymnTabActivityTest {
    TjcHymnApp app;
    HttpServer server;
    /**
     * The update check reads the line after APP_VER: 1 leads to the "finished" toast, 2 to the
     * update dialog, and a non-number to the open-file failure toast.
     */
    String version = "x\nAPP_VER\n1\nEND\n";
    /**
     * Counted so a test can show that no request reached the server.
     */
    int requests;

    @Before
    public void serveVersionFile() throws Exception {
	app = (TjcHymnApp) RuntimeEnvironment.getApplication();
	// Port 0 lets the system choose a free port, which is read back when update_server is set.
	server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/hymn_ver.txt", exchange -> {
	    requests++;
	    // The field is read at request time, so changing version between checks changes the next
	    // response.
	    byte[] body = version.getBytes("UTF-8");
	    exchange.sendResponseHeaders(200, body.length);
	    exchange.getResponseBody().write(body);
	    exchange.close();
	});
	server.start();
	// This must happen before start(), since starting the tabs launches the check against
	// update_server.
	app.update_server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
	server.stop(0);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and returns quietly on timeout, so callers assert
     * afterwards; idling runs the main-looper tasks the background check has posted.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
	for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
	    Thread.sleep(10);
	    shadowOf(Looper.getMainLooper()).idle();
	}
    }

    static HymnTabActivity start() {
	return Robolectric.setupActivity(HymnTabActivity.class);
    }

    static void waitForToast(String text) throws InterruptedException {
	waitFor(() -> ShadowToast.showedToast(text));
	// Asserted again because waitFor does not fail when it times out.
	assertTrue(text, ShadowToast.showedToast(text));
    }

    @Test
    public void startShowsSearchThenPlaylistTab() {
	HymnTabActivity tabs = start();
	TabHost host = tabs.getTabHost();
	assertEquals(2, host.getTabWidget().getTabCount());
	String[] labels = { "Search", "Playlist" };
	for (int i = 0; i < 2; i++) {
	    View tab = host.getTabWidget().getChildTabViewAt(i);
	    assertEquals(labels[i], ((TextView) tab.findViewById(android.R.id.title)).getText());
	    assertNotNull(((ImageView) tab.findViewById(android.R.id.icon)).getDrawable());
	}
	assertEquals("tab1", host.getCurrentTabTag());
	assertTrue(tabs.getLocalActivityManager().getActivity("tab1") instanceof TjcHymnActivity);
	host.setCurrentTab(1);
	assertTrue(tabs.getLocalActivityManager().getActivity("tab2") instanceof PlaylistIndexActivity);
    }

    @Test
    public void newerVersionAsksForUpdateAndYesOpensAppSite() throws Exception {
	// Set before start so the first check already sees version 2.
	version = "x\nAPP_VER\n2\nEND\n";
	start();
	waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
	AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
	assertEquals("Update available, go for update ?", shadowOf(dialog).getMessage());
	dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	shadowOf(Looper.getMainLooper()).idle();
	Intent site = shadowOf(app).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, site.getAction());
	assertEquals("http://apps.hymnal.example", site.getDataString());
    }

    @Test
    public void updateCheckReportsEachOutcome() throws Exception {
	HymnTabActivity tabs = start();
	// Version 1 is not newer, so the check ends with the "finished" toast.
	waitForToast("Update checking finished");
	version = "x\nAPP_VER\nnew\nEND\n";
	tabs.check_for_update();
	// "new" is not a number, so the check reports the file failure instead.
	waitForToast("Fail open file while checking update");
	server.stop(0);
	tabs.check_for_update();
	// With the server stopped, the fetch itself fails and the download failure toast appears; none
	// of the three outcomes opens a dialog.
	waitForToast("Fail download file while checking update");
	assertEquals(0, ShadowAlertDialog.getShownDialogs().size());

	ShadowToast.reset();
	// With no active network, the check must neither send a request nor show a toast.
	shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	int before = requests;
	tabs.check_for_update();
	// A condition that is never true runs the full wait, so a late toast or request would still be
	// caught.
	waitFor(() -> false);
	assertEquals(0, ShadowToast.shownToastCount());
	assertEquals(before, requests);
    }

    @Test
    public void searchNarrowsByNumberOrNameAndOpensTheHymn() {
	TjcHymnActivity search = (TjcHymnActivity) start().getLocalActivityManager().getActivity("tab1");
	EditText field = (EditText) search.findViewById(R.id.search_text);
	ListView list = (ListView) search.findViewById(R.id.hymn_list);
	// The asset list holds 535 hymns, all shown for the empty search.
	assertEquals(535, list.getCount());
	field.setText("zzz");
	assertEquals(0, list.getCount());
	field.setText("53");
	assertEquals(11, list.getCount()); // 53, 153, 253, 353, 453 and 530 to 535
	assertEquals("153. Hymn 153", list.getItemAtPosition(1));
	// Matching ignores case, and only hymn index 2 has "grace" in its name.
	field.setText("GRACE");
	assertEquals(1, list.getCount());
	list.performItemClick(null, 0, 0);
	Intent open = shadowOf(app).getNextStartedActivity();
	assertEquals(OneHymnActivity.class.getName(), open.getComponent().getClassName());
	assertEquals(2, app.cur_hymn);
	assertEquals(1, app.cur_section);
	// Hymn index 2 has a refrain plus four sections, so cur_total_section is 4.
	assertEquals(4, app.cur_total_section);
	assertFalse(app.is_playlist_mode);
	field.setText("");
	assertEquals(535, list.getCount());
    }

    @Test
    public void playlistTabListsStoredOrderAndWalksItInPlaylistMode() {
	PlaylistDBHelper db = new PlaylistDBHelper(app);
	// Rows go in before start so the first onResume reads them; the "other" row is left out by its
	// name.
	db.add("_NEW_PLAYLIST", 5);
	db.add("other", 7);
	db.add("_NEW_PLAYLIST", 2);
	HymnTabActivity tabs = start();
	tabs.getTabHost().setCurrentTab(1);
	ListView list = (ListView) tabs.getLocalActivityManager().getActivity("tab2").findViewById(R.id.playlist_list);
	assertEquals(2, list.getCount());
	assertEquals("6. Hymn 6", list.getItemAtPosition(0));
	assertEquals("3. Grace Abounding", list.getItemAtPosition(1));
	// Added while the tab is showing; switching away and back re-runs onResume, which picks up the
	// new row.
	db.add("_NEW_PLAYLIST", 9);
	tabs.getTabHost().setCurrentTab(0);
	tabs.getTabHost().setCurrentTab(1);
	assertEquals("10. Hymn 10", list.getItemAtPosition(2));

	// Row 1 of the playlist [5, 2, 9] is hymn 2.
	list.performItemClick(null, 1, 1);
	assertTrue(app.is_playlist_mode);
	assertEquals(1, app.playlist_cur_position);
	assertEquals(2, app.cur_hymn);
	ActivityController<OneHymnActivity> hymn = Robolectric.buildActivity(OneHymnActivity.class,
		shadowOf(app).getNextStartedActivity()).setup();
	// In playlist mode, the MIDI button is laid out with zero width.
	assertEquals(0, hymn.get().findViewById(R.id.ButtonMidi).getLayoutParams().width);
	// Triples of button, expected hymn and expected position over [5, 2, 9] from position 1: right
	// gives 9 at 2 and stays there at the end, left gives 2 at 1 and then 5 at 0, and stays at the
	// start.
	int[] walk = { R.id.ButtonHymnRight, 9, 2, R.id.ButtonHymnRight, 9, 2, R.id.ButtonHymnLeft, 2, 1,
		R.id.ButtonHymnLeft, 5, 0, R.id.ButtonHymnLeft, 5, 0 };
	for (int i = 0; i < walk.length; i += 3) {
	    hymn.get().findViewById(walk[i]).performClick();
	    assertEquals(walk[i + 1], app.cur_hymn);
	    assertEquals(walk[i + 2], app.playlist_cur_position);
	}

	// A 1500 ms fake duration lets the shadow player prepare on any source.
	ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
	app.cur_hymn = 0;
	app.prepare_midi();
	app.mediaPlayer.start();
	// Tearing down the hymn screen opened from the playlist leaves the started player playing.
	hymn.pause().stop().destroy();
	assertTrue(app.mediaPlayer.isPlaying());
    }
}
