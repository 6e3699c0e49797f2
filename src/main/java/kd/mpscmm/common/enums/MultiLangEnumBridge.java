/*
 * Holds a default text together with its resource ID and system name, and resolves it for the
 * current language through ResManager each time loadKDString is called.
 */
package kd.mpscmm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本桥：保存中文文本及其资源标识，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String system;

    public MultiLangEnumBridge(String text, String resourceId, String system) {
        this.text = text;
        this.resourceId = resourceId;
        this.system = system;
    }

    /**
     * 按资源标识加载当前语言的文本
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, system);
    }
}
