/*
 * Working replacement of the base library's microservice helper: calls a common service of any
 * application through the platform's service registry (kd.bos.mservice.ServiceRegistry) and
 * returns what the service returns (the callers expect an HRMServiceResult).
 */
package kd.hdtc.hrdbs.business.servicehelper;

import kd.bos.mservice.ServiceRegistry;

public class MSServiceHelper {

    public static Object invokeCommonService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return ServiceRegistry.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
