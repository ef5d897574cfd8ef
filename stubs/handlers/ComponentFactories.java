// Stand-in for Firebase's LibraryVersionComponent.fromContext factory lambda: the library version read from the Context by the extractor.
package handlers;

import android.content.Context;

import entries.KeyValueEntry;

import g3.y_2;

import p2.d_2;

public final class ComponentFactories implements d_2 {
    /** Stand-in for LibraryVersionComponent.VersionExtractor. */
    public interface Extractor {
        String extract(Context context);
    }

    public final int kind;
    public final String name;
    public final Object extractor;

    public ComponentFactories(int kind, String name, Object extractor) {
        this.kind = kind;
        this.name = name;
        this.extractor = extractor;
    }

    @Override
    public Object a(y_2 container) {
        Context context = (Context) container.get(Context.class);
        String version = extractor instanceof Extractor ? ((Extractor) extractor).extract(context) : "";
        return new KeyValueEntry(name, version);
    }
}
