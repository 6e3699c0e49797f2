/* Stand-in for the host platform: id generation for text keys. */
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {

    public static String genStringId() {
        return Long.toString(Store.newId(), 36).toUpperCase();
    }
}
