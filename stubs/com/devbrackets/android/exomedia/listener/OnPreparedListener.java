// Stand-in for ExoMedia's OnPreparedListener (ExoMedia needs media3, which is not served here).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
