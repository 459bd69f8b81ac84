// Stand-in for the platform's form operation (kd.bos.form.operate): the operation a form runs, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private String operateKey;
    private OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
