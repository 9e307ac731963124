/*
 * Checks two lookups against records saved in a fresh account. The first decides whether an entity
 * object is an HR one: an object counts as HR only when its app's cloud number is also saved as an
 * hrcs_hrcloud record. The second finds the ricc configuration items whose page points at one of
 * the given business entities.
 */
package kd.hdtc.hrcc.business.application.external;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.application.external.entity.IRiccConfigItemsEntityService;
import kd.hdtc.hrcc.business.common.ServiceFactory;

class HbpEntityObjectDomainServiceTest extends AccountTestBase {

    @Test
    void entityObjectIsHrWhenItsAppsCloudIsAnHrCloud() {
        // Registers HR as an HR cloud number; FI gets no such record, which is why the voucher
        // case is false.
        save("hrcs_hrcloud", "number", "HR");
        DynamicObject hrCloud = save("bos_devportal_bizcloud", "number", "HR");
        DynamicObject finCloud = save("bos_devportal_bizcloud", "number", "FI");
        DynamicObject hrApp = save("bos_devportal_bizapp", "number", "hrpi", "bizcloud", hrCloud);
        // Links the finance app by primary key rather than by object, so the test saves base data
        // references both ways.
        DynamicObject finApp = save("bos_devportal_bizapp", "number", "gl", "bizcloud", finCloud.getPkValue());
        // An app with no cloud, and below an entity object with no app, must give false rather
        // than an error.
        DynamicObject noCloudApp = save("bos_devportal_bizapp", "number", "x");
        DynamicObject person = save("hbp_entityobject", "number", "hrpi_person", "bizappid", hrApp);
        DynamicObject voucher = save("hbp_entityobject", "number", "gl_voucher", "bizappid", finApp);
        DynamicObject other = save("hbp_entityobject", "number", "x_other", "bizappid", noCloudApp);
        DynamicObject noApp = save("hbp_entityobject", "number", "x_noapp");

        IHbpEntityObjectDomainService service = ServiceFactory.getService(IHbpEntityObjectDomainService.class);
        assertTrue(service.isHrEntityObject(person.getPkValue().toString()));
        assertFalse(service.isHrEntityObject(voucher.getPkValue().toString()));
        assertFalse(service.isHrEntityObject(other.getPkValue().toString()));
        assertFalse(service.isHrEntityObject(noApp.getPkValue().toString()));
        // An id that matches nothing and an empty string both return false.
        assertFalse(service.isHrEntityObject("1"));
        assertFalse(service.isHrEntityObject(""));
    }

    @Test
    void riccItemsOfBusinessEntities() {
        DynamicObject page1 = save("bos_entityobject", "number", "hrpi_person");
        DynamicObject page2 = save("bos_entityobject", "number", "hbss_org");
        DynamicObject item1 = save("ricc_configitems", "number", "c1", "page", page1);
        save("ricc_configitems", "number", "c2", "page", page2);
        DynamicObject item3 = save("ricc_configitems", "number", "c3", "page", page1);

        IRiccConfigItemsEntityService service = ServiceFactory.getService(IRiccConfigItemsEntityService.class);
        // The unknown id "404" matches nothing, so only c1 and c3, which point at page1, come
        // back; c2 on page2 is left out.
        DynamicObject[] items = service.queryByBizEntityIds(Arrays.asList(page1.getPkValue().toString(), "404"));
        assertArrayEquals(new Object[]{item1.getPkValue(), item3.getPkValue()},
                Arrays.stream(items).map(DynamicObject::getPkValue).sorted().toArray());
        // The returned items carry their loaded page reference, so the page's number can be read
        // directly.
        assertEquals("hrpi_person", items[0].getDynamicObject("page").getString("number"));
        // An empty id list gives an empty array, not null.
        assertEquals(0, service.queryByBizEntityIds(Collections.emptyList()).length);
    }
}
