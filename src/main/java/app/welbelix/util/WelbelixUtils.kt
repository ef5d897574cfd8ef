/*
 * Groups static helpers for the app's Android side: starting a headless engine from a background
 * thread and waiting for its answer, registering its method channels, picking and reading images,
 * sharing log files, computing run times, looking up cursor columns and reading a length-prefixed
 * Parcel format. The image flow spans calls. pickImage stores the callback in pendingResult and
 * resets READ_LIMIT, and readUriBytes later copies at most READ_LIMIT bytes. The Parcel readers
 * all go through readFieldSize, which may consume one extra int, so each reader takes dataPosition
 * only after that call and then jumps to that start plus the field size. invokeOnMainAndWait must
 * run off the main thread, because it blocks until work posted to the main looper finishes.
 */
package app.welbelix.util

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.FileProvider
import app.strings.AppStrings as AppInfo
import basics.Failure
import channel.ResultCallback
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.TypeIntrinsics
import kotlin.jvm.internal.Intrinsics
import components.ComponentSpec
import components.DependencyRef
import components.QualifiedType
import kotlinx.coroutines.suspendCancellableCoroutine
import coroutines.CompletedFailure
import coroutines.IncompleteBox
import kotlinx.coroutines.Job
import coroutines.Symbols
import engine.HeadlessEngine as Engine
import entries.KeyValueEntry
import factories.ValueFactory
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function0
import handlers.CallHandlers
import handlers.ComponentFactories
import headless.HeadlessEngineStarter
import kotlin.coroutines.resume
import messaging.MethodChannel as CallChannel
import app.notify.NotificationBridge
import platform.PlatformCallHandler
import ru.welbelix.app.MainActivity
import app.parcel.ParcelException
import scopes.ListHelper
import support.PlatformHandlers
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import app.dispatch.TaskRunner
import utils.Guards
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.nio.charset.Charset
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

object WelbelixUtils {

    /**
     * Holds at most one outstanding image-pick callback. pickImage answers any previous one with
     * picked=false before replacing it, and clears it again if the picker cannot be started.
     */
    @JvmField
    var pendingResult: ResultCallback? = null

    /**
     * Upper bound in bytes for readUriBytes. The default (8 shl 20) + 1 is 8388609, one byte over
     * 8 MiB. pickImage overwrites it on every call, so a call without readLimit restores this
     * default.
     */
    @JvmField
    var READ_LIMIT = (8 shl 20) + 1L

    /**
     * Request code that pickImage passes to startActivityForResult, so the picker's result comes
     * back under this value.
     */
    const val RESULT_LOAD_IMAGE = 37123

    @JvmStatic
    fun clearRange(items: Array<Any?>, from: Int, to: Int) {
        // Nulls the half-open range from until to. When from is not below to nothing changes, and
        // indices outside the array throw ArrayIndexOutOfBoundsException.
        for (i in from until to) {
            items[i] = null
        }
    }

    @JvmStatic
    fun invokeOnMainAndWait(contextRef: Context, json: Map<String, Any>): String {
        // Waiting here on the main thread could never succeed, because the starter is posted to
        // this same looper and could not run while the thread blocks on the latch. So the method
        // returns an error string at once.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            Log.e("WelbelixHeadless",
                "круг позван с главного потока — это тупик, не поднимаем")
            return "главный поток"
        }
        val main = Handler(Looper.getMainLooper())
        val latch = CountDownLatch(1)
        // Default answer, kept if the latch is counted down without another value being set.
        val result = AtomicReference<String>("не ответил")
        // Shared between the starter and the later TaskRunner, which both run on the main looper
        // in posting order.
        val engRef = AtomicReference<Engine?>(null)
        main.post(
            HeadlessEngineStarter(
                contextRef,
                engRef, json, result, latch
            )
        )
        var completed = false
        try {
            // Waits at most 60 seconds. An interruption leaves completed false, so it is handled
            // the same as a timeout.
            completed = latch.await(60, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
        }
        // Posted whether or not the wait completed. The main handler runs posts in order, so this
        // runs after the starter.
        main.post(TaskRunner(9, engRef))

        // On timeout a fixed message is returned instead of whatever result holds at that moment.
        return  if (completed) result.get() else "не уложился в 60 с"
    }

    @JvmStatic
    fun skipField(parcel: Parcel, fieldPos: Int) {
            // Moves past a field's payload without reading it. readFieldSize runs first and, for
            // the extended form, already advances 4 bytes, so the size is added to the position
            // after that size word.
            parcel.setDataPosition(
                parcel.dataPosition() + readFieldSize(
                    parcel,
                    fieldPos
                )
            )
    }

    @JvmStatic
    fun startUndispatchedOrReturn(coroutine: ListHelper, receiver: ListHelper?, block: Function2<Any?, Any?, Any?>): Any? {
        val outcome: Any? = try {
            // Checks that block really is a two-argument function. A ClassCastException from this
            // check is caught below like any other throw.
            TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)
            // Runs the block directly in the caller's thread with the coroutine as its
            // continuation, so it executes undispatched up to its first suspension.
            block.invoke(receiver, coroutine)
        } catch (e: Throwable) {
            // A throw from the block becomes a failure value, so tryCompleteWith handles it the
            // same way as a normal result.
            CompletedFailure(e, false)
        }
        val suspended: Any? = COROUTINE_SUSPENDED
        if (outcome === suspended) {
            return suspended
        }
        // Offers the result to the coroutine. The returned state decides whether the caller sees a
        // suspension, an exception or a value.
        val state: Any? = coroutine.tryCompleteWith(outcome)
        // The coroutine still waits for children, so the caller is told it suspended.
        if (state === Symbols.WAITING_CHILDREN) {
            return suspended
        }
        if (state is CompletedFailure) {
            // A failure state, including one wrapped from the block above, is rethrown to the
            // caller.
            throw state.cause
        }
        // Незавершённое состояние отдаём распакованным, если оно есть
        val box = state as? IncompleteBox
        val inner = box?.state
        if (inner != null) {
            return inner
        }
        return state
    }

    @JvmStatic
    fun throwOnFailure(value: Any?) {
        // Values that are not Failure, null included, pass without effect.
        if (value is Failure) {
            throw value.exception
        }
    }

    @JvmStatic
    fun validateObjectHeader(parcel: Parcel): Int {
        // The low 16 bits of the header must equal 0x4F45. The high bits carry the size in the
        // same form readFieldSize reads.
        val header = parcel.readInt()
        // The size is read before the header check. With the extended form, the position has
        // therefore moved past the size word even when the check then throws.
        val size = readFieldSize(parcel, header)
        val start = parcel.dataPosition()
        if (header and 0xFFFF != 0x4F45) {
            throw ParcelException("Expected object header. Got 0x" + Integer.toHexString(header), parcel)
        }
        // Example: start 100 and size 40 give end 140, which is valid if dataSize is at least 140.
        // A negative size from the extended form, such as -8, gives end 92, which is below start
        // and rejected.
        val end = size + start
        if (end < start || end > parcel.dataSize()) {
            throw ParcelException("Size read is invalid start=$start end=$end", parcel)
        }
        // The returned end position can be passed to enforceEndPosition after the object's fields
        // are read.
        return end
    }

    @JvmStatic
    fun checkFieldSize(parcel: Parcel, fieldPos: Int, expected: Int) {
        // Used by readBooleanField and readIntField, which both require exactly 4 bytes. Any other
        // size throws with the size in decimal and hex.
        val size = readFieldSize(parcel, fieldPos)
        if (size != expected) {
            val hex = Integer.toHexString(size)
            throw ParcelException("Expected size $expected got $size (0x$hex)", parcel)
        }
    }

    @JvmStatic
    fun rangeToString(items: Array<out Any?>, offset: Int, length: Int, self: Any?): String {
        // The capacity is only a starting guess, and the builder grows as needed.
        val builder = StringBuilder(length * 3 + 2)
        builder.append("[")
        for (i in 0 until length) {
            if (i > 0) {
                builder.append(", ")
            }
            val item = items[offset + i]
            // An identity match with self prints a placeholder instead of appending the collection
            // itself, which would recurse into its own toString. Example: [1, self, null] with
            // offset 0 and length 3 gives "[1, (this Collection), null]".
            if (item === self) {
                builder.append("(this Collection)")
            } else {
                builder.append(item)
            }
        }
        return builder.append("]").toString()
    }

    // Отражает картинку по EXIF-ориентации; повороты здесь не применяются
    @JvmStatic
    fun applyExifFlip(bitmap: Bitmap?, orientation: Int): Bitmap? {
        if (bitmap == null) {
            return bitmap
        }
        when (orientation) {
            // These EXIF orientations involve no mirroring, so the bitmap is returned unchanged.
            1, 3, 6, 8 -> return bitmap
            2, 4, 5, 7 -> {
                val width = bitmap.width
                val height = bitmap.height
                val matrix = Matrix()
                when (orientation) {
                    // 2 and 7 mirror horizontally around the centre, and 4 and 5 mirror
                    // vertically. For 5 and 7 only this mirror is applied.
                    2, 7 -> matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
                    4, 5 -> matrix.setScale(1.0f, -1.0f, width / 2.0f, height / 2.0f)
                    else -> return bitmap
                }
                // When a distinct bitmap comes back the input is recycled, so callers must use
                // only the returned bitmap after a flip.
                val flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
                if (flipped != bitmap) {
                    bitmap.recycle()
                }
                return flipped
            }
            else -> {
                // Unknown values are logged, and the bitmap is returned untouched and not
                // recycled.
                Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
                return bitmap
            }
        }
    }

    @JvmStatic
    fun registerPlatformServices(
        context: Context,
        engine: Engine,
        json: Map<String?, Any?>?,
        result: AtomicReference<*>,
        latch: CountDownLatch
    ) {
        // All three channels share this engine's messenger, so their handlers serve this engine
        // only.
        val messenger = engine.executor.messenger
        // Only the poll handler is given json, result and latch. Within this method, it is
        // therefore the only handler holding the waiting caller's state.
        CallChannel(messenger, "welbelix/poll").setHandler(CallHandlers(json, result, latch, 5))
        val notifications = CallChannel(messenger, "welbelix/notifications")
        // The first context stored here stays, and later calls do not replace it.
        if (NotificationBridge.appContext == null) {
            NotificationBridge.appContext = context.getApplicationContext()
        }
        notifications.setHandler(PlatformHandlers(27))
        val applicationContext = context.getApplicationContext()
        NotificationBridge.createNotificationChannels(applicationContext)
        CallChannel(messenger, "welbelix/platform").setHandler(PlatformCallHandler(context))
    }

    // Ждёт закрытия канала, затем в любом случае вызывает block
    @JvmStatic
    suspend fun awaitClose(scope: ProducerScope<*>, block: Function0<*>) {
        // Compares the current coroutine's Job with the scope itself. They match only when called
        // from the producer coroutine's own body.
        if (coroutineContext.get(Job) !== scope) {
            throw IllegalStateException("awaitClose() can only be invoked from the producer context")
        }
        try {
            // Suspends until the channel closes. A channel accepts only one invokeOnClose handler,
            // so a second registration on the same scope throws IllegalStateException.
            suspendCancellableCoroutine<Unit> { cont ->
                scope.invokeOnClose { cont.resume(Unit) }
            }
        } finally {
            block.invoke()
        }
    }

    /**
     * Returns an absolute time in milliseconds, not a delay. A backoffPolicy of 0 is rejected with
     * NullPointerException.
     */
    @JvmStatic
    fun calculateNextRunTime(
        isBackedOff: Boolean,
        runAttemptCount: Int,
        backoffPolicy: Int,
        backoffDelay: Long,
        lastEnqueueTime: Long,
        periodCount: Int,
        isPeriodic: Boolean,
        initialDelay: Long,
        flexDuration: Long,
        intervalDuration: Long,
        nextScheduleTimeOverride: Long
    ): Long {
        if (backoffPolicy == 0) {
            throw NullPointerException()
        }

        // Long.MAX_VALUE marks no override. An override is honoured only for periodic work, and
        // non-periodic work ignores it.
        if (nextScheduleTimeOverride != Long.MAX_VALUE && isPeriodic) {
            if (periodCount != 0) {
                // A nonzero periodCount pushes the start to at least 15 minutes (900000 ms) after
                // lastEnqueueTime.
                val earliest = lastEnqueueTime + 900000L
                // Example: lastEnqueueTime 1000000 and override 1500000 with a nonzero periodCount
                // return 1900000.
                if (nextScheduleTimeOverride < earliest) {
                    return earliest
                }
            }
            return nextScheduleTimeOverride
        }
        // Backoff after a failed run. Policy 2 is linear, backoffDelay * runAttemptCount; any
        // other policy doubles per try, backoffDelay * 2^(runAttemptCount-1). With backoffDelay
        // 30000 and runAttemptCount 3, that is 90000 or 120000. Both are capped at 18000000 ms
        // (5 hours).
        if (isBackedOff) {
            val b = if (backoffPolicy == 2) {
                backoffDelay * runAttemptCount
            } else {
                // Math.scalb multiplies by a power of two in float arithmetic. 30000 with
                // runAttemptCount 1 stays 30000, and with 4 it becomes 240000. A runAttemptCount
                // of 0 halves the delay.
                Math.scalb(backoffDelay.toFloat(), runAttemptCount - 1).toLong()
            }
            // The cap applies to the delay only, before lastEnqueueTime is added. Example: 30000
            // with runAttemptCount 11 gives 30720000, which is capped to 18000000.
            return lastEnqueueTime + (if (b > 18000000L) 18000000L else b)
        }
        if (isPeriodic) {
            // The first period starts after initialDelay, and later periods start one interval
            // after lastEnqueueTime.
            val b = if (periodCount == 0) lastEnqueueTime + initialDelay else lastEnqueueTime + intervalDuration
            // When flexDuration and intervalDuration differ and periodCount is 0, their difference
            // is added on top of lastEnqueueTime + initialDelay.
            if (flexDuration != intervalDuration && periodCount == 0) {
                // Example: lastEnqueueTime 0, initialDelay 0, intervalDuration 3600000 and
                // flexDuration 600000 return 3000000.
                return intervalDuration - flexDuration + b
            }
            return b
        }
        // A lastEnqueueTime of -1 returns Long.MAX_VALUE instead of a sum with -1.
        if (lastEnqueueTime == -1L) {
            return Long.MAX_VALUE
        }
        return lastEnqueueTime + initialDelay
    }

    @JvmStatic
    fun pickImage(
        m: String, args: Map<String?, Any?>?, activity: Activity, callback: ResultCallback
    ): Boolean {
        // False means the call is not handled here. Once the name matches, the result is true even
        // if the picker fails to start.
        if (m != "attachments.pickImage") return false
            // Список MIME-типов из аргументов вызова
            val mimes = (args?.get("mimeTypes") as? List<*>)?.let {
                (it.mapNotNull { x -> x as? String }).ifEmpty { null }?.toTypedArray() }
                ?: arrayOf("image/*")
            // A missing or non-numeric readLimit resets the shared limit to the default, so an
            // earlier call's limit does not carry over.
            READ_LIMIT = (args?.get("readLimit") as? Number)?.toLong() ?: ((8 shl 20) + 1L)
            // A previous pick still waiting is answered with picked=false before its callback is
            // replaced.
            pendingResult?.success(mapOf("picked" to java.lang.Boolean.FALSE))

            pendingResult = callback
            try {
                // Any throw while building or launching the intent, such as when no activity
                // handles it, lands in the catch.
                val i = createImagePickIntent(mimes)
                activity.startActivityForResult(i, RESULT_LOAD_IMAGE)
            } catch (_: Throwable) {
                // Answers the new callback with picked=false and clears it, so a later result
                // cannot reach it.
                val pending = pendingResult
                if (pending != null) {
                    pendingResult = null
                    pending.success(mapOf("picked" to java.lang.Boolean.FALSE))
                }
            }
            return true
        }

    @JvmStatic
    fun coerceIntIn(value: Int, min: Int, max: Int): Int {
        // An empty range throws. min equal to max is allowed and returns that value. Example:
        // coerceIntIn(15, 0, 10) gives 10, and coerceIntIn(-3, 0, 10) gives 0.
        if (min > max) {
            throw IllegalArgumentException(
                "Cannot coerce value to an empty range: maximum $max is less than minimum $min.")
        }
        if (value < min) {
            return min
        }
        if (value > max) {
            return max
        }
        return value
    }

    @JvmStatic
    fun coerceLongIn(value: Long, min: Long, max: Long): Long {
        // Same rule as coerceIntIn for Long values. For example, coerceLongIn(5, 7, 7) returns 7.
        if (min > max) {
            throw IllegalArgumentException(
                "Cannot coerce value to an empty range: maximum $max is less than minimum $min.")
        }
        if (value < min) {
            return min
        }
        if (value > max) {
            return max
        }
        return value
    }

    @JvmStatic
    fun createServiceComponent(
        pkg: String,
        value: String
    ): ComponentSpec {
        // The component provides KeyValueEntry built from pkg and value, declares no dependencies
        // and publishes nothing.
        val entry = KeyValueEntry(pkg, value)
        val provided = HashSet<Any?>()
        val dependencies = HashSet<Any?>()
        val published = HashSet<Any?>()
        provided.add(QualifiedType.of(KeyValueEntry::class.java))
        val factory = ValueFactory(8, entry)
        // The sets are copied into the spec, so later changes to the local sets do not reach it.
        return ComponentSpec(
            null, HashSet<Any?>(provided), HashSet<Any?>(dependencies), 0, 1,
            factory,
            published
        )
    }

    @JvmStatic
    fun readBundleField(parcel: Parcel, fieldPos: Int): Bundle? {
        val size = readFieldSize(parcel, fieldPos)
        val currPosition = parcel.dataPosition()
        // A zero size means the field is absent, so nothing further is read and null is returned.
        if (size == 0) return null
        val bundle = parcel.readBundle()
        // Jumps to the field end given by the size, so the next field starts at the right place
        // even if readBundle consumed fewer bytes.
        parcel.setDataPosition(currPosition + size)
        return bundle
    }

    @JvmStatic
    fun readParcelableField(parcel: Parcel, fieldPos: Int, creator: Parcelable.Creator<*>): Parcelable? {
        val size = readFieldSize(parcel, fieldPos)
        val fieldStartPosition = parcel.dataPosition()
        return if (size == 0)
            null
        else  {
            // The creator reads from the payload start. The cast throws ClassCastException if it
            // yields a non-Parcelable.
            val result = creator.createFromParcel(parcel) as Parcelable
            // As in readBundleField, the position comes from the declared size, not from what the
            // creator consumed.
            parcel.setDataPosition(fieldStartPosition + size)
            return result
            }
    }

    @JvmStatic
    fun readStringField(parcel: Parcel, fieldPos: Int): String? {
        val size = readFieldSize(parcel, fieldPos)
        val currPosition = parcel.dataPosition()
        if (size == 0) return null
        // Example: fieldPos 0x00180003 gives size 24, so after readString the position is set to
        // the payload start plus 24.
        val value = parcel.readString()
        parcel.setDataPosition(currPosition + size)
        return value
    }

    @JvmStatic
    fun readTypedArrayField(parcel: Parcel, fieldPos: Int, creator: Parcelable.Creator<*>): Array<*>? {
        val size = readFieldSize(parcel, fieldPos)
        val fieldStartPosition = parcel.dataPosition()
        if (size == 0)
            return null
        else  {
            // Same size rule as the other readers. A null result from createTypedArray is passed
            // through.
            val result = parcel.createTypedArray(creator as Parcelable.Creator<Any>) as Array<*>?
            parcel.setDataPosition(fieldStartPosition + size)
            return result
        }
    }

    @JvmStatic
    fun queryDisplayName(uri: Uri, act: MainActivity): String? {
        try {
            // Only the display name column is queried. A null cursor returns an empty string
            // rather than null.
            val c: Cursor = act.getContentResolver().query(
                uri, arrayOf<String?>(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            ) ?: return ""
            c.use { cursor ->
                return if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else ""
            }
        } catch (e: Throwable) {
            // Any failure, such as a SecurityException for a URI without permission, also ends in
            // an empty string.
            return ""
        }
    }

    @JvmStatic
    fun enforceEndPosition(parcel: Parcel, i: Int) {
        // Takes an end position, for example the one validateObjectHeader returns. Any mismatch
        // throws, whether too little or too much was read.
        if (parcel.dataPosition() != i) {
            throw ParcelException("Overread allowed size end=$i", parcel)
        }
    }

    @JvmStatic
    fun createComponentFromInterfaces(
        pkg: String,
        g: PlatformHandlers
    ): ComponentSpec? {
        val extraInterfaces: Array<Class<*>> = arrayOf()
        val provided = HashSet<Any?>()
        val dependencies = HashSet<Any?>()
        val published = HashSet<Any?>()
        provided.add(QualifiedType.of(KeyValueEntry::class.java))
        for (item in extraInterfaces) {
            Guards.notNull(item, "Null interface")
            provided.add(QualifiedType.of(item))
        }

        val contextDependency = DependencyRef.of(Context::class.java)
        // A component may not require a type it provides. Context is added as its only dependency
        // unless it is among the provided types.
        if (!provided.contains(contextDependency.type)) {
            dependencies.add(contextDependency)
            val factory = ComponentFactories(2, pkg, g)
            return ComponentSpec(
                null, HashSet<Any?>(provided), HashSet<Any?>(dependencies), 0, 1,
                factory,
                published
            )
        }
        throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
    }

        /**
         * Returns the column index of a column into a Cursor. This method can be used in some cases in
         * which sometimes a query does not contain all columns, so a column needs to be checked before
         * trying to retrieve the data in it from the cursor. Note that this method can also be used to
         * check if the Cursor contains the column even if the Cursor is empty.
         *
         * @param c    Cursor for performing the operation.
         * @param colL The name of a column.
         * @return the zero-based index of the given columnName, or -1 if columnName does not exist.
         */
        @JvmStatic
        fun findColumnIndex(c : Cursor , colL : String): Int {
            // Try with the column name
            val index: Int = c.getColumnIndex(colL)
            if (index >= 0) {
                return index
            }
            // Try with the backticked column name
            val indexBt: Int = c.getColumnIndex("`$colL`")
            if (indexBt >= 0) {
                return indexBt
            }
            // Try using Cursor#getColumnNames, unless SDK level is too high
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !colL.isEmpty()) {
                val columnNames = c.getColumnNames()
                val suffix = ".$colL"
                val backtickedSuffix = ".$colL`"
                for ((i, colName) in columnNames.withIndex()) {
                    // The length check requires at least one character before the dot. Example:
                    // for colL "id", "t.id" and "`t.id`" match, while ".id" is too short.
                    if (colName.length >= colL.length + 2
                        && (colName.endsWith(suffix)
                                || (colName[0] == '`' && colName.endsWith(backtickedSuffix)))) {
                        // The first match wins, so when several tables share the column name, the
                        // lowest index is returned.
                        return i
                    }
                }
            }
            return -1
        }

    @JvmStatic
    fun findColumnIndexOrThrow(query : Cursor,col : String): Int {
            var columnIndex: Int = findColumnIndex(query, col)
            if (columnIndex >= 0) {
                return columnIndex
            }
            // Column not found: list the available ones in the message
            var availableColumns = ""
            try {
                // Used only for the error message. A failure here is logged and the list is
                // reported as "unknown".
                availableColumns = query.getColumnNames().joinToString(", ")
            } catch (exception: java.lang.Exception) {
                Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", exception)
                availableColumns = "unknown"
            }
            throw IllegalArgumentException(
                "column '" + col + "' does not exist. Available columns: " + availableColumns)
        }

    @JvmStatic
    fun shareLogFiles(
        m: String,
        args: Map<String?, Any?>?,
        activity: Activity
    ): Boolean? {
        // null means not handled here, FALSE means handled but nothing was shared, and true means
        // the chooser was started.
        if (m != "log.share") return null
            val paths = args?.get("paths") as? List<*>
                ?: return java.lang.Boolean.FALSE
            val files = ArrayList<File>(paths.size)
            for (p in paths) {
                val sp = p as? String
                    ?: continue
                if (sp.isEmpty()) continue
                val f = File(sp)
                // Non-string entries, empty paths, missing files, directories and empty files are
                // all dropped.
                if (f.isFile && f.length() > 0) files.add(f)
            }
            if (files.isEmpty()) return java.lang.Boolean.FALSE

            val pkg = activity.packageName
            val authority = "$pkg.logs"

            try {
                // Собираем content-Uri для Intent и видимые имена файлов.
                val withNames = ArrayList<Pair<String, Uri>>(files.size)
                val uris = ArrayList<Uri>(files.size)
                for (f in files) {
                    val u: Uri
                    try {
                        u = FileProvider.getUriForFile(activity, authority, f)
                    } catch (_: Throwable) {
                        // FileProvider.getUriForFile throws for an authority or path it is not
                        // configured for. Such files are skipped instead of failing the whole
                        // share.
                        continue
                    }
                    uris.add(u)
                    withNames.add(Pair(f.name, u))
                }
                if (uris.isEmpty()) return java.lang.Boolean.FALSE

                // One file uses ACTION_SEND with a single stream, and two or more use
                // ACTION_SEND_MULTIPLE with the list.
                val send = if (uris.size == 1) {
                    Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                } else {
                    Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                        Intent.EXTRA_STREAM, uris
                    )
                }
                send.setType("text/plain")
                val n = withNames.size
                // Chooses the Russian plural form for the count. 1 and 21 take the first form, 2
                // to 4 and 22 the second, and 0, 5 to 20 and 25 the third. 11 to 14 always take
                // the third.
                val word = if (n % 100 in 11..14) "файлов"
                else when (n % 10) {
                    1 -> "файл"; 2, 3, 4 -> "файла"; else -> "файлов" }
                send.putExtra(
                    Intent.EXTRA_SUBJECT,
                    String.format(Locale.US, "%s: журналы (%d %s)",
                        AppInfo.APP_NAME, n, word))
                // The URIs are also put in ClipData, because the read-grant flag covers URIs in
                // the intent's ClipData. The first item carries the file name as its label.
                val clip = ClipData.newUri(
                    activity.getContentResolver(), withNames[0].first, withNames[0].second)
                for (i in 1..<withNames.size) {
                    clip.addItem(ClipData.Item(withNames[i].second))
                }
                send.setClipData(clip)
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The chooser wraps the intent. An exception from starting it is caught and gives
                // FALSE.
                activity.startActivity(
                    Intent.createChooser(send, "Отправить журнал"))
                return true
            } catch (_: Throwable) {
                return java.lang.Boolean.FALSE
            }
        }

    @JvmStatic
    fun isContentSizingEnabled(context: Context): Boolean {
        // Reads from the application context so that the package's own manifest meta-data is used.
        var appContext = context.getApplicationContext()
        val metaData: BaseBundle? = try {
            val appInfo = appContext.packageManager.getApplicationInfo(
                appContext.packageName, PackageManager.GET_META_DATA
            )
            appInfo.metaData
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("ContentSizingFlag", "Could not get metadata", e)
            null
        }
        // A missing bundle, a missing key or a failed lookup all give false.
        return metaData?.getBoolean(
            "io.flutter.embedding.android.EnableContentSizing", false
        ) ?: false
    }

    @JvmStatic
    fun createImagePickIntent(mimes: Array<String>): Intent {
        // On API 33 and above the system photo picker is used. Below that, any app that can open
        // content is asked. Both intents carry the caller's MIME list.
        if (Build.VERSION.SDK_INT >= 33) {
            val i = Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimes)
            return i
        } else {
            val i = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimes)
            return i
        }

    }

    @JvmStatic
    @Throws(IOException::class)
    fun readUriBytes(uri: Uri, act: MainActivity): ByteArray? {
        // openInputStream can throw FileNotFoundException for an unknown or unreadable URI, and it
        // reaches the caller as an IOException.
        val inStream: InputStream? = act.getContentResolver().openInputStream(uri)

        return inStream.use { `in` ->
            if (`in` == null) return null
            var out = ByteArrayOutputStream()
            var buf = ByteArray(64 shl 10)
            var total = 0L
            while (total < READ_LIMIT) {
                // Reads at most 65536 bytes per call and never past READ_LIMIT. Example: with the
                // default 8388609, the loop copies 128 full chunks and then asks for the one
                // remaining byte.
                val want = Math.min(buf.size.toLong(), READ_LIMIT - total).toInt()
                val n = `in`.read(buf, 0, want)
                // End of stream stops the loop, and a read of 0 is treated the same way.
                if (n <= 0) break
                out.write(buf, 0, n)
                total += n.toLong()
            }
            // An empty stream also returns null. The result holds at most READ_LIMIT bytes, so
            // longer content is cut off.
            if (out.size() == 0) null else out.toByteArray()
        }
    }

    @JvmStatic
    fun readBooleanField(parcel: Parcel, fieldPos: Int): Boolean {
        checkFieldSize(parcel, fieldPos, 4)
        // Any nonzero int is read as true.
        return parcel.readInt() != 0
    }

    @JvmStatic
    fun readIntField(parcel: Parcel, fieldPos: Int): Int {
        checkFieldSize(parcel, fieldPos, 4)
        return parcel.readInt()
    }

    @JvmStatic
    fun readFieldSize(parcel: Parcel, fieldPos: Int): Int {
        // Если старшие 2 байта не равны 0xFFFF, длина хранится в них
        if (fieldPos and -0x10000 != -0x10000) {
            // Example: 0x00080002 gives size 8 without reading anything. 0xFFFF0002 reads the next
            // int as the size and advances the position by 4.
            return (fieldPos shr 16) and 0xFFFF
        }
        // Иначе длина записана в следующем слове
        return parcel.readInt()
    }

    /**
     * Reads the whole file into memory in 8192-char chunks as UTF-8. use closes
     * the stream even on failure.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readFileText(file: File): String {
        val charset: Charset = Charsets.UTF_8
        return InputStreamReader(FileInputStream(file), charset).use { reader ->
            val writer = StringWriter()
            val buffer = CharArray(8192)
            // read returns -1 at end of input, which ends the loop. The last chunk can be shorter
            // than the buffer.
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            writer.toString()
        }
    }

}
