package com.zalrevio.libturbojs_cordova;

public final class R {
    private R() {
    }
}
