/*
 * Returns the id of an extended privacy statement set per tenant. The property key is chosen by
 * request source, and the result is null when nothing is configured. userId and lang do not affect
 * the result.
 */
package kd.bos.portal.demo;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.portal.privacy.IPrivacyStatementExtService;

import org.apache.commons.lang3.StringUtils;

public class PrivacyStatementExt implements IPrivacyStatementExtService
{

	/**
	 * 从租户配置中读取扩展隐私声明的id
	 * 未指定来源时读取 PrivacyStatementExt_p
	 * 指定来源时读取 PrivacyStatementExt_p 加上来源，例如 PrivacyStatementExt_p3
	 */
	@Override
	public Long getPrivacyStatement(Long userId, Lang lang, String source)
	{
		String statementExtP = extPrivacy(source);
		// 未配置时不返回扩展隐私声明
		if(StringUtils.isNotBlank(statementExtP)) {
			// Long.parseLong throws NumberFormatException for a value that is not a plain decimal,
			// for example "12a" or " 12" with a leading space.
			return Long.parseLong(statementExtP) ;
		}
		return null;
	}

	private String extPrivacy(String source){
		// A null, empty or whitespace-only source uses the key without a suffix. Any other source
		// is appended exactly as given.
		if(StringUtils.isNotBlank(source)){
			return SystemPropertyUtils.getProptyByTenant("PrivacyStatementExt_p"+source, RequestContext.get().getTenantId());
		}else {
			return SystemPropertyUtils.getProptyByTenant("PrivacyStatementExt_p", RequestContext.get().getTenantId());
		}
	}
}
