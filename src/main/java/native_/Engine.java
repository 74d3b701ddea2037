/*
 * Wraps a native engine object for Java: each instance holds a reference number naming an object
 * on the native side, and every instance method is a native call on it. The static block makes
 * Native load the library before any constructor runs. Both constructors register the proxy with
 * Seq for reference tracking.
 */
package native_;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
    static {
        // Referencing Native runs its static block, so the library is ready before __NewEngine or
        // any native method below is called.
        Native.touch();
    }

    /**
     * Names the native-side object; set once at construction and never changed.
     */
    private final int refnum;

    /**
     * Raises the native reference count before handing the number out, so the receiver holds its
     * own reference.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Engine(String dataDir) {
        this.refnum = __NewEngine(dataDir);
        Seq.trackGoRef(refnum, this);
    }

    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing an empty array always yields 1, so every Engine shares one hash code, matching
        // equals accepting any Engine.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        b.append("}");
        return b.toString();
    }

    /**
     * Creates the native object for dataDir and returns its reference number.
     */
    private static native int __NewEngine(String dataDir);
    public native void ackStop(String chatJID) throws Exception;
    public native String checkContact120(String account, String phone) throws Exception;
    public native void clearStop(String chatJID) throws Exception;
    public native String draftVersion();
    public native String drainReplies(String chatJID) throws Exception;
    public native String listChatContacts(String account) throws Exception;
    public native String listGroupMembers(String account, String groupJID) throws Exception;
    public native String listJoinedGroups(String account) throws Exception;
    public native void logout(String account) throws Exception;
    public native String pair(String account, String phone) throws Exception;
    public native String pendingStops() throws Exception;
    public native String phone(String account);
    public native String qr(String account);
    public native String receiptStatus(String recipient, String clientMessageID);
    public native String receiptStatusPersisted(String recipient, String clientMessageID);
    public native boolean restore(String account) throws Exception;
    public native String sendDraft(String account, String chatJID, String text) throws Exception;
    public native String sendGroupDraft(String account, String groupJID, String text) throws Exception;
    public native String sendStatusDraft(String account, String text) throws Exception;
    public native String sendText(String account, String to, String text) throws Exception;
    public native void setReplyEnabled(String chatJID, boolean enabled) throws Exception;
    public native void setStopKeywords(String joined) throws Exception;
    public native void start(String account) throws Exception;
    public native String status(String account);
    public native void stop(String account) throws Exception;
    public native void validateDraft(String text) throws Exception;
}
