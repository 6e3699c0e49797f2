package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 资源检查工具类
 */
public class ResourceCheckUtils {

    private ResourceCheckUtils() {
    }

    /**
     * 操作结果中的详细错误信息，多条以分号连接；没有时为空串
     */
    public static String getErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (StringUtils.isNotBlank(info.getMessage())) {
                messages.add(info.getMessage());
            }
        }
        return String.join("; ", messages);
    }

    /**
     * 清理错误信息，去掉Java异常堆栈、上下文信息、参数信息等，只保留用户可读的消息
     */
    public static String cleanErrorMessage(String rawMsg) {
        if (StringUtils.isBlank(rawMsg)) {
            return rawMsg;
        }
        String result = rawMsg;

        // 1. 截取堆栈之前的消息
        //    堆栈特征: \r\n\tat 或 \n\tat
        int idx = result.indexOf("\r\n\tat ");
        if (idx == -1) {
            idx = result.indexOf("\n\tat ");
        }
        if (idx != -1) {
            result = result.substring(0, idx);
        }

        // 2. 正则移除 RequestContext: ... 、TX: ... 等上下文和事务信息
        result = result.replaceAll("RequestContext:[^\\n]*\\n?", "");
        result = result.replaceAll("TX:[^\\n]*\\n?", "");

        // 3. 正则移除 Parameters: [...] 参数信息
        result = result.replaceAll("Parameters:\\s*\\[[^]]*]\\r?\\n?", "");

        // 4. 正则移除 xxxException:  前缀
        result = result.replaceAll("\\w+(?:\\.\\w+)*Exception:\\s*", "");

        // 5. 合并连续空白字符
        result = result.replaceAll("\\s+", " ").trim();

        return StringUtils.isBlank(result) ? rawMsg : result;
    }
}
