/*
 * List plugin for the application blacklist that only admin users may open. It narrows rows to the
 * orgs the current user administers, flags filter-panel F7 pickers for org base admins, and wraps
 * the list data provider so each page of rows shows app names taken from the app dictionary.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.plugin.AppListPlugin;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p>
 * 应用黑名单列表页面插件
 * </p>
 * 
 */
public class AllUserAppBlackListPlugin extends AbstractListPlugin {

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		args.getCustomParams().put("isOrgBaseAdmin", Boolean.TRUE);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Users whose admin result reports all-org permission, or for whom the lookup returns
		// null, get no org filter; everyone else sees only rows whose org is in their permitted
		// list.
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
		if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
			List<Long> perOrgList = hasPermOrgResult.getHasPermOrgs();
			QFilter orgFilter = new QFilter("org", "in", perOrgList);
			filters.add(orgFilter);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Non-admins are stopped before the form opens and shown a localized message.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
		if (!isAdmin) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("仅管理员可使用此功能。", "AllUserAppBlackListPlugin_0", "bos-portal-plugin", new Object[0]));
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				// An empty page returns at once, skipping the dictionary lookup.
				if (rows.isEmpty()) {
					return rows;
				}
				// Rows without an app contribute an empty string so a single batch lookup covers
				// the whole page; a page of 50 rows makes one getDictionaries call instead of 50.
				List<String> appIds = rows.stream().map(row -> {
					DynamicObject bizApp = row.getDynamicObject("app");
					if (bizApp != null) {
						return bizApp.getString("id");
					} else {
						return "";
					}
				}).collect(Collectors.toList());
				Map<String, Map<String, Object>> dictionaries = AppListPlugin.getDictionaries(appIds);
				for (DynamicObject row : rows) {
					DynamicObject bizApp = row.getDynamicObject("app");
					if (bizApp == null) {
						continue;
					}
					String appId = bizApp.getString("id");
					Map<String, Object> appMap = dictionaries.get(appId);
					if (appMap == null) {
						continue;
					}
					Object extName = appMap.get("name");
					// Writes the dictionary name into app.name on the returned rows only; rows
					// without an app or without a dictionary entry keep their stored name.
					row.set("app.name", extName);
				}
				return rows;
			}

		});
	}
}
