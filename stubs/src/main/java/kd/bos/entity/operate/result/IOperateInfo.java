// Stand-in for the platform's operation message interface (kd.bos.entity.operate.result): a message about one object.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
