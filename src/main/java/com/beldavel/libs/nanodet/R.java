package com.beldavel.libs.nanodet;

public final class R {
    private R(){}
}
