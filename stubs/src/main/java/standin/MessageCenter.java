/* Stand-in for the host platform's message centre: keeps each sent message in memory (for the run to see)
 * and writes one log line per message with its content; answers a new message id.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class MessageCenter implements IMessageCenterService {

    private static final Log log = LogFactory.getLog(MessageCenter.class);
    private static final Map<Long, MessageInfo> MESSAGES = new ConcurrentHashMap<>();

    @Override
    public Long sendMessage(MessageInfo message) {
        long id = Store.newId();
        MESSAGES.put(id, message);
        log.info("消息中心收到消息 id={}, type={}, entity={}, sender={}, receivers={}, title={}, content={}, tag={}",
                id, message.getType(), message.getEntityNumber(), message.getSenderId(), message.getUserIds(),
                message.getMessageTitle(), message.getMessageContent(), message.getMessageTag());
        return id;
    }

    /** 按ID取已发送的消息 */
    public static MessageInfo get(Long id) {
        return MESSAGES.get(id);
    }
}
