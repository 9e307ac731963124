/*
 * Stand-in for the host platform's data manager: gives the database view of an entity built from
 * its metadata, in the stand-in ORM's storage layout. Listed, parents first: the main table (FID),
 * its <table>_L table, its multi-basedata tables and its entry tables (FENTRYID, FID, FSEQ), each
 * child holding the parent's key in FID. Tables below an entry (sub-entries, an entry's _L and
 * multi-basedata tables) keep the entry's key in FID too, a column that does not carry the entry
 * key's name FENTRYID, so they have no relation that this view can express and are not listed.
 */
package kd.bos.orm.dataentity;

import java.sql.Types;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.datamanager.IDataManager;

public class DataManagerImplement implements IDataManager {

    private final MainEntityType entityType;

    public DataManagerImplement(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return entityType;
    }

    public DbMetadataDatabase getDatabase() {
        DbMetadataDatabase database = new DbMetadataDatabase();
        DbMetadataTable main = addTable(database, entityType, null);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                addTable(database, (EntityType) ((EntryProp) property).getItemType(), main);
            }
        }
        return database;
    }

    /**
     * 加入实体（或分录）的表；主实体还加入其多语言表与多选基础资料表
     */
    private DbMetadataTable addTable(DbMetadataDatabase database, EntityType type, DbMetadataTable parent) {
        DbMetadataTable table = new DbMetadataTable(type.getAlias());
        DbMetadataColumn pk = new DbMetadataColumn(type.getPrimaryKey().getAlias(), Types.BIGINT);
        table.addColumn(pk);
        table.setPrimaryKey(pk);
        if (parent != null) {
            table.addColumn(new DbMetadataColumn("FID", Types.BIGINT));
            table.addColumn(new DbMetadataColumn("FSEQ", Types.INTEGER));
            table.setParentRelation(new DbMetadataRelation(parent));
        }
        DbMetadataTable localeTable = null;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp || property == type.getPrimaryKey()) {
                continue;
            }
            if (property instanceof MulBasedataProp) {
                continue;
            }
            if (property instanceof MuliLangTextProp) {
                if (localeTable == null) {
                    localeTable = childTable(type.getAlias() + "_L", table);
                    localeTable.addColumn(new DbMetadataColumn("FLOCALEID", Types.VARCHAR));
                }
                localeTable.addColumn(new DbMetadataColumn(property.getAlias(), Types.VARCHAR));
            } else {
                table.addColumn(new DbMetadataColumn(property.getAlias(), ((DynamicProperty) property).getDbType()));
            }
        }
        database.getTables().add(table);
        if (parent == null) {
            if (localeTable != null) {
                database.getTables().add(localeTable);
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof MulBasedataProp) {
                    DbMetadataTable basedataTable = childTable(((MulBasedataProp) property).getTableName(), table);
                    basedataTable.addColumn(new DbMetadataColumn("FBASEDATAID", Types.BIGINT));
                    database.getTables().add(basedataTable);
                }
            }
        }
        return table;
    }

    private static DbMetadataTable childTable(String name, DbMetadataTable parent) {
        DbMetadataTable table = new DbMetadataTable(name);
        DbMetadataColumn pk = new DbMetadataColumn("FPKID", Types.BIGINT);
        table.addColumn(pk);
        table.setPrimaryKey(pk);
        table.addColumn(new DbMetadataColumn("FID", Types.BIGINT));
        table.setParentRelation(new DbMetadataRelation(parent));
        return table;
    }
}
