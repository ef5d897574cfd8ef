// Stand-in for androidx.fragment's DialogFragment (not served here): the platform DialogFragment.
package q;

@SuppressWarnings("deprecation")
public class d_2 extends android.app.DialogFragment {
}
