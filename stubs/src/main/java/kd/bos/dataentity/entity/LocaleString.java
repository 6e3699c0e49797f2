/* Stand-in for the host platform: a text kept in several languages; the current language is zh_CN. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements ILocaleString {

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        values.put("zh_CN", value);
    }

    public String getLocaleValue() {
        return values.get("zh_CN");
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setLocaleValue_zh_CN(String value) {
        values.put("zh_CN", value);
    }

    public void setLocaleValue_zh_TW(String value) {
        values.put("zh_TW", value);
    }

    public void setLocaleValue_en(String value) {
        values.put("en", value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
