package com.calmefen.tjc_hymn_en;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
