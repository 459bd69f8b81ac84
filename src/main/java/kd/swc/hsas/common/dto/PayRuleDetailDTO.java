/*
 * Person-scope value that fastjson builds through the annotated constructor from the JSON keys all
 * and ruleContent; getAll is read as property all, so serializing gives the same key back.
 */
package kd.swc.hsas.common.dto;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * 账户使用配置的人员范围：是否全部人员，及指定人员的过滤条件（FilterCondition 的 JSON）
 */
public class PayRuleDetailDTO {

    private Boolean isAll;

    private String ruleContent;

    @JSONCreator
    public PayRuleDetailDTO(@JSONField(name = "all") Boolean isAll, @JSONField(name = "ruleContent") String ruleContent) {
        this.isAll = isAll;
        this.ruleContent = ruleContent;
    }

    public Boolean getAll() {
        return isAll;
    }

    public String getRuleContent() {
        return ruleContent;
    }
}
