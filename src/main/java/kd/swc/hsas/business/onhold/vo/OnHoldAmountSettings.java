/*
 * Plain holder for how an on-hold amount is shown: the original and calculated amounts with their
 * currency signs, whether a display setting exists, whether to show the currency, and which
 * currency type to show. It has no logic of its own. Every field is read and written only through
 * its getter and setter, and nothing checks showCurrencyType against any range.
 */
package kd.swc.hsas.business.onhold.vo;

/**
 * 停缓发金额显示设置：金额、币别符号及当前用户的工资表显示设置
 */
public class OnHoldAmountSettings {

    /**
     * 是否存在显示设置
     */
    private boolean existSetting;

    /**
     * The amounts are stored as strings that are already formed, not as numbers, so no rounding,
     * parsing or scale handling happens here, and null stays null.
     */
    private String oriAmount;

    private String calAmount;

    private String oriCurrencySign;

    private String calCurrencySign;

    /**
     * 是否显示币别符号
     */
    private boolean showCurrency;

    /**
     * 显示的币别类型
     */
    private int showCurrencyType;

    public boolean isExistSetting() {
        return existSetting;
    }

    public void setExistSetting(boolean existSetting) {
        this.existSetting = existSetting;
    }

    public String getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(String oriAmount) {
        this.oriAmount = oriAmount;
    }

    public String getCalAmount() {
        return calAmount;
    }

    public void setCalAmount(String calAmount) {
        this.calAmount = calAmount;
    }

    public String getOriCurrencySign() {
        return oriCurrencySign;
    }

    public void setOriCurrencySign(String oriCurrencySign) {
        this.oriCurrencySign = oriCurrencySign;
    }

    public String getCalCurrencySign() {
        return calCurrencySign;
    }

    public void setCalCurrencySign(String calCurrencySign) {
        this.calCurrencySign = calCurrencySign;
    }

    public boolean isShowCurrency() {
        return showCurrency;
    }

    public void setShowCurrency(boolean showCurrency) {
        this.showCurrency = showCurrency;
    }

    public int getShowCurrencyType() {
        return showCurrencyType;
    }

    public void setShowCurrencyType(int showCurrencyType) {
        this.showCurrencyType = showCurrencyType;
    }
}
