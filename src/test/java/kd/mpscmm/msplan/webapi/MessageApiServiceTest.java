/*
 * Tests the message web API end to end. A setup step saves two users through saveBill. Each test
 * then posts JSON to a send endpoint and checks either the MessageInfo that MessageCenter holds
 * under the returned id, or the error fields of the reply. The email tests read the mail file
 * whose path ends the reply text. To force a write failure they point the host.mail.outbox system
 * property at a plain file, then restore the property afterwards. The receiver checks depend on
 * the two user ids kept in static fields by the setup.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Api;
import standin.MessageCenter;

class MessageApiServiceTest {

    /**
     * Ids of the two users saved once before all tests; receiver-list assertions compare against
     * them in this order.
     */
    private static long u1;
    private static long u2;

    @BeforeAll
    static void users() {
        // Only the first user gets an email address, and the no-address email test depends on the
        // second user having none.
        u1 = save("{\"number\":\"MS-U001\",\"name\":\"消息张三\",\"email\":\"ms-a@example.com\"}");
        u2 = save("{\"number\":\"MS-U002\",\"name\":\"消息李四\"}");
    }

    private static long save(String data) {
        // saveBill wraps the record with its entity number, and the new id is read from data.id of
        // the reply.
        return Api.post("/msplan/saveBill", "{\"entityNumber\":\"bos_user\",\"data\":" + data + "}").getJSONObject("data").getLongValue("id");
    }

    /** 发送消息并取消息中心收到的消息 */
    private static MessageInfo send(String path, String extra) {
        // Receivers are named by number for the first user and by name for the second, so one
        // successful send shows both lookups resolve; extra must begin with a comma because it is
        // spliced in before the closing brace.
        JSONObject r = Api.post(path, "{\"title\":\"T\",\"content\":\"C\",\"userNumbers\":\"MS-U001\",\"userNames\":\"消息李四\"" + extra + "}");
        assertTrue(r.getBoolean("status"), r.getString("message"));
        // Asserting status first makes a refused send fail here with the server's message instead
        // of at the MessageCenter lookup.
        return MessageCenter.get(r.getLong("data"));
    }

    @Test
    void sendMessageReachesTheCentreWithReceiversAndSender() {
        RequestContext context = RequestContext.get();
        long before = context.getCurrUserId();
        // The sender is expected to be the request context's current user, so a known id is set
        // and the previous one is put back in finally to keep other tests unaffected.
        context.setCurrUserId(4242L);
        try {
            MessageInfo msg = send("/msplan/sendMessage", ",\"tag\":\"G\"");
            // The number-matched user comes before the name-matched one, following the order of
            // the request fields.
            assertEquals(Arrays.asList(u1, u2), msg.getUserIds());
            assertEquals(4242L, msg.getSenderId());
            assertEquals("message", msg.getType());
            assertEquals("msplan_resourcecheck", msg.getEntityNumber());
            assertEquals("T", msg.getMessageTitle().getLocaleValue());
            assertEquals("C", msg.getMessageContent().getLocaleValue());
            assertEquals("G", msg.getMessageTag().getLocaleValue());
        } finally {
            context.setCurrUserId(before);
        }
    }

    @Test
    void eachShortcutAndMessageTypeGivesItsType() {
        assertEquals("task", send("/msplan/sendTaskMessage", "").getType());
        assertEquals("alarm", send("/msplan/sendAlarmMessage", "").getType());
        assertEquals("warning", send("/msplan/sendWarningMessage", "").getType());
        // Upper-case NOTICE still yields notice, and an unrecognised messageType falls back to
        // message.
        assertEquals("notice", send("/msplan/sendMessage", ",\"messageType\":\"NOTICE\"").getType());
        assertEquals("message", send("/msplan/sendMessage", ",\"messageType\":\"other\"").getType());
    }

    @Test
    void sendMessageRefusesMissingInputAndUnknownUsers() {
        // A title made only of spaces counts as missing.
        assertEquals("消息标题不能为空", Api.post("/msplan/sendMessage", "{\"title\":\" \",\"content\":\"C\",\"userNumbers\":\"MS-U001\"}").getString("message"));
        assertEquals("消息内容不能为空", Api.post("/msplan/sendMessage", "{\"title\":\"T\",\"userNumbers\":\"MS-U001\"}").getString("message"));
        // A request with no receivers at all is refused with errorCode 400.
        assertEquals("400", Api.post("/msplan/sendMessage", "{\"title\":\"T\",\"content\":\"C\"}").getString("errorCode"));
        JSONObject unknown = Api.post("/msplan/sendMessage", "{\"title\":\"T\",\"content\":\"C\",\"userNumbers\":\"MS-NONE\",\"userNames\":\"无此人\"}");
        assertEquals("400", unknown.getString("errorCode"));
        assertTrue(unknown.getString("message").startsWith("未找到对应的用户"));
    }

    @Test
    void sendEmailWritesOneMailToUserAndGivenAddresses() throws Exception {
        // The emails list has a space after its comma and repeats the first user's own address;
        // the reply must show the merged set without the duplicate, sorted and joined by
        // semicolons.
        JSONObject r = Api.post("/msplan/sendEmail", "{\"title\":\"T\",\"content\":\"C\",\"userNumbers\":\"MS-U001,MS-U002\",\"emails\":\"ms-b@example.com, ms-a@example.com\"}");
        assertTrue(r.getBoolean("status"), r.getString("message"));
        String data = r.getString("data");
        assertTrue(data.contains("ms-a@example.com;ms-b@example.com，"), data);
        // The mail file path is taken as the text after the last full-width colon in the reply
        // data.
        String mail = new String(Files.readAllBytes(Paths.get(data.substring(data.lastIndexOf('：') + 1))), StandardCharsets.UTF_8);
        assertTrue(mail.startsWith("To: ms-a@example.com, ms-b@example.com\r\nSubject: T\r\n"), mail);
    }

    @Test
    void sendEmailFailsWithoutAddressOrWhenTheMailCannotBeWritten() throws Exception {
        JSONObject none = Api.post("/msplan/sendEmail", "{\"title\":\"T\",\"content\":\"C\",\"userNumbers\":\"MS-U002\"}");
        assertEquals("400", none.getString("errorCode"));
        assertTrue(none.getString("message").startsWith("未找到有效的邮箱地址"));
        // Pointing host.mail.outbox at an existing regular file makes writing the mail fail, which
        // must surface as status false with errorCode 500.
        File blocked = File.createTempFile("ms-outbox", ".txt");
        String before = System.getProperty("host.mail.outbox");
        System.setProperty("host.mail.outbox", blocked.getPath());
        try {
            JSONObject r = Api.post("/msplan/sendEmail", "{\"title\":\"T\",\"content\":\"C\",\"emails\":\"ms-b@example.com\"}");
            assertFalse(r.getBoolean("status"));
            assertEquals("500", r.getString("errorCode"));
            assertTrue(r.getString("message").startsWith("邮件发送失败"), r.getString("message"));
        } finally {
            // The property is cleared when it was unset before, so later tests see exactly the
            // original state.
            if (before == null) {
                System.clearProperty("host.mail.outbox");
            } else {
                System.setProperty("host.mail.outbox", before);
            }
            blocked.delete();
        }
    }
}
