/*
 * Stand-in for the host platform's data manager: gives the database view of an entity built from
 * its metadata, in the stand-in ORM's storage layout. Listed, parents first: the main table (FID),
 * its <table>_L table, its multi-basedata tables and its entry tables (FENTRYID, FID, FSEQ), and
 * below each entry its own _L, multi-basedata and sub-entry (FDETAILID, FENTRYID, FSEQ) tables; each
 * child holds its parent's key in a column named as the parent's primary key.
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
        addTable(database, entityType, null);
        return database;
    }

    /**
     * 加入实体（或分录）的表，其后加入其多语言表、多选基础资料表与分录表
     */
    private DbMetadataTable addTable(DbMetadataDatabase database, EntityType type, DbMetadataTable parent) {
        DbMetadataTable table = new DbMetadataTable(type.getAlias());
        DbMetadataColumn pk = new DbMetadataColumn(type.getPrimaryKey().getAlias(), Types.BIGINT);
        table.addColumn(pk);
        table.setPrimaryKey(pk);
        if (parent != null) {
            table.addColumn(new DbMetadataColumn(parent.getPrimaryKey().getName(), Types.BIGINT));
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
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                addTable(database, (EntityType) ((EntryProp) property).getItemType(), table);
            }
        }
        return table;
    }

    private static DbMetadataTable childTable(String name, DbMetadataTable parent) {
        DbMetadataTable table = new DbMetadataTable(name);
        DbMetadataColumn pk = new DbMetadataColumn("FPKID", Types.BIGINT);
        table.addColumn(pk);
        table.setPrimaryKey(pk);
        table.addColumn(new DbMetadataColumn(parent.getPrimaryKey().getName(), Types.BIGINT));
        table.setParentRelation(new DbMetadataRelation(parent));
        return table;
    }
}
