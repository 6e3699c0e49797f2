/*
 * Exposes POST endpoints under the "msplan" API controller that send either an in-app message
 * through the platform message center or an email through EmailHandler. sendMessage checks the
 * input and resolves comma-separated job numbers and names to bos_user ids through queryUserIds.
 * It then builds a MessageInfo with zh_CN text, the current user as sender, a type normalised by
 * parseMessageType and a fixed entity number, and returns the new message id. The task, alarm and
 * warning endpoints only call sendMessage with a fixed type. sendEmail resolves job numbers to
 * user email addresses in one batch lookup, merges in manual addresses without duplicates, and
 * maps EmailHandler's result map to success or failure. Problems come back as CustomApiResult
 * failures with code "400", "500" or the email service's own code, instead of as exceptions.
 */
package kd.mpscmm.msplan.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 自定义消息接口
 */
@ApiController(desc = "消息发送接口", value = "msplan")
public class MessageApiService implements Serializable {

    /**
     * Used by every endpoint to warn about recipients that were not found and to log send results
     * and exceptions.
     */
    private final Log log = LogFactory.getLog(MessageApiService.class);

    /**
     * 消息类型常量
     */
    private static final String TYPE_TASK = "task";        // 任务
    private static final String TYPE_ALARM = "alarm";      // 预警
    private static final String TYPE_WARNING = "warning";  // 警告
    /**
     * Also the fallback that parseMessageType returns for blank or unrecognised input.
     */
    private static final String TYPE_MESSAGE = "message";  // 消息(默认)
    /**
     * Notice and activity types can be reached only through sendMessage's messageType argument,
     * because no shortcut endpoint passes them.
     */
    private static final String TYPE_NOTICE = "notice";    // 提醒
    private static final String TYPE_ACTIVITY = "activity"; // 活动

    /**
     * 发送消息
     * @param title 消息标题
     * @param content 消息内容
     * @param userNumbers 接收人工号集合(可选，多个用逗号分隔)
     * @param userNames 接收人姓名集合(可选，多个用逗号分隔)
     * @param messageType 消息类型(可选,默认为message)
     * @param tag 消息标签(可选)
     * @return Result
     */
    @ApiPostMapping("sendMessage")
    public CustomApiResult<Long> sendMessage(
            @ApiParam("title") String title,
            @ApiParam("content") String content,
            @ApiParam("userNumbers") String userNumbers,
            @ApiParam("userNames") String userNames,
            @ApiParam("messageType") String messageType,
            @ApiParam("tag") String tag) {
        // Any runtime failure below, including user lookups and the message center call, is caught
        // and turned into a "500" result that carries the exception message.
        try {
            // 1. 参数校验
            // 1.1 标题不能为空
            if (StringUtils.isBlank(title)) {
                // The checks run in the order title, content, recipients, so a request missing
                // several fields reports only the first one, each with a localised text looked up
                // by resource key.
                return CustomApiResult.fail("400", ResManager.loadKDString("消息标题不能为空", "MessageApiService_0", "mpscmm-msplan-webapi"));
            }
            // 1.2 内容不能为空
            if (StringUtils.isBlank(content)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("消息内容不能为空", "MessageApiService_1", "mpscmm-msplan-webapi"));
            }
            // 1.3 接收人不能为空
            if (StringUtils.isBlank(userNumbers) && StringUtils.isBlank(userNames)) {
                // Either list alone is enough; when both are given, the users they resolve to are
                // combined.
                return CustomApiResult.fail("400", ResManager.loadKDString("接收人工号或姓名至少提供一个", "MessageApiService_2", "mpscmm-msplan-webapi"));
            }
            // 2. 根据工号和姓名查询接收人ID集合
            List<Long> receiverList = queryUserIds(userNumbers, userNames);
            // Empty here means no supplied number or name matched a user, because queryUserIds
            // logs each miss and moves on instead of failing.
            if (receiverList.isEmpty()) {
                return CustomApiResult.fail("400", ResManager.loadKDString("未找到对应的用户，请检查工号或姓名是否正确", "MessageApiService_3", "mpscmm-msplan-webapi"));
            }
            // 3. 构建消息对象
            MessageInfo message = new MessageInfo();
            // 3.1 设置标题
            ILocaleString titleLocale = new LocaleString();
            // Only the zh_CN value carries the text; the traditional Chinese and English values
            // are set to empty strings explicitly.
            titleLocale.setLocaleValue_zh_CN(title);
            titleLocale.setLocaleValue_zh_TW("");
            titleLocale.setLocaleValue_en("");
            message.setMessageTitle(titleLocale);
            // 3.2 设置内容
            ILocaleString contentLocale = new LocaleString();
            contentLocale.setLocaleValue_zh_CN(content);
            contentLocale.setLocaleValue_zh_TW("");
            contentLocale.setLocaleValue_en("");
            message.setMessageContent(contentLocale);
            // 3.3 设置标签(可选)
            if (StringUtils.isNotBlank(tag)) {
                ILocaleString tagLocale = new LocaleString();
                // Unlike title and content, the tag sets only zh_CN and leaves the other locales
                // untouched.
                tagLocale.setLocaleValue_zh_CN(tag);
                message.setMessageTag(tagLocale);
            }
            // 3.4 设置接收人
            message.setUserIds(receiverList);
            // 3.5 设置发送人(当前用户)
            message.setSenderId(RequestContext.get().getCurrUserId());
            // 3.6 设置消息类型
            message.setType(parseMessageType(messageType));
            // 3.7 设置业务实体编码
            message.setEntityNumber("msplan_resourcecheck");
            // 4. 调用消息中心发送消息
            IMessageCenterService messageCenterService = ServiceFactory.getService(IMessageCenterService.class);
            // The id the message center returns becomes the payload of the success result.
            Long messageId = messageCenterService.sendMessage(message);
            // Only the raw userNumbers string is logged, so a request addressed by names alone
            // logs a null or blank receiver.
            log.info("消息发送成功, 接收人: {}, messageId: {}", userNumbers, messageId);
            return CustomApiResult.success(messageId);
        } catch (Exception e) {
            log.error("sendMessage 发送消息异常", e);
            // If the exception has no message, String.format writes the text "null" into the
            // reply.
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("发送消息失败：%s", "MessageApiService_4", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 发送任务消息(快捷方法)
     * @param title 消息标题
     * @param content 消息内容
     * @param userNumbers 接收人工号集合(可选，多个用逗号分隔)
     * @param userNames 接收人姓名集合(可选，多个用逗号分隔)
     * @param tag 消息标签(可选)
     * @return Result
     */
    @ApiPostMapping("sendTaskMessage")
    public CustomApiResult<Long> sendTaskMessage(
            @ApiParam("title") String title,
            @ApiParam("content") String content,
            @ApiParam("userNumbers") String userNumbers,
            @ApiParam("userNames") String userNames,
            @ApiParam("tag") String tag) {
        // Same validation and results as sendMessage, with the type fixed to "task".
        return sendMessage(title, content, userNumbers, userNames, TYPE_TASK, tag);
    }

    /**
     * 发送预警消息(快捷方法)
     * @param title 消息标题
     * @param content 消息内容
     * @param userNumbers 接收人工号集合(可选，多个用逗号分隔)
     * @param userNames 接收人姓名集合(可选，多个用逗号分隔)
     * @param tag 消息标签(可选)
     * @return Result
     */
    @ApiPostMapping("sendAlarmMessage")
    public CustomApiResult<Long> sendAlarmMessage(
            @ApiParam("title") String title,
            @ApiParam("content") String content,
            @ApiParam("userNumbers") String userNumbers,
            @ApiParam("userNames") String userNames,
            @ApiParam("tag") String tag) {
        // Same as sendMessage with the type fixed to "alarm".
        return sendMessage(title, content, userNumbers, userNames, TYPE_ALARM, tag);
    }

    /**
     * 发送警告消息(快捷方法)
     * @param title 消息标题
     * @param content 消息内容
     * @param userNumbers 接收人工号集合(可选，多个用逗号分隔)
     * @param userNames 接收人姓名集合(可选，多个用逗号分隔)
     * @param tag 消息标签(可选)
     * @return Result
     */
    @ApiPostMapping("sendWarningMessage")
    public CustomApiResult<Long> sendWarningMessage(
            @ApiParam("title") String title,
            @ApiParam("content") String content,
            @ApiParam("userNumbers") String userNumbers,
            @ApiParam("userNames") String userNames,
            @ApiParam("tag") String tag) {
        // Same as sendMessage with the type fixed to "warning".
        return sendMessage(title, content, userNumbers, userNames, TYPE_WARNING, tag);
    }

    /**
     * 根据接收人工号/姓名查询对应的用户ID
     * @param userNumbers 接收人工号集合
     * @param userNames 接收人姓名集合
     * @return 用户ID集合
     */
    private List<Long> queryUserIds(String userNumbers, String userNames) {
        // Ids are added numbers first, then names, with no de-duplication, so a user matched by
        // both a number and a name, or listed twice, appears twice.
        List<Long> userIds = new ArrayList<>();
        // 1. 查询接收人工号
        if (StringUtils.isNotBlank(userNumbers)) {
            // For example, "A01, ,A02" splits into three parts; the middle one is blank after
            // trimming and is skipped.
            String[] numbers = userNumbers.split(",");
            for (String number : numbers) {
                String trimNumber = number.trim();
                if (StringUtils.isBlank(trimNumber)) {
                    continue;
                }
                // Each entry costs one bos_user query on the exact trimmed number; the null branch
                // covers numbers with no matching user.
                DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
                        new QFilter[]{new QFilter("number", "=", trimNumber)});
                if (user != null) {
                    userIds.add(user.getLong("id"));
                } else {
                    log.warn("根据工号[{}]未找到用户", trimNumber);
                }
            }
        }
        // 2. 查询接收人姓名
        if (StringUtils.isNotBlank(userNames)) {
            String[] names = userNames.split(",");
            for (String name : names) {
                String trimName = name.trim();
                if (StringUtils.isBlank(trimName)) {
                    continue;
                }
                // Names are compared with exact equality after trimming, so spacing inside a name
                // must match the stored value.
                DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
                        new QFilter[]{new QFilter("name", "=", trimName)});
                if (user != null) {
                    userIds.add(user.getLong("id"));
                } else {
                    log.warn("根据姓名[{}]未找到用户", trimName);
                }
            }
        }
        // May be empty but is never null, which the caller's isEmpty check relies on.
        return userIds;
    }


    /**
     * Sends a plain-text email to the addresses stored on the users with the given job numbers,
     * plus any addresses listed in emails, and on success returns a readable summary string rather
     * than an id.
     */
    @ApiPostMapping("sendEmail")
    public CustomApiResult<String> sendEmail(
            @ApiParam("title") String title,
            @ApiParam("content") String content,
            @ApiParam("userNumbers") String userNumbers,
            @ApiParam("emails") String emails) {
        // As in sendMessage, any exception becomes a "500" result that carries the exception
        // message.
        try {
            // 1. 参数校验
            if (StringUtils.isBlank(title)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("邮件标题不能为空", "MessageApiService_5", "mpscmm-msplan-webapi"));
            }
            if (StringUtils.isBlank(content)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("邮件内容不能为空", "MessageApiService_6", "mpscmm-msplan-webapi"));
            }
            // Unlike sendMessage, user names are not accepted here; only job numbers or raw
            // addresses.
            if (StringUtils.isBlank(userNumbers) && StringUtils.isBlank(emails)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("接收人工号或邮箱至少提供一个", "MessageApiService_7", "mpscmm-msplan-webapi"));
            }

            // 2. 构建收件人邮箱列表（支持工号自动解析 + 手动邮箱，去重）
            List<String> receivers = new ArrayList<>();
            // 2.1 用户工号 -> 查 bos_user 取邮箱（批量查询，避免 N+1）
            if (StringUtils.isNotBlank(userNumbers)) {
                // Trimmed, non-blank numbers are gathered first so that a single "in" query covers
                // all of them.
                String[] numbers = userNumbers.split(",");
                List<String> numberList = new ArrayList<>();
                for (String number : numbers) {
                    String trimNumber = number.trim();
                    if (StringUtils.isNotBlank(trimNumber)) {
                        numberList.add(trimNumber);
                    }
                }
                // If every number was blank, the query is skipped and only the manual addresses
                // can fill the receivers.
                if (!numberList.isEmpty()) {
                    // 用 BusinessDataServiceHelper.loadFromCache 批量查用户的 email
                    Map<Object, DynamicObject> dyUsers = BusinessDataServiceHelper.loadFromCache(
                            "bos_user", "email",
                            new QFilter[]{new QFilter("number", "in", numberList.toArray())}
                    );

                    // 遍历用户，取邮箱
                    for (Map.Entry<Object, DynamicObject> entry : dyUsers.entrySet()) {
                        DynamicObject user = entry.getValue();
                        String email = user.getString("email");
                        // Addresses from user records are not trimmed, and de-duplication is an
                        // exact, case-sensitive string match done by a linear contains check.
                        if (StringUtils.isNotBlank(email) && !receivers.contains(email)) {
                            receivers.add(email);
                        }
                    }
                }
            }
            // 2.2 手动邮箱
            if (StringUtils.isNotBlank(emails)) {
                String[] emailArr = emails.split(",");
                for (String email : emailArr) {
                    String trimEmail = email.trim();
                    if (StringUtils.isNotBlank(trimEmail) && !receivers.contains(trimEmail)) {
                        receivers.add(trimEmail);
                    }
                }
            }
            // Reached only when no matched user had an email and no manual address survived
            // trimming.
            if (receivers.isEmpty()) {
                return CustomApiResult.fail("400", ResManager.loadKDString("未找到有效的邮箱地址，请检查工号对应用户是否配置了邮箱", "MessageApiService_8", "mpscmm-msplan-webapi"));
            }
            // 3. 构建邮件对象
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setTitle(title);
            emailInfo.setContent(content);
            // Sets the mail body to plain text, so any markup in content is not rendered as HTML.
            emailInfo.setContentMimeType("TEXT"); // 邮件内容格式
            emailInfo.setReceiver(receivers);

            // 4. 调用 EmailHandler 发送邮件
            Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
            String receiverStr = String.join(";", receivers);
            // 5. 解析发送结果
            if (result == null) {
                log.warn("EmailHandler.sendEmail 返回 null, 收件人: {}", receiverStr);
                return CustomApiResult.fail("500", ResManager.loadKDString("邮件发送返回为空，请检查苍穹“电子邮件”消息渠道是否配置并启用", "MessageApiService_11", "mpscmm-msplan-webapi"));
            }
            Object resultObj = result.get("result");
            Object descObj = result.get("description");
            Object codeObj = result.get("code");
            // Success only when "result" is a Boolean true; a missing key or a string value such
            // as "true" counts as failure.
            boolean ok = (resultObj instanceof Boolean) ? (Boolean) resultObj : false;
            // Missing description and code values fall back to empty strings, so the formatted
            // messages never show "null" for them.
            String detail = (descObj == null) ? "" : String.valueOf(descObj);
            String code = (codeObj == null) ? "" : String.valueOf(codeObj);
            log.info("EmailHandler.sendEmail 结果: result={}, code={}, description={}, 收件人: {}, 原始Map: {}", ok, code, detail, receiverStr, result);
            if (ok) {
                return CustomApiResult.success(String.format(ResManager.loadKDString("邮件发送成功，收件人：%1$s，服务返回：%2$s", "MessageApiService_13", "mpscmm-msplan-webapi"), receiverStr, detail));
            } else {
                // The service's own code is passed through when it is not blank; otherwise the
                // failure uses "500".
                return CustomApiResult.fail(StringUtils.isBlank(code) ? "500" : code, String.format(ResManager.loadKDString("邮件发送失败：%1$s，收件人：%2$s", "MessageApiService_12", "mpscmm-msplan-webapi"), detail, receiverStr));
            }
        } catch (Exception e) {
            log.error("sendEmail 发送邮件异常", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("发送邮件失败：%s", "MessageApiService_10", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 解析消息类型代码
     */
    private String parseMessageType(String messageType) {
        // Matching is case-insensitive, so "ALARM" maps to "alarm", while blank input or an
        // unknown value such as "sms" falls back to "message".
        if (StringUtils.isBlank(messageType)) {
            return TYPE_MESSAGE; // 默认消息类型
        }
        switch (messageType.toLowerCase()) {
            case "task":
                return TYPE_TASK;
            case "alarm":
                return TYPE_ALARM;
            case "warning":
                return TYPE_WARNING;
            case "message":
                return TYPE_MESSAGE;
            case "notice":
                return TYPE_NOTICE;
            case "activity":
                return TYPE_ACTIVITY;
            default:
                return TYPE_MESSAGE;
        }
    }

}
