/*
 * Builds the device form: a map from fixed keys to values gathered from a DeviceProbes set plus
 * the ABI list from Build. Each probe is called inside its own try block, so one throwing probe
 * leaves only its own key null, or empty for string keys, and the rest of the form is still built.
 * The LinkedHashMap keeps keys in the order the pairs are listed. tvFeatureKeys names the
 * TV-related subset of those keys and is not read in this class.
 */
package app.vpn.flags;

import android.os.Build;

import collections.CollectionUtils;
import collections.MapBuilder;
import pair.KeyValue;
import kotlin.jvm.functions.Function0;
import text.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import kotlin.collections.CollectionsKt;

public abstract class FormBuilder {

    /**
     * Six keys tied to TV detection; touchscreen, lowRam, ramMb and the string keys are not in it.
     */
    public static final List<String> tvFeatureKeys;

    static {
        // Full set of form keys; the result is not kept.
        CollectionsKt.listOf(new String[]{
            "leanback", "leanbackOnly", "television", "uiModeTv", "touchscreen", "fireTv",
            "leanbackLaunch", "lowRam", "ramMb", "abi", "abis", "osBrand", "device", "product", "display",
            "incremental", "homePackage"
        });
        tvFeatureKeys = CollectionsKt.listOf(new String[]{
            "leanback", "leanbackOnly", "television", "uiModeTv", "fireTv", "leanbackLaunch"
        });
    }

    public static LinkedHashMap<String, Object> buildForm(DeviceProbes probes) {
        String[] abis = null;
        // Reading the ABI array is guarded; if it throws or is null, abiList becomes the empty
        // list below.
        try { abis = Build.SUPPORTED_ABIS; } catch (Throwable ignored) {}
        List<String> abiList = null;
        if (abis != null) {
            ArrayList<String> trimmed = new ArrayList<>(abis.length);
            // Each entry is trimmed and blanks are dropped, e.g. [" arm64-v8a ", ""] becomes
            // ["arm64-v8a"].
            for (String a : abis) trimmed.add(StringUtils.trim(a).toString());
            ArrayList<String> nonEmpty = new ArrayList<>();
            for (String s : trimmed) {
                if (s.length() > 0) nonEmpty.add(s);
            }
            abiList = nonEmpty;
        }
        if (abiList == null) abiList = CollectionsKt.emptyList();
        Object ramValue = null;
        try { ramValue = probes.ramMbSource.get(); } catch (Throwable ignored) {}
        // The cast sits outside the try, so the RAM probe must yield a Long or null.
        Long ramBytes = (Long) ramValue;
        int ramMb = 0;
        if (ramBytes != null) {
            // Zero or negative counts become 0, and bytes are divided by 1048576 with truncation,
            // e.g. 3221225472 gives 3072 and 1048575 gives 0.
            long bytes = ramBytes > 0 ? ramBytes.longValue() : 0L;
            ramMb = (int) (bytes / (1024L * 1024L));
        }
        // Boolean probes keep their raw results, so a throwing probe puts null in the map, which
        // is distinct from false.
        Object leanback = null;
        try { leanback = probes.leanbackSource.invoke(); } catch (Throwable ignored) {}
        Object leanbackOnly = null;
        try { leanbackOnly = probes.leanbackOnlySource.invoke(); } catch (Throwable ignored) {}
        Object television = null;
        try { television = probes.televisionSource.invoke(); } catch (Throwable ignored) {}
        Object uiModeTv = null;
        try { uiModeTv = probes.uiModeTvSource.get(); } catch (Throwable ignored) {}
        Object touchscreen = null;
        try { touchscreen = probes.touchscreenSource.invoke(); } catch (Throwable ignored) {}
        Object fireTv = null;
        try { fireTv = probes.fireTvSource.invoke(); } catch (Throwable ignored) {}
        Object leanbackLaunch = null;
        try { leanbackLaunch = probes.leanbackLaunchSource.get(); } catch (Throwable ignored) {}
        Object lowRam = null;
        try { lowRam = probes.lowRamSource.get(); } catch (Throwable ignored) {}
        // First cleaned ABI, or "" when none survive trimming.
        String abi = (String) CollectionUtils.firstOrNull(abiList);
        if (abi == null) abi = "";
        // Joins the cleaned list with commas, e.g. "arm64-v8a,armeabi-v7a".
        String abisJoined = CollectionUtils.joinToString(abiList, ",", null, null, null, 62);
        String osBrand = readString(probes.osBrandSource);
        String deviceStr = readString(probes.deviceSource);
        String productStr = readString(probes.productSource);
        String displayStr = readString(probes.displaySource);
        String incrementalStr = readString(probes.incrementalSource);
        String homePackage = readString(probes.homePackageSource);
        KeyValue[] pairs = new KeyValue[]{
            new KeyValue("leanback", leanback),
            new KeyValue("leanbackOnly", leanbackOnly),
            new KeyValue("television", television),
            new KeyValue("uiModeTv", uiModeTv),
            new KeyValue("touchscreen", touchscreen),
            new KeyValue("fireTv", fireTv),
            new KeyValue("leanbackLaunch", leanbackLaunch),
            new KeyValue("lowRam", lowRam),
            new KeyValue("ramMb", Integer.valueOf(ramMb)),
            new KeyValue("abi", abi),
            new KeyValue("abis", abisJoined),
            new KeyValue("osBrand", osBrand),
            new KeyValue("device", deviceStr),
            new KeyValue("product", productStr),
            new KeyValue("display", displayStr),
            new KeyValue("incremental", incrementalStr),
            new KeyValue("homePackage", homePackage)
        };
        // Capacity is sized from the 17 pairs so the map need not grow while putAll inserts them
        // in array order.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(MapBuilder.mapCapacity(pairs.length));
        MapBuilder.putAll(out, pairs);
        return out;
    }

    /**
     * Calls the supplier and trims a String result; null or a throwing call gives "", so every
     * string key in the form is non-null. A non-String result throws on the unguarded cast.
     */
    public static String readString(Function0 s) {
        Object value = null;
        try { value = s.invoke(); } catch (Throwable ignored) {}
        String v = (String) value;
        if (v != null) {
            v = StringUtils.trim(v).toString();
        }
        return v != null ? v : "";
    }
}
