/*
 * Holds localized prompt texts for configuration item operations. Each constant wraps a supplier
 * that loads its string from the hdtc-hrcc-common bundle by key only when get is called, so the
 * text follows the language of the current request rather than the language in force when the
 * class was loaded.
 */
package kd.hdtc.hrcc.common;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 提示信息枚举
 */
public class MsgEnum {

    /**
     * 配置项业务提示
     */
    public enum BizModeMsgEnum {

        DEL_CONFIG_ITEM_FAIL_TIP(() -> ResManager.loadKDString("删除配置项失败。", "BizModeMsgEnum_0", "hdtc-hrcc-common")),
        DEL_RICC_CONFIG_ITEM_FAIL_TIP(() -> ResManager.loadKDString("删除基础配置项目失败。", "BizModeMsgEnum_1", "hdtc-hrcc-common")),
        UNKNOWN_ERROR(() -> ResManager.loadKDString("未知错误。", "BizModeMsgEnum_2", "hdtc-hrcc-common")),
        ENTITY_NAME_TIP(() -> ResManager.loadKDString("实体名称", "BizModeMsgEnum_3", "hdtc-hrcc-common")),
        CORRESPOND_TIP(() -> ResManager.loadKDString("对应的", "BizModeMsgEnum_4", "hdtc-hrcc-common")),
        ENTITY_FIELD_TIP(() -> ResManager.loadKDString("实体字段", "BizModeMsgEnum_5", "hdtc-hrcc-common")),
        REL_ENTITY_NAME_TIP(() -> ResManager.loadKDString("关联实体名称", "BizModeMsgEnum_6", "hdtc-hrcc-common")),
        REL_ENTITY_FIELD_TIP(() -> ResManager.loadKDString("关联实体字段", "BizModeMsgEnum_7", "hdtc-hrcc-common")),
        IS_EMPTY_TIP(() -> ResManager.loadKDString("为空；", "BizModeMsgEnum_8", "hdtc-hrcc-common"));

        /**
         * Kept as a supplier rather than a string, so every get call runs a fresh lookup.
         */
        private final Supplier<String> msg;

        BizModeMsgEnum(Supplier<String> msg) {
            this.msg = msg;
        }

        /**
         * Returns the translated text for the caller's current language on each call.
         */
        public String get() {
            return msg.get();
        }
    }
}
