/*
 * Abstract factory for a client: a subclass implements createClient to build one from a context,
 * looper, settings, options object and connection and error callbacks.
 */
package play.api;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.d0;

import app.gms.ClientCallbacks;
import app.gms.ClientErrorListener;

import compat.Closeables;

public abstract class ClientBuilder extends Closeables {
    public abstract com.google.android.gms.common.internal.a_2 createClient(Context context, Looper looper,
            d0 settings, Object options,
            ClientCallbacks callbacks, ClientErrorListener errorListener);
}
