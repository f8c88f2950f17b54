package com.android.support.uwulibrary;

public final class R {
    private R() {}
}
