/*
 * Classifies transferred config-item data as entity data, history-model related data or related
 * sub-entity data. Each constant pairs a stable string code from getType with a localized display
 * name from getTypeName.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 配置项转储数据的分类：实体数据、历史模型关联数据、关联子实体数据
 */
public enum TransferDataTypeEnum {

    DATA("data", () -> ResManager.loadKDString("实体数据", "TransferDataTypeEnum_0", "hdtc-hrcc-business")),
    HIS_MOD_REL_DATA("hisModRelData", () -> ResManager.loadKDString("历史模型关联数据", "TransferDataTypeEnum_1", "hdtc-hrcc-business")),
    REL_SUB_DATA("relSubData", () -> ResManager.loadKDString("关联子实体数据", "TransferDataTypeEnum_2", "hdtc-hrcc-business"));

    private final String type;

    /**
     * Held as a Supplier so ResManager.loadKDString runs on every getTypeName call instead of once
     * when the enum is initialized.
     */
    private final Supplier<String> typeName;

    TransferDataTypeEnum(String type, Supplier<String> typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName.get();
    }
}
