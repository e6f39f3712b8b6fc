/*
 * Callback with one no-argument method, signalling that a menu was created.
 */
package com.fenlalio.moefragmentex.interfaces;

public interface OnMenuCreateListener {
    void onMenuCreate();
}
