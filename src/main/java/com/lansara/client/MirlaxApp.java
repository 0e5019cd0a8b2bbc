/*
 * Creates one Controller per process, which every MainActivity instance reuses.
 */
package com.lansara.client;

import android.app.Application;

public final class MirlaxApp extends Application {
    Controller controller;
    @Override public void onCreate() { super.onCreate(); controller = new Controller(this); }
}
