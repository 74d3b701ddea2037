/*
 * Drives MainActivity's reply-trial and chat-app channels through Dart, which sends each call on
 * the main engine's messenger, idles the main looper until the answer arrives and then runs any
 * services the call asked for. The reply-trial test builds ReplyListener by hand, posts chat
 * notifications into it through its shadow and reads replies back from the broadcasts their reply
 * actions sent. The chat-app tests install packages through the shadow package manager and check
 * the activities each call started, which the shadow application hands back in start order.
 */
package com.example.watblast_pro

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	/**
	 * Set anew before each test, so every test has its own MainActivity and its own map of
	 * engines.
	 */
	private lateinit var dart: Dart

	@Before
	fun launch() {
		dart = Dart()
	}

	/**
	 * Answers come back as Dart.call renders them: the success value, "error CODE" or
	 * "notImplemented".
	 */
	private fun trial(method: String, vararg arguments: Pair<String, Any?>) = dart.call("watblast/reply_trial", method, mapOf(*arguments))

	private fun chatApp(method: String, vararg arguments: Pair<String, Any?>) = dart.call("watblast/whatsapp", method, mapOf(*arguments))

	/** Posts a chat notification as the chat app would: one message from Ana, with a reply action. */
	private fun post(listener: ReplyListener, pkg: String, id: Int, text: String, time: Long, group: Boolean = false): StatusBarNotification {
		// The request code is the notification id, which keeps each id's PendingIntent apart.
		// FLAG_MUTABLE lets the reply text be filled into the intent when the action is sent.
		val reply = PendingIntent.getBroadcast(dart.app, id, Intent("reply"), PendingIntent.FLAG_MUTABLE)
		// The remote input key "text" must match the key that replies() reads from each sent
		// broadcast.
		val action = Notification.Action.Builder(null, "Reply", reply)
			.addRemoteInput(RemoteInput.Builder("text").setAllowFreeFormInput(true).build())
			.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY)
			.build()
		// The group flag is what sets the second post apart: the test expects that post to count
		// as a chat-app notification but not as an eligible choice.
		val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Me").setKey("me").build())
			.setGroupConversation(group)
			.addMessage(text, time, Person.Builder().setName("Ana").setKey("ana").build())
		val notification = NotificationCompat.Builder(dart.app, "chats").setSmallIcon(1).setShortcutId("ana").setStyle(style).build()
		// The action is a framework Notification.Action, so it is set on the built Notification
		// instead of through the compat builder.
		notification.actions = arrayOf(action)
		val key = shadowOf(listener).addActiveNotification(pkg, id, notification)
		// last picks the most recent entry with that key, which matters when the same package and
		// id are posted again.
		return listener.activeNotifications.last { it.key == key }
	}

	/**
	 * Collects every reply broadcast sent since the test began and is never cleared, so each
	 * assertion sees the whole history. A broadcast without remote input results maps to the
	 * string "null".
	 */
	private fun replies() = shadowOf(dart.app).broadcastIntents.filter { it.action == "reply" }
		.map { RemoteInput.getResultsFromIntent(it)?.getCharSequence("text").toString() }

	@Test
	fun replyTrial() {
		val declared = Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(dart.app.packageName)
		assertEquals(ReplyListener::class.java.name, dart.app.packageManager.resolveService(declared, 0)!!.serviceInfo.name)
		val listener = Robolectric.buildService(ReplyListener::class.java).create().get()
		// Building the service does not connect it, so the connect callback is called by hand
		// before anything is posted.
		listener.onListenerConnected()
		val now = System.currentTimeMillis()
		val chat = post(listener, "com.whatsapp", 1, "hello", now - 1000)
		post(listener, "com.whatsapp.w4b", 2, "hello all", now - 1000, group = true)
		post(listener, "org.example.chat", 3, "hello", now - 1000)
		// Of the three posts, only the one-to-one chat from the first package is offered. Its name
		// is the sender with a "Personal · " prefix.
		assertEquals(listOf(mapOf("key" to chat.key, "name" to "Personal · Ana")), trial("choices"))

		// A blank keyword, or a key that is not among the choices, is refused.
		assertEquals(false, trial("arm", "key" to chat.key, "keyword" to " ", "reply" to "On my way"))
		assertEquals(false, trial("arm", "key" to "other", "keyword" to "yes", "reply" to "On my way"))
		assertEquals(true, trial("arm", "key" to chat.key, "keyword" to "yes", "reply" to "On my way"))
		// Granting listener access is what makes status report granted as true.
		shadowOf(dart.app.getSystemService(NotificationManager::class.java))
			.setNotificationListenerAccessGranted(ComponentName(dart.app, ReplyListener::class.java), true)
		// Two posts come from the chat app's packages, and one of them is eligible.
		assertEquals(
			mapOf("connected" to true, "supported" to true, "state" to "armed", "granted" to true,
				"whatsappNotifications" to 2, "eligibleNotifications" to 1),
			trial("status"),
		)
		// An older message or another text does not trigger; a newer keyword replies once.
		listener.onNotificationPosted(post(listener, "com.whatsapp", 1, "yes", now - 500))
		// Neither this post nor the one before it replies: the earlier yes is older than the
		// arming, and this newer one has the wrong text.
		listener.onNotificationPosted(post(listener, "com.whatsapp", 1, "no", now + 60_000))
		assertEquals(emptyList<String>(), replies())
		// Padding and case are ignored, so " YES " matches; the yes after it finds the trial
		// already used.
		listener.onNotificationPosted(post(listener, "com.whatsapp", 1, " YES ", now + 60_000))
		listener.onNotificationPosted(post(listener, "com.whatsapp", 1, "yes", now + 120_000))
		assertEquals(listOf("On my way"), replies())
		// After its one reply the trial reports submitted.
		assertEquals("submitted", (trial("status") as Map<*, *>)["state"])

		assertEquals(true, trial("arm", "key" to chat.key, "keyword" to "yes", "reply" to "Later"))
		assertEquals(true, trial("stop"))
		assertEquals("idle", (trial("status") as Map<*, *>)["state"])
		// Ten minutes on, an armed trial has expired.
		trial("arm", "key" to chat.key, "keyword" to "yes", "reply" to "Later")
		// Reads ReplyListener's field trial by reflection; get(null) needs it to be static.
		// Renaming it or its expires field breaks this step.
		val armed = ReplyListener::class.java.getDeclaredField("trial").apply { isAccessible = true }.get(null)
		// Setting expires to the current time makes the armed trial report expired at once instead
		// of after ten minutes.
		armed.javaClass.getDeclaredField("expires").apply { isAccessible = true }.setLong(armed, System.currentTimeMillis())
		assertEquals("expired", (trial("status") as Map<*, *>)["state"])

		assertEquals(true, trial("reconnect"))
		assertEquals(true, trial("settings"))
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(dart.app).nextStartedActivity.action)
	}

	/**
	 * Installs a package through the shadow package manager. With launcher set, it also gets a
	 * MAIN/LAUNCHER activity named after the package.
	 */
	private fun install(pkg: String, launcher: Boolean) {
		val packages = shadowOf(dart.app.packageManager)
		packages.installPackage(PackageInfo().apply {
			packageName = pkg
			applicationInfo = ApplicationInfo().apply { packageName = pkg }
		})
		if (!launcher) return
		val main = ComponentName(pkg, "$pkg.Main")
		packages.addActivityIfNotPresent(main)
		packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
	}

	@Test
	fun chatAppChannel() {
		install("com.whatsapp", launcher = true)
		install("com.whatsapp.w4b", launcher = false)
		// Both packages are installed, but only the one with a launcher activity is detected.
		assertEquals(listOf("com.whatsapp"), chatApp("detect"))

		assertEquals(true, chatApp("open", "package" to "com.whatsapp", "phone" to "14155550123", "text" to "a&b #1"))
		val chat = shadowOf(dart.app).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, chat.action)
		assertEquals("com.whatsapp", chat.`package`)
		// The text is percent-encoded: & becomes %26, the space %20 and # %23.
		assertEquals("whatsapp://send?phone=14155550123&text=a%26b%20%231", chat.dataString)
		assertEquals(true, chatApp("open", "package" to "system", "phone" to "14155550123"))
		val chooser = shadowOf(dart.app).nextStartedActivity
		// The package "system" yields a chooser that wraps the same view intent, here without
		// text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		@Suppress("DEPRECATION")
		assertEquals(Uri.parse("whatsapp://send?phone=14155550123"), (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.data)
		// An unlisted package, a number starting with 0 and a number with a leading + are each
		// refused.
		assertEquals(false, chatApp("open", "package" to "org.example.chat", "phone" to "14155550123"))
		assertEquals(false, chatApp("open", "package" to "com.whatsapp", "phone" to "0123456789"))
		assertEquals(false, chatApp("open", "package" to "com.whatsapp", "phone" to "+14155550123"))

		assertEquals(true, chatApp("openApp", "package" to "com.whatsapp"))
		// openApp starts an activity in the named package; an unlisted package is refused.
		assertEquals("com.whatsapp", shadowOf(dart.app).nextStartedActivity.component!!.packageName)
		assertEquals(false, chatApp("openApp", "package" to "org.example.chat"))

		assertEquals(true, chatApp("appSettings"))
		val settings = shadowOf(dart.app).nextStartedActivity
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
		assertEquals("package:${dart.app.packageName}", settings.dataString)
		assertEquals("notImplemented", chatApp("unknown"))
	}

	@Test
	fun shareToAppStagesAttachments() {
		// Files must sit in watblast_attachments beside the database; a file outside it is refused
		// further down.
		val folder = File(dart.app.getDatabasePath("watblast.db").parentFile, "watblast_attachments").apply { mkdirs() }
		// Each file holds its own name, so the streams' contents can be matched to the files in
		// order.
		val photos = listOf("a.jpg", "b.jpg").map { File(folder, it).apply { writeText(it) }.path }
		assertEquals(true, chatApp("shareToApp", "package" to "com.whatsapp", "files" to photos, "text" to "look"))
		val share = shadowOf(dart.app).nextStartedActivity
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
		assertEquals("com.whatsapp", share.`package`)
		assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT))
		@Suppress("DEPRECATION")
		val streams = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
		assertEquals(listOf("${dart.app.packageName}.group_share"), streams.map { it.authority }.distinct())
		assertEquals(listOf("a.jpg", "b.jpg"), streams.map { dart.app.contentResolver.openInputStream(it)!!.reader().readText() })
		// Clip data carries both items and the intent grants read access, so the receiving app can
		// open the URIs.
		assertEquals(2, share.clipData!!.itemCount)
		assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

		val outside = File(dart.app.filesDir, "c.jpg").apply { writeText("c") }.path
		assertEquals(false, chatApp("shareToApp", "package" to "com.whatsapp", "files" to listOf(outside)))
		// Twenty-one paths are refused, even though each points at an allowed file.
		assertEquals(false, chatApp("shareToApp", "package" to "com.whatsapp", "files" to List(21) { photos[0] }))
		// Allowed files are still refused for an unlisted package.
		assertEquals(false, chatApp("shareToApp", "package" to "org.example.chat", "files" to photos))
	}
}
