package app.fragment;

import androidx.lifecycle.d0;

/** Minimal stand-in: the fragment FragmentRunnable acts on (callbacks, animation info holder). */
public class FragmentHost {
    /** Marks a transition left at its default. */
    public static final Object EMPTY = new Object();
    public Object callbacks;
    public d0 holder;
}
