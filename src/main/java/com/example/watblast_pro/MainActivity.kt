/*
 * Connects Flutter to WhatsApp and related Android screens over method channels on the engine's
 * binary messenger, after two named registrars are attached. "watblast/reply_trial" forwards arm,
 * status and stop calls to ReplyListener and can rebind it or open notification-access settings.
 * "watblast/whatsapp" detects allow-listed variants, opens chats, launches apps, shares staged
 * attachments and opens this app's settings. Handlers answer with a boolean or a list instead of
 * throwing, so Dart sees false on rejected input or any Android exception.
 */
package com.example.watblast_pro

import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID

class MainActivity: FlutterActivity() {
	/**
	 * Detect uses this bare send intent only to ask whether a package has an activity for the
	 * whatsapp scheme.
	 */
	private fun chatIntent(pkg: String): Intent {
		return Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send")).setPackage(pkg)
	}

	// Allow-list of WhatsApp variants the app ever deep-links. This set only
	// bounds WHICH host apps may receive the Intent.
	private val packages = listOf("com.whatsapp", "com.whatsapp.w4b")

	@Suppress("DEPRECATION")
	override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
		super.configureFlutterEngine(flutterEngine)
		NativeConnectionBridge.register(this, flutterEngine.dartExecutor.binaryMessenger)
		AutomationService.register(this, flutterEngine.dartExecutor.binaryMessenger)
		// Reply-back arming/status channel: the Dart/Flutter side arms a
		// keyword-triggered reply and reads its status. Only ReplyListener
		// executes it.
		MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "watblast/reply_trial")
			.setMethodCallHandler { call, result ->
				when (call.method) {
					"choices" -> result.success(ReplyListener.choices())
					"arm" -> {
						// Missing arguments become empty strings, so ReplyListener.arm always
						// receives three non-null values.
						val key = call.argument<String>("key") ?: ""
						val keyword = call.argument<String>("keyword") ?: ""
						val reply = call.argument<String>("reply") ?: ""
						result.success(ReplyListener.arm(key, keyword, reply))
					}
					"status" -> result.success(ReplyListener.status(this))
					"stop" -> {
						ReplyListener.stop()
						result.success(true)
					}
					"reconnect" -> {
						try {
							NotificationListenerService.requestRebind(
								ComponentName(this, ReplyListener::class.java),
							)
							result.success(true)
						} catch (e: Exception) {
							result.success(false)
						}
					}
					"settings" -> {
						try {
							// Devices without this screen throw ActivityNotFoundException, which
							// is reported to Dart as false.
							startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
							result.success(true)
						} catch (e: Exception) {
							result.success(false)
						}
					}
					else -> result.notImplemented()
				}
			}
		MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "watblast/whatsapp")
			.setMethodCallHandler { call, result ->
				when (call.method) {
					"detect" -> {
						val found = ArrayList<String>()
						for (pkg in packages) {
							try {
								// getApplicationInfo throws NameNotFoundException for an absent
								// package, so the catch skips it. A package found here must also
								// be enabled and reachable by the scheme or a launcher intent.
								val appInfo = packageManager.getApplicationInfo(pkg, 0)
								if (!appInfo.enabled) continue
								val resolved = chatIntent(pkg).resolveActivity(packageManager)
								if (resolved == null &&
									packageManager.getLaunchIntentForPackage(pkg) == null) continue
								found.add(pkg)
							} catch (e: Exception) {
								// Not installed
							}
						}
						result.success(found)
					}
					"open" -> {
						val pkg = call.argument<String>("package")
						val phone = call.argument<String>("phone")
						val message = call.argument<String>("text")
						// Strict allow-list: only a known host package (or the chooser
						// sentinel) plus a digit-only phone (no '+', spaces or
						// punctuation — [1-9] leading, 7–15 digits total) is accepted.
						// A rejected value makes no Intent, returns false, and
						// opens/sends nothing.
						val pkgOk = pkg != null &&
							(pkg in packages || pkg == "system")
						// For example, "14155550123" matches, while "0123456789" fails on the
						// leading zero, "123456" on length and "+14155550123" on the plus.
						val phoneOk = phone != null &&
							Regex("[1-9][0-9]{6,14}").matches(phone)
						if (!pkgOk || !phoneOk) {
							result.success(false)
							return@setMethodCallHandler
						}
						try {
							// Uri.Builder percent-encodes both values, so message text containing
							// & or # cannot spill into other query parameters.
							val builder = Uri.Builder().scheme("whatsapp").authority("send")
								.appendQueryParameter("phone", phone)
							if (message != null) {
								builder.appendQueryParameter("text", message)
							}
							val uri = builder.build()
							val intent = Intent(Intent.ACTION_VIEW, uri)
							if (pkg == "system") {
								// The "system" sentinel sets no package, so the chooser lets the
								// user pick any handler of the scheme.
								val chooser = Intent.createChooser(intent, null)
								startActivity(chooser)
							} else {
								intent.setPackage(pkg)
								startActivity(intent)
							}
							result.success(true)
						} catch (e: Exception) {
							result.success(false)
						}
					}
					"openApp" -> {
						val pkg = call.argument<String>("package")
						try {
							// A package outside the allow-list gets the same false result as one
							// with no launcher activity.
							val intent = if (pkg != null && pkg in packages) {
								packageManager.getLaunchIntentForPackage(pkg)
							} else {
								null
							}
							if (intent == null) {
								result.success(false)
								return@setMethodCallHandler
							}
							startActivity(intent)
							result.success(true)
						} catch (e: Exception) {
							result.success(false)
						}
					}
					"shareToApp" -> {
						val pkg = call.argument<String>("package")
						// Up to 20 attachments, in list order. Media is shared ONLY
						// through FileProvider URIs copied to app-private storage.
						val files = call.argument<List<String>>("files") ?: emptyList()
						val text = call.argument<String>("text") ?: ""
						// Drop the whole request if the contract is malformed; an
						// invalid item never becomes a partial share.
						if (pkg == null || pkg !in packages || files.size > 20) {
							result.success(false)
							return@setMethodCallHandler
						}
						// Copying and retention cleanup are file I/O. Keep them off the
						// Flutter/UI thread so a large picker batch cannot freeze input.
						Thread {
							try {
							// App-private staging keeps provider URIs independent of the
							// source files.
							val stagingRoot = File(cacheDir, "group_share")
							stagingRoot.mkdirs()
							// Purge staging directories older than a day.
							stagingRoot.listFiles()?.filter {
								// 24 × 60 × 60 × 1000 = 86,400,000 ms. Only directories last
								// modified before that are removed, so URIs from recent shares
								// stay readable.
								System.currentTimeMillis() - it.lastModified() > 24L * 60L * 60L * 1000L
							}?.forEach { it.deleteRecursively() }
							val staging = File(stagingRoot, UUID.randomUUID().toString()).apply { mkdirs() }
							// Both sides are canonicalised so that symlinks and ".." are resolved
							// before the prefix check below compares real paths.
							val privateRoot = File(
								File(getDatabasePath("placeholder").parentFile, "watblast_attachments")
									.canonicalPath,
							).canonicalFile
							val uriCopies = ArrayList<Uri>()
							val mimeTypes = ArrayList<String>()
							files.forEachIndexed { index, source ->
								val requested = File(source).canonicalFile
								// A missing path, a directory or any file outside the root throws
								// IllegalArgumentException, and the outer catch turns it into
								// false before any intent starts. The appended separator stops a
								// sibling such as "watblast_attachments2" from passing.
								require(
									requested.isFile &&
										requested.path.startsWith(privateRoot.path + File.separator),
								) { "Invalid share attachment." }
								// The index prefix keeps same-named sources apart: two "a.jpg"
								// files stage as "0_a.jpg" and "1_a.jpg" instead of making copyTo
								// throw on an existing target.
								val stagedFile = File(staging, "${index}_${requested.name}").apply {
									requested.copyTo(this)
								}
								// The authority must match a FileProvider configured for the
								// staging directory, otherwise getUriForFile throws and the share
								// returns false.
								uriCopies.add(
									FileProvider.getUriForFile(
										this, "$packageName.group_share", stagedFile,
									),
								)
								mimeTypes.add(
									MimeTypeMap.getSingleton()
										.getMimeTypeFromExtension(requested.extension.lowercase())
										?: "application/octet-stream",
								)
							}
							val intent = Intent(
								if (uriCopies.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND,
							).setPackage(pkg)
							intent.type = when {
								mimeTypes.isEmpty() -> "text/plain"
								mimeTypes.distinct().size == 1 -> mimeTypes.first()
								else -> "*/*"
							}
							if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
							if (uriCopies.size == 1) {
								intent.putExtra(Intent.EXTRA_STREAM, uriCopies.first())
							} else if (uriCopies.size > 1) {
								intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriCopies)
							}
							if (uriCopies.isNotEmpty()) {
								// The read grant reaches URIs in the intent's data or ClipData,
								// not EXTRA_STREAM alone, so every staged URI is also placed in
								// the clip.
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
								// The ClipData grant covers every provider URI.
								val clip = ClipData.newRawUri("Media", uriCopies.first())
								uriCopies.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
								intent.clipData = clip
							}
							// Both startActivity and the channel reply are posted back to the main
							// thread from the worker.
							runOnUiThread {
								try {
									startActivity(intent)
									result.success(true)
								} catch (_: Exception) {
									result.success(false)
								}
							}
							} catch (_: Exception) {
								// When validation, copying or the provider fails, the staging
								// directory is left in place until a later call's purge.
								runOnUiThread { result.success(false) }
							}
						}.start()
					}
					"appSettings" -> {
						// Opens only this application's own detail-settings page with a
						// fixed package URI; no user- or file-controlled parameter exists.
						try {
							startActivity(
								Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.parse("package:$packageName"),
								),
							)
							result.success(true)
						} catch (_: Exception) {
							result.success(false)
						}
					}
					else -> result.notImplemented()
				}
			}
	}
}
