package io.talk.beta.talkiomobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
