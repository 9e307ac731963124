/*
 * Stand-in for the HR base platform's dynamic object helper.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class HRDynamicObjectUtils {

    /**
     * 把 src 中与 dst 同名的属性值复制到 dst（主键除外）。引用值按原对象复制；分录与多选基础资料
     * 逐行复制为 dst 类型的新行（行主键不复制）；多语言文本复制一份。dst 没有的属性和 src 未赋值的
     * 属性不复制。
     */
    public static void copy(DynamicObject src, DynamicObject dst) {
        if (src == null || dst == null) {
            return;
        }
        for (IDataEntityProperty dstProperty : dst.getDataEntityType().getProperties()) {
            String name = dstProperty.getName();
            if (dstProperty == dst.getDataEntityType().getPrimaryKey()) {
                continue;
            }
            IDataEntityProperty srcProperty = src.getDataEntityType().getProperty(name);
            if (srcProperty == null) {
                if (!src.getValues().containsKey(name)) {
                    continue;
                }
                dst.set(name, src.getValues().get(name));
                continue;
            }
            boolean collection = dstProperty instanceof EntryProp || dstProperty instanceof MulBasedataProp;
            if (!collection && !src.getValues().containsKey(srcProperty.getName())) {
                continue;
            }
            Object value = src.get(srcProperty);
            if (collection) {
                DynamicObjectCollection dstRows = dst.getDynamicObjectCollection(name);
                dstRows.clear();
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject srcRow : (DynamicObjectCollection) value) {
                        copy(srcRow, dstRows.addNew());
                    }
                }
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                dst.set(name, text);
            } else if (!(value instanceof DynamicObjectCollection)) {
                dst.set(name, value);
            }
        }
    }
}
