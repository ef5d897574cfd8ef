package app.inject;

import javax.inject.Provider;

/** An unscoped provider (Dagger's Factory): each get() may build a new value. */
public interface Factory extends Provider {
}
