/*
 * Stand-in for the gomobile runtime (not served by any registry). The real Seq loads the Go library
 * and counts the Java references to Go objects; the stand-in engine (stubs/shadows) keeps its
 * objects on the Java side, so there is no library to load and no Go reference to count.
 */
package go;

public abstract class Seq {
    private Seq() {}

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}

    /** A Java object standing for a Go object, named by its reference number. */
    public interface Proxy {
        int incRefnum();
    }
}
