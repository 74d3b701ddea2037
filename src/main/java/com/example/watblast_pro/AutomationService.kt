/*
 * Runs background automation for one owner. "watblast/automation" on the app's engine starts it
 * for an owner and stops it. While it runs, the service keeps its own FlutterEngine in the
 * foreground, whose NativeConnectionBridge (background = true) answers that owner only, and
 * closeOwner from the app's engine leaves the native engine running for it.
 */
package com.example.watblast_pro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class AutomationService : Service() {
	private var engine: FlutterEngine? = null

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(
				NotificationChannel("watblast_automation", "Automation", NotificationManager.IMPORTANCE_LOW),
			)
		}
		startForeground(
			1,
			NotificationCompat.Builder(this, "watblast_automation")
				.setSmallIcon(applicationInfo.icon)
				.setContentTitle("Automation running")
				.setOngoing(true)
				.build(),
		)
		if (engine == null) {
			val background = FlutterEngine(this)
			NativeConnectionBridge.register(this, background.dartExecutor.binaryMessenger, background = true)
			background.dartExecutor.executeDartEntrypoint(
				DartExecutor.DartEntrypoint("flutter_assets", "automationMain"),
			)
			engine = background
		}
		return START_NOT_STICKY
	}

	override fun onDestroy() {
		scope = null
		engine?.destroy()
		engine = null
		super.onDestroy()
	}

	companion object {
		/** The owner whose automation runs, or null; read from the bridge's worker thread. */
		@Volatile
		var scope: String? = null

		fun register(context: Context, messenger: BinaryMessenger) {
			val app = context.applicationContext
			MethodChannel(messenger, "watblast/automation").setMethodCallHandler { call, result ->
				val intent = Intent(app, AutomationService::class.java)
				when (call.method) {
					"start" -> {
						// The same owner check as the bridge's.
						val owner = call.argument<String>("owner")
						if (owner.isNullOrBlank() || owner.length > 1024) {
							result.success(false)
							return@setMethodCallHandler
						}
						scope = owner
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent)
						else app.startService(intent)
						result.success(true)
					}
					"stop" -> {
						scope = null
						NativeConnectionBridge.disableReplyCapture()
						app.stopService(intent)
						result.success(true)
					}
					else -> result.notImplemented()
				}
			}
		}
	}
}
