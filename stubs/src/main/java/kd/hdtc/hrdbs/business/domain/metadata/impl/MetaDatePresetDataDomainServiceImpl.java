/*
 * Working replacement of the base library's preset-data service: INSERT statements (KSQL, as the
 * platform's PreInsDataScriptBuilder writes them) for the rows of an entity that a where on its
 * main table selects, over all the entity's tables in the stand-in storage layout: the main table,
 * its <table>_L and multi-basedata tables, and each entry and sub-entry table with its own _L and
 * multi-basedata tables, every child reached through the column named as its parent's key (FID,
 * FENTRYID). Parents come before children.
 */
package kd.hdtc.hrdbs.business.domain.metadata.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.EntityStore;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hdtc.hrdbs.business.domain.metadata.IMetaDataPresetDataDomainService;

public class MetaDatePresetDataDomainServiceImpl implements IMetaDataPresetDataDomainService {

    private final PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();

    @Override
    public String getPresetDataString(String entityNumber, String mainTableWhere) {
        MainEntityType type = EntityStore.ensureTables(entityNumber);
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        List<String> scripts = new ArrayList<>();
        addTableScripts(route, type, mainTableWhere, scripts);
        return String.join("\r\n", scripts);
    }

    /**
     * 本表的脚本，再按本表选中的行取子表（多语言、多选基础资料、分录）的脚本
     */
    private void addTableScripts(DBRoute route, EntityType type, String where, List<String> scripts) {
        addScript(route, type.getAlias(), where, scripts);
        String childWhere = type.getPrimaryKey().getAlias() + " IN (SELECT " + type.getPrimaryKey().getAlias() + " FROM " + type.getAlias()
                + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where) + ")";
        boolean hasLocale = false;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof MuliLangTextProp) {
                hasLocale = true;
            } else if (property instanceof MulBasedataProp) {
                addScript(route, ((MulBasedataProp) property).getTableName(), childWhere, scripts);
            }
        }
        if (hasLocale) {
            addScript(route, type.getAlias() + "_L", childWhere, scripts);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                addTableScripts(route, (EntityType) ((EntryProp) property).getItemType(), childWhere, scripts);
            }
        }
    }

    private void addScript(DBRoute route, String table, String where, List<String> scripts) {
        String script = (String) builder.genInsertSQLScript(route, table, null, where, null, null).get(PreInsDataScriptBuilder.SQL_KEY);
        if (script != null && !script.isEmpty()) {
            scripts.add(script);
        }
    }
}
