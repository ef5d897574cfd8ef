/*
 * Downloads an update file in the background as a WorkManager coroutine job and hands back a
 * ready, checksum-verified file or a reason for stopping. runUpdate reads the input data, clears
 * out obsolete tasks, prepares the target directory and skips the network when the file is already
 * valid. Otherwise it promotes the worker to foreground and calls downloadFile. downloadFile sends
 * one HTTP request per pass and lets ResponseHandler classify the reply, and streamToFile appends
 * the body to the .part file. verifyAndInstall hashes the .part file, writes the .sha256 sidecar
 * and renames .part to the final name. The foregroundActive flag is shared across these steps and
 * decides whether the progress notification is refreshed and finally cancelled.
 */
package ru.welbelix.app.updates

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.download.AppendResult
import app.download.CompleteResult
import app.download.DownloadSpec
import app.download.FailResult
import app.download.InvalidResponse
import app.download.RestartResult
import app.download.ResponseHandler
import app.download.UpdateHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.welbelix.WelbelixUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Фоновое скачивание обновления: докачка `.part` по Range, проверка
 * размера и суммы SHA-256, затем переименование в готовый файл.
 */
class UpdateDownloadWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    /**
     * Воркер выставил foreground-уведомление с полосой прогресса — после
     * любого исхода его нужно снять.
     */
    private var foregroundActive = false

    /**
     * Runs the whole job on the IO dispatcher, because hashing, file writes and HttpURLConnection
     * all block the thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runUpdate(this@UpdateDownloadWorker)
    }

    /**
     * Переводит воркер в foreground с уведомлением о закачке. Если система
     * отказала, качаем без него и запоминаем причину отказа.
     */
    private suspend fun promoteToForeground(context: Context, percent: Int?) {
        try {
            // On failure nothing is thrown to the caller, so the download goes ahead without
            // foreground status and foregroundActive stays false.
            val notification = UpdateHelper.showProgressNotification(context, percent)
            // Before Android Q the three-argument ForegroundInfo gets 0, meaning no declared
            // service type.
            val fsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            // The notification id passed here is the same one later refreshed with notify in
            // streamToFile and cancelled in runUpdate's finally, so all three must stay in sync.
            setForeground(
                ForegroundInfo(
                    2000001,
                    notification,
                    fsType
                )
            )
            // Set only after setForeground returns, so later code touches the notification only
            // when promotion really succeeded.
            foregroundActive = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stopping the coroutine is not mistaken for a
            // refusal and written to preferences.
            throw e
        } catch (t: Throwable) {
            val simpleName = t.javaClass.simpleName
            Log.w("WelbelixUpdate", "передний план не дали: $simpleName — качаем без него")
            // commit writes synchronously, so the refusal reason is on disk before the download
            // starts.
            context.getSharedPreferences("welbelix.updates", Context.MODE_PRIVATE)
                .edit().putString("foregroundDenied", simpleName).commit()
        }
    }

    /**
     * Запрос к серверу и разбор ответа ([ResponseHandler]): докачка, закачка
     * с нуля, уже полный файл или ошибка.
     *
     * @return [Result.retry], если попытку стоит повторить позже, или
     *         [Result.success], когда [apk] скачан и проверен.
     */
    private suspend fun downloadFile(
        context: Context,
        update: DownloadSpec,
        apk: File,
        part: File,
        sidecar: File
    ): Result {
        // Закачку с нуля после отказа в диапазоне пробуем только один раз
        var restartedOnce = false
        // The loop repeats only after the first InvalidResponse. Every other outcome returns from
        // inside the loop.
        while (true) {
            // Re-read on each pass. After the .part file is deleted, the next pass sees 0 and
            // sends no Range header.
            val skipped = if (part.isFile) part.length() else 0L
            val connection = URL(update.url).openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.instanceFollowRedirects = true
            // Без сжатия: длины из заголовков должны совпадать с байтами файла
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (skipped > 0L) {
                connection.setRequestProperty("Range", "bytes=$skipped-")
            }
            try {
                val code = connection.responseCode
                val contentRange = ResponseHandler.parseContentRange(
                    connection.getHeaderField("Content-Range")
                )
                val declaredLength = connection.contentLengthLong

                // An expected size of zero or less is passed as null, so it is treated as unknown.
                when (val outcome = ResponseHandler.handleResponse(
                    code, skipped, contentRange, declaredLength,
                    if (update.size > 0L) update.size else null
                )) {
                    is RestartResult -> {
                        // A restart counts as one only when bytes had been requested by Range, and
                        // a plain first download is not counted.
                        if (skipped > 0L) {
                            UpdateHelper.incrementCounter(context, "restarts")
                            Log.i("WelbelixUpdate", "сервер не дал диапазон — ${update.version} с нуля")
                        }
                        // startedWith is 0 here, so streamToFile opens .part without append and
                        // overwrites any old bytes.
                        return streamToFile(context, update, connection, apk, part, sidecar, 0L, outcome.total)
                    }
                    is CompleteResult -> {
                        // Файл уже скачан целиком — остаётся только проверить его
                        context.getSharedPreferences("welbelix.updates", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("total", outcome.total)
                            .commit()
                        // No body is read. The existing .part file goes straight to the hash and
                        // size check.
                        return verifyAndInstall(context, update, apk, part, sidecar)
                    }
                    is AppendResult -> {
                        UpdateHelper.incrementCounter(context, "resumes")
                        Log.i("WelbelixUpdate", "докачка ${update.version} с ${skipped} байт")
                        // The body continues at offset skipped, so streamToFile appends to the
                        // existing .part file.
                        return streamToFile(context, update, connection, apk, part, sidecar, skipped, outcome.total)
                    }
                    is FailResult -> {
                        UpdateHelper.recordError(context, "http_$code")
                        // A failing HTTP status asks for a retry, and the code is kept in the
                        // error record as http_<code>.
                        return Result.retry()
                    }
                    is InvalidResponse -> {
                        // Диапазон не принят: удаляем .part и качаем с нуля
                        if (part.exists() && !part.delete()) {
                            UpdateHelper.recordError(context, "part_delete")
                            return Result.retry()
                        }
                        // The counter is bumped on both the first and the second invalid reply,
                        // before the restartedOnce check decides whether to loop again.
                        UpdateHelper.incrementCounter(context, "restarts")
                        if (restartedOnce) {
                            UpdateHelper.recordError(context, "range_$code")
                            return Result.retry()
                        }
                        restartedOnce = true
                    }
                }
            } finally {
                // Runs after every outcome, including after streamToFile or verifyAndInstall has
                // returned from inside the try.
                connection.disconnect()
            }
        }
    }

    /**
     * Сливает [connection].inputStream в [part], начиная со [startedWith],
     * и по ходу обновляет прогресс.
     *
     * @return [Result.retry], если закачку надо повторить позже;
     *         итог [verifyAndInstall], если тело получено целиком.
     */
    private suspend fun streamToFile(
        context: Context,
        update: DownloadSpec,
        connection: HttpURLConnection,
        apk: File,
        part: File,
        sidecar: File,
        startedWith: Long,
        total: Long?
    ): Result {
        if (total != null) {
            context.getSharedPreferences("welbelix.updates", Context.MODE_PRIVATE)
                .edit()
                .putLong("total", total)
                .commit()

            // The server's total must match the expected size, if known. A mismatch is a permanent
            // failure, and WorkManager does not retry it.
            if (update.size > 0L && total != update.size) {
                part.delete()
                return failure("size")
            }
        }

        // Takes the larger of the bytes on disk and startedWith.
        var downloaded = if (part.isFile) part.length() else 0L
        if (startedWith > downloaded) downloaded = startedWith
        // Нужное место в МБ: трижды размер файла минус уже скачанное, не меньше 64
        val needMb = if (total != null && total > 0L) {
            // Rounds total up to whole MiB, triples it and subtracts the downloaded whole MiB. For
            // example, a total of 100 MiB with 40 MiB done gives 300 − 40 = 260, and a total of 10
            // MiB + 1 byte with nothing done gives 11 × 3 = 33, which is raised to 64.
            val partLeft = (total + (1L shl 20) - 1) / (1L shl 20) * 3 - (if (downloaded < 0L) 0L else downloaded) / (1L shl 20)
            partLeft.coerceAtLeast(64L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            64
        }
        // Measures the filesystem that will hold .part, falling back to the apk's directory and
        // then to update.dir.
        val statDir: File = part.parentFile ?: apk.parentFile ?: File(update.dir)
        // -1 — свободное место узнать не удалось
        val freeMbActual = try {
            val available = StatFs(statDir.absolutePath).availableBytes / (1L shl 20)
            // Clamped so that very large volumes do not overflow the Int comparison with needMb.
            if (available > Int.MAX_VALUE) Int.MAX_VALUE else available.toInt()
        } catch (t: Throwable) {
            Log.w("WelbelixUpdate", "StatFs отказал: ${t.javaClass.simpleName}")
            -1
        }
        // The space check is skipped when StatFs failed (-1). A shortage is a permanent failure
        // that reports both figures.
        if (freeMbActual >= 0 && freeMbActual < needMb) {
            val failure = workDataOf(
                "reason" to "no_space",
                "needMb" to needMb,
                "freeMb" to freeMbActual
            )
            return Result.failure(failure)
        }
        // Counts from the requested start offset, so done and total refer to positions in the
        // whole file.
        var done = startedWith
        // Последний показанный процент и время последнего обновления прогресса
        var lastPercent: Int? = null
        var lastProgressAt: Long = 0L

        // Appends only when resuming. With startedWith of 0 the file is truncated.
        FileOutputStream(part, startedWith > 0L).use { stream ->
            connection.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checked before each 64 KiB read. A stop keeps the flushed partial .part file
                    // so that the next attempt can resume it with Range.
                    if (isStopped) {
                        stream.flush()
                        return Result.retry()
                    }
                    val chunk = input.read(buffer)
                    if (chunk < 0) break
                    stream.write(buffer, 0, chunk)
                    done += chunk

                    // Сервер отдал больше заявленного — файл испорчен, начинаем заново
                    if (total != null && done > total) {
                        stream.flush()
                        part.delete()
                        UpdateHelper.incrementCounter(context, "restarts")
                        UpdateHelper.recordError(context, "overrun")
                        return Result.retry()
                    }

                    val percent = ResponseHandler.calculatePercent(done, total)
                    val now = SystemClock.elapsedRealtime()
                    // Progress is published at most once per 750 ms and only when the percent
                    // changed, or on every throttled tick when the percent is unknown (null).
                    if (now - lastProgressAt >= 750 && (percent == null || percent != lastPercent)) {
                        lastPercent = percent
                        lastProgressAt = now
                        val actualDone = done.toLong()
                        // A total of -1 in the progress data means the size is unknown.
                        val actualTotal = total ?: -1L
                        setProgress(
                            workDataOf(
                                "done" to actualDone,
                                "total" to actualTotal
                            )
                        )
                        if (foregroundActive) {
                            // On Android 13 and later, posting needs the POST_NOTIFICATIONS
                            // permission. On all versions, notifications must also be enabled for
                            // the app.
                            val granted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED) &&
                                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                            if (granted) {
                                // A failed notification update is only logged and never stops the
                                // download.
                                try {
                                    NotificationManagerCompat.from(context).notify(
                                        null, 2000001,
                                        UpdateHelper.showProgressNotification(context, percent)
                                    )
                                } catch (t: Throwable) {
                                    Log.w("WelbelixUpdate", "полоска закачки не обновилась: ${t.javaClass.simpleName}")
                                }
                            }
                        }
                    }
                }
                stream.flush()
                // Forces the bytes to storage before the length check and hashing read the file
                // back.
                stream.fd.sync()
            }
        }

        // Соединение оборвалось раньше заявленного размера
        if (total != null && part.length() < total) {
            UpdateHelper.recordError(context, "short_body")
            return Result.retry()
        }
        // When total is unknown, no length check is possible, and the hash in verifyAndInstall
        // decides.
        return verifyAndInstall(context, update, apk, part, sidecar)
    }

    /**
     * Сверяет сумму SHA-256 и размер [part], записывает сумму в [sidecar]
     * и переименовывает [part] в [apk].
     */
    private fun verifyAndInstall(
        context: Context,
        update: DownloadSpec,
        apk: File,
        part: File,
        sidecar: File
    ): Result {
        // Hashes .part in 64 KiB chunks, so the file is never held in memory whole.
        val digest = MessageDigest.getInstance("SHA-256")
        part.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val chunk = input.read(buffer)
                if (chunk < 0) break
                digest.update(buffer, 0, chunk)
            }
        }
        val actualBytes: ByteArray = digest.digest()
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives a
        // 64-character string.
        val actualSum: String = actualBytes
            .joinToString("") { "%02x".format(it) }
        val verifySum = actualSum
        val ssdExpected = update.size
        val myTag = update.version
        val weSkipped = update.sha256

        // Exact string equality: the expected update.sha256 must be lowercase hex to match.
        if (verifySum != weSkipped) {
            if (!part.delete()) UpdateHelper.recordError(context, "part_delete")
            Log.w("WelbelixUpdate", "sha256 ${myTag} не сошёлся — файл выброшен")
            return failure("checksum")
        }

        // Checked after the hash, and only when an expected size was given.
        if (ssdExpected > 0L && part.length() != ssdExpected) {
            part.delete()
            return failure("size")
        }

        // The old target is removed first so that the rename has nothing in its way. If it cannot
        // be deleted, the verified .part file stays for the next attempt.
        if (apk.exists() && !apk.delete()) {
            UpdateHelper.recordError(context, "apk_delete")
            return Result.retry()
        }

        // The sidecar is overwritten and synced with the verified sum before the rename makes the
        // apk appear.
        FileOutputStream(sidecar, false).use { stream ->
            stream.write(actualSum.toByteArray())
            stream.flush()
            stream.fd.sync()
        }
        // A failed rename leaves both .part and the sidecar in place and asks for a retry.
        if (!part.renameTo(apk)) {
            UpdateHelper.recordError(context, "rename")
            return Result.retry()
        }

        Log.i("WelbelixUpdate", "файл ${myTag} готов: ${apk.length()} байт")
        UpdateHelper.showReadyNotification(context)
        return success(apk)
    }

    private companion object {
        /**
         * Разбирает входные данные, готовит каталог и файлы и запускает закачку.
         */
        private suspend fun runUpdate(worker: UpdateDownloadWorker): Result {
            // runUpdate sits in the companion object, so it reaches the worker's private members
            // (promoteToForeground, downloadFile and foregroundActive) through this parameter.
            val context = worker.applicationContext
            val inputData = worker.inputData
            val url = inputData.getString("url")
            val version = inputData.getString("version")
            val sha256 = inputData.getString("sha256")
            val dir = inputData.getString("dir")
            val fileName = inputData.getString("fileName")
            // -1 stands in for a missing size. Later checks treat any value of zero or less as
            // unknown.
            val size = inputData.getLong("size", -1L)
            val fromVersion = inputData.getString("fromVersion")

            // null — входные данные неполные или битые
            val update = WelbelixUtils.buildUpdateInfo(
                url, version, sha256, dir, fileName, size,
                fromVersion
            ) ?: return failure("bad_input")
            // A task with a non-empty fromVersion that differs from this literal succeeds with
            // outcome obsolete and deletes only the .part file, leaving any finished file alone.
            if (update.fromVersion.isNotEmpty() && update.fromVersion != "0.3.34") {
                // Задача ставилась из другой версии приложения: качать нечего,
                // убираем недокачанный файл
                Log.i("WelbelixUpdate", "задача ${update.version} устарела: приложение уже 0.3.34")
                File(update.dir, update.fileName + ".part").delete()
                return Result.success(
                    workDataOf("outcome" to "obsolete"
                ))
            }
            val targetDir = File(update.dir)
            // A directory that cannot be created is treated as temporary, and a retry is
            // requested.
            if (!targetDir.isDirectory && !targetDir.mkdirs()) {
                UpdateHelper.recordError(context, "dir")
                return Result.retry()
            }

            val target = File(targetDir, update.fileName)
            val part = File(targetDir, "${update.fileName}.part")
            val sidecar = File(targetDir, "${update.fileName}.sha256")

            // When this check passes, no counter is bumped and no foreground notification is
            // shown.
            if (UpdateHelper.isFileValid(update)) {
                // Файл уже скачан и проверен — сеть не нужна
                UpdateHelper.showReadyNotification(context)
                return success(target)
            }

            UpdateHelper.incrementCounter(context, "attempts")
            // Used only for the initial percent. downloadFile re-reads the length itself.
            val skipped = if (part.isFile) part.length() else 0L
            val ssdKnown = if (update.size > 0L) update.size else null
            // With an unknown size, the initial percent comes from calculatePercent with a null
            // total.
            val initialMax = ResponseHandler.calculatePercent(skipped, ssdKnown)
            // Уведомление держит воркер в foreground на всю закачку
            worker.promoteToForeground(context, initialMax)
            // Each exception except cancellation becomes a retry, recorded by class name with the
            // io_ or error_ prefix, so the job is never marked failed because of a crash.
            return try {
                worker.downloadFile(context, update, target, part, sidecar)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                UpdateHelper.recordError(context, "io_${e.javaClass.simpleName}")
                Result.retry()
            } catch (t: Throwable) {
                UpdateHelper.recordError(context, "error_${t.javaClass.simpleName}")
                Result.retry()
            } finally {
                // Полоса прогресса не должна остаться после любого исхода
                if (worker.foregroundActive) UpdateHelper.cancelNotification(context, 2000001)
            }
        }

        /** Логирует причину и отдаёт [Result.failure] с ней. */
        private fun failure(reason: String): Result {
            // Every failure created here carries a single "reason" key. The no_space failure in
            // streamToFile is built directly and adds needMb and freeMb.
            Log.w("WelbelixUpdate", "закачка остановлена: $reason")
            return Result.failure(workDataOf("reason" to reason))
        }

        /** Готовый файл и его размер. */
        private fun success(apk: File): Result =
            Result.success(workDataOf("outcome" to "ready", "done" to apk.length()))
    }
}
