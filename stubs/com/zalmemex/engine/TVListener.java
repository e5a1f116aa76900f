/*
 * Stand-in for the streaming engine's listener interface (the engine is native code that can't be had
 * here): the callbacks that the plug-in implements.
 */
package com.zalmemex.engine;

public interface TVListener {
    void onStart(String msg);

    void onPrepared(String msg);

    void onStop(String msg);

    void onQuit(String msg);

    void onInited(String msg);

    void onInfo(String msg);
}
