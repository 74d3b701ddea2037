/*
 * Watches WhatsApp and WhatsApp Business notifications and, once armed for one one-to-one chat,
 * sends a single preset reply through that notification's reply action when a newer message equal
 * to a keyword arrives. The companion holds shared state: the connected service instance, the
 * armed Trial and a state string. Callers list chats with choices, pass a returned key to arm,
 * then poll status. onNotificationPosted uses up the trial. All paths filter notifications through
 * candidate, so eligibility is judged the same way everywhere.
 */
package com.example.watblast_pro

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

class ReplyListener : NotificationListenerService() {
    /**
     * A notification that passed every check in candidate: key and shortcut pin the chat, time is
     * the last message's timestamp and action is its free-form reply action.
     */
    private data class Candidate(val key: String, val shortcut: String, val name: String, val time: Long, val text: String, val action: Notification.Action)
    /**
     * after is the message time that a trigger must exceed; expires is an absolute epoch-millis
     * deadline.
     */
    private data class Trial(val key: String, val shortcut: String, val after: Long, val keyword: String, val reply: String, val expires: Long)

    override fun onListenerConnected() {
        super.onListenerConnected()
        /**
         * The companion reads activeNotifications through this reference; while it is null,
         * choices returns empty and arm returns false.
         */
        service = this
    }

    override fun onListenerDisconnected() {
        stop()
        service = null
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        stop()
        service = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // With no armed trial every posted notification is ignored.
        val active = trial ?: return
        // Expiry has no timer; it is only noticed here or in status.
        if (System.currentTimeMillis() >= active.expires) {
            trial = null
            state = "expired"
            return
        }
        // A parsing exception is treated like a non-matching notification.
        val candidate = try {
            candidate(sbn)
        } catch (e: Exception) {
            null
        } ?: return
        // Only a newer message in the armed conversation that equals the keyword triggers the reply
        if (candidate.key != active.key || candidate.shortcut != active.shortcut ||
            candidate.time <= active.after || !candidate.text.trim().equals(active.keyword, true)
        ) return

        // The trial is cleared and state set to failed before sending, so each arm attempts at
        // most one reply, even when sending throws.
        trial = null
        state = "failed"
        try {
            // candidate already required such an input, and any NoSuchElementException is caught
            // below.
            val replyInput = candidate.action.remoteInputs.first { it.allowFreeFormInput }
            val intent = Intent()
            val results = Bundle().apply { putCharSequence(replyInput.resultKey, active.reply) }
            // Places the reply text under the input's resultKey, the same way a typed inline reply
            // is delivered.
            RemoteInput.addResultsToIntent(arrayOf(replyInput), intent, results)
            candidate.action.actionIntent.send(this, 0, intent)
            state = "submitted"
        } catch (e: Exception) {
            state = "failed"
        }
    }

    companion object {
        private val packages = setOf("com.whatsapp", "com.whatsapp.w4b")
        private var service: ReplyListener? = null
        private var trial: Trial? = null
        private var state = "idle"

        fun stop() {
            trial = null
            state = "idle"
        }

        fun status(context: Context): Map<String, Any> {
            // Applies the same lazy expiry, so a poll can report expired without any notification
            // arriving.
            trial?.takeIf { System.currentTimeMillis() >= it.expires }?.let { trial = null; state = "expired" }
            // API 27 and up can ask NotificationManager directly. Older versions parse the
            // colon-separated list of flattened component names in the secure setting.
            val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                context.getSystemService(NotificationManager::class.java)
                    ?.isNotificationListenerAccessGranted(ComponentName(context, ReplyListener::class.java)) == true
            } else {
                val target = ComponentName(context, ReplyListener::class.java)
                Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                    ?.split(':')
                    ?.any { ComponentName.unflattenFromString(it) == target } == true
            }
            // activeNotifications can throw; the counts then fall back to zero.
            val notifications = try {
                service?.activeNotifications?.filter { it.packageName in packages } ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            return mapOf(
                "connected" to (service != null),
                "supported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P),
                "state" to state,
                "granted" to granted,
                "whatsappNotifications" to notifications.size,
                "eligibleNotifications" to notifications.count { try { candidate(it) != null } catch (e: Exception) { false } }
            )
        }

        /**
         * The key returned here is the StatusBarNotification key that arm matches.
         */
        fun choices(): List<Map<String, String>> = try {
            service?.activeNotifications?.mapNotNull { candidate(it) }
                ?.map { mapOf("key" to it.key, "name" to it.name) } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        fun arm(key: String, keyword: String, reply: String): Boolean {
            stop()
            // Because stop runs first, a rejected arm also drops any earlier trial and leaves
            // state idle.
            if (keyword.isBlank() || keyword.length > 100 || reply.isBlank() || reply.length > 1000) return false
            val candidate = try {
                service?.activeNotifications
                    ?.mapNotNull { candidate(it) }
                    ?.firstOrNull { it.key == key }
            } catch (e: Exception) {
                null
            } ?: return false
            val now = System.currentTimeMillis()
            // after takes the later of the two times. If the last message is stamped 5 s ahead of
            // now, only messages newer than that stamp trigger. expires is now + 600000 ms.
            trial = Trial(candidate.key, candidate.shortcut, maxOf(candidate.time, now), keyword.trim(), reply.trim(), now + 10 * 60_000)
            state = "armed"
            return true
        }

        private fun candidate(sbn: StatusBarNotification): Candidate? {
            // Below API 28 (P) nothing qualifies, matching the supported flag in status.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || sbn.packageName !in packages) return null
            val notification = sbn.notification
            // Group summaries bundle several chats and are skipped.
            if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
            val shortcut = notification.shortcutId?.takeIf { it.isNotBlank() } ?: return null
            val messaging = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
                ?: return null
            if (messaging.isGroupConversation) return null
            val lastMessage = messaging.messages.lastOrNull() ?: return null
            val sender = lastMessage.person ?: return null
            val contact = sender.name?.toString()?.takeIf { it.isNotBlank() } ?: return null
            // Skips chats whose last message was sent by the device user, when both keys are
            // present.
            if (sender.key != null && sender.key == messaging.user.key) return null
            val text = lastMessage.text?.toString()?.takeIf { it.isNotBlank() } ?: return null
            val action = notification.actions?.firstOrNull { action ->
                action.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY &&
                    action.remoteInputs?.any { it.allowFreeFormInput } == true
            } ?: return null
            // The name shown to callers prefixes the contact with the app variant.
            val label = if (sbn.packageName == "com.whatsapp") "Personal" else "Business"
            return Candidate(sbn.key, shortcut, "$label · $contact", lastMessage.timestamp, text, action)
        }
    }
}
