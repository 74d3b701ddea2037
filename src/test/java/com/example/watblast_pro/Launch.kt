/*
 * The start: launches MainActivity under Robolectric, the app's host here, and plays the Dart side.
 * Each line of the calls file (-Dcalls=FILE) is one call, `[entrypoint] channel method {arguments}`:
 * the entrypoint names the engine (main, the app's; automationMain, the automation service's),
 * and $N stands for the answer to the Nth call (a slot id that add returned, say).
 * Each answer is printed, then what the call made Android do. The tests drive the app through Dart.
 */
package com.example.watblast_pro

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.util.function.BiConsumer

@RunWith(RobolectricTestRunner::class)
class Launch {
	@Test
	fun run() {
		val dart = Dart()
		val answers = ArrayList<Any?>()
		for (call in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
			val line = call.replace(Regex("\\$(\\d+)")) { answers[it.groupValues[1].toInt() - 1].toString() }
			val start = line.indexOf('{').takeIf { it >= 0 } ?: line.length
			val words = line.substring(0, start).trim().split(Regex("\\s+"))
			val (entrypoint, channel, method) = if (words.size == 3) words else listOf("main") + words
			val arguments = plain(JSONObject(line.substring(start).ifBlank { "{}" }))
			println("> $line")
			@Suppress("UNCHECKED_CAST")
			answers += dart.call(channel, method, arguments as Map<String, Any?>, entrypoint)
			println("  answer: " + answers.last())
			dart.effects().forEach { println("  $it") }
		}
	}
}

/** The Dart side: sends calls through each engine's messenger and does Android's part after each. */
class Dart {
	val engines = HashMap<String, BinaryMessenger>()
	val activity: MainActivity
	val app: Application
	private val services = HashMap<String, ServiceController<*>>()
	private val events = ArrayList<String>()
	private var notificationsSeen = 0

	init {
		DartExecutor.dart = BiConsumer { entrypoint, messenger -> engines[entrypoint] = messenger }
		activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		app = activity.application
	}

	/** The success value, "error CODE" or "notImplemented", once the main looper has delivered it. */
	fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), entrypoint: String = "main"): Any? {
		val messenger = engines[entrypoint] ?: return "error no_engine"
		var answer: Any? = null
		var answered = false
		messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
			override fun success(result: Any?) { answer = result; answered = true }
			override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode"; answered = true }
			override fun notImplemented() { answer = "notImplemented"; answered = true }
		})
		val deadline = System.currentTimeMillis() + 10_000
		while (!answered && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			if (!answered) Thread.sleep(5)
		}
		check(answered) { "no answer to $channel $method" }
		runServices()
		return answer
	}

	/** Starts and stops services as Android would on the app's requests. */
	private fun runServices() {
		val shadowApp = shadowOf(app)
		while (true) {
			val intent = shadowApp.nextStartedService ?: break
			val name = intent.component!!.className
			events += "service started: $name"
			@Suppress("UNCHECKED_CAST")
			val controller = services.getOrPut(name) {
				Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, intent).create()
			}
			controller.startCommand(0, 1)
		}
		while (true) {
			val intent = shadowApp.nextStoppedService ?: break
			val name = intent.component!!.className
			events += "service stopped: $name"
			services.remove(name)?.destroy()
		}
	}

	/** What Android was asked to do since the last look: activities, services and notifications. */
	fun effects(): List<String> {
		val seen = ArrayList(events)
		events.clear()
		while (true) {
			val intent = shadowOf(app).nextStartedActivity ?: break
			val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { @Suppress("DEPRECATION") bundle.get(it) } }
			seen += "activity started: action=${intent.action} data=${intent.data} package=${intent.`package`} type=${intent.type} extras=$extras"
		}
		val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
		posted.drop(notificationsSeen).forEach {
			seen += "notification posted: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
		}
		notificationsSeen = posted.size
		return seen
	}
}

/** Dart's view of JSON: maps, lists and plain values. */
fun plain(value: Any?): Any? = when (value) {
	is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
	is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
	JSONObject.NULL -> null
	else -> value
}
