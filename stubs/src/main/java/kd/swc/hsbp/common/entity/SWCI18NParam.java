// Working replacement of the salary base module's multi-language text parameter (kd.swc.hsbp.common.entity): a text
// with its resource key and project, loaded when asked.
package kd.swc.hsbp.common.entity;

import kd.bos.dataentity.resource.ResManager;

public class SWCI18NParam {
    private final String text;
    private final String key;
    private final String project;

    public SWCI18NParam(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
