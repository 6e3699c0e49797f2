/* Stand-in for the host platform: a multilingual text field; the stand-in keeps the current language's text. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name, JSONObject spec) {
        super(name, String.class, spec);
    }

    @Override
    public Class<?> getPropertyType() {
        return ILocaleString.class;
    }

    public boolean isGL() {
        return spec.getBooleanValue("gl");
    }
}
