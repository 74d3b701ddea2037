/*
 * Stand-in for the native engine behind native_.Engine (a Go messaging client, not served) and for
 * the messaging service it talks to: a Robolectric shadow, enabled in robolectric.properties. The
 * service's whole network is the accounts linked in one engine. Each account's link, persisted
 * receipts and joined groups (groups.json, as the service would report them) lie in its folder
 * under the engine's dataDir; the rest is kept in memory.
 */
package shadows;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import native_.Engine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Engine.class)
public class ShadowEngine {
    private static final Map<Integer, File> dataDirs = new HashMap<>();

    @RealObject private Engine realEngine;
    private final Set<String> started = new HashSet<>();
    private final Set<String> loggedOut = new HashSet<>();
    private final Set<String> replyEnabled = new HashSet<>();
    private final Map<String, JSONArray> replies = new HashMap<>();
    private final Map<String, Map<String, String>> receipts = new HashMap<>();
    private final Map<String, Set<String>> contacts = new HashMap<>();
    private final Set<String> stopped = new HashSet<>();
    private final Set<String> pending = new LinkedHashSet<>();
    private String[] keywords = {"STOP"};

    static Engine open(String dataDir) {
        int refnum = dataDirs.size() + 1;
        dataDirs.put(refnum, new File(dataDir));
        return ReflectionHelpers.callConstructor(Engine.class, ClassParameter.from(int.class, refnum));
    }

    private File dataDir() {
        return dataDirs.get((Integer) ReflectionHelpers.getField(realEngine, "refnum"));
    }

    private File file(String account, String name) {
        return new File(new File(dataDir(), account), name);
    }

    @Implementation
    protected String phone(String account) {
        try {
            return new String(Files.readAllBytes(file(account, "link").toPath()), UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Implementation
    protected String status(String account) {
        if (loggedOut.contains(account)) return "relink_required";
        if (!started.contains(account)) return "stopped";
        return phone(account).isEmpty() ? "not_linked" : "connected";
    }

    @Implementation
    protected void start(String account) {
        started.add(account);
        loggedOut.remove(account);
    }

    @Implementation
    protected void stop(String account) {
        started.remove(account);
    }

    @Implementation
    protected boolean restore(String account) {
        if (phone(account).isEmpty()) return false;
        start(account);
        return true;
    }

    @Implementation
    protected String qr(String account) {
        return started.contains(account) && phone(account).isEmpty()
            ? "link:" + account + ":" + UUID.randomUUID() : "";
    }

    /** Returns the code the phone's user would enter, and links the account as entering it would. */
    @Implementation
    protected String pair(String account, String phone) throws Exception {
        if (!phone.matches("[0-9]{7,15}")) throw new IllegalArgumentException("invalid phone");
        File link = file(account, "link");
        link.getParentFile().mkdirs();
        Files.write(link.toPath(), phone.getBytes(UTF_8));
        loggedOut.remove(account);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((account + ":" + phone).getBytes(UTF_8));
        return String.format("%08X", ByteBuffer.wrap(digest).getInt());
    }

    @Implementation
    protected void logout(String account) {
        file(account, "link").delete();
        started.remove(account);
        loggedOut.add(account);
    }

    @Implementation
    protected String sendText(String account, String to, String text) throws Exception {
        String id = UUID.randomUUID().toString();
        record(account, id, send(account, to, text));
        return id;
    }

    @Implementation
    protected String sendDraft(String account, String to, String payload) throws Exception {
        validateDraft(payload);
        return sendText(account, to, new JSONObject(payload).optString("text"));
    }

    @Implementation
    protected String sendGroupDraft(String account, String group, String payload) throws Exception {
        validateDraft(payload);
        JSONArray members = members(account, group);
        String text = new JSONObject(payload).optString("text");
        String id = UUID.randomUUID().toString();
        String receipt = "delivered";
        for (int i = 0; i < members.length(); i++) {
            if (send(account, members.getString(i), text).equals("sent")) {
                receipt = "sent";
            }
        }
        record(account, id, receipt);
        return id;
    }

    /** Sends text to the phone to; returns its receipt: delivered when an account here received it. */
    private String send(String account, String to, String text) throws Exception {
        if (!status(account).equals("connected")) throw new IllegalStateException("not connected");
        if (stopped.contains(to)) throw new IllegalStateException("recipient stopped");
        contacts(account).add(to);
        for (String other : started) {
            if (!other.equals(account) && phone(other).equals(to)) {
                receive(other, phone(account), text);
                return "delivered";
            }
        }
        return "sent";
    }

    private void receive(String account, String from, String text) throws Exception {
        contacts(account).add(from);
        if (replyEnabled.contains(account)) {
            replies.computeIfAbsent(account, k -> new JSONArray()).put(
                new JSONObject().put("from", from).put("text", text).put("time", System.currentTimeMillis()));
        }
        for (String keyword : keywords) {
            if (text.trim().equalsIgnoreCase(keyword)) {
                stopped.add(from);
                pending.add(from);
            }
        }
    }

    private Set<String> contacts(String account) {
        return contacts.computeIfAbsent(account, k -> new LinkedHashSet<>());
    }

    private void record(String account, String id, String receipt) throws IOException {
        receipts.computeIfAbsent(account, k -> new HashMap<>()).put(id, receipt);
        Properties saved = persisted(account);
        saved.setProperty(id, receipt);
        try (OutputStream out = new FileOutputStream(file(account, "receipts"))) {
            saved.store(out, null);
        }
    }

    private Properties persisted(String account) {
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(file(account, "receipts"))) {
            saved.load(in);
        } catch (IOException e) {
            // No receipts saved yet.
        }
        return saved;
    }

    @Implementation
    protected String receiptStatus(String recipient, String clientMessageID) {
        return receipts.getOrDefault(recipient, Map.of()).getOrDefault(clientMessageID, "");
    }

    @Implementation
    protected String receiptStatusPersisted(String recipient, String clientMessageID) {
        return persisted(recipient).getProperty(clientMessageID, "");
    }

    @Implementation
    protected void setReplyEnabled(String account, boolean enabled) {
        if (enabled) replyEnabled.add(account);
        else replyEnabled.remove(account);
    }

    @Implementation
    protected String drainReplies(String account) {
        JSONArray drained = replies.remove(account);
        return drained == null ? "[]" : drained.toString();
    }

    @Implementation
    protected void setStopKeywords(String joined) {
        keywords = joined.split(",");
        for (int i = 0; i < keywords.length; i++) keywords[i] = keywords[i].trim();
    }

    @Implementation
    protected String pendingStops() {
        return new JSONArray(pending).toString();
    }

    @Implementation
    protected void ackStop(String phone) {
        pending.remove(phone);
    }

    @Implementation
    protected void clearStop(String phone) {
        pending.remove(phone);
        stopped.remove(phone);
    }

    @Implementation
    protected String listChatContacts(String account) {
        return new JSONArray(contacts(account)).toString();
    }

    @Implementation
    protected String checkContact120(String account, String phone) throws Exception {
        boolean linked = false;
        File[] accounts = dataDir().listFiles();
        for (File folder : accounts == null ? new File[0] : accounts) {
            linked |= phone(folder.getName()).equals(phone);
        }
        return new JSONObject().put("phone", phone).put("linked", linked).toString();
    }

    @Implementation
    protected String draftVersion() {
        return "120";
    }

    @Implementation
    protected void validateDraft(String payload) throws Exception {
        JSONObject draft = new JSONObject(payload);
        if (draft.optString("text").isEmpty() && draft.optString("file").isEmpty()) {
            throw new IllegalArgumentException("empty draft");
        }
    }

    private JSONArray groups(String account) throws Exception {
        File saved = file(account, "groups.json");
        return saved.isFile() ? new JSONArray(new String(Files.readAllBytes(saved.toPath()), UTF_8)) : new JSONArray();
    }

    private JSONArray members(String account, String group) throws Exception {
        JSONArray groups = groups(account);
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("id").equals(group)) {
                return groups.getJSONObject(i).getJSONArray("members");
            }
        }
        throw new IllegalArgumentException("not in group");
    }

    @Implementation
    protected String listJoinedGroups(String account) throws Exception {
        JSONArray groups = groups(account);
        JSONArray joined = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            joined.put(new JSONObject().put("id", group.getString("id")).put("name", group.getString("name")));
        }
        return joined.toString();
    }

    @Implementation
    protected String listGroupMembers(String account, String groupJID) throws Exception {
        return members(account, groupJID).toString();
    }
}
