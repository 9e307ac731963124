/*
 * Stand-in for the host platform's schedule manager. Schedules are sch_schedule rows (number,
 * enable, disabletime); disabling one sets enable to "0" and records the time, creating the row
 * when the number is not known yet, so the state can be read back with the ORM.
 */
package kd.bos.schedule.serviceImpl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScheduleManagerImpl implements ScheduleManager {

    public static final String SCHEDULE_ENTITY = "sch_schedule";

    @Override
    public void disableSchedule(String scheduleNumber) {
        if (scheduleNumber == null || scheduleNumber.trim().isEmpty()) {
            throw new KDBizException("schedule number is empty");
        }
        List<DynamicObject> schedules = EntityStore.load(SCHEDULE_ENTITY,
                new QFilter[]{new QFilter("number", "=", scheduleNumber)}, null);
        DynamicObject schedule = schedules.isEmpty() ? BusinessDataServiceHelper.newDynamicObject(SCHEDULE_ENTITY) : schedules.get(0);
        schedule.set("number", scheduleNumber);
        schedule.set("enable", "0");
        schedule.set("disabletime", new Date());
        EntityStore.save(new DynamicObject[]{schedule});
    }
}
