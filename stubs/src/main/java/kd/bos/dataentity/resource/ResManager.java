/* Stand-in for the host platform: multilingual texts; the stand-in has only the Chinese text it is given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String system, Object... args) {
        return text;
    }
}
