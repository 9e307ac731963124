/*
 * Stand-in for the host platform's main entity type, read from metadata/<entity>.json.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String appId;
    private String dbRouteKey;
    private LocaleString displayName;
    private boolean hisModel;
    private boolean baseDataCtrl;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * 历史模型实体（元数据 "hisModel": true）：数据行带 boid、iscurrentversion，事件数据按事件组保存
     */
    public boolean isHisModel() {
        return hisModel;
    }

    public void setHisModel(boolean hisModel) {
        this.hisModel = hisModel;
    }

    /**
     * 启用基础资料管控策略（元数据 "ctrl": true）：有 <主表>USEREG、<主表>EXC、<主表>_U 管控表
     */
    public boolean isBaseDataCtrl() {
        return baseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        this.baseDataCtrl = baseDataCtrl;
    }

    /**
     * 主实体及所有分录（含子分录），按实体名
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    /**
     * 主实体及所有分录的字段（不含主键与分录属性），按字段名
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entityType : getAllEntities().values()) {
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }

    private static void collectEntities(EntityType entityType, Map<String, EntityType> entities) {
        entities.put(entityType.getName(), entityType);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                collectEntities((EntityType) ((EntryProp) property).getItemType(), entities);
            }
        }
    }
}
