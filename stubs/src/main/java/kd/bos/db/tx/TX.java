// Stand-in for the platform's transactions (kd.bos.db.tx).
package kd.bos.db.tx;

/**
 * Begins no transaction, unlike the platform.
 */
public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
