/*
 * Turns pay state codes into descriptions and caches them in a per-instance map. The boolean
 * constructor can preload all PayStateEnum entries; otherwise entries are filled in lazily on
 * lookup.
 */
package kd.swc.hsas.business.cal.service;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PayStateService {
    private Map<String, String> codeDescMap = new HashMap<String, String>(16);

    public PayStateService() {}

    public PayStateService(boolean isReLoad) {
        if (isReLoad) {
            this.reLoadCodeDesc();
        }
    }

    private void reLoadCodeDesc() {
        synchronized (codeDescMap) {
            for (PayStateEnum payStateEnum : PayStateEnum.values()) {
                codeDescMap.put(payStateEnum.getCode(), payStateEnum.getDesc());
            }
        }
    }

    /**
     * A null or empty code falls back to the default state's code. A missing or empty cached
     * description is fetched from PayStateEnum and stored.
     */
    public String getDescByCode(String code) {
        if (SWCStringUtils.isEmpty(code)) {
            code = PayStateEnum.getDefault().getCode();
        }
        String desc = codeDescMap.get(code);
        if (SWCStringUtils.isEmpty(desc)) {
            desc = PayStateEnum.getDesc(code);
            codeDescMap.put(code, desc);
        }
        return desc;
    }
}
