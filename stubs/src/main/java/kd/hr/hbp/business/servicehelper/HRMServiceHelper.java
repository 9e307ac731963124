/*
 * Stand-in for the HR base platform's microservice helper: calls a business service of another
 * application through the platform's service registry (kd.bos.mservice.ServiceRegistry) and
 * returns what the service returns.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.mservice.ServiceRegistry;

public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return ServiceRegistry.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
