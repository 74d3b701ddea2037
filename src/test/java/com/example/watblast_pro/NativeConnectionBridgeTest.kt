/*
 * Exercises the native connection channel and the automation channel through Dart, sending every
 * bridge call with an owner and, by default, on the main engine. Accounts are slots: add creates
 * one, and start and pair bring it to connected. linkedAccount chains those steps so the
 * messaging, draft and group tests can talk between two or three linked accounts. Steps after
 * closeOwner check what survives in saved state rather than in a live engine. The automation test
 * starts AutomationService through its channel and then reaches the service's engine under the
 * entrypoint automationMain.
 */
package com.example.watblast_pro

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.TimeZone
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NativeConnectionBridgeTest {
	private lateinit var dart: Dart
	// The bridge is one object for the whole run: a fresh owner gets a fresh engine.
	private val owner = "owner-" + UUID.randomUUID()
	/**
	 * Dart.call renders an error result as "error " plus its code, so most refused bridge calls
	 * read as this string.
	 */
	private val failed = "error native_connection_failed"

	@Before
	fun launch() {
		dart = Dart()
	}

	/**
	 * The owner goes into every argument map. engine picks the messenger by entrypoint name, and a
	 * name with no running engine answers "error no_engine".
	 */
	private fun call(method: String, vararg arguments: Pair<String, Any?>, owner: String = this.owner, engine: String = "main") =
		dart.call("watblast/native_connection", method, mapOf("owner" to owner, *arguments), engine)

	/**
	 * Calls add, start and pair in that order, which leaves the slot connected with the given
	 * phone; returns the slot id.
	 */
	private fun linkedAccount(phone: String): String {
		val slot = call("add", "label" to "main") as String
		call("start", "slot" to slot)
		call("pair", "slot" to slot, "phone" to phone)
		return slot
	}

	/**
	 * Finds the slot's folder by name anywhere under wa_native, or null once it is gone.
	 */
	private fun folder(slot: String) = File(dart.app.noBackupFilesDir, "wa_native").walk().firstOrNull { it.name == slot }

	/**
	 * Writes a zero-filled file of the given size into watblast_attachments, the folder drafts
	 * accept files from.
	 */
	private fun attachment(name: String, bytes: Int): File {
		val folder = File(dart.app.getDatabasePath("watblast.db").parentFile, "watblast_attachments")
		return File(folder.apply { mkdirs() }, name).apply { writeBytes(ByteArray(bytes)) }
	}

	@Test
	fun deviceCalls() {
		assertEquals(true, call("openInstallSettings"))
		val settings = shadowOf(dart.app).nextStartedActivity
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
		assertEquals("package:${dart.app.packageName}", settings.dataString)
		// The test expects installing from unknown sources to be off by default.
		assertEquals(false, call("canInstallApk"))
		val apk = File(call("getApkCachePath") as String)
		assertEquals(File(dart.app.filesDir, "watblast-pro-update.apk"), apk)
		assertEquals(true, call("showFollowUpNotif", "title" to "Follow up", "body" to "Call Ana"))
		// effects also empties its pending list, so exactly this one notification is seen.
		assertEquals(listOf("notification posted: Follow up: Call Ana"), dart.effects())
		// Without the file the call fails with apk_missing. Once 64 bytes exist, installing opens
		// one package installer session.
		assertEquals("error apk_missing", call("installApk", "path" to apk.path))
		apk.writeBytes(ByteArray(64))
		assertEquals(true, call("installApk", "path" to apk.path))
		assertEquals(1, dart.app.packageManager.packageInstaller.allSessions.size)
		// The fallback's provider serves the same file.
		assertEquals("${dart.app.packageName}.apk_updater", FileProvider.getUriForFile(dart.app, "${dart.app.packageName}.apk_updater", apk).authority)
		assertEquals(TimeZone.getDefault().id, (call("deviceRegion") as Map<*, *>)["tz"])
		assertEquals("error invalid_owner", call("list", owner = " "))
	}

	@Test
	fun accountsAreSlotsOfTheirOwner() {
		val main = call("add", "label" to "main", "name" to "Ana") as String
		val business = call("add", "label" to "business") as String
		// A third add with another label, and a blank label, are both refused.
		assertEquals(failed, call("add", "label" to "boss"))
		assertEquals(failed, call("add", "label" to " "))
		// Rename answers null on success and trims the name; 81 characters is too long.
		assertEquals(null, call("rename", "slot" to main, "name" to " Bea "))
		assertEquals(failed, call("rename", "slot" to main, "name" to "x".repeat(81)))
		val list = call("list") as List<*>
		// List keeps the add order. A slot that was never started is stopped with an empty phone.
		assertEquals(listOf(main, business), list.map { (it as Map<*, *>)["id"] })
		assertEquals(mapOf("id" to main, "label" to "main", "status" to "stopped", "name" to "Bea", "phone" to ""), list[0])
		// Another owner neither sees nor removes them.
		assertEquals(emptyList<Any>(), call("list", owner = "$owner-other"))
		assertEquals(failed, call("remove", "slot" to main, owner = "$owner-other"))
		call("start", "slot" to main)
		call("pair", "slot" to main, "phone" to "14155550001")
		// Pairing made the slot's folder on disk; removing the slot deletes it.
		assertTrue(folder(main)!!.isDirectory)
		assertEquals(null, call("remove", "slot" to main))
		assertEquals(null, folder(main))
		assertEquals(listOf(business), (call("list") as List<*>).map { (it as Map<*, *>)["id"] })
	}

	@Test
	fun connectionAndLinking() {
		val slot = call("add", "label" to "main") as String
		assertEquals("stopped", call("status", "slot" to slot))
		call("start", "slot" to slot)
		assertEquals("not_linked", call("status", "slot" to slot))
		// While the slot is not linked, the QR string carries the slot id; once connected, it is
		// empty.
		assertTrue((call("qr", "slot" to slot) as String).contains(slot))
		// A phone with letters is refused. A valid one answers an eight-character pairing code and
		// connects the slot.
		assertEquals(failed, call("pair", "slot" to slot, "phone" to "12ab"))
		assertEquals(8, (call("pair", "slot" to slot, "phone" to "14155550001") as String).length)
		assertEquals("connected", call("status", "slot" to slot))
		assertEquals("", call("qr", "slot" to slot))
		// A closed owner's next call makes a new engine; restore reconnects the saved link.
		call("closeOwner")
		assertEquals("stopped", call("status", "slot" to slot))
		// Restore brings back the saved phone and reconnects the slot.
		call("restore")
		assertEquals("14155550001", (call("list") as List<*>).map { (it as Map<*, *>)["phone"] }.single())
		assertEquals("connected", call("status", "slot" to slot))
		call("logout", "slot" to slot)
		// Logout leaves the slot needing a relink; starting it again goes back to not_linked.
		assertEquals("relink_required", call("status", "slot" to slot))
		call("start", "slot" to slot)
		assertEquals("not_linked", call("status", "slot" to slot))
		// A stopped account is not restored.
		call("stop", "slot" to slot)
		call("restore")
		assertEquals("stopped", call("status", "slot" to slot))
	}

	@Test
	fun messagesReceiptsStopsRepliesAndContacts() {
		val ana = linkedAccount("14155550001")
		val bea = linkedAccount("14155550002")
		// Only the receiving account captures replies, so its queue holds the incoming message.
		call("setReplyEnabled", "slot" to bea, "enabled" to true)
		val id = call("sendText", "slot" to ana, "phone" to "14155550002", "body" to "hello") as String
		assertEquals("delivered", call("receiptStatus", "slot" to ana, "messageId" to id))
		val replies = JSONArray(call("drainReplies", "slot" to bea) as String)
		assertEquals("14155550001 hello", replies.getJSONObject(0).let { it.getString("from") + " " + it.getString("text") })
		// A drain empties the queue, so the second drain gives an empty JSON array.
		assertEquals("[]", call("drainReplies", "slot" to bea))
		val elsewhere = call("sendText", "slot" to ana, "phone" to "14155559999", "body" to "hi") as String
		// A message to a number with no linked account stays at sent, and an unknown id answers an
		// empty string.
		assertEquals("sent", call("receiptStatus", "slot" to ana, "messageId" to elsewhere))
		assertEquals("", call("receiptStatus", "slot" to ana, "messageId" to "unknown"))
		assertEquals("""{"phone":"14155550002","linked":true}""", call("checkContact120", "slot" to ana, "phone" to "14155550002"))
		assertEquals("""["14155550002","14155559999"]""", call("listChatContacts", "slot" to ana))

		// Stop keywords are set per owner, with no slot, as one comma-separated string.
		call("setStopKeywords", "words" to "stop, unsubscribe")
		// Padding and case are ignored, so this message marks its sender as a pending stop.
		call("sendText", "slot" to bea, "phone" to "14155550001", "body" to " Unsubscribe ")
		assertEquals("""["14155550002"]""", call("pendingStops"))
		assertEquals(failed, call("sendText", "slot" to ana, "phone" to "14155550002", "body" to "more"))
		call("ackStop", "phone" to "14155550002")
		assertEquals("[]", call("pendingStops"))
		// ackStop only clears the pending list; the number stays blocked until clearStop.
		assertEquals(failed, call("sendText", "slot" to ana, "phone" to "14155550002", "body" to "more"))
		call("clearStop", "phone" to "14155550002")
		assertTrue(call("sendText", "slot" to ana, "phone" to "14155550002", "body" to "more") is String)

		// A new engine has no live receipts: the persisted one answers.
		call("closeOwner")
		assertEquals("delivered", call("receiptStatus", "slot" to ana, "messageId" to id))
	}

	@Test
	fun drafts() {
		val ana = linkedAccount("14155550001")
		linkedAccount("14155550002")
		assertEquals("120", call("draftVersion", "slot" to ana))
		assertEquals(true, call("supportsDraft", "slot" to ana))
		fun draft(method: String, payload: String) = call(method, "slot" to ana, "phone" to "14155550002", "payload" to payload)
		assertEquals(true, draft("validateDraft", """{"text":"hi"}"""))
		// A payload with neither text nor file is refused.
		assertEquals(failed, draft("validateDraft", "{}"))
		val outside = File(dart.app.filesDir, "a.jpg").apply { writeBytes(ByteArray(10)) }
		// A file outside watblast_attachments is refused, and so is an empty file inside it.
		assertEquals(failed, draft("validateDraft", """{"file":"${outside.path}"}"""))
		assertEquals(failed, draft("validateDraft", """{"file":"${attachment("empty.jpg", 0).path}"}"""))
		assertEquals(true, draft("validateDraft", """{"file":"${attachment("a.jpg", 10).path}"}"""))
		val video = attachment("clip.mp4", 100).path
		// A video validates without metadata; only sending needs it.
		assertEquals(true, draft("validateDraft", """{"file":"$video"}"""))
		// Sending a video needs its preview, which the decoder can't give without metadata.
		assertEquals(failed, draft("sendDraft", """{"file":"$video"}"""))
		// The frame is registered for time 0 at 240 by 135, which is the 640 by 360 size scaled by
		// 0.375.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "4500")
		ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video), 0, 240, 135, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))
		// With the preview available, the send answers a message id, and that message is then
		// delivered.
		val id = draft("sendDraft", """{"file":"$video","text":"clip"}""") as String
		assertEquals("delivered", call("receiptStatus", "slot" to ana, "messageId" to id))
	}

	@Test
	fun groups() {
		val ana = linkedAccount("14155550001")
		linkedAccount("14155550002")
		linkedAccount("14155550003")
		// The test writes the account's groups straight into groups.json in its folder, and the
		// calls below expect them from there.
		File(folder(ana), "groups.json").writeText("""[{"id":"g1","name":"Team","members":["14155550002","14155550003"]}]""")
		assertEquals("""[{"id":"g1","name":"Team"}]""", call("listJoinedGroups", "slot" to ana))
		assertEquals("""["14155550002","14155550003"]""", call("listGroupMembers", "slot" to ana, "group" to "g1"))
		val id = call("sendGroupDraft", "slot" to ana, "group" to "g1", "payload" to """{"text":"hi all"}""") as String
		assertEquals("delivered", call("receiptStatus", "slot" to ana, "messageId" to id))
		assertEquals(failed, call("sendGroupDraft", "slot" to ana, "group" to "g2", "payload" to """{"text":"hi"}"""))
	}

	@Test
	fun automationAnswersItsOwnerInTheBackground() {
		val ana = linkedAccount("14155550001")
		linkedAccount("14155550002")
		call("setReplyEnabled", "slot" to ana, "enabled" to true)
		assertTrue(dart.app.packageManager.resolveService(Intent(dart.app, AutomationService::class.java), 0) != null)
		// A blank owner is refused and no service starts.
		assertEquals(false, dart.call("watblast/automation", "start", mapOf("owner" to " ")))
		assertEquals(true, dart.call("watblast/automation", "start", mapOf("owner" to "$owner-other")))
		// The service runs for another owner, so its engine refuses this one.
		assertEquals(failed, call("list", engine = "automationMain"))
		// Starting again switches scope to this owner. Dart reuses the running service, and
		// onStartCommand keeps the engine it already made, so that engine now answers this owner's
		// two accounts.
		assertEquals(true, dart.call("watblast/automation", "start", mapOf("owner" to owner)))
		assertEquals(2, (call("list", engine = "automationMain") as List<*>).size)
		// The owner the service ran for before is now refused on that engine.
		assertEquals(failed, call("list", owner = "$owner-other", engine = "automationMain"))
		// The app's engine closing its owner leaves the engine running for the automation.
		call("closeOwner")
		assertEquals(listOf("connected", "connected"), (call("list") as List<*>).map { (it as Map<*, *>)["status"] })

		assertEquals(true, dart.call("watblast/automation", "stop"))
		assertEquals(null, AutomationService.scope)
		assertTrue(dart.effects().contains("service stopped: ${AutomationService::class.java.name}"))
		// Destroying the service's engine dropped its handlers, so its calls now get
		// notImplemented.
		assertEquals("notImplemented", call("list", engine = "automationMain"))
		// Stopping turned reply capture off.
		call("sendText", "slot" to linkedAccount("14155550003"), "phone" to "14155550001", "body" to "hi")
		assertEquals("[]", call("drainReplies", "slot" to ana))
	}
}
