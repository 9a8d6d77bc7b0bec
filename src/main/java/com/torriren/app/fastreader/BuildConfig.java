package com.torriren.app.fastreader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
