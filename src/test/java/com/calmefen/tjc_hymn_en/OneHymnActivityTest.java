/*
 * Robolectric tests for the single-hymn screen: section paging by buttons and swipes, zoom limits,
 * the three view modes, bounds on browsing hymns, MIDI playback, landscape, the wake lock and the
 * options menu. Each test opens a hymn by tapping it in a fresh Search tab, then builds
 * OneHymnActivity from the intent that tap started, so the shared app state is set as the app
 * itself sets it. Helpers read texts, icon resources and the WebView page.
 */
package com.calmefen.tjc_hymn_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OneHymnActivityTest {
    /**
     * Prefixes that spell out the expected HTML: a borderless table, a table row with its first
     * cell, and an image taken from the assets.
     */
    static final String PLAIN = "<table style=\"color:#FFFFFF;\" cellpadding=\"0\">";
    static final String ROW = "<tr style=\"height:10px\"><td>";
    static final String ASSET = "<img src=\"file:///android_asset/";
    TjcHymnApp app;
    ActivityController<OneHymnActivity> controller;
    OneHymnActivity hymn;

    @Before
    public void setUp() {
	app = (TjcHymnApp) RuntimeEnvironment.getApplication();
	// A 1500 ms fake duration lets the shadow player prepare on any asset.
	ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /** Opens the hymn at this index by tapping it in the Search tab's list. */
    void open(int index) {
	// A fresh Search tab lists every hymn in order, so the row position equals the hymn index.
	TjcHymnActivity search = Robolectric.setupActivity(TjcHymnActivity.class);
	((ListView) search.findViewById(R.id.hymn_list)).performItemClick(null, index, index);
	// setup runs the activity through create, start and resume, as on a real launch.
	controller = Robolectric.buildActivity(OneHymnActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	hymn = controller.get();
    }

    String text(int id) {
	return ((TextView) hymn.findViewById(id)).getText().toString();
    }

    void click(int id) {
	hymn.findViewById(id).performClick();
    }

    int icon(int id) {
	// The drawable's source resource tells the pause icon from the MIDI icon.
	return shadowOf(((ImageButton) hymn.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The page in the WebView, after checking that every picture it names is an asset. */
    String page() throws Exception {
	String html = shadowOf((WebView) hymn.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	Matcher image = Pattern.compile("file:///android_asset/([^\"]+)").matcher(html);
	while (image.find()) {
	    // open throws for a name missing from the assets, which fails the test.
	    app.getAssets().open(image.group(1)).close();
	}
	return html;
    }

    /** A swipe over the words, from x 200 sideways by dx and down by dy, in 20 ms. */
    void fling(float dx, float dy) {
	View words = hymn.findViewById(R.id.scrollView1);
	// The three events are 10 ms apart, so dx = 200 moves 200 px in 20 ms.
	words.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
	words.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 100 + dy / 2, 0));
	words.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200 + dx, 100 + dy, 0));
    }

    @Test
    public void lyricsPageWithinSectionsByButtonsAndFlings() {
	open(0);
	assertEquals("Morning Light", text(R.id.TextView01));
	assertEquals("1/3", text(R.id.TextViewSec));
	// The section's lines come first, then a blank line, then the refrain from slot 0.
	assertEquals("Verse one of the morning\nits second line\n\nRefrain: sing and be glad", text(R.id.TextView02));
	// Left at section 1 stays at 1, and the three rights stop at 3 of 3.
	click(R.id.ButtonSecLeft);
	assertEquals("1/3", text(R.id.TextViewSec));
	for (int i = 0; i < 3; i++) {
	    click(R.id.ButtonSecRight);
	}
	assertEquals("3/3", text(R.id.TextViewSec));
	assertEquals("Verse three\n\nRefrain: sing and be glad", text(R.id.TextView02));
	// A leftward swipe at the last section stays there; a rightward swipe goes back one section.
	fling(-200, 0);
	assertEquals("3/3", text(R.id.TextViewSec));
	fling(200, 0);
	assertEquals("2/3", text(R.id.TextViewSec));
	// A 100 px swipe, and one with more vertical than sideways travel (200 across, 300 down), both
	// leave the section as it is.
	fling(100, 0);
	fling(200, 300);
	assertEquals("2/3", text(R.id.TextViewSec));
	fling(-200, 0);
	assertEquals("3/3", text(R.id.TextViewSec));
    }

    @Test
    public void zoomStepsBy5UpTo35AndDownTo25Below() {
	open(0);
	TextView words = (TextView) hymn.findViewById(R.id.TextView02);
	ZoomControls zoom = (ZoomControls) hymn.findViewById(R.id.zoomControls_lyric);
	float size = words.getTextSize();
	// Each plus step adds 5: seven steps reach +35 with no toast, and the eighth only toasts. From
	// there, twelve minus steps reach -25, and the thirteenth only toasts.
	zoom.getChildAt(1).performClick();
	assertEquals(size + 5, words.getTextSize(), 0.01);
	for (int i = 0; i < 6; i++) {
	    zoom.getChildAt(1).performClick();
	}
	assertFalse(ShadowToast.showedToast("Largest already"));
	zoom.getChildAt(1).performClick();
	assertTrue(ShadowToast.showedToast("Largest already"));
	assertEquals(size + 35, words.getTextSize(), 0.01);
	for (int i = 0; i < 12; i++) {
	    zoom.getChildAt(0).performClick();
	}
	assertFalse(ShadowToast.showedToast("Smallest already"));
	zoom.getChildAt(0).performClick();
	assertTrue(ShadowToast.showedToast("Smallest already"));
	assertEquals(size - 25, words.getTextSize(), 0.01);
    }

    @Test
    public void digitNotationTurnsTheCsvIntoTables() throws Exception {
	open(0);
	click(R.id.imageButton_change_view);
	assertEquals(1, app.cur_mode);
	assertEquals("Morning Light", text(R.id.TextView01));
	// The whole digit page is pinned: one table per block, each followed by <br>, with pictures in
	// their own cells, and four <br> before the end.
	assertEquals("<html><body>" + PLAIN + ROW + "1</td><td>2</td><td>3</td><td rowspan=2>" + ASSET + "L2.png\"></td></tr>"
		+ ROW + "Sing,</td><td>all</td><td>" + ASSET + "fermata.png\"></td></tr>"
		+ ROW + "5</td><td>5</td><td>1</td></tr></table><br>" + PLAIN + ROW + "Amen</td></tr>"
		+ "</table><br><br><br><br></body></html>", page());

	// Set before opening so the page is built with bordered tables.
	app.has_border = true;
	open(1);
	assertTrue(page().startsWith("<html><body><table frame=\"border\" rules=\"all\">" + ROW + "3</td><td rowspan=3>"));
	open(3);
	// Hymn index 3 has no notation, so its page shows the placeholder text.
	assertTrue(page().contains("Under Construction\u2026"));
    }

    @Test
    public void staffShowsTheWholePictureOrItsTwoHalves() throws Exception {
	open(0);
	click(R.id.imageButton_change_view);
	click(R.id.imageButton_change_view);
	// Staff pictures are named by the 1-based hymn number in three digits: index 0 gives h001, and
	// index 41 gives the two halves -1 and -2 of h042.
	assertEquals("<html><body>" + ASSET + "staff_h001.gif\"></body></html>", page());
	open(41);
	assertEquals("<html><body>" + ASSET + "staff_h042-1.gif\"><br>" + ASSET + "staff_h042-2.gif\"></body></html>", page());
	// Opening hymn index 479 in digit mode ends in mode 2, showing its staff page.
	app.cur_mode = 1;
	open(479);
	assertEquals(2, app.cur_mode);
	assertTrue(page().contains("staff_h480-2.gif"));
    }

    @Test
    public void changeViewCyclesLyricsDigitStaff() {
	open(0);
	// The lyrics text view exists only in mode 0, and the WebView only in modes 1 and 2.
	for (int mode : new int[] { 1, 2, 0 }) {
	    click(R.id.imageButton_change_view);
	    assertEquals(mode, app.cur_mode);
	    assertEquals(mode == 0, hymn.findViewById(R.id.TextView02) != null);
	    assertEquals(mode != 0, hymn.findViewById(R.id.webView1) != null);
	}
	assertEquals("1/3", text(R.id.TextViewSec));
    }

    @Test
    public void browseStaysWithin0To478() {
	open(0);
	// Left at hymn 0 stays at hymn 0.
	click(R.id.ButtonHymnLeft);
	assertEquals(0, app.cur_hymn);
	click(R.id.ButtonSecRight);
	// Moving to another hymn starts again at section 1, even after paging right.
	click(R.id.ButtonHymnRight);
	assertEquals("Evening Rest", text(R.id.TextView01));
	assertEquals("1/2", text(R.id.TextViewSec));
	// 478 is the last hymn the arrows reach, though the list holds 535.
	open(478);
	click(R.id.ButtonHymnRight);
	assertEquals(478, app.cur_hymn);
    }

    @Test
    public void midiPlaysPausesResumesAndFollowsTheHymn() {
	open(0);
	// The first tap prepares and plays, the second pauses and the third resumes, with the icon
	// following each step.
	click(R.id.ButtonMidi);
	assertTrue(app.mediaPlayer.isPlaying());
	assertEquals(R.drawable.pause, icon(R.id.ButtonMidi));
	click(R.id.ButtonMidi);
	assertFalse(app.mediaPlayer.isPlaying());
	assertEquals(R.drawable.midi, icon(R.id.ButtonMidi));
	click(R.id.ButtonMidi);
	assertTrue(app.mediaPlayer.isPlaying());
	MediaPlayer first = app.mediaPlayer;
	// Changing hymn while playing replaces the player and keeps it playing.
	click(R.id.ButtonHymnRight);
	assertNotSame(first, app.mediaPlayer);
	assertTrue(app.mediaPlayer.isPlaying());
	assertEquals(R.drawable.pause, icon(R.id.ButtonMidi));
	// Finishing a piece moves on to the next hymn and plays it.
	shadowOf(app.mediaPlayer).invokeCompletionListener();
	assertEquals(2, app.cur_hymn);
	assertEquals("Grace Abounding", text(R.id.TextView01));
	assertTrue(app.mediaPlayer.isPlaying());
	// Tearing down the screen leaves no player behind.
	controller.pause().stop().destroy();
	assertNull(app.mediaPlayer);

	open(3);
	// Hymn index 3 has no MIDI asset, so preparing fails, no player is kept and the icon stays as
	// MIDI.
	click(R.id.ButtonMidi);
	assertNull(app.mediaPlayer);
	assertEquals(R.drawable.midi, icon(R.id.ButtonMidi));
	open(478);
	// Completion at the last hymn stays on it.
	hymn.onCompletion(null);
	assertEquals(478, app.cur_hymn);
    }

    @Test
    public void landscapeKeepsHymnAndTogglesThePanel() {
	open(0);
	click(R.id.ButtonSecRight);
	RuntimeEnvironment.setQualifiers("+land");
	// The same instance survives the rotation, so the activity handles the change itself, keeps
	// its section and goes fullscreen.
	controller.configurationChange();
	assertSame(hymn, controller.get());
	assertTrue((hymn.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	assertEquals("2/3", text(R.id.TextViewSec));
	// A tap on the panel collapses the buttons to zero width, and a second tap restores
	// wrap_content.
	click(R.id.imageView_panel);
	assertEquals(0, hymn.findViewById(R.id.ButtonMidi).getLayoutParams().width);
	click(R.id.imageView_panel);
	assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, hymn.findViewById(R.id.ButtonMidi).getLayoutParams().width);
    }

    @Test
    public void screenStaysOnFromResumeToPause() {
	open(0);
	// The wake lock is held from resume and released on pause.
	PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
	assertTrue(lock.isHeld());
	controller.pause();
	assertFalse(lock.isHeld());
    }

    Menu menu() {
	hymn.openOptionsMenu();
	// Idling lets the menu be created before it is read.
	shadowOf(Looper.getMainLooper()).idle();
	return shadowOf(hymn).getOptionsMenu();
    }

    @Test
    public void addToPlaylistStoresTheHymnInTheNewPlaylist() {
	open(2);
	// Item 1 adds the hymn to the new playlist; the lookup then finds exactly one row, with hymn
	// 2.
	hymn.onOptionsItemSelected(menu().getItem(1));
	assertEquals("Added to [New Playlist]!", ShadowToast.getTextOfLatestToast());
	Cursor rows = new PlaylistDBHelper(app).getReadableDatabase()
		.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[] { "_NEW_PLAYLIST" });
	assertTrue(rows.moveToFirst());
	assertEquals(2, rows.getInt(0));
	assertEquals(1, rows.getCount());
    }

    @Test
    public void aboutHandsOffToMailAndBrowser() {
	open(0);
	assertEquals("About", menu().getItem(0).getTitle());
	hymn.onOptionsItemSelected(menu().getItem(0));
	About about = Robolectric.buildActivity(About.class, shadowOf(app).getNextStartedActivity()).setup().get();
	String[][] hands = { { "button_support_email", Intent.ACTION_SENDTO, "mailto:support@hymnal.example" },
		{ "button_tjc_website", Intent.ACTION_VIEW, "http://www.hymnal.example" },
		{ "button_app_website", Intent.ACTION_VIEW, "http://apps.hymnal.example" } };
	for (String[] hand : hands) {
	    // The ids are looked up by name, and each button must start the expected action on the
	    // expected address.
	    about.findViewById(about.getResources().getIdentifier(hand[0], "id", app.getPackageName())).performClick();
	    Intent sent = shadowOf(app).getNextStartedActivity();
	    assertEquals(hand[1], sent.getAction());
	    assertEquals(hand[2], sent.getDataString());
	}
    }
}
