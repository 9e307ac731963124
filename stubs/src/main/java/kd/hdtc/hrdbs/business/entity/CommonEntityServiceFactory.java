/*
 * Working replacement of the base library's factory of generic entity services.
 */
package kd.hdtc.hrdbs.business.entity;

public class CommonEntityServiceFactory {

    public static IBaseEntityService getEntityService(String entityNumber) {
        return new AbstractBaseEntityService(entityNumber) {
        };
    }
}
