package com.elrero.agent.samsung;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
