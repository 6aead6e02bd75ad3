package com.calmefen.tjc_hymn_en;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the hymn data and the state that the activities share: the current hymn, section, mode,
 * zoom, playlist position and the one media player.
 */
public class TjcHymnApp extends Application {
    // 0 lyrics, 1 digit notation, 2 staff
    int cur_mode = 0;
    int cur_hymn;
    int cur_section;
    int cur_total_section;
    int zoom;
    boolean has_border;
    boolean is_playlist_mode;
    String cur_playlist;
    int playlist_cur_position;
    Context OneHymnActivityContext;
    MediaPlayer mediaPlayer;
    String sd_path;
    int app_current_ver;

    String[] hymn_name;
    String[] midi_name;
    // hymn_content[i][0] is the refrain shown under every section, [1..N] the sections
    String[][] hymn_content;

    // The update server; the system property points runs and tests at another one.
    String update_server = System.getProperty("update_server", "http://apps.hymnal.example/");

    @Override
    public void onCreate() {
	super.onCreate();
	try {
	    app_current_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	    load_hymns();
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    /** hymns.txt: a line per hymn, "midi_name|name|part 0|section 1|...|section N". */
    private void load_hymns() throws Exception {
	List<String[]> lines = new ArrayList<String[]>();
	BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("hymns.txt"), "UTF-8"));
	String s;
	while ((s = br.readLine()) != null) {
	    lines.add(s.split("\\|", -1));
	}
	br.close();
	int n = lines.size();
	hymn_name = new String[n];
	midi_name = new String[n];
	hymn_content = new String[n][];
	for (int i = 0; i < n; i++) {
	    String[] f = lines.get(i);
	    midi_name[i] = f[0];
	    hymn_name[i] = f[1];
	    hymn_content[i] = Arrays.copyOfRange(f, 2, f.length);
	}
    }

    public void get_sd_path() {
	File dir = getExternalFilesDir(null);
	dir.mkdirs();
	sd_path = dir.getAbsolutePath() + "/";
    }

    public boolean haveInternet() {
	NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	return info != null && info.isConnected();
    }

    /** Copies update_server + remote to sd_path + local; false on any failure. */
    public boolean downloadAFile(String remote, String local) {
	try {
	    InputStream in = new URL(update_server + remote).openStream();
	    OutputStream out = new FileOutputStream(sd_path + local);
	    byte[] buf = new byte[4096];
	    int len;
	    while ((len = in.read(buf)) > 0) {
		out.write(buf, 0, len);
	    }
	    out.close();
	    in.close();
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    public boolean prepare_midi() {
	return prepare(midi_name[cur_hymn] + ".mid");
    }

    public boolean prepare_mp3() {
	return prepare(midi_name[cur_hymn] + ".mp3");
    }

    /** Replaces the player with a new one prepared on the asset; on failure leaves none. */
    private boolean prepare(String asset) {
	stop_mplayer();
	MediaPlayer mp = new MediaPlayer();
	try {
	    AssetFileDescriptor fd = getAssets().openFd(asset);
	    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	    fd.close();
	    mp.prepare();
	    mediaPlayer = mp;
	    return true;
	} catch (Exception e) {
	    mp.release();
	    return false;
	}
    }

    public void stop_mplayer() {
	if (mediaPlayer != null) {
	    mediaPlayer.stop();
	    mediaPlayer.release();
	    mediaPlayer = null;
	}
    }
}
