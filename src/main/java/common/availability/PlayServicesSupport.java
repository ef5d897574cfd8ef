/*
 * Helpers that find native libraries inside the app's base and split APKs, and that check a
 * package's single signing certificate against known certificates. Both library helpers walk the
 * paths from getApkPaths, base APK first. isGooglePackage relies on matchSignature, which relies
 * on CertificateData.equals. The kind field picks what m and get do, and get builds either an
 * executor-backed p_2 or a per-priority map wrapped in l1.a_2.
 */
package common.availability;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import f1.p_2;

import g3.x_2;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PlayServicesSupport implements h1.b_2, o1.a_2, s.c_2, w3.l_2 {
    public static PlayServicesSupport instance;
    /**
     * Selects behaviour: get treats 2 specially and every other value alike, while m replies null
     * for every value.
     */
    public final int kind;

    public PlayServicesSupport(int kind){
        this.kind = kind;
    }

    @Override
    public void e()
    {    }

    @Override
    public void f(int i, Object o) {
    }

    @Override
    public void m(w0.c_2 call, v3.i_2 result){
        switch (this.kind){
            default:
                result.d(null);
                break;
            case 9:
                result.d(null);
                break;
        }
    }


    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Returns the first match as a pair of the still-open ZipFile and its entry, so the caller
     * must close that file; returns null if no APK holds any candidate. Earlier APKs win, and
     * within an APK earlier ABIs in strArr win.
     */
    public static w0.e_2 findNativeLibraryEntry(Context context, String[] strArr, String str, x_2 logger) {
        String[] apkPaths = getApkPaths(context);
        int length = apkPaths.length;
        int i = 0;
        while (i < length) {
            String apkPath = apkPaths[i];
            ZipFile zipFile = null;
            // Handle potential I/O errors in ZipFile.<init>.
            int numTries = 0;
            // Opening is tried up to five times; if every try fails, zipFile stays null and this
            // APK is skipped.
            while (numTries < 5) {
                numTries++;
                try {
                    zipFile = new ZipFile(new File(apkPath), 1);
                    break;
                } catch (IOException e) {
                    // retry
                }
            }

            if (zipFile != null) {
                // Loop that finds library in a ZipFile.
                int numTryLibraryFind = 0;
                while (numTryLibraryFind < 5) {
                    numTryLibraryFind++;
                    for (String str2 : strArr) {
                        // For example, ABI arm64-v8a and name libfoo.so give
                        // lib/arm64-v8a/libfoo.so on Android, where the separator is a slash.
                        String format = String.format("lib" + File.separatorChar + "%s" + File.separatorChar + "%s", str2, str);
                        logger.e("Looking for %s in APK %s...", new Object[]{format, apkPath});
                        ZipEntry entry = zipFile.getEntry(format);
                        if (entry != null) {
                            w0.e_2 pair = new w0.e_2();
                            pair.d = zipFile;
                            pair.e = entry;
                            return pair;
                        }
                    }
                }

                // Close the APK file.
                try {
                    // Reached only when nothing matched; a matching file is left open for the
                    // returned pair.
                    zipFile.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            i++;
        }
        return null;
    }

    public static String[] listNativeLibNames(Context context, String path) {
        // The group captures the single directory between lib and the given name, so with path
        // libfoo.so the entry lib/x86/libfoo.so yields x86.
        Pattern pattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + path);

        HashSet<String> matches = new HashSet<String>();
        for (String str : getApkPaths(context)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(str), ZipFile.OPEN_READ);
            } catch (IOException e) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = pattern.matcher(entries.nextElement().getName());
                if (matcher.matches()) {
                    matches.add(matcher.group(1));
                }
            }
            closeQuietly(zipFile);
        }
        return matches.toArray(new String[matches.size()]);
    }

    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] mainAndSplitApks;
        // Splits are appended after the base path; a null or empty split list gives a one-element
        // array.
        if (applicationInfo.splitSourceDirs != null &&
                applicationInfo.splitSourceDirs.length != 0) {
            int splits = applicationInfo.splitSourceDirs.length;
            mainAndSplitApks = new String[splits + 1];
            mainAndSplitApks[0] = applicationInfo.sourceDir;
            System.arraycopy(applicationInfo.splitSourceDirs, 0, mainAndSplitApks, 1, splits);
        } else {
            mainAndSplitApks = new String[]{applicationInfo.sourceDir};
        }
        return mainAndSplitApks;
    }

    public static final CertificateData matchSignature(PackageInfo packageInfo, CertificateData... certificateDataArr) {
        Signature[] signatureArr = packageInfo.signatures;
        if (signatureArr != null) {
            // A package with several signers is rejected outright, so only a single-signer package
            // can match.
            if (signatureArr.length != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                return null;
            }
            l_2 candidate = new l_2(packageInfo.signatures[0].toByteArray());
            for (int i = 0; i < certificateDataArr.length; i++) {
                // Matching goes through CertificateData.equals, so it needs equal hashes and equal
                // bytes; the first matching certificate given is returned.
                if (certificateDataArr[i].equals(candidate)) {
                    return certificateDataArr[i];
                }
            }
        }
        return null;
    }

    public static final boolean isGooglePackage(PackageInfo packageInfo) {
        boolean z;
        if (packageInfo != null) {
            if ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName)) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // For these two package names, the wider certificate set is allowed only when the
                // application flags share a bit with 129; a missing ApplicationInfo counts as no
                // match.
                z = (applicationInfo == null || (applicationInfo.flags & 129) == 0) ? false : true;
            } else {
                z = true;
            }
        } else {
            z = true;
        }
        if (packageInfo == null || packageInfo.signatures == null) {
            return false;
        }
        // When z is true every certificate in m_2.a is tried, otherwise only the first. For
        // example, com.android.vending with flags 0 is checked against m_2.a[0] alone.
        return (z ? matchSignature(packageInfo, m_2.a) : matchSignature(packageInfo, m_2.a[0])) != null;
    }

    @Override
    public long b() {
        return System.currentTimeMillis();
    }

    @Override
    public Object get() {
        switch (this.kind){
            case 2:
                return new p_2(0, Executors.newSingleThreadExecutor());

            default:
                PlayServicesSupport provider = new PlayServicesSupport(5);
                HashMap<c1.d_2, l1.b_2> hashMap = new HashMap<c1.d_2, l1.b_2>();
                Set<l1.c_2> hashSet = Collections.EMPTY_SET;
                if (hashSet != null) {
                    // Durations are in milliseconds, and 86400000 is one day, so DEFAULT pairs 30
                    // seconds with a day and carries no flags.
                    hashMap.put(c1.d_2.DEFAULT, new l1.b_2(30000L, 86400000L, hashSet));
                    if (hashSet != null) {
                        hashMap.put(c1.d_2.HIGHEST, new l1.b_2(1000L, 86400000L, hashSet));
                        if (hashSet != null) {
                            Set<l1.c_2> flagSet = Collections.unmodifiableSet(new HashSet<l1.c_2>(Arrays.asList(l1.c_2.DEVICE_IDLE)));
                            if (flagSet != null) {
                                hashMap.put(c1.d_2.VERY_LOW, new l1.b_2(86400000L, 86400000L, flagSet));
                                // Every constant of c1.d_2 needs an entry, so a priority added
                                // without a matching put here makes get log and return null.
                                if (hashMap.keySet().size() < c1.d_2.values().length) {
                                    a3.g_2.j("Not all priorities have been configured");
                                    return null;
                                } else {
                                    new HashMap<>();
                                    return new l1.a_2(provider, hashMap);
                                }
                            } else {
                                a3.g_2.d("Null flags");
                                return null;
                            }
                        } else {
                            a3.g_2.d("Null flags");
                            return null;
                        }
                    } else {
                        a3.g_2.d("Null flags");
                        return null;
                    }
                } else {
                    a3.g_2.d("Null flags");
                    return null;
                }
        }
    }


}
