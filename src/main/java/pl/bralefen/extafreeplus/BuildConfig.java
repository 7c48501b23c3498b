package pl.bralefen.extafreeplus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
