package kd.hdtc.hrcc.business.application.external;

/**
 * @description 实体对象领域服务
 */
public interface IHbpEntityObjectDomainService {

    /**
     * 判断是否为人力业务类实体
     *
     * @param entityObjectId 实体id
     * @return 是否
     */
    boolean isHrEntityObject(String entityObjectId);
}
