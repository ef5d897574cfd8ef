/*
 * Immutable holder that keeps an Android Context together with its HeadlessEngine, both fixed at
 * construction.
 */
package app.context;

import android.content.Context;

import engine.HeadlessEngine;

public final class ContextConfig {
    public final Context context;
    public final HeadlessEngine config;

    public ContextConfig(Context context, HeadlessEngine config) {
        this.context = context;
        this.config = config;
    }
}
