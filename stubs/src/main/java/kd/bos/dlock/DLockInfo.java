// Stand-in for the platform's distributed-lock description (kd.bos.dlock): who holds a key since when.
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {
    private final String key;
    private final String owner;
    private final Date lockTime;

    public DLockInfo(String key, String owner, Date lockTime) {
        this.key = key;
        this.owner = owner;
        this.lockTime = lockTime;
    }

    public String getKey() {
        return key;
    }

    public String getOwner() {
        return owner;
    }

    public Date getLockTime() {
        return lockTime;
    }
}
