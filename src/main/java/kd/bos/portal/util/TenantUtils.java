/*
 * Answers two questions about the tenant of the current request, each by reading a per-tenant
 * system property and comparing it with the tenant id.
 */
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 租户相关判断
 */
public class TenantUtils {

    /**
     * 主租户编码，按租户配置；未配置时视为单租户部署，当前租户即主租户
     */
    private static final String MASTER_TENANT = "mc.tenant.master";

    /**
     * 管控中心（租户管理系统）所在租户编码，未配置时不存在管控中心
     */
    private static final String TENANT_SYSTEM = "mc.tenant.system";

    public static boolean isMasterTenant() {
        String tenantId = RequestContext.get().getTenantId();
        String master = SystemPropertyUtils.getProptyByTenant(MASTER_TENANT, tenantId);
        // A blank setting makes every tenant the master tenant.
        return StringUtils.isBlank(master) || master.equals(tenantId);
    }

    public static boolean isTenantSystem() {
        String tenantId = RequestContext.get().getTenantId();
        String system = SystemPropertyUtils.getProptyByTenant(TENANT_SYSTEM, tenantId);
        // Unlike isMasterTenant, a blank setting gives false, so then no tenant counts as the
        // management tenant.
        return StringUtils.isNotBlank(system) && system.equals(tenantId);
    }
}
