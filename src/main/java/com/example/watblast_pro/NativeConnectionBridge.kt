/*
 * Manages several account slots on a native Engine through a Flutter method channel, and also
 * serves a few platform helpers: APK self-update, follow-up notifications and a device region
 * lookup. The platform helpers answer straight away on the handler thread. Every other call needs
 * an owner string, which is hashed to choose a per-owner engine directory and SharedPreferences
 * file. That work runs on one worker thread, so the engine, owner, running set and restore
 * timestamps are only ever touched by that thread, and results are posted back to the main looper.
 * Installs run on their own executor, and a receiver that is registered once launches the system
 * confirmation screen.
 */
package com.example.watblast_pro

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import native_.Engine
import native_.Native

import org.json.JSONObject

object NativeConnectionBridge {
    /**
     * Serializes all engine and slot-state work, which lets running, restoreAttempt, engine and
     * owner go without locks as long as they are only read and written from tasks queued here.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Separate single thread for APK installs, so copying a large file into an installer session
     * does not delay engine calls queued on worker.
     */
    private val installExecutor = Executors.newSingleThreadExecutor()
    /**
     * Flipped once by ensureInstallReceiver; compareAndSet means two install calls arriving
     * together still register only one receiver.
     */
    private val installReceiverRegistered = AtomicBoolean(false)
    /**
     * Results are produced on worker or installExecutor threads and are posted through this
     * handler to the main thread before they reach the MethodChannel result.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Slot ids started or restored on the current engine, in insertion order. start and restore
     * check it so a healthy slot is not started twice.
     */
    private val running = linkedSetOf<String>()
    /**
     * Last SystemClock.elapsedRealtime value at which restore was tried for each slot; it limits
     * restore to one attempt per slot every 60 seconds.
     */
    private val restoreAttempt = linkedMapOf<String, Long>()
    /**
     * Set together with owner when a new engine is loaded, and cleared together with it in
     * stopAll.
     */
    private var engine: Engine? = null
    /**
     * Holds the SHA-256 hex of the owner string, never the raw string.
     */
    private var owner: String? = null

    /**
     * Returns the lowercase hex SHA-256 of the string's UTF-8 bytes, always 64 characters, so it
     * can serve as a directory and preferences name. The `and 255` keeps a negative byte such as
     * -1 as "ff" instead of a sign-extended "ffffffff".
     */
    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    /**
     * Does nothing when no engine is loaded. Otherwise it stops each tracked slot, iterating over
     * a copy because entries are removed inside the loop, and then forgets the engine, the owner
     * and the restore throttle.
     */
    private fun stopAll() {
        val active = engine ?: return
        running.toList().forEach {
            active.stop(it)
            running.remove(it)
        }
        engine = null
        owner = null
        restoreAttempt.clear()
    }

    /**
     * Queued on worker, so it runs after any channel calls already waiting. It turns reply capture
     * off for each running slot and swallows per-slot errors so one failing slot does not block
     * the rest.
     */
    fun disableReplyCapture() {
        worker.execute {
            val active = engine ?: return@execute
            running.toList().forEach { slotId ->
                try {
                    active.setReplyEnabled(slotId, false)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Reads the size and duration of a video, rejects implausible values, then adds a JPEG
     * thumbnail, the width, the height and the rounded-up seconds to the draft payload. Missing
     * metadata or a failed check throws, which fails the whole channel call.
     */
    private fun addVideoPreview(file: File, payload: JSONObject) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
                ?: error("video_width")
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
                ?: error("video_height")
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: error("video_duration")
            // Both sides must be positive and the area must be at most 25 million pixels;
            // 3840x2160 is 8,294,400 and passes. The Long multiply avoids Int overflow on huge
            // reported sizes.
            require(width > 0 && height > 0 && width.toLong() * height.toLong() <= 25_000_000L)
            // Accepts durations from 1 ms up to 24 hours.
            require(durationMs in 1..86_400_000L)
            // Shrinks so the longer side is at most 240 and never enlarges: 1920x1080 gives scale
            // 0.125 and a 240x135 thumbnail, while 200x100 keeps scale 1.0.
            val scale = minOf(1.0, 240.0 / maxOf(width, height))
            // The floor of 1 keeps extreme aspect ratios from producing a zero side: 10000x20
            // gives 240 wide and 0.48 high, which becomes 1.
            val thumbnailWidth = maxOf(1, (width * scale).toInt())
            val thumbnailHeight = maxOf(1, (height * scale).toInt())
            // From API 27 the retriever scales the frame itself; older versions return a full-size
            // frame that createScaledBitmap then shrinks. checkNotNull throws if no frame near
            // time 0 could be decoded.
            val frame = checkNotNull(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) retriever.getScaledFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    thumbnailWidth,
                    thumbnailHeight,
                ) else retriever.getFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            )
            // createScaledBitmap can hand back the same object when the size already matches,
            // which is why the finally block checks identity before recycling both.
            val thumbnail = Bitmap.createScaledBitmap(frame, thumbnailWidth, thumbnailHeight, true)
            try {
                val bytes = ByteArrayOutputStream()
                // Quality 70 JPEG; compress returning false throws.
                check(thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, bytes))
                // The encoded thumbnail must be 1 to 24,000 bytes, otherwise the call fails
                // instead of sending a larger preview.
                require(bytes.size() in 1..24_000)
                // NO_WRAP keeps the base64 text on a single line with no newline characters.
                payload.put("VideoThumbnail", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                payload.put("VideoWidth", width)
                payload.put("VideoHeight", height)
                // Rounds up to whole seconds: 1 ms becomes 1, and 61,001 ms becomes 62.
                payload.put("VideoSeconds", (durationMs + 999) / 1000)
            } finally {
                if (thumbnail !== frame) thumbnail.recycle()
                frame.recycle()
            }
        } finally {
            // Runs on every path, including thrown metadata and size checks.
            retriever.release()
        }
    }

    /**
     * Registers, at most once per process, a receiver for the status broadcast that installApk's
     * session commit sends back. It only acts on STATUS_PENDING_USER_ACTION, pulling out the
     * system confirmation intent and starting it from the application context with NEW_TASK,
     * because that context is not an activity. Success and failure statuses are ignored here.
     */
    private fun ensureInstallReceiver(app: Context) {
        if (!installReceiverRegistered.compareAndSet(false, true)) return
        // Has to match the action of the callback intent built in installApk, or the broadcast
        // never arrives here.
        val action = "${app.packageName}.ACTION_APK_INSTALL_STATUS"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val status = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) ?: -1
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent?.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent
                } ?: return
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    app.startActivity(confirm)
                } catch (_: Exception) {
                }
            }
        }
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported on API 33+; the installer fires the PendingIntent with this app's
            // identity, so the status broadcast still reaches the receiver.
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            app.registerReceiver(receiver, filter)
        }
    }

    /**
     * Sets the channel handler. The platform methods are matched by name first and return early.
     * Everything else goes through the owner check and the worker. When background is true,
     * owner-scoped calls fail unless AutomationService.scope equals the owner passed in.
     */
    fun register(context: Context, messenger: BinaryMessenger, background: Boolean = false) {
        val app = context.applicationContext
        MethodChannel(messenger, "watblast/native_connection").setMethodCallHandler { call, result ->
            if (call.method == "openInstallSettings") {
                // Below API 26 there is no per-app unknown-sources screen; the call still answers
                // true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${app.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                result.success(true)
                return@setMethodCallHandler
            }
            if (call.method == "canInstallApk") {
                // Before API 26 installing is not gated by a per-app permission, so true is
                // returned.
                result.success(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.packageManager.canRequestPackageInstalls()
                    else true
                )
                return@setMethodCallHandler
            }
            if (call.method == "getApkCachePath") {
                // Only returns a fixed path in internal storage; it neither creates nor checks the
                // file.
                result.success(File(app.filesDir, "watblast-pro-update.apk").absolutePath)
                return@setMethodCallHandler
            }
            if (call.method == "showFollowUpNotif") {
                try {
                    val title = call.argument<String>("title").orEmpty()
                    val body = call.argument<String>("body").orEmpty()
                    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE)
                        as android.app.NotificationManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Needed on API 26+ before notify. Creating a channel that already exists
                        // with the same id does nothing, so repeating it on every call is
                        // harmless.
                        nm.createNotificationChannel(
                            android.app.NotificationChannel(
                                "watblast_followup_207",
                                "Follow-Up & Reminder",
                                android.app.NotificationManager.IMPORTANCE_DEFAULT,
                            )
                        )
                    }
                    val notif = androidx.core.app.NotificationCompat.Builder(app, "watblast_followup_207")
                        .setSmallIcon(app.applicationInfo.icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .build()
                    // Uses the last five digits of the current millis as the id, so a time ending
                    // in 23456 gives id 23456. Later notifications usually get new ids and stay
                    // separate, but two ids 100 seconds apart coincide.
                    nm.notify((System.currentTimeMillis() % 100000).toInt(), notif)
                } catch (_: Exception) { /* best-effort notification; never crash the bridge */ }
                // Answers true even when building or posting the notification threw.
                result.success(true)
                return@setMethodCallHandler
            }
            // The existence and size check runs on the handler thread. The install itself runs on
            // installExecutor: first through a PackageInstaller session, and if anything in that
            // throws, the session is abandoned and an ACTION_VIEW intent for the file is tried
            // instead.
            if (call.method == "installApk") {
                val path = call.argument<String>("path").orEmpty()
                val file = File(path)
                if (!file.exists() || file.length() <= 0) {
                    result.error("apk_missing", "APK file missing", null)
                    return@setMethodCallHandler
                }

                ensureInstallReceiver(app)
                installExecutor.execute {
                    // -1 means no session has been created yet, so the catch block only abandons a
                    // session that exists.
                    var sessionId = -1
                    try {
                        val packageInstaller = app.packageManager.packageInstaller
                        val params = PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                        )
                        // Declaring the size lets the installer check free space before the copy.
                        params.setSize(file.length())
                        sessionId = packageInstaller.createSession(params)
                        // Copies the APK into the session as "base.apk"; fsync makes sure the
                        // written bytes reach storage before commit.
                        packageInstaller.openSession(sessionId).use { session ->
                            session.openWrite("base.apk", 0, file.length()).use { output ->
                                file.inputStream().use { input -> input.copyTo(output) }
                                session.fsync(output)
                            }
                            val callback = Intent("${app.packageName}.ACTION_APK_INSTALL_STATUS")
                                .setPackage(app.packageName)
                            // Using sessionId as the request code keeps PendingIntents for
                            // different sessions distinct. FLAG_MUTABLE on API 31+ lets the
                            // installer add its status extras to the broadcast.
                            val pending = PendingIntent.getBroadcast(
                                app,
                                sessionId,
                                callback,
                                PendingIntent.FLAG_UPDATE_CURRENT or
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                            )
                            session.commit(pending.intentSender)
                        }
                        // Reports success once the commit is handed over, not when installation
                        // finishes; the user confirmation is left to the receiver.
                        main.post { result.success(true) }
                    } catch (_: Exception) {
                        if (sessionId != -1) {
                            try {
                                app.packageManager.packageInstaller.abandonSession(sessionId)
                            } catch (_: Exception) {
                            }
                        }
                        try {
                            // getUriForFile throws when no FileProvider with the authority
                            // packageName plus ".apk_updater" covers this file, and that leads to
                            // install_failed.
                            val uri = FileProvider.getUriForFile(
                                app,
                                "${app.packageName}.apk_updater",
                                file,
                            )
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            app.startActivity(intent)
                            main.post { result.success(true) }
                        } catch (fallbackError: Exception) {
                            // Reached only when both paths failed. The message comes from the
                            // fallback error, not from the session error.
                            main.post {
                                result.error(
                                    "install_failed",
                                    fallbackError.message,
                                    null,
                                )
                            }
                        }
                    }
                }
                return@setMethodCallHandler
            }
            // Returns the SIM and network country codes, trimmed and lowercased (" US" becomes
            // "us"), with the default time zone id. A missing TelephonyManager gives empty codes,
            // and if the lookup throws, the empty codes are sent while the time zone is still
            // filled in.
            if (call.method == "deviceRegion") {
                // The try expression yields the Unit from result.success, and returning it here
                // keeps deviceRegion from falling through to the owner check.
                return@setMethodCallHandler try {
                    val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
                    result.success(
                        mapOf(
                            "sim" to (tm?.simCountryIso ?: "").trim().lowercase(Locale.ROOT),
                            "net" to (tm?.networkCountryIso ?: "").trim().lowercase(Locale.ROOT),
                            "tz" to (java.util.TimeZone.getDefault().id ?: ""),
                        ),
                    )
                } catch (_: Exception) {
                    result.success(mapOf("sim" to "", "net" to "", "tz" to (java.util.TimeZone.getDefault().id ?: "")))
                }
            }
            // Every remaining method needs a non-blank owner of at most 1024 characters; otherwise
            // invalid_owner is answered at once without queuing work.
            val appOwner = call.argument<String>("owner")
            if (appOwner.isNullOrBlank() || appOwner.length > 1024) {
                result.error("invalid_owner", null, null)
                return@setMethodCallHandler
            }
            worker.execute {
                try {
                    // On a background channel, a different automation scope turns into
                    // native_connection_failed through the catch at the end.
                    if (background && AutomationService.scope != appOwner) {
                        throw IllegalStateException("inactive_automation")
                    }
                    val nextOwner = hash(appOwner)
                    // closeOwner stops the engine only if it belongs to this owner and
                    // AutomationService.scope is not this owner, so the engine stays up while
                    // automation is scoped to it. It returns null either way.
                    val value: Any? = if (call.method == "closeOwner") {
                        if (owner == nextOwner && AutomationService.scope != appOwner) stopAll()
                        null
                    } else {
                        var active = engine
                        // A new owner, or no engine yet, stops everything from the previous owner
                        // first, so only one owner's engine is loaded at a time, each under
                        // noBackupFilesDir/wa_native/<hash>.
                        if (owner != nextOwner || active == null) {
                            stopAll()
                            val dir = File(app.noBackupFilesDir, "wa_native/$nextOwner")
                            // mkdirs returns false when the directory already exists, hence the
                            // isDirectory fallback.
                            check(dir.mkdirs() || dir.isDirectory)
                            active = Native.newEngine(dir.absolutePath)
                            engine = active
                            owner = nextOwner
                        }
                        val activeEngine = checkNotNull(active)
                        val preferences = app.getSharedPreferences(
                            "wa_slots_$nextOwner",
                            Context.MODE_PRIVATE,
                        )
                        // Copied into a new mutable set because the set returned by getStringSet
                        // must not be changed in place. Each slot also has label_, name_, created_
                        // and auto_ keys.
                        val slots = preferences.getStringSet("slots", emptySet())!!.toMutableSet()
                        val slotId = call.argument<String>("slot")
                        when (call.method) {
                            "list" -> slots
                                .sortedBy { preferences.getLong("created_$it", 0) }
                                .map {
                                    mapOf(
                                        "id" to it,
                                        "label" to (preferences.getString("label_$it", "") ?: ""),
                                        "status" to activeEngine.status(it),
                                        "name" to (preferences.getString("name_$it", "") ?: ""),
                                        "phone" to activeEngine.phone(it),
                                    )
                                }
                            "add" -> {
                                    // The trimmed label must be 1 to 80 characters and also one of
                                    // the four listed values. A rejected label throws before
                                    // commit, so nothing is saved for the new UUID.
                                    val label = call.argument<String>("label")?.trim().orEmpty()
                                    require(label.isNotEmpty() && label.length <= 80)
                                val id = UUID.randomUUID().toString()
                                slots += id
                                require(label in listOf("main", "business", "clone", "other"))
                                    val accountName = call.argument<String>("name")?.trim().orEmpty()
                                    require(accountName.length <= 80)
                                    // commit is synchronous and check turns a failed write into an
                                    // error. auto starts false, so restore skips a new slot until
                                    // start is called once.
                                    check(preferences.edit()
                                    .putStringSet("slots", slots)
                                        .putString("label_$id", label)
                                        .putString("name_$id", accountName)
                                    .putLong("created_$id", System.currentTimeMillis())
                                        .putBoolean("auto_$id", false)
                                        .commit())
                                id
                            }
                            "start" -> {
                                // A slot that is marked running but that the engine reports as
                                // relink_required or connection_stopped is stopped and forgotten,
                                // then started fresh. A running slot in any other state is left
                                // alone. Setting auto to true lets later restore calls bring it
                                // back.
                                require(slotId != null && slots.contains(slotId))
                                if (running.contains(slotId) && activeEngine.status(slotId) in listOf(
                                        "relink_required",
                                        "connection_stopped"
                                    )
                                ) {
                                    activeEngine.stop(slotId)
                                    running.remove(slotId)
                                }
                                if (!running.contains(slotId)) {
                                    activeEngine.start(slotId)
                                    running.add(slotId)
                                }
                                    check(preferences.edit().putBoolean("auto_$slotId", true).commit())
                                null
                            }
                            "restore" -> {
                                // Covers each slot that is not running and whose auto flag is
                                // true, with a missing flag counting as true. Attempts are spaced
                                // at least 60 s apart: with tries at elapsed 10,000 and 50,000 ms
                                // the second is skipped, and one at 70,000 ms runs. The timestamp
                                // is stored before trying, so a thrown error also waits 60 s. A
                                // false result clears auto until start is called again.
                                slots.forEach { restoredId ->
                                    if (!running.contains(restoredId) &&
                                        preferences.getBoolean("auto_$restoredId", true)
                                    ) {
                                        val now = SystemClock.elapsedRealtime()
                                        val previous = restoreAttempt[restoredId]
                                        if (previous == null || now - previous >= 60_000) {
                                            restoreAttempt[restoredId] = now
                                            try {
                                                if (activeEngine.restore(restoredId)) {
                                                    running.add(restoredId)
                                                } else {
                                                    check(preferences.edit()
                                                        .putBoolean("auto_$restoredId", false)
                                                        .commit())
                                                }
                                            } catch (_: Exception) {
                                            }
                                        }
                                    }
                                }
                                null
                            }
                            "stop" -> {
                                // Clearing auto before stopping keeps a later restore from
                                // starting the slot again.
                                require(slotId != null && slots.contains(slotId))
                                    check(preferences.edit().putBoolean("auto_$slotId", false).commit())
                                activeEngine.stop(slotId)
                                running.remove(slotId)
                                null
                            }
                            "remove" -> {
                                // Requires the id to be in canonical UUID form, so an uppercase
                                // variant fails because toString is lowercase. The canonical
                                // target must also be a direct child of the owner directory. The
                                // engine is stopped before its slot directory is deleted, then the
                                // slot's keys and restore timestamp are dropped.
                                require(slotId != null && slots.contains(slotId))
                                require(UUID.fromString(slotId).toString() == slotId)
                                activeEngine.stop(slotId)
                                running.remove(slotId)
                                val parent = File(app.noBackupFilesDir, "wa_native/$nextOwner").canonicalFile
                                val target = File(parent, slotId).canonicalFile
                                require(target.parentFile == parent && target.name == slotId)
                                if (target.exists()) check(target.deleteRecursively())
                                slots -= slotId
                                check(preferences.edit()
                                    .putStringSet("slots", slots)
                                    .remove("label_$slotId")
                                    .remove("name_$slotId")
                                    .remove("created_$slotId")
                                    .remove("auto_$slotId")
                                    .commit())
                                restoreAttempt.remove(slotId)
                                null
                            }
                            "logout" -> {
                                // Logs the slot out on the engine, forgets it and clears auto, so
                                // restore leaves it alone.
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.logout(slotId)
                                running.remove(slotId)
                                    check(preferences.edit().putBoolean("auto_$slotId", false).commit())
                                null
                            }
                            "qr" -> {
                                // Returns whatever the engine gives straight back to Dart.
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.qr(slotId)
                            }
                            "pair" -> {
                                require(slotId != null && slots.contains(slotId))
                                // A missing phone argument is passed as an empty string.
                                activeEngine.pair(slotId, call.argument<String>("phone").orEmpty())
                            }
                            "sendText" -> {
                                require(slotId != null && slots.contains(slotId))
                                // Missing phone or body arguments become empty strings before
                                // reaching the engine.
                                activeEngine.sendText(
                                    slotId,
                                    call.argument<String>("phone").orEmpty(),
                                    call.argument<String>("body").orEmpty(),
                                )
                            }
                            "setReplyEnabled" -> {
                                require(slotId != null && slots.contains(slotId))
                                // Anything other than a Boolean true disables replies.
                                activeEngine.setReplyEnabled(
                                    slotId,
                                    call.argument<Boolean>("enabled") == true,
                                )
                                null
                            }
                            "setStopKeywords" -> {
                                // Engine-wide and needs no slot; a missing words argument falls
                                // back to "STOP". clearStop, ackStop and pendingStops below are
                                // engine-wide too.
                                activeEngine.setStopKeywords(
                                    call.argument<String>("words") ?: "STOP"
                                )
                                null
                            }
                            "clearStop" -> {
                                activeEngine.clearStop(call.argument<String>("phone").orEmpty())
                                null
                            }
                            "ackStop" -> {
                                activeEngine.ackStop(call.argument<String>("phone").orEmpty())
                                null
                            }
                            "pendingStops" -> activeEngine.pendingStops()
                            "rename" -> {
                                // Changes only the stored display name; an empty name is allowed,
                                // up to 80 characters after trimming.
                                require(slotId != null && slots.contains(slotId))
                                val name = call.argument<String>("name")?.trim().orEmpty()
                                require(name.length <= 80)
                                check(preferences.edit().putString("name_$slotId", name).commit())
                                null
                            }
                            "drainReplies" -> {
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.drainReplies(slotId)
                            }
                            "checkContact120" -> {
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.checkContact120(
                                    slotId,
                                    call.argument<String>("phone").orEmpty(),
                                )
                            }
                            "listChatContacts" -> {
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.listChatContacts(slotId)
                            }
                            "status" -> {
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.status(slotId)
                            }
                            "receiptStatus" -> {
                                require(slotId != null && slots.contains(slotId))
                                val messageId = call.argument<String>("messageId").orEmpty()
                                // With live "delivered" and persisted "read", the answer is
                                // "read"; with live "sent" and an empty persisted value, it is
                                // "sent". A null persisted value makes the !! throw and fails the
                                // call.
                                val live = activeEngine.receiptStatus(slotId, messageId)
                                if (live == "read") {
                                    "read"
                                } else {
                                    // The live receipt status is kept in memory only; fall back to
                                    // the persisted status, where "read" takes precedence.
                                    val persisted = activeEngine.receiptStatusPersisted(slotId, messageId)
                                    when {
                                        persisted == "read" -> "read"
                                        live == "delivered" -> "delivered"
                                        persisted!!.isNotEmpty() -> persisted
                                        else -> live
                                    }
                                }
                            }
                            "draftVersion" -> {
                                require(slotId != null && slots.contains(slotId))
                                // Passes through only 1 to 8 digits: "120" is returned as is,
                                // "12a" becomes "unknown". A null version throws.
                                val version = activeEngine.draftVersion()!!
                                version.takeIf { it.matches(Regex("[0-9]{1,8}")) } ?: "unknown"
                            }
                            "supportsDraft" -> {
                                require(slotId != null && slots.contains(slotId))
                                // True only for the exact string "120".
                                activeEngine.draftVersion() == "120"
                            }
                            "validateDraft", "sendDraft", "sendGroupDraft" -> {
                                require(slotId != null && slots.contains(slotId))
                                val payloadJson = call.argument<String>("payload").orEmpty()
                                require(payloadJson.length <= 65_536)
                                val payload = JSONObject(payloadJson)
                                val file = payload.optString("file", "")
                                if (file.isNotEmpty()) {
                                    val databaseDirectory = app.getDatabasePath("watblast.db")
                                        .parentFile
                                    val allowedDirectory = File(
                                        databaseDirectory,
                                        "watblast_attachments",
                                    ).canonicalFile
                                    val selectedFile = File(file).canonicalFile
                                    require(
                                        selectedFile.path.startsWith(
                                            allowedDirectory.path + File.separator
                                        ) && selectedFile.isFile
                                    )
                                    val size = selectedFile.length()
                                    // Allows 1 byte up to 32 MiB, which is 33,554,432 bytes.
                                    require(size in 1..32L * 1024 * 1024)
                                    // The canonical path replaces the one the caller sent, so the
                                    // engine receives the resolved location.
                                    payload.put("file", selectedFile.path)
                                    // Thumbnails are only built when sending, and only for files
                                    // ending in .mp4 in any letter case.
                                    if (
                                        call.method != "validateDraft" &&
                                        selectedFile.extension.equals("mp4", ignoreCase = true)
                                    ) {
                                        addVideoPreview(selectedFile, payload)
                                    }
                                }
                                if (call.method == "validateDraft") {
                                    // The result is true whenever the engine call returns without
                                    // throwing.
                                    activeEngine.validateDraft(payload.toString())
                                    true
                                } else {
                                    // Both send paths return the engine's value unchanged.
                                    if (call.method == "sendGroupDraft") {
                                        activeEngine.sendGroupDraft(
                                            slotId,
                                            call.argument<String>("group").orEmpty(),
                                            payload.toString(),
                                        )
                                    } else {
                                        activeEngine.sendDraft(
                                            slotId,
                                            call.argument<String>("phone").orEmpty(),
                                            payload.toString(),
                                        )
                                    }
                                }
                            }
                            "listJoinedGroups" -> {
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.listJoinedGroups(slotId)
                            }
                            "listGroupMembers" -> {
                                require(slotId != null && slots.contains(slotId))
                                activeEngine.listGroupMembers(
                                    slotId,
                                    call.argument<String>("group").orEmpty(),
                                )
                            }
                            else -> throw IllegalArgumentException("unknown_method")
                        }
                    }
                    // The branch value goes back on the main thread. An Exception becomes
                    // native_connection_failed, and a LinkageError, such as a native library that
                    // failed to load, becomes native_not_available.
                    main.post { result.success(value) }
                } catch (_: Exception) {
                    main.post { result.error("native_connection_failed", null, null) }
                } catch (_: LinkageError) {
                    main.post { result.error("native_not_available", null, null) }
                }
            }
        }
    }
}
