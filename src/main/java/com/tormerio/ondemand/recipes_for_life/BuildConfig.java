package com.tormerio.ondemand.recipes_for_life;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
