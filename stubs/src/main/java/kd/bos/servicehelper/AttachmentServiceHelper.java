/*
 * Stand-in for the host platform's attachment helper. Attachment-panel files are bos_attachment
 * rows (fbilltype = form, finterid = record id, fattachmentpanel = panel key, fnumber = uid,
 * ffileid = stored path); removing one deletes its file once no row refers to it. Files bound
 * to an attachment field (on the record's head) are bd_attachment rows referenced by the field's
 * rows.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    public static String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 单据附件面板的附件：name、relativeUrl、uid、size、createdate 等
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panelKey, boolean onlyUploaded) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : load(formId, new Object[]{pkId}, panelKey)) {
            attachments.add(toMap(row));
        }
        return attachments;
    }

    /**
     * 多个单据附件面板的附件，按单据id文本分组
     */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String panelKey, boolean onlyUploaded) {
        Map<String, List<Map<String, Object>>> attachments = new LinkedHashMap<>();
        for (DynamicObject row : load(formId, pkIds, panelKey)) {
            attachments.computeIfAbsent(row.getString("finterid"), key -> new ArrayList<>()).add(toMap(row));
        }
        return attachments;
    }

    /**
     * 把已存入文件服务的文件（url、name、size、uid、description）挂到单据附件面板
     */
    public static void upload(String formId, Object pkId, String panelKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("fbilltype", formId);
            row.set("finterid", String.valueOf(pkId));
            row.set("fattachmentpanel", panelKey);
            row.set("fnumber", attachment.get("uid") == null ? generateUid() : attachment.get("uid"));
            row.set("ffileid", attachment.get("url"));
            row.set("fattachmentname", attachment.get("name"));
            row.set("fattachmentsize", attachment.get("size"));
            row.set("fdescription", attachment.get("description"));
            row.set("fcreatetime", new Date());
            row.set("fcreatemen", RequestContext.get().getCurrUserId());
            rows.add(row);
        }
        EntityStore.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 按 uid 删除单据的附件；不再被引用的文件从文件服务删除
     */
    public static void remove(String formId, Object pkId, Object uid) {
        List<DynamicObject> rows = EntityStore.load(ENTITY, new QFilter[]{new QFilter("fbilltype", "=", formId),
                new QFilter("finterid", "=", String.valueOf(pkId)), new QFilter("fnumber", "=", uid)}, null);
        EntityStore.delete(ENTITY, rows.stream().map(DynamicObject::getPkValue).toArray());
        for (DynamicObject row : rows) {
            if (!checkRefByPath(row.getString("ffileid"))) {
                FileServiceFactory.getAttachmentFileService().delete(row.getString("ffileid"));
            }
        }
    }

    /**
     * 文件路径是否仍被附件引用
     */
    public static boolean checkRefByPath(String path) {
        return !EntityStore.load(ENTITY, new QFilter[]{new QFilter("ffileid", "=", path)}, null).isEmpty();
    }

    public static Map<String, Object> genBindingParam(String entityNumber, String pkId, List<AttDto> attDtoList) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("entityNumber", entityNumber);
        param.put("pkId", pkId);
        param.put("attDtos", attDtoList);
        return param;
    }

    /**
     * 把已存入文件服务的文件挂到单据的附件字段：每个文件一条 bd_attachment，字段加一行引用它
     */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> bindingParam) {
        String entityNumber = (String) bindingParam.get("entityNumber");
        List<DynamicObject> bills = EntityStore.load(entityNumber,
                new QFilter[]{new QFilter("id", "=", Long.valueOf((String) bindingParam.get("pkId")))}, null);
        if (bills.isEmpty()) {
            throw new KDBizException(entityNumber + " " + bindingParam.get("pkId") + " not found");
        }
        for (AttDto attDto : (List<AttDto>) bindingParam.get("attDtos")) {
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            attachment.set("uid", generateUid());
            attachment.set("name", attDto.getFileName());
            attachment.set("url", attDto.getPath());
            attachment.set("size", attDto.getSize());
            attachment.set("description", attDto.getDescription());
            attachment.set("createtime", new Date());
            attachment.set("creator", RequestContext.get().getCurrUserId());
            EntityStore.save(new DynamicObject[]{attachment});
            bills.get(0).getDynamicObjectCollection(attDto.getAttKey()).addNew().set("fbasedataid", attachment);
        }
        EntityStore.save(bills.toArray(new DynamicObject[0]));
    }

    private static List<DynamicObject> load(String formId, Object[] pkIds, String panelKey) {
        List<String> ids = new ArrayList<>(pkIds.length);
        for (Object pkId : pkIds) {
            ids.add(String.valueOf(pkId));
        }
        return EntityStore.load(ENTITY, new QFilter[]{new QFilter("fbilltype", "=", formId),
                new QFilter("finterid", "in", ids), new QFilter("fattachmentpanel", "=", panelKey)}, "fcreatetime");
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> attachment = new HashMap<>(8);
        attachment.put("uid", row.getString("fnumber"));
        attachment.put("name", row.getString("fattachmentname"));
        attachment.put("relativeUrl", row.getString("ffileid"));
        attachment.put("url", row.getString("ffileid"));
        attachment.put("size", row.getLong("fattachmentsize"));
        attachment.put("description", row.getString("fdescription"));
        attachment.put("createdate", row.getDate("fcreatetime"));
        return attachment;
    }
}
