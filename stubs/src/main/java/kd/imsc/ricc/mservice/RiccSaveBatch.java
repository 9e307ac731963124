/*
 * Stand-in for the RICC configuration centre (another application): one save call of its service
 * stand-ins on one entity. It holds the stored rows by id, which id owns each number, the rows to
 * save and the failures to answer with. A row sent again updates the stored one; a number belongs to
 * one id.
 */
package kd.imsc.ricc.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

final class RiccSaveBatch {

    final Map<Object, Map<String, String>> failures = new LinkedHashMap<>();

    private final String entityNumber;
    private final Map<Long, DynamicObject> stored;
    private final Map<String, Long> numberToId;
    private final List<DynamicObject> toSave = new ArrayList<>();

    RiccSaveBatch(String entityNumber) {
        this.entityNumber = entityNumber;
        this.stored = ConfigItemService.byId(entityNumber);
        this.numberToId = ConfigItemService.numbers(stored.values());
    }

    boolean isStored(Long id) {
        return stored.containsKey(id);
    }

    /**
     * 编码已属于其它 id 时记下 numberRepeat 失败
     */
    boolean failIfNumberTaken(Object key, String number, Long id, String errorMsg) {
        Long owner = numberToId.get(number);
        if (owner != null && !owner.equals(id)) {
            RiccReplies.fail(failures, key, RiccReplies.NUMBER_REPEAT, errorMsg);
            return true;
        }
        return false;
    }

    /**
     * 已存的行，没有时为新行
     */
    DynamicObject row(Long id) {
        return stored.containsKey(id) ? stored.get(id) : BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    /**
     * 记下要保存的行，其编码归它所有
     */
    void keep(String number, Long id, DynamicObject row) {
        numberToId.values().remove(id);
        numberToId.put(number, id);
        stored.put(id, row);
        toSave.add(row);
    }

    /**
     * 保存记下的行
     *
     * @return 是否保存了行
     */
    boolean save() {
        if (!toSave.isEmpty()) {
            EntityStore.save(toSave.toArray(new DynamicObject[0]));
        }
        return !toSave.isEmpty();
    }
}
