package o0;

import android.content.Context;

import java.io.File;

/** WorkManager's Api21Impl under its shortened name: a(context) is the no-backup files directory. */
public final class a_2 {
    public static final a_2 a = new a_2();

    public File a(Context context) {
        return context.getNoBackupFilesDir();
    }
}
