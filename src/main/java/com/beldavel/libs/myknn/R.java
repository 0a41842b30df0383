package com.beldavel.libs.myknn;

public final class R {
    private R() {
    }
}
