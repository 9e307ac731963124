/*
 * After head-picture import sub-tasks end, copies the headsculpture value from each imported
 * hrpi_person record onto that person's current-version hrpi_pernontsprop record, then saves those
 * records. Person ids come from each sub-task's datapkid field. The result beans are only checked
 * for emptiness. Person rows are queried once and indexed by id, so each property row finds its
 * person through a map lookup.
 */
package kd.hdtc.hrcc.business.domain.fileimport.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;

public class PersonHeadPictureExecuteSubTaskEndSingleService implements IFileImportExecuteSubTaskEndSingleService {

    private static Log LOG = LogFactory.getLog(PersonHeadPictureExecuteSubTaskEndSingleService.class);
    private static final String HRPI_PERSON = "hrpi_person";
    private static final String PERSON_SELECT_FIELD = "id,headsculpture";

    private static final String HRPI_PER_NO_NTS_PROP = "hrpi_pernontsprop";
    private static final String HRPI_PER_NO_NTS_PROP_SELECT_FIELD = "id,person,headsculpture";
    private static final String PERSON_FIELD = "person";
    private static final String HEAD_SCULPTURE = "headsculpture";

    @Override
    public void executeEndTask(List<DynamicObject> subTaskList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {

        LOG.info("PersonHeadPictureExecuteSubTaskEndSingleService executeEndTask start");
        // An empty sub-task list passes this check but yields an empty id set, so it stops at the
        // next check. An empty result list stops here even when sub-tasks exist.
        if (subTaskList == null || CollectionUtils.isEmpty(fileImportSubTaskResultBeanList)) {
            LOG.info("executeEndTask:subTask or fileImportSubTaskResultBean is null");
            return;
        }

        // Collecting into a set drops duplicate datapkid values, so several sub-tasks for one
        // person produce a single id in the query.
        Set<Long> dataPkIdSet = subTaskList.stream().map(dyn -> dyn.getLong("datapkid")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(dataPkIdSet)) {
            LOG.info("executeEndTask: dataPkId is null");
            return;
        }

        IBaseEntityService personEntityService = CommonEntityServiceFactory.getEntityService(HRPI_PERSON);
        // Only id and headsculpture are fetched. If none of the ids exist as persons, nothing is
        // written.
        List<DynamicObject> personList = personEntityService.queryOriginalList(PERSON_SELECT_FIELD, new QFilter[]{new QFilter("id", "in", dataPkIdSet)});
        if (CollectionUtils.isEmpty(personList)) {
            LOG.info("executeEndTask: query hrpi_person is null dataPkIdSet:{}", dataPkIdSet);
            return;
        }

        IBaseEntityService noNtsPropEntityService = CommonEntityServiceFactory.getEntityService(HRPI_PER_NO_NTS_PROP);
        QFilter qFilter = new QFilter(PERSON_FIELD, "in", dataPkIdSet);
        // Only each person's current-version property row is selected, so historical versions keep
        // their old picture.
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] noNtsPropArr = noNtsPropEntityService.query(HRPI_PER_NO_NTS_PROP_SELECT_FIELD, new QFilter[]{qFilter});

        // This case is only logged; execution goes on to the copy and save steps.
        if (HDTCArrayUtils.isEmpty(noNtsPropArr)) {
            LOG.info("executeEndTask: query hrpi_pernontsprop is null person:{}", dataPkIdSet);
        }

        // The merge function keeps the first row when an id repeats, so toMap does not throw on
        // duplicates.
        Map<Long, DynamicObject> personDynMap = personList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (key1, key2) -> key1));
        Arrays.stream(noNtsPropArr).forEach(data -> {
            DynamicObject personDyn = personDynMap.get(data.getLong("person.id"));
            // A property row whose person is absent from the map gets null. Example: person 1001
            // with picture value P makes its current property row's headsculpture P.
            data.set(HEAD_SCULPTURE, personDyn != null ? personDyn.getString(HEAD_SCULPTURE) : null);
        });
        // All selected property rows are saved in one call, including rows whose value did not
        // change.
        noNtsPropEntityService.save(noNtsPropArr);
        LOG.info("PersonHeadPictureExecuteSubTaskEndSingleService executeEndTask end");
    }
}
