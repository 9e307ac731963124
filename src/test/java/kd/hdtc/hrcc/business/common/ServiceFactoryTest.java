/*
 * Checks that the service factory returns one shared instance per interface whether it is looked
 * up by class or by simple name, that createInstance builds a new object on each call, and that an
 * unknown name raises a RuntimeException with a localized not-found message.
 */
package kd.hdtc.hrcc.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;

class ServiceFactoryTest {

    @Test
    void resolvesImplementationsOfScannedPackages() {
        assertSame(ServiceFactory.getService(IConfigItemRelEntityService.class), ServiceFactory.getService("IConfigItemRelEntityService"));
        assertNotSame(ServiceFactory.createInstance(IConfigItemDomainService.class), ServiceFactory.createInstance(IConfigItemDomainService.class));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
        assertEquals("INoSuchService对应的服务实现未找到。", e.getMessage());
    }
}
