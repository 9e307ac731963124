/*
 * Checks global file-import settings grouped by import source. The source-keyed map and the source
 * set start empty. Once rows are saved, the map and set hold both sources and each row's isopfile
 * and handleclass, and a one-source filter narrows the map.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;

class FileImportGConfEntityServiceTest extends AccountTestBase {

    private final IFileImportGConfEntityService service = ServiceFactory.getService(IFileImportGConfEntityService.class);

    @Test
    void settingsBySource() {
        // With no rows, the map and the source set are both empty rather than null.
        assertEquals(Collections.emptyMap(), service.getFileImportGConfBySource());
        assertEquals(Collections.emptySet(), service.getAllImportSourceFromCache());

        save("hrcc_fileimportgconf", "importsource", "1", "isopfile", true, "handleclass", "a.Upload");
        save("hrcc_fileimportgconf", "importsource", "2", "isopfile", false, "handleclass", "b.Upload");

        // Keys are the importsource values; each inner map holds that row's fields by name.
        Map<String, Map<String, Object>> all = service.getFileImportGConfBySource();
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), all.keySet());
        assertEquals(Boolean.TRUE, all.get("1").get("isopfile"));
        assertEquals("b.Upload", all.get("2").get("handleclass"));
        // Filtering by source "2" leaves that single key.
        Map<String, Map<String, Object>> one = service.getFileImportGConfBySource("2");
        assertEquals(Collections.singleton("2"), one.keySet());
        assertEquals(Boolean.FALSE, one.get("2").get("isopfile"));
        // Both sources now appear, although the same call returned an empty set before the rows
        // were saved.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), service.getAllImportSourceFromCache());
    }
}
