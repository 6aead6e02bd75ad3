/*
 * Builds a two-tab screen, Search and Playlist, with each tab hosting its own activity, and starts
 * a version check on creation when the app reports internet access. The check runs on a worker
 * thread that downloads a version file, parses it and reports each outcome to the handler as a
 * string message. The handler runs on the UI thread, where it shows a toast or, for a newer
 * version, a yes/no dialog that uses the context field.
 */
package com.calmefen.tjc_hymn_en;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class HymnTabActivity extends TabActivity {
    TjcHymnApp app;
    Context context;

    // receives status messages from the update-check thread
    private Handler handler = new Handler() {

	// The handler is created during construction on the UI thread, so messages from the worker are
	// handled here and may show toasts and dialogs; "check_update_start" and any unknown string do
	// nothing.
	public void handleMessage(Message msg) {
	    String msg_str = (String) msg.obj;
	    if (!msg_str.equals("check_update_start")) {
		if (msg_str.equals("fail_open_file")) {

		    Toast toast = Toast.makeText(getApplicationContext(), "Fail open file while checking update",
			    Toast.LENGTH_SHORT);
		    toast.show();
		} else if (msg_str.equals("fail_download_file")) {
		    Toast toast = Toast.makeText(getApplicationContext(), "Fail download file while checking update",
			    Toast.LENGTH_SHORT);
		    toast.show();
		} else if (msg_str.equals("check_update_done")) {
		    Toast toast = Toast.makeText(getApplicationContext(), "Update checking finished", Toast.LENGTH_SHORT);
		    toast.show();
		} else if (msg_str.equals("update_needed")) {

		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.hymnal.example"));
				startActivity(intent);
				break;
			    }
			}
		    };

		    // A dialog must attach to an activity window, so this uses the activity held in
		    // context rather than the application context; only YES acts, and NO just dismisses.
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setMessage("Update available, go for update ?").setPositiveButton("YES", dialogClickListener)
			    .setNegativeButton("NO", dialogClickListener).show();

		}

	    }
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	app = (TjcHymnApp) getApplication();
	// This runs before the update check, whose worker thread builds the version file path from
	// app.sd_path.
	app.get_sd_path();
	context = this;

	setContentView(R.layout.tab_activity);

	initView();
	check_for_update();

    }

    void initView() {

	TabHost thost = getTabHost();

	Intent inte = new Intent();
	inte.setClass(this, TjcHymnActivity.class);

	TabHost.TabSpec ts1 = thost.newTabSpec("tab1");
	ts1.setContent(inte);
	ts1.setIndicator("Search", getResources().getDrawable(R.drawable.find_tab));
	thost.addTab(ts1);

	Intent inte1 = new Intent();
	inte1.setClass(this, PlaylistIndexActivity.class);

	TabHost.TabSpec ts2 = thost.newTabSpec("tab2");
	ts2.setContent(inte1);
	ts2.setIndicator("Playlist", getResources().getDrawable(R.drawable.playlist_tab));
	thost.addTab(ts2);

	thost.setCurrentTab(0);
    }

    public void check_for_update() {

	if (app.haveInternet()) {

	    new Thread() {
		public void run() {

		    String msg_str = "check_update_start";
		    Message msg = handler.obtainMessage(1, msg_str);
		    handler.sendMessage(msg);

		    if (app.downloadAFile("hymn_ver.txt", "hymn_ver.txt")) {

			BufferedReader br = null;
			try {
			    File myFile = new File(app.sd_path + "hymn_ver.txt");
			    FileInputStream fIn = new FileInputStream(myFile);

			    br = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
			    String s;

			    while (true) {
				s = br.readLine();
				// The file is read line by line: an APP_VER line is followed by the server version
				// as an integer, an END line stops the loop, and other lines are skipped. For
				// example, server 5 against current 4 posts update_needed, while 4 against 4 posts
				// check_update_done.
				if (s.equals("APP_VER")) {

				    // A non-numeric version line throws NumberFormatException, which is caught
				    // below and reported as fail_open_file.
				    Integer app_ver_server = Integer.valueOf(br.readLine());

				    if (app_ver_server > app.app_current_ver) {
					// new version detected.
					msg_str = "update_needed";
					msg = handler.obtainMessage(1, msg_str);
					handler.sendMessage(msg);

				    } else {
					msg_str = "check_update_done";
					msg = handler.obtainMessage(1, msg_str);
					handler.sendMessage(msg);
				    }

				} else if (s.equals("END")) {
				    br.close();
				    break;

				}

			    }

			} catch (Exception e) {
			    e.printStackTrace();
			    msg_str = "fail_open_file";
			    msg = handler.obtainMessage(1, msg_str);
			    handler.sendMessage(msg);
			} finally {
			    // closes the reader, and with it the file, on a parse failure too
			    if (br != null) {
				try {
				    br.close();
				} catch (IOException e) {
				}
			    }
			}

		    } else {
			msg_str = "fail_download_file";
			msg = handler.obtainMessage(1, msg_str);
			handler.sendMessage(msg);
		    }

		}
	    }.start();

	}

    }

}
