package com.welvirel.library;

public final class R {
    public static final class drawable {
        public static final int image_white = 2130837655;
    }
}
