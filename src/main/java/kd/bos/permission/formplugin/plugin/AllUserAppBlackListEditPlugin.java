/*
 * Form plugin for editing an application blacklist entry that has an org field and an app field.
 * The app field gets F7 and binding listeners in initialize and the org field gets an F7 listener
 * in registerListener; both pickers route to beforeF7Select, which flags org pickers for org base
 * admins and hides disabled apps from the app picker. afterBindingData then swaps the app's
 * displayed text for the name held in the app dictionary.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.devportal.plugin.AppListPlugin;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * <p>
 * 应用黑名单编辑页面插件
 * </p>
 * 
 */
public class AllUserAppBlackListEditPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, BasedataEditListener {

	@Override
	public void initialize() {
		super.initialize();
		// The listeners are attached only if the form has a control keyed app; otherwise that
		// field keeps its default behavior.
		BasedataEdit basedataEdit = getView().getControl("app");
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
			basedataEdit.addBasedataEditListener(this);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		OrgEdit orgEdit = this.getView().getControl("org");
		if (orgEdit != null) {
			// Limits the org field to base admin org selection, matching the isOrgBaseAdmin custom
			// parameter its picker receives below.
			orgEdit.setIsOrgBaseAdmin(true);
			orgEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
		// Org pickers get the isOrgBaseAdmin flag in their list parameters.
		if (event.getProperty() instanceof OrgProp) {
			listShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
		}
		if (event.getProperty() instanceof BasedataProp) {
			BasedataProp basedataProp = (BasedataProp) event.getProperty();
			if ("app".equals(basedataProp.getName())) {
				Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
				// With no disabled apps the app picker is left unfiltered.
				if (CollectionUtils.isEmpty(disabledAppIds)) {
					return;
				}
				List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
				// For example, if apps A and B are disabled, the picker's filters gain id not in
				// (A, B), so only enabled apps can be chosen.
				QFilter appFilter = new QFilter("id", "not in", disabledAppIds);
				filters.add(appFilter);
			}
		}
	}

	/**
	 * 应用字段加字典功能:应用显示扩展名
	 * 
	 * @param evt
	 */
	@Override
	public void afterBindingData(AfterBindingDataEvent evt) {
		DynamicObject dataEntity = (DynamicObject) evt.getDataEntity();
		if (dataEntity == null) {
			return;
		}
		// Reads the id through the entity type's metadata; a missing id property or a null id
		// leaves the default display text.
		BasedataEntityType dt = (BasedataEntityType) dataEntity.getDataEntityType();
		IDataEntityProperty property = dt.findProperty("id");
		if (property == null) {
			return;
		}
		Object idObj = property.getValue(dataEntity);
		if (idObj == null) {
			return;
		}
		String appId = idObj.toString();
		List<String> appIds = new ArrayList<>();
		appIds.add(appId);
		// The dictionary is fetched for a one-element list and read back by the same id string; a
		// null at any step returns without change.
		Map<String, Map<String, Object>> dictionaries = AppListPlugin.getDictionaries(appIds);
		if (dictionaries == null) {
			return;
		}
		Map<String, Object> appMap = dictionaries.get(appId);
		if (appMap == null) {
			return;
		}
		Object extName = appMap.get("name");
		if (extName != null) {
			// Only a non-null extension name replaces the displayed value.
			evt.setDisplayProp(extName.toString());
		}

	}

}
