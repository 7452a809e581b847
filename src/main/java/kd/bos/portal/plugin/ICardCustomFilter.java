/*
 * Custom filter plugin for bill statistic cards. The card fills it through the setters before
 * asking for its filter.
 */
package kd.bos.portal.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPlugin;

/**
 * 单据统计卡片自定义过滤接口
 * <p>
 * 实现类在卡片配置中以类全名登记，需有公共无参构造方法，并声明 getCustomFilter()（返回 QFilter）
 * 或 getCustomFilterList()（返回可追加的 List&lt;QFilter&gt;）。卡片先读取 isReplaceSchemaFilter，
 * 再传入列表过滤方案的条件、卡片配置及页面上下文，最后调用取过滤条件的方法。
 * </p>
 */
@SdkPlugin
public interface ICardCustomFilter {

	/**
	 * 是否用自定义条件替换过滤方案条件；否则自定义条件与方案条件合并
	 */
	boolean isReplaceSchemaFilter();

	/**
	 * Receives the conditions of the list filter scheme, which still apply unless
	 * isReplaceSchemaFilter returns true.
	 */
	void setSchemaFilter(List<QFilter> schemaFilter);

	/**
	 * The card configuration, with string keys and string values.
	 */
	void setConfigMap(Map<String, String> configMap);

	void setPageCache(IPageCache pageCache);

	void setFormView(IFormView formView);

	void setDataModel(IDataModel dataModel);
}
