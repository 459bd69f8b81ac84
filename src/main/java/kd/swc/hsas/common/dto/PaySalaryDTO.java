/*
 * Immutable row of payout settings for one salary item, set in full by the constructor and read
 * through getters. Most settings come as a triple of a String selector value, a Long id and a
 * String name: the salary item, payout currency, bank-card purpose, account relation and account
 * currency. Pay type and pay scale stand alone. Nothing here checks that a triple is consistent,
 * so each part is returned exactly as the caller passed it, even when the selector's value
 * conflicts with the id and name.
 */
package kd.swc.hsas.common.dto;

import java.math.BigDecimal;

/**
 * 账户使用配置的一行发放设置
 */
public class PaySalaryDTO {

    // 薪酬项目（全部/其余）
    private String salaryItem;

    // 薪酬项目id
    private Long salaryItemId;

    // 薪酬项目名称
    private String salaryName;

    // 支付方式
    private String payType;

    // 支付比例
    private BigDecimal payScale;

    // 发放币别（未指定时的取值）
    private String payCurrency;

    // 发放币别id
    private Long payCurrencyId;

    // 发放币别名称
    private String payCurrencyName;

    // 银行卡用途（不限时的取值）
    private String bankPurpose;

    // 银行卡用途id
    private Long bankPurposeId;

    // 银行卡用途名称
    private String bankPurposeName;

    // 账户关系（不限时的取值）
    private String payrollacRelation;

    // 账户关系id
    private Long payrollacRelationId;

    // 账户关系名称
    private String payrollacRelationName;

    // 账户币别（不限时的取值）
    private String accCurrency;

    // 账户币别id
    private Long accCurrencyId;

    // 账户币别名称
    private String accCurrencyName;

    /**
     * The seventeen arguments are positional in field order, and neighbours often share a type
     * (String, Long, String). Putting an id in a name's slot, or swapping the payout and account
     * currency triples, therefore still compiles, so check the order against the field list when
     * adding a setting.
     */
    public PaySalaryDTO(String salaryItem, Long salaryItemId, String salaryName, String payType, BigDecimal payScale,
        String payCurrency, Long payCurrencyId, String payCurrencyName, String bankPurpose, Long bankPurposeId,
        String bankPurposeName, String payrollacRelation, Long payrollacRelationId, String payrollacRelationName,
        String accCurrency, Long accCurrencyId, String accCurrencyName) {
        this.salaryItem = salaryItem;
        this.salaryItemId = salaryItemId;
        this.salaryName = salaryName;
        this.payType = payType;
        this.payScale = payScale;
        this.payCurrency = payCurrency;
        this.payCurrencyId = payCurrencyId;
        this.payCurrencyName = payCurrencyName;
        this.bankPurpose = bankPurpose;
        this.bankPurposeId = bankPurposeId;
        this.bankPurposeName = bankPurposeName;
        this.payrollacRelation = payrollacRelation;
        this.payrollacRelationId = payrollacRelationId;
        this.payrollacRelationName = payrollacRelationName;
        this.accCurrency = accCurrency;
        this.accCurrencyId = accCurrencyId;
        this.accCurrencyName = accCurrencyName;
    }

    public String getSalaryItem() {
        return salaryItem;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public String getSalaryName() {
        return salaryName;
    }

    public String getPayType() {
        return payType;
    }

    /**
     * Returned as stored: no scale or range is applied, and a null passed to the constructor comes
     * back as null.
     */
    public BigDecimal getPayScale() {
        return payScale;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public String getPayCurrencyName() {
        return payCurrencyName;
    }

    public String getBankPurpose() {
        return bankPurpose;
    }

    public Long getBankPurposeId() {
        return bankPurposeId;
    }

    public String getBankPurposeName() {
        return bankPurposeName;
    }

    public String getPayrollacRelation() {
        return payrollacRelation;
    }

    public Long getPayrollacRelationId() {
        return payrollacRelationId;
    }

    public String getPayrollacRelationName() {
        return payrollacRelationName;
    }

    public String getAccCurrency() {
        return accCurrency;
    }

    public Long getAccCurrencyId() {
        return accCurrencyId;
    }

    public String getAccCurrencyName() {
        return accCurrencyName;
    }
}
