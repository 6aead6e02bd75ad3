/*
 * Shows one hymn held by the shared application object in one of three modes picked by
 * app.cur_mode. Mode 0 shows the lyrics one section at a time, mode 1 shows digit notation built
 * as an HTML table from a CSV asset, and mode 2 shows staff images. Setup runs init_view to choose
 * the layout, showView to fill it, and init to size the buttons and bind listeners, and
 * orientation changes rerun the same three calls. The current hymn, section, zoom and playlist
 * position all live on the application object, so they outlast layout reloads. Buttons, fling
 * gestures and track completion change that state, and the shared MediaPlayer is driven by the
 * midi button, change_hymn and onCompletion.
 */
package com.calmefen.tjc_hymn_en;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Implements OnCompletionListener so the activity can register itself on each newly prepared
 * player and step to the next hymn when a track ends.
 */
public class OneHymnActivity extends Activity implements MediaPlayer.OnCompletionListener {
	
    /**
     * Shared state for hymn text, names, asset names, mode, zoom, playlist position and the media
     * player, read on every redraw.
     */
    TjcHymnApp app;
    /**
     * The activity itself, cast to OnCompletionListener whenever a listener is registered on the
     * player.
     */
    Context context;
	/**
	 * Display height and width in pixels, captured in init_view and used for font size and button
	 * sizes.
	 */
	int height;
	int width;
	/**
	 * Set by init_view; selects the fullscreen landscape layouts and the vertical button sizing in
	 * init.
	 */
	boolean is_landscape;
	/**
	 * Picks between the MIDI and MP3 branches in the button icon logic, in change_hymn and in
	 * onCompletion; the midi paths set it to true.
	 */
	boolean is_playing_midi=true;
	private static final int ADD_PLAYLIST = Menu.FIRST;
	/**
	 * Passed as the About item's id, but onOptionsItemSelected dispatches on group id, not item
	 * id.
	 */
	private static final int ABOUT        = Menu.NONE ;
	/**
	 * Opened for reading on each playlist navigation click and closed right after; the menu also
	 * uses it to add hymns.
	 */
	PlaylistDBHelper playlist_db=null;
    /**
     * Fed touch events from the lyrics scroll view and text view in mode 0, so horizontal flings
     * change section.
     */
    private GestureDetector gestureScanner;
    float init_x, init_y, cur_x, cur_y;
    
    // wake lock, keeps the screen on
    protected PowerManager.WakeLock mWakeLock;

	/**
	 * Landscape only: true gives the buttons WRAP_CONTENT width and a right arrow, while false
	 * collapses them to width 0 and shows a left arrow.
	 */
	boolean show_panel;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		app = ((TjcHymnApp) getApplication());
		// Stores this activity on the application object as OneHymnActivityContext.
		app.OneHymnActivityContext = this;
		show_panel = true;
		// Must come before setContentView, which init_view calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		playlist_db = new PlaylistDBHelper(this);
        // simpleOnGestureListener is a field initializer, so it already exists when onCreate runs.
        gestureScanner = new GestureDetector(this, simpleOnGestureListener);
        // init_view must set the layout first, because showView and init look up views in it and
        // use the dimensions it records.
        init_view();
        showView();
        init();
	}
	
	/**
	 * Chooses one of six layouts from cur_mode and orientation, adding the fullscreen flag in
	 * landscape and clearing it in portrait; a cur_mode outside 0 to 2 sets no layout.
	 */
	public void init_view(){
	    width = getWindowManager().getDefaultDisplay().getWidth();
	    height = getWindowManager().getDefaultDisplay().getHeight();
		is_landscape=(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (app.cur_mode == 0){
        	if (is_landscape){
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		setContentView(R.layout.onehymn_lyrics_landscape_activity);
	        }else{
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	setContentView(R.layout.onehymn_lyrics_activity);
	        }
        }else if(app.cur_mode == 1){
        	if (is_landscape){
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		setContentView(R.layout.onehymn_digit_landscape_activity);
	        }else{
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	setContentView(R.layout.onehymn_digit_activity);
	        }
        }else if(app.cur_mode == 2){
        	if (is_landscape){
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		setContentView(R.layout.onehymn_staff_landscape_activity);
	        }else{
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	setContentView(R.layout.onehymn_staff_activity);
	        }
        }
	}

	/** Shows the current hymn as lyrics, digit notation or staff. */
	public void showView() {
        // Digit notation stops at index 478, so indices from 479 up switch the shared mode to
        // staff, and later redraws and the view cycle carry on from staff.
        if (app.cur_mode == 1 && app.cur_hymn >= 479) {
        	app.cur_mode = 2;
        }
        if(app.cur_mode == 0){
        	TextView mTextView02 = (TextView) findViewById(R.id.TextView02);
            TextView  mTextView_sec = (TextView) findViewById(R.id.TextViewSec);
            TextView mTextView01 = (TextView) findViewById(R.id.TextView01);
            if (is_landscape){
            	// Font size is one fifteenth of the screen side across the text plus the zoom
            	// offset; for example, portrait width 720 with zoom 10 gives 48 + 10 = 58 px.
            	mTextView02.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/15 + app.zoom);
            }else{
            	mTextView02.setTextSize(TypedValue.COMPLEX_UNIT_PX, width/15 + app.zoom);
            }
    		// Shows the position as section over total, for example "2/4".
    		mTextView_sec.setText(app.cur_section + "/" + app.cur_total_section);
    		// Entry 0 of the hymn's array sits outside the section range 1..cur_total_section and
    		// is appended under every section, after two line breaks.
    		mTextView02.setText( Html.fromHtml( 
    			app.hymn_content[app.cur_hymn][app.cur_section]+"<br><br>"+app.hymn_content[app.cur_hymn][0]
    			)
    		);
    		mTextView01.setText(app.hymn_name[app.cur_hymn]);
        }else if(app.cur_mode == 1){
        	TextView mTextView01;
    		InputStreamReader hymn_digit_reader;
    		BufferedReader br;
    		mTextView01 = (TextView) findViewById(R.id.TextView01);
    		mTextView01.setText(app.hymn_name[app.cur_hymn]);
        	WebView mWebView = (WebView) findViewById(R.id.webView1);
        	mWebView.getSettings().setBuiltInZoomControls(true);
    		String table_head;
    		// The chosen head opens the first table and also every new table that the ,<RK> marker
    		// starts.
    		if (app.has_border){
    			table_head = "<table frame=\"border\" rules=\"all\">";
    		}else{
    			table_head = "<table style=\"color:#FFFFFF;\" cellpadding=\"0\">";
    		}
    		
    		String hymn_digit_src = "";
    		try {
    			// The asset is named after midi_name plus ".csv", and lines are joined with no
    			// separator, so the end of one line runs straight into the next.
    			hymn_digit_reader = new InputStreamReader(getAssets().open(app.midi_name[app.cur_hymn]+".csv"), "UTF-8");
    			br = new BufferedReader(hymn_digit_reader);
    			String s="";
    			while (true){
    				s = br.readLine();
    				if(s == null){
    					break;
    				}
    				hymn_digit_src += s;
    			}
    			br.close();
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();	
    	        hymn_digit_src = "<font color=\"white\">Under Construction\u2026</font>";
    		}
    		
    		// Order matters: every marker that contains a comma must be replaced before the bare
    		// "," becomes a cell break, and "<c>" turns into a literal comma last so it survives.
    		// For example, "T,1,2,<R>" becomes "T,1,2</td></tr>", then "<tr
    		// ...><td>1,2</td></tr>", then "<tr ...><td>1</td><td>2</td></tr>". The ,L2 to ,L7
    		// markers open a cell spanning that many rows with the matching image, and a <M...N>
    		// pair becomes an asset image.
    		String hymn_digit_content = hymn_digit_src
    				.replaceAll(",<RK>", "</td></tr></table><br>"+table_head)
    				.replaceAll(",<R>", "</td></tr>")
    				.replaceAll("T,", "<tr style=\"height:10px\"><td>")
    				.replaceAll(",L7", "</td><td rowspan=7><img src=\"file:///android_asset/L7.png\">")
    				.replaceAll(",L6", "</td><td rowspan=6><img src=\"file:///android_asset/L6.png\">")
    				.replaceAll(",L5", "</td><td rowspan=5><img src=\"file:///android_asset/L5.png\">")
    				.replaceAll(",L4", "</td><td rowspan=4><img src=\"file:///android_asset/L4.png\">")
    				.replaceAll(",L3", "</td><td rowspan=3><img src=\"file:///android_asset/L3.png\">")
    				.replaceAll(",L2", "</td><td rowspan=2><img src=\"file:///android_asset/L2.png\">")
    				.replaceAll(",X", "")
    				.replaceAll("<M", "<img src=\"file:///android_asset/")
    				.replaceAll("N>", ".png\">")
    				.replaceAll(",", "</td><td>")
    				.replaceAll("<c>", ",");
            mWebView.getSettings().setUseWideViewPort(true);
        	mWebView.loadDataWithBaseURL(null, "<html><body>"+table_head+hymn_digit_content+"</table><br><br><br><br></body></html>",
        			"text/html", "UTF-8", null);
        	// Initial scale is set from the current scale, in percent
        	// getScale() is a factor but setInitialScale takes percent. For example, 1.5 becomes
        	// 150.
        	mWebView.setInitialScale((int)(mWebView.getScale()*100));
        }else if(app.cur_mode == 2){
        	TextView mTextView01 = (TextView) findViewById(R.id.TextView01);
        	WebView mWebView = (WebView) findViewById(R.id.webView1);
        	mWebView.getSettings().setBuiltInZoomControls(true);
    		mTextView01.setText(app.hymn_name[app.cur_hymn]);
    		String html_content;
    		// The staff of each listed hymn index is split across two stacked images suffixed -1
    		// and -2, while every other hymn uses a single image.
    		if(app.cur_hymn == 41 || app.cur_hymn == 50 || app.cur_hymn == 85 || app.cur_hymn == 90 || app.cur_hymn == 139 || app.cur_hymn == 161 || app.cur_hymn == 187 ||
    			app.cur_hymn == 192 || app.cur_hymn == 199 || app.cur_hymn == 202 || app.cur_hymn == 203 || app.cur_hymn == 213 || app.cur_hymn == 214 || app.cur_hymn == 276 ||
    			app.cur_hymn == 279 || app.cur_hymn == 291 || app.cur_hymn == 326 || app.cur_hymn == 331 || app.cur_hymn == 341 || app.cur_hymn == 360 || app.cur_hymn == 364 ||
    			app.cur_hymn == 365 || app.cur_hymn == 376 || app.cur_hymn == 400 || app.cur_hymn == 401 || app.cur_hymn == 413 || app.cur_hymn == 417 || app.cur_hymn == 424 ||
    			app.cur_hymn == 458 || app.cur_hymn == 466 || app.cur_hymn == 478 || app.cur_hymn == 479 || app.cur_hymn == 485 || app.cur_hymn == 487 || app.cur_hymn == 490 ||
    			app.cur_hymn == 491 || app.cur_hymn == 494 || app.cur_hymn == 512 || app.cur_hymn == 519 || app.cur_hymn == 520 || app.cur_hymn == 521 || app.cur_hymn == 527 ||
    			app.cur_hymn == 530 || app.cur_hymn == 531 || app.cur_hymn == 532 || app.cur_hymn == 533 || app.cur_hymn == 534){
    			html_content = "<html><body><img src=\"file:///android_asset/staff_"+app.midi_name[app.cur_hymn]+"-1.gif\"><br>" +
    					"<img src=\"file:///android_asset/staff_"+app.midi_name[app.cur_hymn]+"-2.gif\"></body></html>";
    		}
    		else{
    			html_content = "<html><body><img src=\"file:///android_asset/staff_"+app.midi_name[app.cur_hymn]+".gif\"></body></html>";
    		}
            mWebView.getSettings().setUseWideViewPort(true);
        	mWebView.loadDataWithBaseURL(null, html_content, "text/html", "UTF-8", null);
        	// Initial scale is set to half of the current scale
        	// Half the current scale in percent. For example, 2.0 becomes 100.
        	mWebView.setInitialScale((int)(mWebView.getScale()*50));
        }
	}

	/**
	 * Binds listeners, sizes buttons and syncs play icons for whatever layout is current, so it
	 * must rerun after every setContentView, since new views carry none of the old listeners.
	 */
	public void init() {
		
		ImageButton button_hymn_back    = (ImageButton) findViewById(R.id.ButtonHymnLeft);
		button_hymn_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
		        // In playlist mode the sequence comes from the Playlist rows for cur_playlist, and
		        // playlist_cur_position indexes the cursor rows; for example, position 2 moves to
		        // row 1.
		        if (app.is_playlist_mode) {
			        SQLiteDatabase db_read;
			        db_read = playlist_db.getReadableDatabase();    
			        Cursor db_cursor = db_read.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[]{String.valueOf(app.cur_playlist)});
					// At position 0 nothing changes, but the cursor and database are still closed.
					if (app.playlist_cur_position > 0) {
						app.playlist_cur_position -= 1;
						db_cursor.moveToPosition(app.playlist_cur_position);
						app.cur_hymn = db_cursor.getInt(0);
						// A new hymn always starts at section 1, and its total is length minus 1
						// because index 0 is not a section.
						app.cur_section = 1;
						app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
						change_hymn();
					}
					db_cursor.close();
					db_read.close();
				} else {
					// Outside playlist mode, browsing is bounded to indices 0 through 478 by this
					// check and the one on the next button.
					if (app.cur_hymn > 0) {
						app.cur_hymn--;
						app.cur_section = 1;
						app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
						change_hymn();
					}
				}
			}
		});

		ImageButton button_hymn_next    = (ImageButton) findViewById(R.id.ButtonHymnRight);
		button_hymn_next.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
		        if (app.is_playlist_mode) {
			        SQLiteDatabase db_read;
			        db_read = playlist_db.getReadableDatabase();    
			        Cursor db_cursor = db_read.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[]{String.valueOf(app.cur_playlist)});
					// Stops at the last row; an empty playlist gives a count of 0 and a limit of
					// -1, so nothing moves.
					if (app.playlist_cur_position < db_cursor.getCount() - 1) {
						app.playlist_cur_position++;
						db_cursor.moveToPosition(app.playlist_cur_position);
						app.cur_hymn = db_cursor.getInt(0);
						app.cur_section = 1;
						app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
						change_hymn();
					}
					db_cursor.close();
					db_read.close();
				} else {
					if (app.cur_hymn < 478) {
						app.cur_hymn++;
						app.cur_section = 1;
						app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
						change_hymn();
					}
				}
			}
		});

		// Toggles MIDI: with no player it prepares and starts MIDI; if MIDI is playing it pauses;
		// if MP3 is playing or paused it stops it and starts MIDI; a paused MIDI track resumes.
		ImageButton button_midi         = (ImageButton) findViewById(R.id.ButtonMidi);
		button_midi.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
		        if (app.mediaPlayer == null) {
		        	// If prepare_midi returns false, nothing starts and the icon is left
		        	// unchanged.
		        	if(app.prepare_midi())
		        	{
		        		app.mediaPlayer.start();
		        		// The listener is set on each freshly prepared player, because a new
		        		// player would not carry the previous one's listener.
		        		app.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) context);
				 		ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
		        		button_midi.setImageResource(R.drawable.pause);
		        		is_playing_midi = true;
		        	}
		        } else if (app.mediaPlayer.isPlaying()) {
					if(is_playing_midi){
						app.mediaPlayer.pause();
						ImageButton button_midi      = (ImageButton) findViewById(R.id.ButtonMidi);
						button_midi.setImageResource(R.drawable.midi);
		        	}
		        	else 
		        	{
			        	// Stops the MP3 track and resets its icon before the MIDI track replaces
			        	// it.
			        	app.stop_mplayer();
						ImageButton button_mp3      = (ImageButton) findViewById(R.id.ButtonMp3);
						button_mp3.setImageResource(R.drawable.mp3);
						if(app.prepare_midi())
				        {
				        	app.mediaPlayer.start();
				        	app.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) context);
					 		ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
					 		button_midi.setImageResource(R.drawable.pause);
			        		is_playing_midi = true;
				        }
					}				
		        }else {
		        	if(is_playing_midi){
		        		app.mediaPlayer.start();
			 			ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
		        		button_midi.setImageResource(R.drawable.pause);
		        	}
		        	else {
			        	app.stop_mplayer();
			        	if(app.prepare_midi())
			        	{
			        		app.mediaPlayer.start();
			        		app.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) context);
			        		is_playing_midi = true;
					 		ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
			        		button_midi.setImageResource(R.drawable.pause);
			        	}
		        	}			 		
			 	}
			}
		});
		
		// Looked up here only for sizing and icon updates.
		ImageButton button_mp3          = (ImageButton) findViewById(R.id.ButtonMp3);
		
		ImageButton button_change_view    = (ImageButton) findViewById(R.id.imageButton_change_view);
		
		// resize button
		if (is_landscape){
			// A quarter of the height for each of four visible buttons; for example, 480 gives
			// 120.
			int button_height = height/4;
			int button_width = 0;
			ImageView image_panel = (ImageView) findViewById(R.id.imageView_panel);
		 	if (show_panel){
				button_width = ViewGroup.LayoutParams.WRAP_CONTENT;
				image_panel.setImageResource(R.drawable.arrow_right);
		 	}else{
		 		image_panel.setImageResource(R.drawable.arrow_left);
		 	}

			image_panel.getLayoutParams().height = height/8;
			image_panel.getLayoutParams().width = height*94/80/8;
			// Playlist mode hides midi and mp3 with size 0 and splits the column in thirds among
			// the other three buttons.
			if (app.is_playlist_mode) {
				button_hymn_back.getLayoutParams().height     = height/3;
				button_hymn_next.getLayoutParams().height     = height/3;
				button_change_view.getLayoutParams().height = height/3;
				button_midi.getLayoutParams().height          = 0;
				button_mp3.getLayoutParams().height           = 0;						
			}else{
				button_hymn_back.getLayoutParams().height     = button_height;
				button_hymn_next.getLayoutParams().height     = button_height;
				button_midi.getLayoutParams().height          = button_height;
				button_mp3.getLayoutParams().height           = 0;
				button_change_view.getLayoutParams().height = button_height;
			}
			button_hymn_back.getLayoutParams().width      = button_width;
			button_hymn_next.getLayoutParams().width      = button_width;
			button_midi.getLayoutParams().width           = button_width;
			button_mp3.getLayoutParams().width            = button_width;
			button_change_view.getLayoutParams().width = button_width;
		}else{
			// In portrait the buttons share a row: thirds in playlist mode, otherwise quarters, so
			// width 720 gives 180 each, with mp3 at 0.
			if (app.is_playlist_mode) {
				button_hymn_back.getLayoutParams().width      = width/3;
				button_hymn_next.getLayoutParams().width      = width/3;
				button_midi.getLayoutParams().width           = 0;
				button_mp3.getLayoutParams().width            = 0;
				button_change_view.getLayoutParams().width = width/3;
			}else{
				button_hymn_back.getLayoutParams().width      = width*25/100;
				button_hymn_next.getLayoutParams().width      = width*25/100;
				button_midi.getLayoutParams().width           = width*25/100;						
				button_mp3.getLayoutParams().width           = 0;
				button_change_view.getLayoutParams().width = width*25/100;
			}
		}
		
        // Zoom controls exist only in the lyrics layout, but the handlers read cur_mode at click
        // time, so they branch on all three modes.
        if(app.cur_mode == 0){
     	   ZoomControls zoom = (ZoomControls) findViewById(R.id.zoomControls_lyric);
     	   zoom.setIsZoomInEnabled(true); 
     	   zoom.setIsZoomOutEnabled(true); 
           zoom.setOnZoomInClickListener(new View.OnClickListener() {
           	public void onClick(View v) {
           		if (app.cur_mode == 0){
               		// Text zoom moves in steps of 5 while the current value allows, so it can
               		// reach 35 at most and -25 at least, kept on app across redraws.
               		if (app.zoom>30){
               			Toast.makeText(getApplicationContext(), "Largest already", Toast.LENGTH_SHORT).show();
               		}else{
        				app.zoom += 5;
               			showView();
                	}
           		} else if (app.cur_mode == 1){
           			WebView mWebView = (WebView) findViewById(R.id.webView1);
                	mWebView.zoomIn();
           		} else if (app.cur_mode == 2){
           			WebView mWebView = (WebView) findViewById(R.id.webView1);
                	mWebView.zoomIn();
           		}
            }
           });
           zoom.setOnZoomOutClickListener(new View.OnClickListener() {
           	public void onClick(View v) {
           		if (app.cur_mode == 0){
                	if (app.zoom < -20){
                		Toast.makeText(getApplicationContext(), "Smallest already", Toast.LENGTH_SHORT).show();
                	}else{
                		app.zoom -= 5;
                		showView();
                	}
           		} else if (app.cur_mode == 1){
           			WebView mWebView = (WebView) findViewById(R.id.webView1);
                	mWebView.zoomOut();
           		} else if (app.cur_mode == 2){
           			WebView mWebView = (WebView) findViewById(R.id.webView1);
                	mWebView.zoomOut();
           		}
            }
           });
        }

		// Cycles the mode 0 to 1 to 2 to 0, setting the layout directly so the current fullscreen
		// flag is kept; showView may jump from 1 to 2 for late hymns, and init rebinds the new
		// views.
		button_change_view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
		        if (app.cur_mode == 0) {
	        		app.cur_mode = 1;
	            	if (is_landscape){
	            		setContentView(R.layout.onehymn_digit_landscape_activity);
	            	}else{
	            		setContentView(R.layout.onehymn_digit_activity);
	            	}
	        		showView();
	            	init();
		        } else if (app.cur_mode == 1) {
		        	app.cur_mode = 2;
	            	if (is_landscape){
	            		setContentView(R.layout.onehymn_staff_landscape_activity);
	            	}else{
	            		setContentView(R.layout.onehymn_staff_activity);
	            	}
	        		showView();
	        		init();
		        } else if (app.cur_mode == 2) {
		        	app.cur_mode = 0;
	            	if (is_landscape){
	            		setContentView(R.layout.onehymn_lyrics_landscape_activity);
	            	}else{
	            		setContentView(R.layout.onehymn_lyrics_activity);
	            	}
	        		showView();
	        		init();
		        }
			}
		});

		if (is_landscape){
			// Show or hide the button panel
			ImageView image_panel = (ImageView) findViewById(R.id.imageView_panel);
			// Landscape arrow size comes from both screen sides; for example, 480 by 800 gives 144
			// by 40.
			image_panel.getLayoutParams().height = (int)(height*0.3);
			image_panel.getLayoutParams().width = (int)(width*0.05);
			
			image_panel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Toggles the panel, then reruns init so it recomputes the button widths from
					// the new state.
					if (show_panel){
						show_panel = false;
					}else{
						show_panel = true;
					}
					showView();
					init();
				}
			});
		}
		
		if (app.cur_mode == 0){
			TextView  mTextView02 = (TextView) findViewById(R.id.TextView02);
        TextView  mTextView_sec = (TextView) findViewById(R.id.TextViewSec);
		// Opaque pale yellow, written as ARGB.
		mTextView_sec.setTextColor(0xFFFFFF80);

		ImageButton button_back      = (ImageButton) findViewById(R.id.ButtonSecLeft);
		button_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Keeps the section within 1..cur_total_section.
				if (app.cur_section>1) {
					app.cur_section--;
					showView();
				}
			}
		});

		ImageButton button_next      = (ImageButton) findViewById(R.id.ButtonSecRight);
		button_next.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (app.cur_section<app.cur_total_section) {
					app.cur_section++;
					showView();
				}
			}
		});
		
        // Both views forward touches to the detector; its handlers here return false, so the
        // scroll view still gets the events and keeps scrolling.
        ScrollView mScrollView1   = (ScrollView) findViewById(R.id.scrollView1);
        mScrollView1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                return gestureScanner.onTouchEvent(e);
            }
        });
        
        mTextView02.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                return gestureScanner.onTouchEvent(e);
            }
        });
		}else if(app.cur_mode == 1){
			WebView mWebView = (WebView) findViewById(R.id.webView1);
			// Color 0 is fully transparent, so the layout background shows behind the page.
			mWebView.setBackgroundColor(0);
		}else if(app.cur_mode == 2){
			WebView mWebView = (WebView) findViewById(R.id.webView1);
			mWebView.setBackgroundColor(0);
		}

        // Resyncs icons after a rebuild: the pause icon goes on whichever track is playing, and
        // otherwise both buttons show their play icons.
        if (app.mediaPlayer == null){
		    button_midi.setImageResource(R.drawable.midi);
		    button_mp3.setImageResource(R.drawable.mp3);
		}else if (app.mediaPlayer.isPlaying()){
			if(is_playing_midi)
			{
			    button_midi.setImageResource(R.drawable.pause);
			    button_mp3.setImageResource(R.drawable.mp3);
			}
			else{
			    button_midi.setImageResource(R.drawable.midi);
			    button_mp3.setImageResource(R.drawable.pause);
			}
        }else{
		    button_midi.setImageResource(R.drawable.midi);
		    button_mp3.setImageResource(R.drawable.mp3);
        }
	}
	
    /**
     * Runs after cur_hymn changes: a playing track is stopped and the same kind is prepared and
     * started again, a paused player is only stopped, and then the view is redrawn.
     */
    private void change_hymn() {
        if (app.mediaPlayer != null) {
		 	ImageButton button_midi ;
		 	ImageButton button_mp3 ;
        	if (app.mediaPlayer.isPlaying()) {
        		app.stop_mplayer();
        		if(is_playing_midi)
            	{
        			button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
        			if(app.prepare_midi())
        			{
				 	    button_midi.setImageResource(R.drawable.pause);
		        		app.mediaPlayer.start();
		        		app.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) context);
        			}
        			else
        			{
        				
        				// A failed prepare leaves no playback, so the icon falls back to the play
        				// image.
        				button_midi.setImageResource(R.drawable.midi);
        			}
            	}
            	else
            	{
            		button_mp3 = (ImageButton) findViewById(R.id.ButtonMp3);
            		if(app.prepare_mp3())
            		{
        				button_mp3.setImageResource(R.drawable.pause);
        				app.mediaPlayer.start();
        				app.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) context);
            		}
            		else
            		{
        				button_mp3.setImageResource(R.drawable.mp3);
            		}
            	}
        	}else{
            	app.stop_mplayer();
        	}
		}
		showView();
	}
  
	@Override
	protected void onDestroy() {
		// In playlist mode playback continues after this activity closes; otherwise the player is
		// stopped.
		if(!app.is_playlist_mode){
			app.stop_mplayer();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
        // keep the screen on
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A new full wake lock is acquired on each resume and released in onPause, keeping the two
        // calls paired.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TJC HYMN");
        mWakeLock.acquire(); 
    }

    @Override
    protected void onPause() {
    	// release the wake lock
    	mWakeLock.release();
		super.onPause();
    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Group ids 0 and 1 tell the two items apart in onOptionsItemSelected.
		menu.add(0, ABOUT       , Menu.NONE, "About" ).setIcon(R.drawable.about);
		menu.add(1, Menu.NONE  , Menu.NONE, "Add to playlist").setIcon(R.drawable.playlist_icon);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
		case 0:
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
			break;
		case 1:
			// Adds the current hymn to the playlist stored under the name "_NEW_PLAYLIST".
			playlist_db.add("_NEW_PLAYLIST", app.cur_hymn);
			Toast.makeText(context, "Added to [New Playlist]!", Toast.LENGTH_SHORT ).show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
		//Landscape-Portrait Switch
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
    		// Rebuilds in place for the new orientation: init_view picks the layout and
    		// dimensions, then showView and init refill and rebind it.
    		init_view();
    		showView();
    		init();
    		super.onConfigurationChanged(newConfig);
		}
		
		GestureDetector.SimpleOnGestureListener simpleOnGestureListener= new GestureDetector.SimpleOnGestureListener()
		{
		    // Returning false keeps the touch available to the scroll and text views.
		    public boolean onDown(MotionEvent e) {
		        return false;
		    }
		    
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		        int xDistance = (int) (e2.getX() - e1.getX());
		        
		        // Counts as a section swipe only past 120 px horizontally with mostly horizontal
		        // speed; for example, 200 px right with vx 900 and vy 300 goes back one section.
		        if (Math.abs(xDistance) > 120 && Math.abs(velocityX) > Math.abs(velocityY)) {
		            if (velocityX > 0) {
		                if (app.cur_section>1) {
								app.cur_section--;
							showView();
						}
		            } else {
		                if (app.cur_section<app.cur_total_section) {
								app.cur_section++;
							showView();
						}
		            }
		        }

		        return false;
		    }
		    
		};

		/**
		 * On track end, playback stops at index 478 with its icon reset; otherwise it moves to the
		 * next hymn at section 1 and starts the same kind of track, re-registering this listener
		 * on the new player.
		 */
		public void onCompletion(MediaPlayer mp) {
			if(app.cur_hymn >= 478)
			{
				if(is_playing_midi)
					((ImageButton)findViewById(R.id.ButtonMidi)).setImageResource(R.drawable.midi);
				else
			 		((ImageButton)findViewById(R.id.ButtonMp3)).setImageResource(R.drawable.mp3);
			}
			else
			{
				app.cur_hymn ++;
				app.cur_section = 1;
				app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
				showView();
				if(is_playing_midi){
					if(app.prepare_midi())
        			{
						app.mediaPlayer.start();
		        		app.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) context);
        			}
				}
				else{
					if(app.prepare_mp3())
        			{
        				app.mediaPlayer.start();
		        		app.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) context);
        			}	
				}
					
			}
		}
}
