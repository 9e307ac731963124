/*
 * Holds the localized validation messages raised while migrating config-item data. Each message
 * text has numbered placeholders, and the caller must fill them in the order given in each
 * constant's comment.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 配置项数据迁移校验提示
 */
public enum TransferValidCueEnum {

    /**
     * {0} 配置项编码，{1} 递归上限，{2} 当前深度
     */
    RECURSION_DEPTH_EXCEEDED_LIMIT(() -> ResManager.loadKDString("配置项{0}的关联配置项递归层数超过上限{1}，当前层数：{2}。", "TransferValidCueEnum_0", "hdtc-hrcc-business")),
    /**
     * {0} 实体编码，{1} 数据主键，{2} 数据标识，{3} 异常信息
     */
    POST_MICROSERVICE(() -> ResManager.loadKDString("实体{0}的数据（id：{1}，{2}）后置服务处理失败：{3}", "TransferValidCueEnum_1", "hdtc-hrcc-business"));

    /**
     * A Supplier, so the resource lookup runs on each getValidCue call rather than when the enum
     * is loaded.
     */
    private final Supplier<String> validCue;

    TransferValidCueEnum(Supplier<String> validCue) {
        this.validCue = validCue;
    }

    /**
     * Returns the raw template with its {n} placeholders still present; substitution is left to
     * the caller.
     */
    public String getValidCue() {
        return validCue.get();
    }
}
