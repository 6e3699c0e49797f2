/* Stand-in for the host platform: the message centre's service; the stand-in centre is standin.MessageCenter. */
package kd.bos.workflow.message.api;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {

    /** 发送消息，返回新消息的ID */
    Long sendMessage(MessageInfo message);
}
