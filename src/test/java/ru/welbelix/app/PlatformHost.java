package ru.welbelix.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the platform channel's jobs: the system's networks, installed apps, files the app wrote, an
 * image the user picks. As script commands (README, "Start"):
 * - `network <wifi|cell|none>`: the default network changes to that one (registered callbacks are told); the
 *   hosts the app probes (ya.ru, mail.ru, www.google.com) resolve to a server on this machine.
 * - `app <package> <label>`: an installed app with a launcher activity and an icon.
 * - `file <path under the app's files dir> <text>`: a file the app wrote (service-log/..., core-logs/...).
 * - `image <name> [text]`: an image the picker serves at content://host.picker/<name>; without text the picker
 *   has no data for it (an unreadable file).
 * - `destroy`: the activity finishes and is destroyed.
 * In call arguments (and a result's uri) `$files` stands for the app's files dir (as path_provider gives it to Dart).
 */
public final class PlatformHost {
    public static final String PICKER = "host.picker";
    public static final String[] PROBED = {"ya.ru", "mail.ru", "www.google.com"};
    private static ServerSocket server;

    private PlatformHost() {
    }

    /** Runs a script command of this part; false when the command is not one of these. */
    public static boolean command(AppHost host, String line) throws Exception {
        Application app = host.app;
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "destroy":
                host.activity().finish();
                host.activity.pause().stop().destroy();
                host.activity = null;
                return true;
            case "network":
                network(app, words[1]);
                return true;
            case "app":
                installApp(app, words[1], words.length > 2 ? words[2] : words[1]);
                return true;
            case "file":
                writeFile(app, words[1], words.length > 2 ? words[2] : "");
                return true;
            case "image":
                image(app, words[1], words.length > 2 ? words[2] : null);
                return true;
            default:
                return false;
        }
    }

    public static String files(Application app, String text) {
        return text.replace("$files", app.getFilesDir().getPath());
    }

    // ---- networks

    /** Makes kind (wifi, cell or none) the only and default network and tells the registered callbacks. */
    public static Network network(Application app, String kind) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService("connectivity");
        ShadowConnectivityManager shadow = shadowOf(cm);
        Network[] old = cm.getAllNetworks();
        shadow.clearAllNetworks();
        shadow.setActiveNetworkInfo(null);
        Network network = null;
        NetworkCapabilities caps = null;
        if (!kind.equals("none")) {
            boolean wifi = kind.equals("wifi");
            int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            // Robolectric's active network is the one whose id is the active info's type.
            network = ShadowNetwork.newInstance(type);
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            shadow.addNetwork(network, info);
            shadow.setActiveNetworkInfo(info);
            caps = ShadowNetworkCapabilities.newInstance();
            ShadowNetworkCapabilities c = shadowOf(caps);
            c.addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            c.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            c.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            c.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            c.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
            if (wifi) {
                c.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                c.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
            LinkProperties link = new LinkProperties();
            String iface = wifi ? "wlan0" : "rmnet0";
            link.setInterfaceName(iface);
            link.addLinkAddress(new LinkAddress(wifi ? "192.168.1.23/24" : "10.64.0.7/30"));
            link.addRoute(new RouteInfo((android.net.IpPrefix) null, InetAddress.getByAddress(wifi ? new byte[] {(byte) 192, (byte) 168, 1, 1}
                    : new byte[] {10, 64, 0, 5}), iface));
            shadow.setLinkProperties(network, link);
            shadow.setNetworkCapabilities(network, caps);
            routeProbes();
        }
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            for (Network gone : old) {
                if (!gone.equals(network)) {
                    callback.onLost(gone);
                }
            }
            if (network != null) {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, caps);
            }
        }
        return network;
    }

    /** The probed hosts resolve to a server on this machine that accepts every connection. */
    public static synchronized int routeProbes() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try (Socket ignored = server.accept()) {
                        // accepted: the probe only connects
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "host-probe-server");
            accept.setDaemon(true);
            accept.start();
        }
        for (String name : PROBED) {
            HostNetworkShadow.ROUTES.put(name, server.getLocalPort());
        }
        return server.getLocalPort();
    }

    // ---- installed apps

    public static void installApp(Application app, String packageName, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        pm.setApplicationIcon(packageName, new ColorDrawable(Color.rgb(30, 120, 200)));
    }

    // ---- files

    public static File writeFile(Application app, String path, String text) throws Exception {
        // Robolectric gives each test a new files dir, while FileProvider keeps (statically) the roots it resolved
        // first: it resolves them again under this one, as in a new process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        synchronized (roots.get(null)) {
            ((Map<?, ?>) roots.get(null)).clear();
        }
        File file = new File(app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(text);
        }
        return file;
    }

    /** An image the picker serves; null text: the picker knows the name but gives no data. */
    public static Uri image(Application app, String name, String text) throws IOException {
        File dir = new File(app.getCacheDir(), "host-picker");
        dir.mkdirs();
        File file = new File(dir, name);
        if (text == null) {
            file.delete();
            new File(dir, name + ".nodata").createNewFile();
        } else {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.setupContentProvider(Picker.class, PICKER);
        return Uri.parse("content://" + PICKER + "/" + name);
    }

    /** The picking app's provider: the display name of each image and its bytes. */
    public static final class Picker extends ContentProvider {
        private File file(Uri uri) {
            return new File(new File(getContext().getCacheDir(), "host-picker"), uri.getLastPathSegment());
        }

        private boolean known(Uri uri) {
            File file = file(uri);
            return file.isFile() || new File(file.getPath() + ".nodata").isFile();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!known(uri)) {
                return null;
            }
            String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? uri.getLastPathSegment()
                        : OpenableColumns.SIZE.equals(columns[i]) ? file(uri).length() : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(uri);
            if (!file.isFile()) {
                if (known(uri)) {
                    return null;
                }
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
