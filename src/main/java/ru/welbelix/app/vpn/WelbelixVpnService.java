/*
 * Runs the app's VPN as a foreground Android service. onStartCommand maps the intent action
 * (start, stop, reconnect, system or always-on restart) to a task posted on the TunnelSupervisor,
 * whose work builds or drops the TUN interface through establishTun and closeTun. A network
 * callback feeds updateUnderlyingNetwork, which tracks the non-VPN network under the tunnel and
 * forwards each change to the supervisor as a NetworkChangeTask. Consent, always-on state and a
 * per-process run record are kept in the "welbelix.tunnel" shared preferences. Every start, stop,
 * reconnect, revoke or destroy path bumps the supervisor's generation counter and sets its running
 * flag before posting, and onCreate must have built the supervisor, since onStartCommand leaves
 * when it is null.
 */
package ru.welbelix.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import util.IndexedSource;
import collections.CollectionUtils;

import screen.ScreenReceiver;

import androidx.core.app.ServiceCompat;

import androidx.core.content.ContextCompat;

import vpncompat.VpnBuilderCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import app.notify.NotificationChannels;

import ru.welbelix.app.MainActivity;

import text.StringUtils;

import app.tunnel.TunConfig;
import app.tunnel.TunOutcome;
import app.tunnel.TunnelSupervisor;
import app.tunnel.VpnLog;
import app.tunnel.TunnelHelper;
import app.tunnel.ConnectionStatus;
import app.tunnel.NetworkChangeCallback;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.ServiceJournal;
import app.tunnel.TunnelCommand;
import app.tunnel.TunnelConfig;
import app.tunnel.TunnelJob;
import app.tunnel.DisconnectTask;
import app.tunnel.StartTask;
import app.tunnel.ReconnectTask;
import app.tunnel.NetworkChangeTask;
import app.tunnel.SessionTracker;

public final class WelbelixVpnService extends VpnService {
    /**
     * Config of the last start or restore that was posted as a StartTask; it is handed to the
     * notification builders and is null on a fresh instance.
     */
    public TunnelConfig config;
    public NetworkChangeCallback networkCallback;
    /**
     * True only after startForeground succeeded; onStartCommand then just refreshes the
     * notification, and stopServiceSafely clears it so a later command goes foreground again.
     */
    public boolean foreground;
    /**
     * Latest start id from onStartCommand; stopSelfResult(startId) stops the service only if no
     * newer command has arrived since.
     */
    public volatile int startId;
    /**
     * Written under networkLock by updateUnderlyingNetwork and seeded once in onCreate; volatile
     * so callback threads read the latest value.
     */
    public volatile Network underlyingNetwork;
    public final ScreenReceiver screenReceiver = new ScreenReceiver(2, this); // включение и разблокировка экрана
    /**
     * Posts to the main thread; onDestroy removes everything posted with stateLock as its token,
     * so delayed work cannot run after the service is gone.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object networkLock = new Object();                             // защита underlyingNetwork
    public final Object stateLock = new Object(); // токен отложенных задач mainHandler

    // автомат туннеля; null — сервис ещё не создан или уже уничтожен
    public TunnelSupervisor controller;

    // живой TUN клиента. null — TUN не поднят.
    public ParcelFileDescriptor tunDescriptor;

    // сеть под туннелем сменилась — передаём её системе и сообщаем автомату
    public static final void updateUnderlyingNetwork(WelbelixVpnService service, ConnectivityManager connectivity) {
        // The compare and swap under networkLock make a repeat callback for the same network a
        // no-op, so only real changes reach the system and the supervisor.
        final Network network = pickActiveNetwork(connectivity);
        final Network previous;
        synchronized (service.networkLock) {
            previous = service.underlyingNetwork;
            if (Intrinsics.areEqual(network, previous)) {
                return;
            }
            service.underlyingNetwork = network;
        }
        // With no usable network the system call is skipped, but the supervisor is still told
        // below with hasNetwork false.
        if (network != null) {
            try {
                // A failure here is only logged; the field already holds the new network and the
                // supervisor is still notified.
                service.setUnderlyingNetworks(new Network[]{network});
            } catch (Throwable error) {
                VpnLog.logError("underlying networks", error);
            }
        }
        // controller is null before onCreate builds it and after onDestroy, and then the change is
        // only recorded in the field.
        final TunnelSupervisor current = service.controller;
        if (current != null) {
            final boolean hasNetwork = network != null;
            // Example: the first network appearing after none gives details "net=<new network>
            // was=-".
            final String details = "net=" + String.valueOf(network == null ? "-" : network)
                    + " was=" + (previous == null ? "-" : previous);
            current.postNow(new NetworkChangeTask(current, hasNetwork, details));
        }
    }

    // активная не-VPN сеть; иначе первая проверенная с интернетом, иначе первая с интернетом
    public static Network pickActiveNetwork(ConnectivityManager connectivity) {
        // Any exception makes the result null, which callers treat as having no network.
        try {
            final Network active = connectivity.getActiveNetwork();
            final NetworkCapabilities activeCaps = active != null ? connectivity.getNetworkCapabilities(active) : null;
            // An active network that is itself a VPN, ours or another app's, is skipped and the
            // scan below runs instead.
            if (active != null && activeCaps != null
                    && !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return active;
            }
            // First pass keeps non-VPN networks with INTERNET; second pass prefers a VALIDATED
            // one. Example: unvalidated Wi-Fi plus validated cellular returns the cellular
            // network.
            final Network[] allNetworks = connectivity.getAllNetworks();
            final List<Network> candidates = new ArrayList<>();
            for (Network network : allNetworks) {
                final NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    candidates.add(network);
                }
            }
            for (Network network : candidates) {
                final NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                // Capabilities are read again and can be null if the network vanished between the
                // passes, which skips it.
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return network;
                }
            }
            // Falls back to the first candidate in system order, or null when the list is empty.
            return (Network) CollectionUtils.firstOrNull(candidates);
        } catch (Throwable error) {
            return null;
        }
    }

    // статус для уведомления: при старте показываем "подключение", если туннель ещё не поднят
    public static TunnelStatus resolveState(String action) {
        // STOP keeps the current status so the notification does not switch to "connecting" while
        // shutting down; a null action, as passed from onCreate, counts as a start.
        final TunnelStatus current = TunnelStateHolder.status;
        if (Intrinsics.areEqual(action, "ru.welbelix.app.vpn.STOP")) {
            return current;
        }
        final ConnectionStatus state = current.stage;
        // Any stage other than CONNECTED or CONNECTING, for example an error left from the last
        // run, is replaced by a fresh CONNECTING status with detail "starting".
        if (state != ConnectionStatus.CONNECTED && state != ConnectionStatus.CONNECTING) {
            return new TunnelStatus(ConnectionStatus.CONNECTING, "starting", null, 16378);
        }
        return current;
    }

    public final void closeTun(String tag) {
        // The field is cleared before closing, so a second call such as rebuild followed by
        // destroy finds null and returns; the tag is used only in the log.
        final ParcelFileDescriptor toClose = tunDescriptor;
        if (toClose == null) return;   // TUN не был поднят — нечего закрывать
        tunDescriptor = null;
        try {
            toClose.close();
            VpnLog.log("tun down (" + tag + ")", "info");
        } catch (Throwable error) {
            // On a close error the field stays null, so the descriptor is never closed twice.
            VpnLog.logError("tun close failed", error);
        }
    }

    public final TunOutcome establishTun(TunnelConfig source) {
        // Returns a TunOutcome: on success the raw fd with empty codes, otherwise fd 0 with
        // "always_on_foreign", "consent_required" or "tun_failed" and a user-facing text.
        final boolean ipv6 = source.ipv6Enabled;
        final int mtu = source.mtu;
        // The old TUN is dropped before building, so if the new build fails no TUN remains up.
        closeTun("rebuild"); // если TUN уже был — закрываем старый
        try {
            final TunConfig runtime = source.toRuntimeConfig();
            // replacedSettings lists settings that toRuntimeConfig swapped for defaults; they are
            // only logged as a warning and the build goes on with the runtime values.
            if (!runtime.replacedSettings.isEmpty()) {
                VpnLog.log("tun: " + CollectionUtils.joinToString(runtime.replacedSettings, ",", null, null, null, 62)
                        + " в конфиге — IPv6-адрес при ipv6=" + (ipv6 ? "on" : "off")
                        + ", заменён умолчанием", "warn");
            }
            final Builder tun = new Builder()
                    .setSession(source.sessionName)
                    .setMtu(mtu)
                    .addAddress(runtime.ipv4Address, runtime.ipv4Prefix)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer(runtime.dnsServer);
            // The IPv6 decision follows the runtime config while the address and prefix come from
            // the source config; "::"/0 routes all IPv6 traffic.
            if (runtime.ipv6Enabled) {
                tun.addAddress(source.ipv6Address, source.ipv6Prefix);
                tun.addRoute("::", 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setUnmetered exists only from API 29 (Q), hence the version check.
                VpnBuilderCompat.setUnmetered(tun);
            }
            // тап по системному значку VPN открывает приложение
            Intent activityIntent = new Intent(this, MainActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 2 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent;
            // FLAG_IMMUTABLE keeps its intent unchangeable by the system.
            tun.setConfigureIntent(PendingIntent.getActivity(this, 2, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // Any exception from the filters other than an unknown package escapes to the catch
            // below and ends as "tun_failed".
            applyAppFilters(tun, source); // выборочный VPN по списку приложений (если есть)
            // establish returns null when the app is not prepared for VPN or its permission was
            // revoked.
            ParcelFileDescriptor fileDescriptor = tun.establish();
            // Exactly one retry, and only when canPrepareVpn found that prepare() succeeded
            // without a dialog.
            if (fileDescriptor == null && canPrepareVpn()) {
                fileDescriptor = tun.establish();
                VpnLog.log(fileDescriptor != null
                        ? "establish: со второй попытки после тихого prepare()"
                        : "establish: и после тихого prepare() вернул null",
                        "info");
            }
            // establish вернул null — у системы нет согласия на туннель; запоминаем это
            if (fileDescriptor == null) {
                // commit writes synchronously, so the refusal is on disk before the outcome is
                // returned; a write error is only logged.
                final Context ctx = getApplicationContext();
                try {
                    ctx.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                            .putBoolean("consentGranted", false)
                            .putLong("consentAtMs", System.currentTimeMillis())
                            .commit();
                } catch (Throwable error) {
                    VpnLog.logError("store consent write", error);
                }
                // постоянный VPN у другого приложения — причина отказа видна сразу
                final Boolean lockdown = TunnelHelper.isAlwaysOnLockdown(this);
                if (Intrinsics.areEqual(lockdown, Boolean.TRUE)) {
                    VpnLog.log("establish отказал: постоянный VPN у другого приложения", "info");
                    return new TunOutcome(0, "always_on_foreign", "Постоянным VPN выбрано другое приложение");
                }
                VpnLog.log("establish вернул null: согласия нет (чужой always-on=" + lockdown + ")", "info");
                return new TunOutcome(0, "consent_required", "Нужно разрешение системы на VPN");
            }
            // The service owns the descriptor from here on and releases it only through closeTun.
            tunDescriptor = fileDescriptor;
            // успешный establish = согласие есть
            {
                final Context ctx = getApplicationContext();
                try {
                    ctx.getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                            .putBoolean("consentGranted", true)
                            .putLong("consentAtMs", System.currentTimeMillis())
                            .commit();
                } catch (Throwable error) {
                    VpnLog.logError("store consent write", error);
                }
            }
            VpnLog.log("tun up: fd=" + fileDescriptor.getFd() + " mtu=" + mtu + " ipv6=" + (ipv6 ? "on" : "off"), "info");
            // The caller gets only the int fd; the ParcelFileDescriptor stays in tunDescriptor
            // until closeTun.
            return new TunOutcome(fileDescriptor.getFd(), "", "");
        } catch (Throwable error) {
            // Any exception, including one from the builder or app filters, becomes "tun_failed"
            // with the exception's simple class name; the old TUN is already closed.
            VpnLog.logError("establish failed", error);
            return new TunOutcome(0, "tun_failed", error.getClass().getSimpleName());
        }
    }

    /**
     * True from onCreate until onDestroy.
     */
    public static volatile boolean running;                          // жив ли сервис
    /**
     * Set in onCreate; onDestroy clears it only while it still points to this instance, so a newer
     * service's reference is not wiped.
     */
    public static volatile WelbelixVpnService instance;        // живой экземпляр сервиса

    public final void stopServiceSafely() {
        // Drops the foreground state and notification first, then asks to stop with the latest
        // start id.
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Throwable error) {
            VpnLog.logError("stopForeground failed", error);
        }
        foreground = false;

        // If a newer command arrived, the stop is refused and the service lives on with foreground
        // false, so that command's handling goes foreground again.
        if (!(stopSelfResult(startId))) {
            VpnLog.log("service: остановка отменена — пришла новая команда (start_id=" + startId + ")", "info");
        }
    }

    // повторять establish стоит, только если чужого VPN нет и prepare() готовит нас без диалога
    public final boolean canPrepareVpn() {
        // The helper's result can be TRUE, FALSE or null; anything but FALSE, including unknown,
        // disables the retry.
        Object foreign = TunnelHelper.hasVpnTransport(this);
        if (!Intrinsics.areEqual(foreign, Boolean.FALSE)) {
            VpnLog.log("establish вернул null: prepare() не зовём — чужой VPN активен="
                    + String.valueOf(foreign == null ? "?" : foreign), "info");
            return false;
        }
        Intent prepared;
        try {
            // prepare() returns null when the app is already prepared and an Intent when a user
            // dialog is required.
            prepared = VpnService.prepare(this);
        } catch (Throwable error) {
            VpnLog.logError("prepare() упал", error);
            return false;
        }
        if (prepared != null) {
            VpnLog.log("establish вернул null: prepare() просит диалог — согласия правда нет", "info");
            return false;
        }
        VpnLog.log("establish вернул null: prepare() подготовил нас без диалога — пробуем ещё раз", "info");
        return true;
    }
    // --- жизненный цикл ---

    @Override public final void onCreate() {
        // running and instance are set first so other code sees a live service as early as
        // possible.
        super.onCreate();
        running = true;
        instance = this;
        // Notification channels exist from API 26 (O); a channel failure is only logged and
        // service startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = this.getSystemService(NotificationManager.class);
            if (manager != null) {
                try {
                    NotificationChannels.ensureNotificationsSupported();
                    NotificationChannel channel = NotificationChannels.createTunnelChannel();
                    NotificationChannels.setTunnelStatusDescription(channel);
                    NotificationChannels.hideBadge(channel);
                    manager.createNotificationChannel(channel);
                } catch (Throwable error) { VpnLog.logError("channel create failed", error); }
            }
        }
        // Goes foreground as early as possible with resolveState(null), that is CONNECTING unless
        // already connected; config is still null on a fresh instance.
        if (!foreground) {
            try {
                // onStartCommand uses this same id.
                final int id = 1001;
                final Notification notification = TunnelHelper.buildNotification(this, resolveState(null), config);
                final int sdk = Build.VERSION.SDK_INT;
                // From API 34 a foreground service type must be given; special use is passed there
                // and 0 below.
                final int serviceType = sdk >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
                if (sdk >= 34) {
                    ServiceCompat.startForeground(this, id, notification, serviceType);
                } else if (sdk >= 29) {
                    ServiceCompat.startForeground(this, id, notification, serviceType);
                } else {
                    startForeground(id, notification);
                }
                // Set only after startForeground returned, so a failure leaves onStartCommand to
                // retry.
                foreground = true;
            } catch (Throwable error) {
                // foreground не взят; onStartCommand попробует ещё раз
                VpnLog.logError("service: ранний startForeground не прошёл", error);
            }
        }
        {
            // socketProtector is set before the supervisor exists and is cleared in onDestroy.
            TunnelHelper.socketProtector = new IndexedSource(3, this);
            ServiceJournal.initialize(getApplicationContext());
            SessionTracker.INSTANCE.initOnce(getApplicationContext());
            VpnLog.log("service: onCreate", "info");
            // Built last in this block, after the journal and session tracker are set up;
            // onStartCommand leaves without it.
            controller = new TunnelSupervisor(this);
        }

        {
            final ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            if (connectivity != null) {
                // Seeded here, before the callback is registered, so later comparisons in
                // updateUnderlyingNetwork start from the current network.
                this.underlyingNetwork = pickActiveNetwork(connectivity);
                final NetworkChangeCallback callback = new NetworkChangeCallback(this, connectivity);
                try {
                    // Watches networks with INTERNET; the field is set only after registration
                    // succeeds, so onDestroy unregisters only what was registered.
                    connectivity.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
                    this.networkCallback = callback;
                } catch (Throwable error) { VpnLog.logError("network callback", error); }
            }
        }
        // следим за включением и разблокировкой экрана
        {
            try {
                // Listens for the screen turning on and for the user unlocking the device.
                final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                if (Build.VERSION.SDK_INT >= 33) {
                    ContextCompat.registerReceiver(this, screenReceiver, filter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
                } else if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.registerReceiver(this, screenReceiver, filter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);
                } else {
                    // Below API 26 the receiver is registered with this package-scoped permission
                    // string as the broadcast permission.
                    registerReceiver(screenReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            } catch (Throwable error) { VpnLog.logError("screen watch: не встал", error); }
        }
    }

    @Override public final void onDestroy() {
        VpnLog.log("service: onDestroy", "info");
        // Teardown order: close the run record, clear statics and callbacks, stop the supervisor
        // with a bounded wait, then close the TUN last.
        final Context appContext = getApplicationContext();
        // закрываем запись о запуске
        if (SessionTracker.serviceStarted) {
            SessionTracker.serviceStarted = false;
            final Context runCtx = appContext.getApplicationContext();
            try {
                runCtx.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                        .putBoolean("runOpen", false)
                        .commit();
            } catch (Throwable error) {
                VpnLog.logError("store run close", error);
            }
            VpnLog.log("service_stop: run=" + SessionTracker.runKey + " reason=destroy", "info");
            SessionTracker.runKey = "";
        }
        running = false;
        // Another instance may already have taken the static slot, so it is cleared only when it
        // still points here.
        if (instance == this) instance = null;
        TunnelHelper.socketProtector = null;
        // Removes only main-thread work posted with stateLock as its token.
        mainHandler.removeCallbacksAndMessages(stateLock);
        final NetworkChangeCallback callback = this.networkCallback;
        if (callback != null) {
            // The field is cleared before unregistering, so the callback is released at most once.
            this.networkCallback = null;
            try {
                final ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
                if (connectivity != null) {
                    connectivity.unregisterNetworkCallback(callback);
                }
            } catch (Throwable error) {
                VpnLog.logError("network callback release", error);
            }
        }
        try { unregisterReceiver(screenReceiver); } catch (Throwable ignored) {}  // приёмник мог и не встать
        final TunnelSupervisor finalController = controller;
        if (finalController != null) {
            // ждём, пока рабочий поток автомата закончит остановку, но не дольше 3 секунд
            final CountDownLatch latch = new CountDownLatch(1);
            // As on the stop paths, generation is bumped and running cleared before the final job
            // is posted.
            finalController.generation.incrementAndGet();
            finalController.running = false;
            // The latch goes to the job; await returns true only if the latch is counted down
            // within 3000 ms.
            finalController.postNow(new TunnelJob(1, finalController, latch));
            boolean finished = false;
            try {
                finished = latch.await(3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException error) {
                // Restores the interrupt flag after giving up on the wait.
                Thread.currentThread().interrupt();
            }
            if (!finished) {
                VpnLog.log("shutdown: рабочий поток не ответил за 3000мс — закрываем TUN не дождавшись", "warn");
            }
        }
        // Cleared before closing the TUN so updateUnderlyingNetwork stops posting; the TUN is
        // closed even when the worker timed out.
        controller = null;
        closeTun("destroy");
        super.onDestroy();
    }

    @Override public final void onRevoke() {
        // The system took the tunnel away; only the supervisor is stopped here, and the TUN
        // descriptor is left for later teardown.
        VpnLog.log("service: onRevoke", "info");
        final TunnelSupervisor finalController = controller;
        if (finalController != null) {
            VpnLog.log("revoked: система забрала туннель", "info");
            finalController.running = false;
            finalController.generation.incrementAndGet();
            finalController.postNow(new TunnelCommand(finalController, 9));
        }
    }

    @Override public final int onStartCommand(Intent intent, int flags, int id) {
        // A null intent means the system restarted the sticky service.
        final String action = intent != null ? intent.getAction() : null;
        // Saved first so every stopSelfResult in this call uses this command's id.
        startId = id;
        final TunnelStatus currentStatus = resolveState(action);
        // Already foreground: only the notification is refreshed with the resolved status.
        if (foreground) {
            TunnelHelper.postNotification(this, currentStatus, config);
        } else {
            try {
                final int requestId = 1001;
                final Notification notification = TunnelHelper.buildNotification(this, currentStatus, config);
                final int sdk = Build.VERSION.SDK_INT;
                final int serviceType = sdk >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
                if (sdk >= 34) {
                    ServiceCompat.startForeground(this, requestId, notification, serviceType);
                } else if (sdk >= 29) {
                    ServiceCompat.startForeground(this, requestId, notification, serviceType);
                } else {
                    startForeground(requestId, notification);
                }
                foreground = true;
            } catch (Throwable error) {
                // Without foreground the service is not kept alive: an error status is stored, the
                // service stops, and START_NOT_STICKY asks the system not to restart it.
                VpnLog.logError("startForeground failed", error);
                TunnelStateHolder.setStatus(new TunnelStatus(ConnectionStatus.ERROR, "foreground_denied", "Система не дала запустить службу из фона", 16370), null);
                TunnelHelper.storeStopState(this, "foreground_denied", "startForeground отказал");
                stopSelfResult(startId);
                VpnLog.log("service: onStartCommand " + ((action == null) ? "(без действия)" : action)
                        + " — foreground отказал, автомат не поднимаем", "error");
                return Service.START_NOT_STICKY;
            }
        }
        VpnLog.log("service: onStartCommand ".concat((action != null) ? action : "(без действия)"), "info");
        // откуда пришёл запуск
        final Context runCtx = getApplicationContext();
        // Labels the run trigger. Example: START with byUser false gives "restore", the
        // SERVICE_INTERFACE action gives "always_on", and a null intent gives "sticky"; byUser
        // defaults to true.
        final String trigger = (intent == null) ? "sticky"
                : Intrinsics.areEqual(action, "ru.welbelix.app.vpn.STOP") ? "stop"
                : Intrinsics.areEqual(action, "ru.welbelix.app.vpn.RECONNECT") ? "reconnect"
                : Intrinsics.areEqual(action, "ru.welbelix.app.vpn.START") ? (intent.getBooleanExtra("byUser", true) ? "user" : "restore")
                : Intrinsics.areEqual(action, VpnService.SERVICE_INTERFACE) ? "always_on"
                : "system";
        // первый старт за жизнь процесса: открываем запись о запуске
        if (!SessionTracker.serviceStarted) {
            final Context appCtx = runCtx.getApplicationContext();
            SessionTracker.serviceStarted = true;
            // The run key is the first 6 characters of a random UUID, for example "3f2a9c".
            SessionTracker.runKey = StringUtils.take(6, UUID.randomUUID().toString());
            final String runKey = SessionTracker.runKey;
            final int launch = ServiceJournal.launchSeq;
            try {
                final SharedPreferences.Editor editor = appCtx.getApplicationContext()
                        .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                        .putBoolean("runOpen", true)
                        .putString("runId", runKey)
                        .putLong("runAtMs", System.currentTimeMillis())
                        .putString("runBy", trigger)
                        .putInt("runLaunch", launch);
                // When the boot_count setting cannot be read, -1 is stored.
                int bootCount = -1;
                try {
                    bootCount = Settings.Global.getInt(appCtx.getContentResolver(), "boot_count");
                } catch (Throwable ignored) {}
                editor.putInt("runBoot", bootCount).commit();
            } catch (Throwable error) {
                VpnLog.logError("store run open", error);
            }
            VpnLog.log("service_start: run=" + SessionTracker.runKey + " by=" + trigger + " launch=" + ServiceJournal.launchSeq, "info");
        }

        // запоминаем, назначены ли мы постоянным VPN
        if (Build.VERSION.SDK_INT < 29) {
            if (Intrinsics.areEqual(action, VpnService.SERVICE_INTERFACE)) {
                try {
                    getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                            .putBoolean("alwaysOnSelf", true)
                            .putLong("alwaysOnAtMs", System.currentTimeMillis())
                            .commit();
                } catch (Throwable error) {
                    VpnLog.logError("store alwaysOn self write", error);
                }
                TunnelHelper.setAlwaysOnSelf(this, true);
                VpnLog.log("service: always-on self=1 (системный старт, API<29)", "info");
            }
        } else {
            // If isAlwaysOn throws, nothing is stored; if only the lockdown read fails, the
            // lockdown key keeps its previous value.
            boolean alwaysOn = false;
            boolean alwaysOnRead = true;
            try {
                alwaysOn = isAlwaysOn();
            } catch (Throwable error) {
                VpnLog.logError("isAlwaysOn", error);
                alwaysOnRead = false;
            }
            if (alwaysOnRead) {
                boolean lockdown;
                boolean lockdownRead;
                try {
                    lockdown = isLockdownEnabled();
                    lockdownRead = true;
                } catch (Throwable error) {
                    VpnLog.logError("isLockdownEnabled", error);
                    lockdown = false;
                    lockdownRead = false;
                }
                if (lockdownRead) {
                    try {
                        getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                                .putBoolean("alwaysOnSelf", alwaysOn)
                                .putBoolean("alwaysOnSelfLockdown", lockdown)
                                .putLong("alwaysOnAtMs", System.currentTimeMillis())
                                .commit();
                    } catch (Throwable error) {
                        VpnLog.logError("store alwaysOn write", error);
                    }
                } else {
                    try {
                        getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                                .putBoolean("alwaysOnSelf", alwaysOn)
                                .putLong("alwaysOnAtMs", System.currentTimeMillis())
                                .commit();
                    } catch (Throwable error) {
                        VpnLog.logError("store alwaysOn self write", error);
                    }
                }
                // постоянный VPN — это мы, значит согласие есть
                if (alwaysOn) {
                    try {
                        getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                                .putBoolean("consentGranted", true)
                                .putLong("consentAtMs", System.currentTimeMillis())
                                .commit();
                    } catch (Throwable error) {
                        VpnLog.logError("store consent write", error);
                    }
                }
                String lockdownText = lockdownRead ? String.valueOf(lockdown) : "?";
                VpnLog.log("service: always-on self=" + alwaysOn + " lockdown=" + lockdownText, "info");
            }
        }
        // No supervisor, for example when onCreate failed before building it: the service stops
        // without acting on the command.
        final TunnelSupervisor current = controller;
        if (current == null) {
            VpnLog.log("service: автомат не создан, уходим", "info");
            stopServiceSafely();
            return Service.START_NOT_STICKY;
        }
        if (Intrinsics.areEqual(action, "ru.welbelix.app.vpn.RECONNECT")) {
            // A non-null action implies a non-null intent here; the reason defaults to "manual".
            final String extraReason = intent.getStringExtra("reason");
            final String reason = extraReason == null ? "manual" : extraReason;
            // running is set and generation bumped before posting, and the new generation is
            // handed to the task.
            current.running = true;
            final int generation = current.generation.incrementAndGet();
            current.postNow(new ReconnectTask(current, reason, generation));
            return Service.START_STICKY;
        }
        if (Intrinsics.areEqual(action, "ru.welbelix.app.vpn.STOP")) {
            // The reason defaults to "user".
            String reason = intent.getStringExtra("reason");
            if (reason == null) {
                reason = "user";
            }
            VpnLog.log("stop: disconnect ".concat(reason), "info");
            current.running = false;
            current.generation.incrementAndGet();
            current.postNow(new DisconnectTask(current, reason, 2));
            return Service.START_STICKY;
        }
        if (Intrinsics.areEqual(action, "ru.welbelix.app.vpn.START")) {
            // конфиг из интента, иначе сохранённый
            final String extraConfig = intent.getStringExtra("config");
            TunnelConfig newConfig;
            if (extraConfig != null && extraConfig.length() != 0) {
                newConfig = TunnelHelper.parseConfigSafe(extraConfig);
            } else {
                newConfig = null;
            }
            if (newConfig == null) {
                String stored;
                try {
                    stored = getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE)
                            .getString("config", null);
                } catch (Throwable error) {
                    VpnLog.logError("store config read", error);
                    stored = null;
                }
                if (stored != null && stored.length() != 0) {
                    newConfig = TunnelHelper.parseConfigSafe(stored);
                } else {
                    newConfig = null;
                }
            }
            // A start needs a parsed config with every node configured; otherwise it ends with a
            // "no_config" error.
            if (newConfig != null && newConfig.allNodesConfigured()) {
                config = newConfig;
                // byUser defaults to true when the extra is missing.
                final boolean byUser = intent.getBooleanExtra("byUser", true);
                current.running = true;
                final int generation = current.generation.incrementAndGet();
                current.postNow(new StartTask(current, newConfig, byUser, generation));
                return Service.START_STICKY;
            }
            VpnLog.log("service: старт без конфига", "info");
            // An error status and stop state are stored so the UI can show why the start failed.
            TunnelStateHolder.setStatus(new TunnelStatus(ConnectionStatus.ERROR, "no_config", "Настройки подключения не найдены", 16370), null);
            TunnelHelper.storeStopState(this, "no_config", "нет конфига");
            stopServiceSafely();
            return Service.START_STICKY;
        }
        // перезапуск системой или постоянным VPN: поднимаем туннель, если его хотели
        final int bySystem = Intrinsics.areEqual(action, VpnService.SERVICE_INTERFACE) ? 1 : 0;
        boolean alwaysOnRestore;
        // Not started as always-on: the stored alwaysOnSelf flag decides, and a missing or
        // unreadable flag counts as false.
        if (bySystem == 0) {
            Boolean storedAlwaysOn;
            try {
                final SharedPreferences prefs = getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
                if (prefs.contains("alwaysOnSelf")) {
                    storedAlwaysOn = prefs.getBoolean("alwaysOnSelf", false);
                } else {
                    storedAlwaysOn = null;
                }
            } catch (Throwable error) {
                VpnLog.logError("store alwaysOn read", error);
                storedAlwaysOn = null;
            }
            alwaysOnRestore = Intrinsics.areEqual(storedAlwaysOn, Boolean.TRUE);
        } else {
            alwaysOnRestore = true;
        }
        // Reads the stored desired flag and config that decide whether to reconnect.
        final boolean desired = TunnelHelper.readDesired(this);
        final TunnelConfig savedConfig = TunnelHelper.readStoredConfig(this);
        VpnLog.log("service: restore alwaysOn=" + alwaysOnRestore + " by_system=" + bySystem + " desired=" + desired
                + " config=" + (savedConfig != null), "info");
        // Starts when the user wanted a connection or always-on applies. Example: sticky restart,
        // desired false, stored alwaysOnSelf true gives a StartTask with byUser false.
        if (savedConfig != null && savedConfig.allNodesConfigured()) {
            if (!desired && !alwaysOnRestore) {
                VpnLog.log("service: подключаться не просили — уходим", "info");
                stopServiceSafely();
            } else {
                config = savedConfig;
                current.running = true;
                final int generation = current.generation.incrementAndGet();
                current.postNow(new StartTask(current, savedConfig, false, generation));
            }
        } else {
            // No usable saved config: the error is shown and the service stops.
            TunnelStateHolder.setStatus(new TunnelStatus(ConnectionStatus.ERROR, "no_config", "Настройки подключения не найдены", 16370), null);
            stopServiceSafely();
        }
        return Service.START_STICKY;
    }

    @Override public final void onTaskRemoved(Intent intent) {
        // Swiping the app away only logs; the tunnel and service keep running.
        VpnLog.log("service: задача снята, туннель продолжает работу", "info");
    }

    // --- выборочный VPN (какие приложения через тоннель) ---

    public final void applyAppFilters(Builder tun, TunnelConfig source) {
        // белый список без пустых имён и без нас самих
        final List<String> rawList = new ArrayList<>();
        // Empty names and the app's own package are dropped. Example: ["", "com.x", own package]
        // leaves only "com.x".
        for (String elem : (List<String>) source.allowedApps) {
            if ((elem.length() > 0) && !elem.equals(getPackageName())) {
                rawList.add(elem);
            }
        }
        // Allowlist mode: packages that are not installed are logged and skipped.
        if (!rawList.isEmpty()) {
            boolean parsedAny = false;
            for (String rawApp : rawList) {
                try {
                    tun.addAllowedApplication(rawApp);
                    parsedAny = true;
                } catch (PackageManager.NameNotFoundException error) {
                    VpnLog.log("split: пакет " + rawApp + " не найден", "info");
                }
            }
            // Once any app is allowed, the blocklist is not applied, since the builder rejects
            // mixing allowed and disallowed apps.
            if (parsedAny) {
                return;
            }
            // Every allowlist entry was unknown, so it falls back to tunnelling all apps.
            VpnLog.log("split: белый список пуст после проверки, туннелируем всё", "info");
        }
        // туннелируем всё, кроме себя и чёрного списка
        try {
            // Excluding the app's own package keeps its traffic outside the tunnel.
            tun.addDisallowedApplication(getPackageName());
        } catch (Throwable error) {
            VpnLog.logError("split: себя исключить не удалось", error);
        }
        for (String rawApp : (List<String>) source.disallowedApps) {
            // Empty names and the own package, already excluded above, are skipped.
            if (rawApp.length() == 0) continue;
            if (rawApp.equals(getPackageName())) continue;
            try {
                tun.addDisallowedApplication(rawApp);
            } catch (PackageManager.NameNotFoundException error) {
                VpnLog.log("split: пакет " + rawApp + " не найден", "info");
            }
        }
    }
}
