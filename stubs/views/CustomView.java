// Stand-in for the Flutter engine's FlutterView: a plain Android view.
package views;

import android.content.Context;
import android.view.View;

public class CustomView extends View {
    public CustomView(Context context) {
        super(context);
    }
}
