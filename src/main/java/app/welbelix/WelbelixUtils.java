/*
 * Keeps secrets in a private SharedPreferences file as AES-GCM ciphertext under one
 * AndroidKeyStore key; the key is created on the first write, and any entry that can no longer be
 * decrypted is deleted when it is read. handleSecureCommand, collectEnvironment, handleAutostart
 * and handlePoll each take a command string and return a result for the commands they handle, or
 * null for any other command. Network facts flow from findActiveNetwork and classifyNetworkSpeed
 * into the collectNetworkState map, which describeNetwork turns into text together with
 * describeLinkProperties. getStatus reads session secrets through readSecure and the stage from
 * TunnelStateHolder, and isSessionValid judges that map by the same keys. collectEnvironment and
 * the autostart.read command both read the welbelix.tunnel preferences file, and each autostart
 * command works on the welbelix.autostart file.
 */
package app.welbelix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import download.DownloadNames;
import app.download.DownloadSpec;

import power.BatteryOptimization;

import app.tunnel.ConnectionStatus;
import app.tunnel.TunnelHelper;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.VpnLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;

/**
 * Статические помощники плагина: хранение секретов, сведения о сети и окружении, автозапуск,
 * фоновый опрос и служебные преобразования.
 */
public abstract class WelbelixUtils {

    /**
     * Stored code 0 gives 1 and 1 gives 2. Any other code hands a message built by b3.d_2.i to
     * a3.g_2.h, and 0 is returned if that call comes back.
     */
    public static final int parseOutOfQuotaPolicy(int i) {
        if (i == 0) {
            return 1;
        }
        if (i != 1) {
            a3.g_2.h(b3.d_2.i(i, "Could not convert ", " to OutOfQuotaPolicy"));
            return 0;
        }
        return 2;
    }

    /**
     * Shifts codes 0 through 5 up by one, so 3 gives 4 and 5 gives 6. A code outside that range
     * goes to a3.g_2.h with a message naming State, and 0 is returned if that call comes back.
     */
    public static final int parseWorkState(int i) {
        if (i == 0) {
            return 1;
        }
        if (i == 1) {
            return 2;
        }
        if (i == 2) {
            return 3;
        }
        if (i == 3) {
            return 4;
        }
        if (i == 4) {
            return 5;
        }
        if (i != 5) {
            a3.g_2.h(b3.d_2.i(i, "Could not convert ", " to State"));
            return 0;
        }
        return 6;
    }

    /**
     * Character.isWhitespace leaves out no-break spaces such as U+00A0, which
     * Character.isSpaceChar counts, so combining both treats those as blank as well.
     */
    public static final boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Краткое описание сети одной строкой с ведущим пробелом: поколение, сигнал, скорость, флаги
     * состояния и свойства линка. Пустая строка, если сказать нечего.
     */
    public static String describeNetwork(Context context, ConnectivityManager connectivityManager, NetworkCapabilities networkCapabilities) {
        try {
            // collectNetworkState already turns its own failures into an empty map, which leaves
            // every part below unset. The outer catch covers the rest and also ends in "".
            Map state = collectNetworkState(context, connectivityManager, networkCapabilities);
            ArrayList parts = new ArrayList(6);
            Object cellGen = state.get("cellGen");
            String generation = cellGen instanceof String ? (String) cellGen : null;
            // The generation is shown with the way it was found, so cellGen "4g" with cellGenBy
            // "bw" gives "gen=4g/bw".
            if (generation != null && generation.length() > 0) {
                parts.add("gen=" + generation + "/" + state.get("cellGenBy"));
            }
            Object signal = state.get("signal");
            Integer level = signal instanceof Integer ? (Integer) signal : null;
            // collectNetworkState stores -1 when no signal level could be read, so only real
            // levels from 0 upward are printed.
            if (level != null && level.intValue() >= 0) {
                parts.add("sig=" + level.intValue());
            }
            Object downKbps = state.get("downKbps");
            Integer down = downKbps instanceof Integer ? (Integer) downKbps : null;
            // Zero stands for no bandwidth estimate or no chosen network, and is left out.
            if (down != null && down.intValue() > 0) {
                parts.add("down=" + down.intValue());
            }
            if (Intrinsics.areEqual(state.get("captive"), Boolean.TRUE)) {
                parts.add("captive=1");
            }
            if (Intrinsics.areEqual(state.get("suspended"), Boolean.TRUE)) {
                parts.add("suspended=1");
            }
            if (Intrinsics.areEqual(state.get("airplane"), Boolean.TRUE)) {
                parts.add("airplane=1");
            }
            // dataEnabled is null when it could not be read, so data=off appears only for an
            // explicit false and never for an unknown state.
            if (Intrinsics.areEqual(state.get("dataEnabled"), Boolean.FALSE)) {
                parts.add("data=off");
            }
            // Link flags are not part of the state map; they are read here straight from the
            // manager's networks.
            String link = describeLinkProperties(connectivityManager);
            if (link != null) {
                parts.add(link);
            }
            if (!parts.isEmpty()) {
                return " ".concat(e4.l_2.R(parts, " ", null, null, null, 62));
            }
        } catch (Throwable unused) {
        }
        return "";
    }

    public static String interleave(String first, String second) {
        // first must be as long as second or exactly one character longer; any other pair passes a
        // message to a3.g_2.h and yields null if that call returns. For "ab" and "abc" the
        // difference is -1 and the input is rejected.
        if (first.length() - second.length() < 0 || first.length() - second.length() > 1) {
            a3.g_2.h("Invalid input received");
            return null;
        }
        StringBuilder sb = new StringBuilder(first.length() + second.length());
        // Characters alternate starting with first: "ace" and "bd" append a, b, c, d, e and give
        // "abcde".
        for (int i = 0; i < first.length(); i++) {
            sb.append(first.charAt(i));
            // When first is one longer, its last character has no partner and is appended alone.
            if (second.length() > i) {
                sb.append(second.charAt(i));
            }
        }
        return sb.toString();
    }

    public static final void migrateWorkDatabase(Context context) {
        Map targets;
        // Nothing happens unless the old database file still exists at the default database path,
        // so once the main file has moved, later calls do nothing.
        if (context.getDatabasePath("androidx.work.workdb").exists()) {
            androidx.work.Logger.get().debug(o0.o.a, "Migrating WorkDatabase to the no-backup directory");
            File databasePath = context.getDatabasePath("androidx.work.workdb");
            // The main file and each companion file named by a suffix from o0.o.b move from beside
            // the old path into the directory returned by o0.a_2.a.a, keeping their names.
            File file = new File(o0.a_2.a.a(context), "androidx.work.workdb");
            String[] suffixes = o0.o.b;
            // The map capacity comes from e4.x_2.Y over the suffix count, with a floor of 16.
            int capacity = e4.x_2.Y(suffixes.length);
            if (capacity < 16) {
                capacity = 16;
            }
            Map linkedHashMap = new LinkedHashMap(capacity);
            for (String suffix : suffixes) {
                linkedHashMap.put(new File(databasePath.getPath() + suffix), new File(file.getPath() + suffix));
            }
            if (linkedHashMap.isEmpty()) {
                targets = Collections.singletonMap(databasePath, file);
            } else {
                // The main database is added after its companions, and LinkedHashMap keeps that
                // order, so the companions are renamed first and the main file last.
                targets = new LinkedHashMap(linkedHashMap);
                targets.put(databasePath, file);
            }
            Set<Map.Entry> entries = targets.entrySet();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                File source = (File) entry.getKey();
                File target = (File) entry.getValue();
                // A source that does not exist is skipped without a log line, so a rerun after a
                // partial move only handles what is left.
                if (source.exists()) {
                    if (target.exists()) {
                        androidx.work.Logger.get().warning(o0.o.a, "Over-writing contents of " + target);
                    }
                    // A failed rename is only logged: it is neither retried nor thrown, and the
                    // caller never learns of it.
                    boolean renamed = source.renameTo(target);
                    StringBuilder sb = new StringBuilder();
                    if (renamed) {
                        sb.append("Migrated ");
                        sb.append(source);
                        sb.append("to ");
                        sb.append(target);
                    } else {
                        sb.append("Renaming ");
                        sb.append(source);
                        sb.append(" to ");
                        sb.append(target);
                        sb.append(" failed");
                    }
                    androidx.work.Logger.get().debug(o0.o.a, sb.toString());
                }
            }
        }
    }


    public static DownloadSpec buildUpdateInfo(String url, String version, String sha256, String dir, String fileName, Long size, String fromVersion) {
        if (url == null || url.length() == 0 || !url.startsWith("https://") || version == null || version.length() == 0 || sha256 == null || sha256.length() == 0 || dir == null || dir.length() == 0 || fileName == null || fileName.length() == 0 || fileName.length() > 128 || !DownloadNames.FILE_NAME_REGEX.b.matcher(fileName).matches()) {
            return null;
        }
        // Locale.ROOT keeps lowercasing the same whatever the device locale is, so "AB12" is
        // stored as "ab12".
        String lowerCase = sha256.toLowerCase(Locale.ROOT);
        // A missing size becomes -1 and a missing fromVersion becomes "".
        return new DownloadSpec(url, version, Objects.requireNonNull(lowerCase), dir, fileName, size != null ? size.longValue() : -1L, fromVersion == null ? "" : fromVersion);
    }

    public static e0.h_2 parseVersion(String versionName) {
        int patchValue;
        // A null name, or one that v4.g_2.G accepts, gives null before any matching.
        if (versionName == null || v4.g_2.G(versionName)) {
            return null;
        }
        // Minor and patch are required; only the hyphen suffix is optional. "1.2.3-beta" gives 1,
        // 2, 3 and "beta", "1.2.3" gives an empty suffix, and "1.2" or "v1.2.3" fail matches() and
        // give null. The pattern is compiled on every call.
        Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(versionName);
        if (matcher.matches()) {
            String majorGroup = matcher.group(1);
            if (majorGroup != null) {
                // Integer.parseInt throws NumberFormatException for a digit run beyond int range,
                // such as "3000000000.0.0", and that exception is not caught here.
                int major = Integer.parseInt(majorGroup);
                String minorGroup = matcher.group(2);
                if (minorGroup != null) {
                    int minor = Integer.parseInt(minorGroup);
                    String patchGroup = matcher.group(3);
                    if (patchGroup != null) {
                        int patch = Integer.parseInt(patchGroup);
                        if (matcher.group(4) != null) {
                            String suffixGroup = matcher.group(4);
                            Objects.requireNonNull(suffixGroup);
                            patchValue = patch;
                            return new e0.h_2(major, minor, patchValue, suffixGroup);
                        }
                        return new e0.h_2(major, minor, patch, "");
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the capabilities of the first network, in getAllNetworks order, that is not a VPN
     * and has internet. With cellularOnly the network must be cellular; otherwise Wi-Fi, cellular
     * or Ethernet also qualify. Any exception yields null.
     */
    public static NetworkCapabilities findActiveNetwork(ConnectivityManager connectivityManager, boolean cellularOnly) {
        if (connectivityManager == null) {
            return null;
        }
        try {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            e4.a_2 capabilitiesOf = new e4.a_2(1, connectivityManager);
            for (Network network : allNetworks) {
                // capabilitiesOf is built around the same manager; a null result for a network
                // skips it, and the first match ends the loop.
                NetworkCapabilities networkCapabilities = (NetworkCapabilities) capabilitiesOf.invoke(network);
                if (networkCapabilities != null && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && (cellularOnly ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    return networkCapabilities;
                }
            }
            return null;
        } catch (Throwable unused) {
            return null;
        }
    }


    public static kotlin.coroutines.CoroutineContext plusContext(kotlin.coroutines.CoroutineContext context, kotlin.coroutines.CoroutineContext other) {
        // A null other throws here, even though context alone could have been returned.
        Objects.requireNonNull(other);
        // EmptyCoroutineContext is a single shared object, so the identity check returns context
        // unchanged without calling plus.
        if (other == kotlin.coroutines.EmptyCoroutineContext.INSTANCE) {
            return context;
        }
        return context.plus(other);
    }

    /**
     * MODE_PRIVATE keeps the file private to the app. The application context makes every caller
     * reach the same file.
     */
    public static SharedPreferences getSecurePrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("welbelix_secure_v1", Context.MODE_PRIVATE);
    }

    public static String requireSecureKeyName(Map map) {
        // A null map, a missing or non-String key, or an empty string all end in a0.c_2, so each
        // secure.* command fails before it touches storage when the name is absent.
        Object key = map != null ? map.get("key") : null;
        String str = key instanceof String ? (String) key : null;
        if (str != null && str.length() != 0) {
            return str;
        }
        throw new a0.c_2("в вызове secure.* нет имени ключа", (Throwable) null);
    }

    /**
     * Читает секрет по имени ключа. {@code null} — секрет не записан либо хранилище не отдало.
     */
    public static String readSecure(Context context, String key) {
        try {
            // The read goes through the same secure.read path as any other caller, so an entry
            // that cannot be decrypted is deleted by this call too. Every Throwable, including
            // a0.c_2 for an empty key, becomes null, so a missing secret and an unreadable one
            // look alike here.
            Map request = Collections.singletonMap("key", key);
            Object response = handleSecureCommand("secure.read", request, context);
            Object obj = null;
            Map map = response instanceof Map ? (Map) response : null;
            if (map != null) {
                obj = map.get("value");
            }
            return obj instanceof String ? (String) obj : null;
        } catch (Throwable unused) {
            return null;
        }
    }

    public static SecretKey getOrCreateSecretKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // An existing key under the alias is reused, so entries written earlier stay decryptable.
        SecretKey secretKey = getSecretKeyOrNull();
        if (secretKey != null) {
            return secretKey;
        }
        // Reached only when no secret key entry could be read. The alias is deleted first, which
        // clears an entry of another kind left under that name, and a failed delete is ignored so
        // that generation still runs.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("welbelix.secure.key.v1");
        } catch (GeneralSecurityException | IOException unused) {
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key both encrypts and decrypts. The spec allows only GCM with no padding and a
        // 256-bit key, matching the "AES/GCM/NoPadding" cipher used on write and read.
        keyGenerator.init(new KeyGenParameterSpec.Builder("welbelix.secure.key.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setRandomizedEncryptionRequired(true).build());
        // A newly generated key cannot open entries sealed under an earlier one; secure.read fails
        // their tag check and deletes them the first time they are read.
        return keyGenerator.generateKey();
    }

    /**
     * Снимок сохранённых секретов сессии и текущей стадии туннеля с длительностью её удержания.
     */
    public static Map getStatus(Context context) {
        TunnelStatus tunnelStatus = TunnelStateHolder.status;
        // Each secret is decrypted on its own through readSecure, so any one of them can be null
        // while the others are present. signedOut, token and hwid are the keys isSessionValid
        // later checks.
        final String signedOut = readSecure(context, "accountSignedOut");
        final String token = readSecure(context, "clientToken");
        final String hwid = readSecure(context, "deviceId.v2");
        final String subUrl = readSecure(context, "subUrl");
        final String settings = readSecure(context, "settings");
        final String stage = tunnelStatus.stage.label();
        long heldMs = 0;
        // Time held is counted only outside DISCONNECTED. elapsedRealtime 50000 and statusSinceMs
        // 42000 give 8000; a negative difference, with statusSinceMs later than now, keeps 0.
        if (tunnelStatus.stage != ConnectionStatus.DISCONNECTED) {
            long elapsed = SystemClock.elapsedRealtime() - TunnelStateHolder.statusSinceMs;
            if (elapsed >= 0) {
                heldMs = elapsed;
            }
        }
        return e4.x_2.Z(new d4.c_2("signedOut", signedOut), new d4.c_2("token", token), new d4.c_2("hwid", hwid), new d4.c_2("subUrl", subUrl), new d4.c_2("settings", settings), new d4.c_2("stage", stage), new d4.c_2("stageHeldMs", Long.valueOf(heldMs)));
    }

    /** Порядковый код (0–5) значения перечисления. */
    public static final int convertResultCode(int value) {
        // Zero is rejected with a NullPointerException from throw null.
        if (value == 0) {
            throw null;
        }
        // Input is shifted down by one, so 1 gives 0, 3 gives 2 and 6 gives 5.
        int ordinal = value - 1;
        if (ordinal == 0) {
            return 0;
        }
        if (ordinal == 1) {
            return 1;
        }
        if (ordinal != 2) {
            if (ordinal != 3) {
                if (ordinal != 4) {
                    if (ordinal != 5) {
                        // Inputs above 6 or below 0 reach this throw.
                        throw new a0.c_2();
                    }
                    return 5;
                }
                return 4;
            }
            return 3;
        }
        return 2;
    }

    /** {@link TelephonyManager} системного сервиса либо {@code null}. */
    public static TelephonyManager getTelephonyManager(Context context) {
        Object systemService;
        try {
            // Exceptions from getSystemService are swallowed, and a returned service of any other
            // type also gives null.
            systemService = context.getSystemService("phone");
        } catch (Throwable unused) {
            systemService = null;
        }
        if (systemService instanceof TelephonyManager) {
            return (TelephonyManager) systemService;
        }
        return null;
    }

    /**
     * Значимые для диагностики свойства линка первой сети с интернетом: {@code pdns=strict} при
     * заданном имени сервера частного DNS и {@code v4=0}, если у сети есть адреса, но ни одного
     * IPv4. {@code null} — перечислять нечего.
     */
    public static String describeLinkProperties(ConnectivityManager connectivityManager) {
        if (connectivityManager == null) {
            return null;
        }
        try {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    // A network without link properties is skipped and the search moves on.
                    if (linkProperties == null) {
                        continue;
                    } else {
                        // The first non-VPN internet network with link properties decides the
                        // result; later networks are not checked even when this one yields
                        // nothing.
                        ArrayList arrayList = new ArrayList(2);
                        // getPrivateDnsServerName exists from API 28 and returns a name only in
                        // strict mode, so older systems never report pdns.
                        if (Build.VERSION.SDK_INT >= 28 && linkProperties.getPrivateDnsServerName() != null) {
                            arrayList.add("pdns=strict");
                        }
                        List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                        // The flag starts true only when there are addresses, so an empty list
                        // never gives v4=0, and one IPv4 address clears it. A network holding only
                        // IPv6 addresses reports v4=0.
                        boolean noIpv4 = !linkAddresses.isEmpty();
                        if (!linkAddresses.isEmpty()) {
                            Iterator<LinkAddress> it = linkAddresses.iterator();
                            while (it.hasNext()) {
                                if (it.next().getAddress() instanceof Inet4Address) {
                                    noIpv4 = false;
                                    break;
                                }
                            }
                        }
                        if (noIpv4) {
                            arrayList.add("v4=0");
                        }
                        // Neither flag applies, so null is returned and describeNetwork adds
                        // nothing.
                        if (arrayList.isEmpty()) {
                            return null;
                        }
                        return e4.l_2.R(arrayList, " ", null, null, null, 62);
                    }
                }
            }
            return null;
        } catch (Throwable unused) {
            return null;
        }
    }

    public static final boolean checkReflection(String name, Function0 supplier) {
        try {
            // Лямбда может бросить проверяемые исключения рефлексии, не объявляя их.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            // The supplier's boolean is the result; a false result is logged under ReflectionGuard
            // with only the name.
            boolean available = ((Boolean) supplier.invoke()).booleanValue();
            if (!available) {
                Log.e("ReflectionGuard", name);
            }
            return available;
        } catch (ClassNotFoundException e) {
            Log.e("ReflectionGuard", "ClassNotFound: ".concat(name));
            return false;
        } catch (NoSuchMethodException e) {
            Log.e("ReflectionGuard", "NoSuchMethod: ".concat(name));
            return false;
        }
    }

    public static final LinkedHashSet deserializeUris(byte[] bytes) {
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        // Empty input gives an empty set without building an ObjectInputStream, whose header read
        // would fail on no bytes.
        if (bytes.length == 0) {
            return linkedHashSet;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        try {
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                try {
                    // Expected layout: an int count, then for each trigger a UTF URI string
                    // followed by a boolean, in that order. A negative or zero count leaves the
                    // set empty.
                    int count = objectInputStream.readInt();
                    for (int i = 0; i < count; i++) {
                        Uri uri = Uri.parse(objectInputStream.readUTF());
                        boolean readBoolean = objectInputStream.readBoolean();
                        // The LinkedHashSet keeps triggers in the order they were read.
                        linkedHashSet.add(new androidx.work.Constraints.ContentUriTrigger(Objects.requireNonNull(uri), readBoolean));
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        w0.f_2.h(objectInputStream, th);
                        throw th2;
                    }
                }
                objectInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable th) {
            w0.f_2.h(byteArrayInputStream, th);
            throw th;
        }
        try {
            byteArrayInputStream.close();
        } catch (IOException e) {
            // A close failure is rethrown unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }
        return linkedHashSet;
    }

    public static void updateDisplayMetrics(Context context, engine.HeadlessEngine engine) {
        Rect bounds;
        Activity activity = findActivity(context);
        // Without an Activity somewhere in the wrapper chain, nothing is reported.
        if (activity == null) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 30 the maximum window bounds are used; below that, the real size of the default
        // display, which includes system bars, becomes a rectangle at the origin.
        if (sdkInt >= 30) {
            bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        } else {
            Object systemService = activity.getSystemService("window");
            Objects.requireNonNull(systemService);
            Display defaultDisplay = ((WindowManager) systemService).getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            bounds = new Rect(0, 0, point.x, point.y);
        }
        androidx.core.view.WindowInsetsCompat insets;
        if (sdkInt >= 30) {
            if (sdkInt < 30) {
                throw sneakyThrow(new Exception("Incompatible SDK version"));
            }
            insets = androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets());
        } else {
            insets = new androidx.core.view.WindowInsetsCompat.Builder().build();
        }
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;
        // Inverted bounds go to a3.g_2.h with both values, and no metrics are sent.
        if (left > right) {
            a3.g_2.h("Left must be less than or equal to right, left: " + left + ", right: " + right);
            return;
        }
        if (top <= bottom) {
            insets.getClass();
            // Bounds of (0, 0, 1080, 2400) give width 1080 and height 2400 in pixels, passed with
            // the density from the context's resources.
            float width = new Rect(left, top, right, bottom).width();
            float height = new Rect(left, top, right, bottom).height();
            float density = context.getResources().getDisplayMetrics().density;
            engine.a.updateDisplayMetrics(0, width, height, density);
            return;
        }
        a3.g_2.h("top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom);
    }

    /**
     * Поколение сотовой сети и признак, по которому оно определено: {@code telephony} — по типу
     * сети передачи данных (Android 13+ при {@code READ_BASIC_PHONE_STATE}), {@code bw} — по
     * входящей пропускной способности. {@code ("", "")}, если определить не удалось.
     */
    public static d4.c_2 classifyNetworkSpeed(Context context, NetworkCapabilities networkCapabilities) {
        String generation;
        if (networkCapabilities == null) {
            return new d4.c_2("", "");
        }
        String generationByBandwidth = "2g";
        // The telephony path needs API 33 and READ_BASIC_PHONE_STATE. A missing permission or
        // service, a thrown exception, or a type no case covers falls through to the bandwidth
        // estimate below.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                if (context.checkSelfPermission("android.permission.READ_BASIC_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = getTelephonyManager(context);
                    if (telephonyManager != null) {
                        switch (telephonyManager.getDataNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                generation = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                generation = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            // IWLAN is counted as 4g.
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                                generation = "4g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_NR:
                                generation = "5g";
                                break;
                            default:
                                generation = "";
                                break;
                        }
                        if (generation.length() > 0) {
                            return new d4.c_2(generation, "telephony");
                        }
                    }
                }
            } catch (Throwable unused) {
            }
        }
        int linkDownstreamBandwidthKbps = networkCapabilities.getLinkDownstreamBandwidthKbps();
        // Zero or a negative value means no estimate, so the result is ("", "").
        if (linkDownstreamBandwidthKbps <= 0) {
            return new d4.c_2("", "");
        }
        // Up to 300 kbps stays "2g", 301 to 5000 gives "3g" and anything above gives "4g"; 4000
        // gives 3g and 20000 gives 4g. This path never reports 5g.
        if (linkDownstreamBandwidthKbps > 300) {
            generationByBandwidth = linkDownstreamBandwidthKbps <= 5000 ? "3g" : "4g";
        }
        return new d4.c_2(generationByBandwidth, "bw");
    }

    public static void checkRadix(int radix) {
        // 2 to 36 inclusive are accepted; 1 and 37 both throw, and the message shows the allowed
        // range.
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new kotlin.ranges.IntRange(2, 36));
        }
    }

    public static void logDebug(String tag, String format, Object arg) {
        // The message is formatted only when debug logging is enabled for the tag, so arg's
        // toString is not called otherwise.
        String logTag = logTag(tag);
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, String.format(format, arg));
        }
    }

    /**
     * Строка равна ожидаемой либо целиком заключена в одну внешнюю пару скобок, и её содержимое
     * без крайних пробелов равно ожидаемой.
     */
    public static boolean isBalancedMatch(String str, String expected) {
        // "(abc)" against "abc": depth goes to 1, returns to 0 at the last character, and the
        // inner "abc" matches.
        if (str.equals(expected)) {
            return true;
        }
        if (str.length() == 0) {
            return false;
        }
        int depth = 0;
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            boolean isFirst = i == 0;
            boolean isOpen = charAt == '(';
            // A first character other than '(' ends the check, so "abc)" fails at once.
            if (isFirst && !isOpen) {
                return false;
            }
            if (isOpen) {
                depth++;
            } else if (charAt == ')' && (depth = depth - 1) == 0 && i != str.length() - 1) {
                return false;
            }
        }
        // Unclosed brackets, as in "((a)", leave depth 1 and fail.
        if (depth != 0) {
            return false;
        }
        // Only one outer layer is removed, so "((a))" matches "(a)" but not "a".
        return Intrinsics.areEqual(v4.g_2.P(str.substring(1, str.length() - 1)).toString(), expected);
    }

    public static void sortDependencies(ArrayList arrayList) {
        HashMap map = new HashMap(arrayList.size());
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            p2.b_2 component = (p2.b_2) it.next();
            p2.g_2 node = new p2.g_2(component);
            // Each component is registered under every entry of its b set, with a key flag that is
            // true when e is nonzero. Components with e == 0 share keys only with each other, so a
            // second one for the same entry throws IllegalArgumentException naming it.
            for (p2.q_2 qualified : (Set<p2.q_2>) component.b) {
                boolean single = component.e == 0;
                p2.h_2 key = new p2.h_2(qualified, !single);
                if (!map.containsKey(key)) {
                    map.put(key, new HashSet());
                }
                Set set = (Set) map.get(key);
                if (!set.isEmpty() && single) {
                    throw new IllegalArgumentException("Multiple components provide " + qualified + ".");
                }
                set.add(node);
            }
        }
        // For each dependency whose c is 0, the node adds every provider found under the key (a, b
        // == 2) to its own b set, and each provider records the node in its c set. A dependency
        // with no providers adds no edge.
        for (Set set2 : (Collection<Set>) map.values()) {
            Iterator it2 = set2.iterator();
            while (it2.hasNext()) {
                p2.g_2 dependentNode = (p2.g_2) it2.next();
                for (p2.i_2 dependency : (Set<p2.i_2>) dependentNode.a.c) {
                    if (dependency.c == 0) {
                        Set providers = (Set) map.get(new p2.h_2(dependency.a, dependency.b == 2));
                        if (providers != null) {
                            for (p2.g_2 provider : (Set<p2.g_2>) providers) {
                                dependentNode.b.add(provider);
                                provider.c.add(dependentNode);
                            }
                        }
                    }
                }
            }
        }
        // Nodes are gathered into one set, so a node registered under several keys is counted
        // once.
        Set<p2.g_2> hashSet = new HashSet();
        for (Set set3 : (Collection<Set>) map.values()) {
            hashSet.addAll(set3);
        }
        HashSet hashSet2 = new HashSet();
        // Work starts from nodes whose c set is empty, meaning no node depends on them.
        for (p2.g_2 rootCandidate : hashSet) {
            if (rootCandidate.c.isEmpty()) {
                hashSet2.add(rootCandidate);
            }
        }
        int processed = 0;
        // Each processed node is removed from the c set of every provider in its b set; a provider
        // whose c set empties becomes ready. Each node is counted when it is taken.
        while (!hashSet2.isEmpty()) {
            p2.g_2 current = (p2.g_2) hashSet2.iterator().next();
            hashSet2.remove(current);
            processed++;
            for (p2.g_2 next : (Set<p2.g_2>) current.b) {
                next.c.remove(current);
                if (next.c.isEmpty()) {
                    hashSet2.add(next);
                }
            }
        }
        // A count equal to the number of components means no cycle blocked the walk, and the
        // method returns without producing an order.
        if (processed == arrayList.size()) {
            return;
        }
        ArrayList arrayList2 = new ArrayList();
        // Otherwise, the components of nodes that still have both sets non-empty are listed in the
        // p2.j_2 message.
        for (p2.g_2 remaining : hashSet) {
            if (!remaining.c.isEmpty() && !remaining.b.isEmpty()) {
                arrayList2.add(remaining.a);
            }
        }
        throw new p2.j_2("Dependency cycle detected: " + Arrays.toString(arrayList2.toArray()));
    }

    public static boolean returnsType(Method method, kotlin.reflect.KClass type) {
        // The declared return type must be exactly the Java class for type; a method declared to
        // return a subclass does not match.
        Class javaClass = kotlin.jvm.JvmClassMappingKt.getJavaClass(type);
        Objects.requireNonNull(javaClass);
        return method.getReturnType().equals(javaClass);
    }

    public static void logError(String tag, String message, Exception exc) {
        // The tag is passed through logTag, and nothing is logged unless error level is enabled
        // for it.
        String logTag = logTag(tag);
        if (Log.isLoggable(logTag, Log.ERROR)) {
            Log.e(logTag, message, exc);
        }
    }

    public static final boolean charsEqualIgnoreCase(char c, char other, boolean ignoreCase) {
        // Equal characters match even when ignoreCase is false.
        if (c == other) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(other);
        // Uppercase forms are compared first; comparing the lowercase of those forms as well
        // catches pairs whose uppercase forms differ but whose lowercase forms agree.
        return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
    }

    public static SecretKey getSecretKeyOrNull() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore needs no password, so load(null) only opens it.
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry("welbelix.secure.key.v1", null);
            // An entry of another kind also gives null, which makes getOrCreateSecretKey delete
            // the alias and generate a new key.
            KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
            if (secretKeyEntry != null) {
                return secretKeyEntry.getSecretKey();
            }
            return null;
        } catch (GeneralSecurityException | IOException | ProviderException unused) {
            return null;
        }
    }

    /**
     * Builds the network map behind describeNetwork. Any Throwable yields an empty map, and the "read"
     * entry is only present when this body finishes.
     */
    public static Map collectNetworkState(Context context, ConnectivityManager connectivityManager, NetworkCapabilities networkCapabilities) {
        Boolean dataEnabled = null;
        try {
            // activeNetwork is limited to cellular networks and is what classifyNetworkSpeed
            // receives, so cellGen describes cellular even when the chosen capabilities belong to
            // Wi-Fi.
            NetworkCapabilities activeNetwork = findActiveNetwork(connectivityManager, true);
            // Capabilities of a VPN network are dropped. The fallback order is
            // cellular first, then any Wi-Fi, cellular or Ethernet network with internet.
            if (networkCapabilities == null || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                networkCapabilities = null;
            }
            if (networkCapabilities == null) {
                networkCapabilities = activeNetwork == null ? findActiveNetwork(connectivityManager, false) : activeNetwork;
            }
            d4.c_2 cellGeneration = classifyNetworkSpeed(context, activeNetwork);
            d4.c_2 pair = new d4.c_2("read", Boolean.TRUE);
            boolean airplane = false;
            try {
                // The airplane setting defaults to 0 when absent, and a failed read leaves false.
                airplane = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
            } catch (Throwable unused) {
            }
            d4.c_2 pair2 = new d4.c_2("airplane", Boolean.valueOf(airplane));
            boolean captive = false;
            if (connectivityManager != null) {
                try {
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    int length = allNetworks.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            break;
                        }
                        Network network = allNetworks[index];
                        index++;
                        NetworkCapabilities networkCapabilities2 = connectivityManager.getNetworkCapabilities(network);
                        // A captive portal on any non-VPN network sets
                        // the flag, not only the network that was chosen.
                        if (networkCapabilities2 != null && !networkCapabilities2.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && networkCapabilities2.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                            captive = true;
                            break;
                        }
                    }
                } catch (Throwable unused2) {
                }
            }
            d4.c_2 pair3 = new d4.c_2("captive", Boolean.valueOf(captive));
            boolean suspended = false;
            // NET_CAPABILITY_NOT_SUSPENDED exists from API 28. Below that, suspended stays false.
            if (networkCapabilities != null && Build.VERSION.SDK_INT >= 28) {
                // Below API 28, or with no chosen network, suspended stays false.
                suspended = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
            }
            d4.c_2 pair4 = new d4.c_2("suspended", Boolean.valueOf(suspended));
            // With no chosen network, both bandwidth values are 0.
            Integer downKbps = Integer.valueOf(networkCapabilities == null ? 0 : networkCapabilities.getLinkDownstreamBandwidthKbps());
            d4.c_2 pair5 = new d4.c_2("downKbps", downKbps);
            Integer upKbps = Integer.valueOf(networkCapabilities == null ? 0 : networkCapabilities.getLinkUpstreamBandwidthKbps());
            d4.c_2 pair6 = new d4.c_2("upKbps", upKbps);
            Object generation = cellGeneration.b;
            Object generationBy = cellGeneration.c;
            d4.c_2 pair7 = new d4.c_2("cellGen", generation);
            d4.c_2 pair8 = new d4.c_2("cellGenBy", generationBy);
            int level = -1;
            // getSignalStrength exists from API 28; its level normally runs from 0 to 4, and -1
            // stays for unknown, missing service or failure.
            if (Build.VERSION.SDK_INT >= 28) {
                try {
                    TelephonyManager telephonyManager = getTelephonyManager(context);
                    if (telephonyManager != null) {
                        SignalStrength signalStrength = telephonyManager.getSignalStrength();
                        level = signalStrength == null ? -1 : signalStrength.getLevel();
                    }
                } catch (Throwable unused3) {
                }
            }
            d4.c_2 pair9 = new d4.c_2("signal", Integer.valueOf(level));
            // isDataEnabled is read from API 26; below that, without a telephony service or on an
            // exception, dataEnabled stays null.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    TelephonyManager telephonyManager2 = getTelephonyManager(context);
                    if (telephonyManager2 != null) {
                        dataEnabled = Boolean.valueOf(telephonyManager2.isDataEnabled());
                    }
                } catch (Throwable unused4) {
                }
            }
            return e4.x_2.Z(pair, pair2, pair3, pair4, pair5, pair6, pair7, pair8, pair9, new d4.c_2("dataEnabled", dataEnabled));
        } catch (Throwable unused5) {
            return MapsKt.emptyMap();
        }
    }

    public static void removeSecure(Context context, String key) {
        try {
            // apply writes in the background and reports no failure, and RuntimeExceptions are
            // swallowed, unlike secure.delete, which commits and throws.
            getSecurePrefs(context).edit().remove(key).apply();
        } catch (RuntimeException unused) {
        }
    }

    public static DownloadSpec parseUpdateInfo(Map map) {
        // A value of the wrong type reads as null, so buildUpdateInfo rejects it. A null map gives
        // all nulls and therefore null.
        Object url = map != null ? map.get("url") : null;
        String str = url instanceof String ? (String) url : null;
        Object version = map != null ? map.get("version") : null;
        String str2 = version instanceof String ? (String) version : null;
        Object sha256 = map != null ? map.get("sha256") : null;
        String str3 = sha256 instanceof String ? (String) sha256 : null;
        Object dir = map != null ? map.get("dir") : null;
        String str4 = dir instanceof String ? (String) dir : null;
        Object fileName = map != null ? map.get("fileName") : null;
        String str5 = fileName instanceof String ? (String) fileName : null;
        Object size = map != null ? map.get("size") : null;
        Number number = size instanceof Number ? (Number) size : null;
        // Any Number is accepted for size; a Double 1.9 becomes 1 through longValue.
        Long sizeValue = number != null ? Long.valueOf(number.longValue()) : null;
        Object obj = null;
        if (map != null) {
            obj = map.get("fromVersion");
        }
        return buildUpdateInfo(str, str2, str3, str4, str5, sizeValue, obj instanceof String ? (String) obj : null);
    }

    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        // Wrappers are unwrapped one base context at a time until an Activity appears.
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        // A chain ending in a context that is neither an Activity nor a wrapper, as with an
        // application context, gives null.
        return null;
    }

    public static String logTag(String tag) {
        // Up to API 25, Log.isLoggable rejects tags longer than 23 characters, so the prefixed tag
        // is cut: "TRuntime.SchedulerWorker" (24 characters) becomes "TRuntime.SchedulerWorke".
        if (Build.VERSION.SDK_INT < 26) {
            String prefixed = "TRuntime.".concat(tag);
            return prefixed.length() > 23 ? prefixed.substring(0, 23) : prefixed;
        }
        return "TRuntime.".concat(tag);
    }

    /**
     * Entries are stored under the key name in welbelix_secure_v1 as "v1:" plus the Base64 nonce,
     * ":" and the Base64 ciphertext with its tag. Each command first requires a key name through
     * requireSecureKeyName, and an unknown command returns null.
     */
    public static Object handleSecureCommand(String command, Map map, Context context) {
        switch (command) {
            case "secure.read":
                String readKey = requireSecureKeyName(map);
                String string = getSecurePrefs(context).getString(readKey, null);
                String value = null;
                // A missing entry gives a null value and nothing is deleted.
                if (string != null) {
                    List parts = v4.g_2.K(string, new String[]{":"});
                    // Anything other than three parts starting with v1 is deleted, so a corrupt or
                    // foreign entry reads as null once and is then gone.
                    if (parts.size() == 3 && Intrinsics.areEqual(parts.get(0), "v1")) {
                        try {
                            byte[] nonce = Base64.decode((String) parts.get(1), Base64.NO_WRAP);
                            byte[] cipherText = Base64.decode((String) parts.get(2), Base64.NO_WRAP);
                            SecretKey secretKey = getSecretKeyOrNull();
                            // A 12-byte nonce is required, and the GCM cipher on write produces
                            // one of that length. With no key in the keystore the entry can never
                            // be decrypted, so it is removed.
                            if (nonce.length != 12 || secretKey == null) {
                                removeSecure(context, readKey);
                            } else {
                                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                // Decryption, with a 128-bit tag. A changed ciphertext
                                // or a different key fails the tag check with a
                                // GeneralSecurityException, which the catch below turns into
                                // deletion.
                                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, nonce));
                                byte[] plain = cipher.doFinal(cipherText);
                                value = new String(plain, v4.a_2.a);
                            }
                        } catch (GeneralSecurityException | ProviderException | IllegalArgumentException unused) {
                            removeSecure(context, readKey);
                        }
                    } else {
                        removeSecure(context, readKey);
                    }
                }
                // Collections.singletonMap accepts a null value, so an absent, deleted or
                // undecryptable secret comes back as value null.
                return Collections.singletonMap("value", value);
            case "secure.write":
                String writeKey = requireSecureKeyName(map);
                Object rawValue = map != null ? map.get("value") : null;
                String newValue = rawValue instanceof String ? (String) rawValue : null;
                // Only String values are accepted; anything else throws before a key is created.
                if (newValue == null) {
                    throw new a0.c_2("в вызове secure.write нет значения", (Throwable) null);
                }
                try {
                    Cipher cipher2 = Cipher.getInstance("AES/GCM/NoPadding");
                    // The key is created on the first write. No IV is passed, so the cipher picks
                    // a fresh random one for each write, as setRandomizedEncryptionRequired
                    // demands, and getIV reads it back for storage.
                    cipher2.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
                    byte[] iv = cipher2.getIV();
                    Charset charset = v4.a_2.a;
                    byte[] bytes = newValue.getBytes(charset);
                    byte[] sealed = cipher2.doFinal(bytes);
                    String encoded = "v1:" + Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
                    // commit is synchronous and returns false when the write fails, so an unsaved
                    // secret throws instead of returning TRUE.
                    if (!getSecurePrefs(context).edit().putString(writeKey, encoded).commit()) {
                        throw new a0.c_2(b3.d_2.k("настройки не приняли запись секрета '", writeKey, "'"), (Throwable) null);
                    }
                    return Boolean.TRUE;
                } catch (GeneralSecurityException e) {
                    throw new a0.c_2(b3.d_2.k("не удалось зашифровать секрет '", writeKey, "'"), e);
                } catch (ProviderException e2) {
                    throw new a0.c_2(b3.d_2.k("хранилище ключей отказало при записи '", writeKey, "'"), e2);
                }
            case "secure.delete":
                String deleteKey = requireSecureKeyName(map);
                // Deleting also commits and throws on failure, so TRUE means the removal was
                // saved.
                if (!getSecurePrefs(context).edit().remove(deleteKey).commit()) {
                    throw new a0.c_2(b3.d_2.k("настройки не приняли удаление секрета '", deleteKey, "'"), (Throwable) null);
                }
                return Boolean.TRUE;
            default:
                return null;
        }
    }

    public static Map collectEnvironment(Context context, String command) {
        // Any command other than env.read returns null.
        if (!command.equals("env.read")) {
            return null;
        }
        Boolean hasGms = null;
        try {
            // Only NameNotFoundException means the Play services package is absent and gives
            // false; any other Throwable leaves null for unknown.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            hasGms = Boolean.TRUE;
        } catch (PackageManager.NameNotFoundException unused) {
            hasGms = Boolean.FALSE;
        } catch (Throwable unused2) {
        }
        d4.c_2 pair = new d4.c_2("hasGms", hasGms);
        Boolean ignoringOptimizations = BatteryOptimization.isIgnoring(context);
        // batteryOptimized is the inverse of isIgnoring, so FALSE gives TRUE, and an unknown null
        // stays null.
        Boolean batteryOptimized = ignoringOptimizations == null ? null : Boolean.valueOf(ignoringOptimizations.equals(Boolean.FALSE));
        d4.c_2 pair2 = new d4.c_2("batteryOptimized", batteryOptimized);
        Boolean alwaysOnSelf;
        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
            // The contains check makes a flag that was never written report null instead of false.
            if (sharedPreferences.contains("alwaysOnSelf")) {
                alwaysOnSelf = Boolean.valueOf(sharedPreferences.getBoolean("alwaysOnSelf", false));
            } else {
                alwaysOnSelf = null;
            }
        } catch (Throwable th) {
            VpnLog.logError("store alwaysOn read", th);
            alwaysOnSelf = null;
        }
        d4.c_2 pair3 = new d4.c_2("alwaysOnVpn", alwaysOnSelf);
        d4.c_2 pair4 = new d4.c_2("otherVpnPresent", TunnelHelper.hasVpnExceptSelf(context));
        String privateDnsMode = null;
        try {
            String mode = Settings.Global.getString(context.getContentResolver(), "private_dns_mode");
            if (mode != null) {
                // The hash only narrows the choice; each branch also needs the exact string.
                // "hostname" is reported as strict, "off" and "opportunistic" as themselves, and
                // any other value leaves null.
                int hashCode = mode.hashCode();
                if (hashCode != -539229175) {
                    if (hashCode != -299803597) {
                        if (hashCode == 109935 && mode.equals("off")) {
                            privateDnsMode = "off";
                        }
                    } else if (mode.equals("hostname")) {
                        privateDnsMode = "strict";
                    }
                } else if (mode.equals("opportunistic")) {
                    privateDnsMode = "opportunistic";
                }
            } else if (Build.VERSION.SDK_INT < 28) {
                privateDnsMode = "off";
            }
        } catch (Throwable unused3) {
        }
        return e4.x_2.Z(pair, pair2, pair3, pair4, new d4.c_2("privateDnsMode", privateDnsMode));
    }

    public static Map handleAutostart(String command, Map map, Activity activity) {
        Map mapSingletonMap;
        Context applicationContext = activity.getApplicationContext();
        Boolean alwaysOnSelf = null;
        boolean flag = true;
        boolean ok = false;
        switch (command) {
            case "autostart.openVpnSettings": {
                Intent intent = new Intent("android.settings.VPN_SETTINGS");
                // VPN settings are tried first, then the general settings screen; opened is false
                // only when both launches throw.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException unused) {
                    Intent intent2 = new Intent("android.settings.SETTINGS");
                    try {
                        activity.startActivity(intent2);
                    } catch (ActivityNotFoundException | SecurityException unused2) {
                        flag = false;
                    }
                }
                mapSingletonMap = Collections.singletonMap("opened", Boolean.valueOf(flag));
                return mapSingletonMap;
            }
            case "autostart.markDecided": {
                try {
                    // The commit result is ignored, so ok is always TRUE.
                    applicationContext.getSharedPreferences("welbelix.autostart", Context.MODE_PRIVATE).edit().putBoolean("decided", true).commit();
                } catch (Throwable unused) {
                }
                mapSingletonMap = Collections.singletonMap("ok", Boolean.TRUE);
                return mapSingletonMap;
            }
            case "autostart.getBootStart": {
                try {
                    // flag starts true, so a missing preference or an exception reports enabled.
                    flag = applicationContext.getSharedPreferences("welbelix.autostart", Context.MODE_PRIVATE).getBoolean("bootStart", true);
                } catch (Throwable unused) {
                }
                mapSingletonMap = Collections.singletonMap("enabled", Boolean.valueOf(flag));
                return mapSingletonMap;
            }
            case "autostart.write": {
                // Only Boolean.TRUE enables; an absent value or the string "true" gives false. The
                // write also marks the choice as decided.
                boolean enabled = map != null ? Intrinsics.areEqual(map.get("enabled"), Boolean.TRUE) : false;
                try {
                    ok = applicationContext.getSharedPreferences("welbelix.autostart", Context.MODE_PRIVATE).edit().putBoolean("requested", enabled).putBoolean("decided", true).commit();
                } catch (Throwable unused) {
                }
                mapSingletonMap = Collections.singletonMap("ok", Boolean.valueOf(ok));
                return mapSingletonMap;
            }
            case "autostart.read": {
                // Opening this preferences file is outside any try, so a failure here reaches the
                // caller.
                SharedPreferences autostartPrefs = applicationContext.getSharedPreferences("welbelix.autostart", Context.MODE_PRIVATE);
                Boolean consent;
                try {
                    SharedPreferences tunnelPrefs = applicationContext.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
                    if (tunnelPrefs.contains("consentGranted")) {
                        consent = Boolean.valueOf(tunnelPrefs.getBoolean("consentGranted", false));
                    } else {
                        consent = null;
                    }
                } catch (Throwable th) {
                    VpnLog.logError("store consent read", th);
                    consent = null;
                }
                try {
                    SharedPreferences tunnelPrefs = applicationContext.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
                    if (tunnelPrefs.contains("alwaysOnSelf")) {
                        alwaysOnSelf = Boolean.valueOf(tunnelPrefs.getBoolean("alwaysOnSelf", false));
                    }
                } catch (Throwable th) {
                    VpnLog.logError("store alwaysOn read", th);
                }
                Boolean foreignAlwaysOn = TunnelHelper.isAlwaysOnLockdown(applicationContext);
                String reason;
                // Reasons in order of precedence: a foreign always-on lockdown, then consent FALSE
                // as no_consent, unknown consent as consent_unknown, then alwaysOnSelf TRUE as "",
                // FALSE as always_on_off and unknown as always_on_unknown.
                if (Intrinsics.areEqual(foreignAlwaysOn, Boolean.TRUE)) {
                    reason = "always_on_foreign";
                } else {
                    reason = Intrinsics.areEqual(consent, Boolean.FALSE) ? "no_consent"
                            : consent == null ? "consent_unknown"
                            : Intrinsics.areEqual(alwaysOnSelf, Boolean.TRUE) ? "" : Intrinsics.areEqual(alwaysOnSelf, Boolean.FALSE) ? "always_on_off" : "always_on_unknown";
                }
                // requested and decided default to false until written.
                d4.c_2 pair = new d4.c_2("requested", Boolean.valueOf(autostartPrefs.getBoolean("requested", false)));
                d4.c_2 pair2 = new d4.c_2("decided", Boolean.valueOf(autostartPrefs.getBoolean("decided", false)));
                // systemAllows is true only when consent and alwaysOnSelf are both TRUE, since
                // flag is still true here; consent TRUE with alwaysOnSelf null gives false.
                boolean systemAllows = !Intrinsics.areEqual(consent, Boolean.TRUE) || !Intrinsics.areEqual(alwaysOnSelf, Boolean.TRUE) ? false : flag;
                mapSingletonMap = e4.x_2.Z(pair, pair2, new d4.c_2("systemAllows", Boolean.valueOf(systemAllows)), new d4.c_2("reason", reason));
                return mapSingletonMap;
            }
            case "autostart.setBootStart": {
                boolean enabled = map != null ? Intrinsics.areEqual(map.get("enabled"), Boolean.TRUE) : false;
                try {
                    // ok is the commit result, and false when an exception occurs.
                    ok = applicationContext.getSharedPreferences("welbelix.autostart", Context.MODE_PRIVATE).edit().putBoolean("bootStart", enabled).commit();
                } catch (Throwable unused) {
                }
                mapSingletonMap = Collections.singletonMap("ok", Boolean.valueOf(ok));
                return mapSingletonMap;
            }
            default:
                return null;
        }
    }

    /**
     * Both commands use the unique work name "welbelix-notice-poll", so scheduling again goes
     * through that name. Returns null for any other command.
     */
    public static Map handlePoll(Context context, String command) {
        Map mapSingletonMap;
        boolean done = false;
        if (command.equals("poll.schedule")) {
            try {
                // A failure is logged with only the exception's class name, and armed stays false.
                app.platform.CommonUtils.schedulePoll(context);
                done = true;
            } catch (Throwable th) {
                Log.e("WelbelixPoll", "расписание не заведено: ".concat(th.getClass().getSimpleName()));
            }
            mapSingletonMap = Collections.singletonMap("armed", Boolean.valueOf(done));
            return mapSingletonMap;
        }
        if (command.equals("poll.cancel")) {
            try {
                androidx.work.WorkManager.getInstance(context).cancelUniqueWork("welbelix-notice-poll");
                done = true;
            } catch (Throwable th) {
                Log.e("WelbelixPoll", "расписание не снято: ".concat(th.getClass().getSimpleName()));
            }
            // A successful cancel reports armed false; if the cancel threw, armed reports true.
            mapSingletonMap = Collections.singletonMap("armed", Boolean.valueOf(!done));
            return mapSingletonMap;
        }
        return null;
    }

    public static boolean isSessionValid(Map map) {
        // The map has the shape getStatus returns. Any non-empty signedOut, such as "1", makes the
        // session invalid regardless of the other values.
        Object signedOut = map.get("signedOut");
        String str = signedOut instanceof String ? (String) signedOut : null;
        if (str == null || str.length() == 0) {
            Object token = map.get("token");
            String str2 = token instanceof String ? (String) token : null;
            Object hwid = map.get("hwid");
            String str3 = hwid instanceof String ? (String) hwid : null;
            // token and hwid must both be non-empty strings; a value of another type counts as
            // missing.
            if (str2 != null && str2.length() != 0 && str3 != null && str3.length() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored code 0 gives 1 and 1 gives 2; any other code goes to a3.g_2.h, and 0 is returned if
     * that call comes back.
     */
    public static final int parseBackoffPolicy(int i) {
        if (i == 0) {
            return 1;
        }
        if (i != 1) {
            a3.g_2.h(b3.d_2.i(i, "Could not convert ", " to BackoffPolicy"));
            return 0;
        }
        return 2;
    }

    public static final int parseNetworkType(int i) {
        // Codes 0 through 4 map to 1 through 5.
        if (i == 0) {
            return 1;
        }
        if (i == 1) {
            return 2;
        }
        if (i == 2) {
            return 3;
        }
        if (i == 3) {
            return 4;
        }
        if (i == 4) {
            return 5;
        }
        // Code 5 maps to 6 only from API 30; below that it is treated like an unknown code and
        // yields 0 if a3.g_2.h returns.
        if (Build.VERSION.SDK_INT < 30 || 5 != i) {
            a3.g_2.h(b3.d_2.i(i, "Could not convert ", " to NetworkType"));
            return 0;
        }
        return 6;
    }

    /**
     * Each subclass supplies this handler for the enabled flag.
     */
    public abstract void updateState(boolean enabled);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void setForegroundState(boolean enabled) {
    }

    /** Бросает исключение, не объявляя его в сигнатуре. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so thrown propagates unchanged even when it is
        // checked. Callers write throw sneakyThrow(e) so the compiler sees that path end, and no
        // RuntimeException is ever returned.
        throw (T) thrown;
    }
}
