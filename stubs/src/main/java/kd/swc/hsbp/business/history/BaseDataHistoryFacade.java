// Working replacement of the salary base module's history facade (kd.swc.hsbp.business.history). The versions of an
// entity's records are kept in the store as objects of "<entity>his": a copy of the record's values, its own id (the
// version id, "vid"), "bo" = the record's id, "datastatus" and "islastversion" (true for the confirmed latest
// version of the record only).
package kd.swc.hsbp.business.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataHistoryFacade {
    private final String entityNumber;

    public BaseDataHistoryFacade(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** A new (unsaved) version of the record: its values, a new id, "bo" = the record's id. */
    public DynamicObject copyCurrDyToHisDy(DynamicObject current) {
        DynamicObject his = Store.newObject(entityNumber + "his");
        for (Map.Entry<String, Object> e : Store.copy(current).getValues().entrySet()) {
            his.set(e.getKey(), e.getValue());
        }
        his.set("id", Store.newId());
        his.set("bo", current.getPkValue());
        return his;
    }

    /** Saves the versions as the confirmed latest ones of their records (the operation type is not kept). */
    public List<DynamicObject> batchSaveAndConfirmDataHis(List<DynamicObject> hisDys, String opType) {
        List<DynamicObject> saved = new ArrayList<>(hisDys.size());
        for (DynamicObject his : hisDys) {
            for (DynamicObject older : Store.load(entityNumber + "his", null,
                new QFilter[] {new QFilter("bo", "=", his.get("bo"))}, null, 0)) {
                older.set("islastversion", Boolean.FALSE);
                Store.save(older);
            }
            his.set("datastatus", "1");
            his.set("islastversion", Boolean.TRUE);
            saved.add(Store.save(his));
        }
        return saved;
    }

    /** Audits the records' current data: each gets a new confirmed version, which its "vid" then names. */
    public void batchAuditBoDataHis(List<DynamicObject> boDys) {
        for (DynamicObject bo : boDys) {
            List<DynamicObject> his = new ArrayList<>(1);
            his.add(copyCurrDyToHisDy(bo));
            bo.set("vid", batchSaveAndConfirmDataHis(his, "audit").get(0).getPkValue());
            Store.save(bo);
        }
    }
}
