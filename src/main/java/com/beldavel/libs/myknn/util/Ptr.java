/*
 * Mutable holder whose public value lets a callee replace a shared reference.
 */
package com.beldavel.libs.myknn.util;

public class Ptr<T> {
    public  T value;

    public Ptr(T value) {
        this.value = value;
    }
}
