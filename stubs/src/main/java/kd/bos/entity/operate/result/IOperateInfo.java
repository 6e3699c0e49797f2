/* Stand-in for the host platform: one reason that an operation gives. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
