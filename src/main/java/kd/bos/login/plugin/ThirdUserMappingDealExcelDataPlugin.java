/*
 * Resolves the user for each row of a third-party user mapping Excel import. initImportData first
 * collects the employee number from each row's "user" JSON, or the "third_user_phone_num" value
 * when that number is missing or blank. It then loads the matching bos_user records in two cached
 * queries, one by number and one by phone, and writes userid, user and createdate into every row
 * it can match. beforeImportData cancels any row whose userid is null when it runs, so such a row
 * is not imported.
 */
package kd.bos.login.plugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ThirdUserMappingDealExcelDataPlugin extends AbstractFormPlugin {

	/**
	 * Key under which both the employee-number list and the number-keyed user map are stored;
	 * PHONE plays the same role for phones.
	 */
	private static final String employee = "EMPLOYEE";

	private static final String phone = "PHONE";

	// 在初始化导入数据之前，判断userid是否为空 如果为空-跳出本行数据的导入。
	@Override
	public void beforeImportData(BeforeImportDataEventArgs data) {
		super.beforeImportData(data);
		// 判断导入数据中用户ID是否为空
		Map<String, Object> sourceDataMap = data.getSourceData();
		// An absent "userid" key and an explicit null both cancel the row.
		if (sourceDataMap.get("userid") == null) {
			data.setCancel(true);
		}
	}

	// 在初始化导入数据，为userid 的值赋值
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();

		// The three steps must run in this order, because each consumes the map produced by the
		// one before.
		Map<String, List<String>> employeePhoneMap = ThirdUserMappingDealExcelDataPlugin.this.getEmployeePhoneMap(sourceDataList);
		Map<String, Map<String, DynamicObject>> phoneEmployeeDynamicObjectMap = ThirdUserMappingDealExcelDataPlugin.this.getPhoneDynamicObjectMap(employeePhoneMap);
		ThirdUserMappingDealExcelDataPlugin.this.fillField(sourceDataList, phoneEmployeeDynamicObjectMap);
	}

	private void fillField(List<Map<String, Object>> sourceDataList, Map<String, Map<String, DynamicObject>> phoneEmployeeDynamicObjectMap) {
		// 导入数据中find用户信息
		sourceDataList.stream().forEach(sourceDataMap -> {
			ThirdUserMappingDealExcelDataPlugin.this.fillSourceDataMap(sourceDataMap, phoneEmployeeDynamicObjectMap);
		});
	}

	private void fillSourceDataMap(Map<String, Object> sourceDataMap, Map<String, Map<String, DynamicObject>> phoneEmployeeDynamicObjectMap) {
		// The phone match is tried first, so a row whose phone matches a user gets that user even
		// when its "user" JSON names an employee number. The phone map holds only phones taken
		// from rows without a number, but a row that has a number still matches here if another
		// row supplied the same phone.
		final Map<String, DynamicObject> phoneDynamicObjectMap = phoneEmployeeDynamicObjectMap.get(ThirdUserMappingDealExcelDataPlugin.phone);
		// 手机号
		final String phoneNum = (String) sourceDataMap.get("third_user_phone_num");

		if (phoneDynamicObjectMap.get(phoneNum) != null) {
			sourceDataMap.put("userid", phoneDynamicObjectMap.get(phoneNum).get("id"));
			sourceDataMap.put("user", this.getUserMap(phoneDynamicObjectMap.get(phoneNum)));
			// createdate is stamped only on matched rows; unmatched rows keep whatever they had.
			sourceDataMap.put("createdate", new Date());
			return;
		}

		final JSONObject userMap = (JSONObject) sourceDataMap.get("user");

		if (userMap == null) {
			return;
		}

		final String employeeNo = (String) userMap.get("number");

		// Without a number there is nothing left to try, and the row stays without a userid.
		if (StringUtils.isBlank(employeeNo)) {
			return;
		}

		final Map<String, DynamicObject> employeeDynamicObjectMap = phoneEmployeeDynamicObjectMap.get(ThirdUserMappingDealExcelDataPlugin.employee);
		if (employeeDynamicObjectMap.get(employeeNo) != null) {
			sourceDataMap.put("userid", employeeDynamicObjectMap.get(employeeNo).get("id"));
			sourceDataMap.put("user", this.getUserMap(employeeDynamicObjectMap.get(employeeNo)));
			sourceDataMap.put("createdate", new Date());
		}
	}

	private Map<String, Map<String, DynamicObject>> getPhoneDynamicObjectMap(Map<String, List<String>> employeePhoneMap) {

		// 从缓存中获取用户查询用户信息
		final List<String> employeeList = employeePhoneMap.get(ThirdUserMappingDealExcelDataPlugin.employee);

		final QFilter employeeFilter = new QFilter("number", "in", employeeList);
		// 查询用户的商业对象
		final Map<Object, DynamicObject> userConfigMapByEmployee = BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[] { employeeFilter });

		final Map<String, DynamicObject> employeeDynamicObjectMap = new HashMap<>();
		userConfigMapByEmployee.entrySet().stream().forEach(entry -> {
			DynamicObject object = employeeDynamicObjectMap.put((String) entry.getValue().get("number"), entry.getValue());
		});

		final List<String> phoneNumList = employeePhoneMap.get(ThirdUserMappingDealExcelDataPlugin.phone);
		// 手机号码 用于导入查询用户
		final QFilter phoneFilter = new QFilter("phone", "in", phoneNumList);
		// 查询用户的商业对象
		final Map<Object, DynamicObject> userConfigMapByPhone = BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[] { phoneFilter });
		final Map<String, DynamicObject> phoneDynamicObjectMap = new HashMap<>();
		userConfigMapByPhone.entrySet().stream().forEach(entry -> {
			DynamicObject object = phoneDynamicObjectMap.put((String) entry.getValue().get("phone"), entry.getValue());
		});

		// The outer map is immutable, while the two inner HashMaps stay mutable.
		return ImmutableMap.of(ThirdUserMappingDealExcelDataPlugin.employee, employeeDynamicObjectMap, ThirdUserMappingDealExcelDataPlugin.phone, phoneDynamicObjectMap);


	}

	private Map<String, List<String>> getEmployeePhoneMap(List<Map<String, Object>> sourceDataList) {

		final List<String> phoneNumList = new ArrayList<>(0);
		final List<String> employeeList = new ArrayList<>(0);

		// The immutable map holds references to the two lists, which the loop below keeps filling
		// after the map is built.
		final Map<String, List<String>> employeePhoneMap = ImmutableMap.of(ThirdUserMappingDealExcelDataPlugin.employee, employeeList, ThirdUserMappingDealExcelDataPlugin.phone, phoneNumList);

		// 导入数据中find用户信息
		for (final Map<String, Object> sourceDataMap : sourceDataList) {
			// A row with no "user" object, or one with a blank number, falls back to phone lookup;
			// the two branches are exclusive per row.
			final JSONObject userMap = (JSONObject) sourceDataMap.get("user");
			if (userMap == null) {
				this.getAndAddPhoneNum(sourceDataMap, phoneNumList);
				continue;
			}

			final String employeeNo = (String) userMap.get("number");

			if (StringUtils.isBlank(employeeNo)) {
				this.getAndAddPhoneNum(sourceDataMap, phoneNumList);
				continue;
			}

			// Duplicate numbers are kept; the "in" filter only needs the values.
			employeeList.add(employeeNo);
		}
		return employeePhoneMap;
	}

	private void getAndAddPhoneNum(Map<String, Object> sourceDataMap, List<String> phoneNumList) {
		final String phoneNum = (String) sourceDataMap.get("third_user_phone_num");
		// Blank phones are not queried, so such rows can match only by number.
		if (StringUtils.isNotBlank(phoneNum)) {
			phoneNumList.add(phoneNum);
		}
	}

	private Map<String, Object> getUserMap(DynamicObject userConfig) {
		final Map<String, Object> userMap = new HashMap<>();
		// The value stored under "user" pairs importprop "id" with the user's id.
		userMap.put("importprop", "id");
		userMap.put("id", userConfig.get("id"));
		return userMap;
	}

}
