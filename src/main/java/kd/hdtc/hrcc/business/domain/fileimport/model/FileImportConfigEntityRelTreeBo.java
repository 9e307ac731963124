/*
 * Describes one node in a chain of entity relations for an import configuration. Each node names
 * an entity, a field, a logical relation and a related field, and points to its parent node.
 * buildEntityRelList turns the chain that ends at a given node into a list ordered from the top
 * ancestor down to that node.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * 文件导入配置实体关系树Bo
 *
 */
public class FileImportConfigEntityRelTreeBo implements Serializable {

    private static final long serialVersionUID = 6280982615225727188L;

    private String id;

    private String entityNumber;

    private String fieldNumber;

    private String logicalRel;

    private String relFieldNumber;

    /**
     * 当前字段类型
     */
    private String fieldType;

    /**
     * Link toward the top of the chain. buildEntityRelList follows it until it is null and does
     * not consult isRoot when deciding where to stop.
     */
    private FileImportConfigEntityRelTreeBo parent;

    private boolean isRoot;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getLogicalRel() {
        return logicalRel;
    }

    public void setLogicalRel(String logicalRel) {
        this.logicalRel = logicalRel;
    }

    public String getRelFieldNumber() {
        return relFieldNumber;
    }

    public void setRelFieldNumber(String relFieldNumber) {
        this.relFieldNumber = relFieldNumber;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public FileImportConfigEntityRelTreeBo getParent() {
        return parent;
    }

    public void setParent(FileImportConfigEntityRelTreeBo parent) {
        this.parent = parent;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setRoot(boolean root) {
        this.isRoot = root;
    }

    /**
     * Returns null, not an empty list, for a null node. Otherwise the helper gathers the node
     * first and then each ancestor, and the reverse puts the topmost ancestor first. Example: C,
     * whose parent is B, whose parent is A, collects [C, B, A] and returns [A, B, C]. A node with
     * no parent yields a one-element list.
     */
    public static List<FileImportConfigEntityRelTreeBo> buildEntityRelList(FileImportConfigEntityRelTreeBo bo) {
        if (bo == null) {
            return null;
        }
        List<FileImportConfigEntityRelTreeBo> boList = new ArrayList<>(10);
        buildEntityRelList(boList, bo);
        Collections.reverse(boList);
        return boList;
    }

    /**
     * Recursive, with one stack frame per ancestor, appending in child-to-parent order. Its own
     * null check also makes a null starting node add nothing.
     */
    private static void buildEntityRelList(List<FileImportConfigEntityRelTreeBo> boList, FileImportConfigEntityRelTreeBo bo) {
        if (bo == null) {
            return;
        }
        boList.add(bo);

        FileImportConfigEntityRelTreeBo parent = bo.getParent();
        if (parent != null) {
            buildEntityRelList(boList, parent);
        }
    }
}
