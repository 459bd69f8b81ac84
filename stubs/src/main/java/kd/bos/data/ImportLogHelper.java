// Stand-in for the platform's import log service (kd.bos.data): the log of an import run is kept in the store as a
// "bos_importlog" object under the log id (info = the JSON the import hands over, total, failed).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class ImportLogHelper {

    public static void logAll(Object logId, String info, int total, int failed) {
        DynamicObject log = Store.newObject("bos_importlog");
        log.set("id", logId);
        log.set("info", info);
        log.set("total", total);
        log.set("failed", failed);
        Store.save(log);
    }
}
