/*
 * Limits a signing-history list to one user and to one form's privacy statements, using parameters
 * handed in by whoever opened the list. afterCreateNewData copies the JSON string from the
 * filterParams custom parameter into the page cache. setFilter later reads that string back,
 * parses it into a map and appends a user filter and a statement filter to the list query. The
 * cache write must therefore come before the list builds its filters.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.ObjectUtils;

public class PrivacyStatementSignHistoryPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(PrivacyStatementSignHistoryPlugin.class);
	private static final String KEY_MAINBAR = "tbmain";
	private static final String FILTER_PARAMS = "filterParams";

	public void chat(ChatEvent e) {
		e.setCancel(true);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(KEY_MAINBAR);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String filterMapStr = (String) this.getView().getFormShowParameter().getCustomParam(FILTER_PARAMS);
		this.getPageCache().put(FILTER_PARAMS, filterMapStr);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		addUserFilter(filters);
	}

	private void addUserFilter(List<QFilter> filters) {
		String filterMapStr = this.getPageCache().get(FILTER_PARAMS);
		Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils
				.fromJsonString(filterMapStr, Map.class);
		Object userId = filterMap.get("userId");
		Object form = filterMap.get("form");
		QFilter userFilter = new QFilter("user", "=", userId);
		filters.add(userFilter);

		QFilter formFilter = null;
		// When the map has no form value, because the opener found no form on the statement,
		// records are matched by usescope '1' instead of by form number.
		if (ObjectUtils.isEmpty(form)) {
			formFilter = new QFilter("privacystmt.usescope", "=", '1');// 通用
		} else {
			formFilter = new QFilter("privacystmt.form.number", "=", form);
		}
		filters.add(formFilter);
	}

}
