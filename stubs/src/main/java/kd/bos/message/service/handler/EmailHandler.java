/* Stand-in for the host platform's email channel: no mail server here, so each mail is written as a file into
 * an outbox folder (setting host.mail.outbox, default target/mail-outbox). Answers result/code/description.
 */
package kd.bos.message.service.handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import standin.Store;

public class EmailHandler {

    private static final Log log = LogFactory.getLog(EmailHandler.class);

    /** 发送邮件：写入发件箱文件，返回 result、code、description */
    public static Map<String, Object> sendEmail(EmailInfo email) {
        Map<String, Object> answer = new HashMap<>();
        Path outbox = Paths.get(System.getProperty("host.mail.outbox", "target/mail-outbox")).toAbsolutePath();
        Path file = outbox.resolve("mail-" + Store.newId() + ".eml");
        String mimeType = "HTML".equalsIgnoreCase(email.getContentMimeType()) ? "text/html" : "text/plain";
        String text = "To: " + String.join(", ", email.getReceiver()) + "\r\n"
                + "Subject: " + email.getTitle() + "\r\n"
                + "Content-Type: " + mimeType + "; charset=UTF-8\r\n"
                + "\r\n"
                + email.getContent() + "\r\n";
        try {
            Files.createDirectories(outbox);
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            log.warn("邮件无法写入发件箱 {}: {}", outbox, e.toString());
            answer.put("result", false);
            answer.put("code", "500");
            answer.put("description", "邮件无法写入发件箱：" + e);
            return answer;
        }
        log.info("邮件已写入发件箱 {}, 收件人: {}", file, email.getReceiver());
        answer.put("result", true);
        answer.put("code", "0");
        answer.put("description", "邮件已写入发件箱：" + file);
        return answer;
    }
}
