/*
 * Scale units, each pairing a multiplier with a localized label. getName finds the unit by its
 * multiplier and loads that unit's label.
 */
package kd.bos.portal.model;

import kd.sdk.annotation.SdkInternal;

public enum UnitEnum {

	Default(1,new MultiLangEnumBridge("",null,null)),
	Thousand(1000,new MultiLangEnumBridge("千","UnitEnum_0","bos-portal-plugin")),
	TenThousand(10000,new MultiLangEnumBridge("万","UnitEnum_1","bos-portal-plugin")),
	Million(100000,new MultiLangEnumBridge("十万","UnitEnum_2","bos-portal-plugin"));          
		
	
	private Integer value;
	private MultiLangEnumBridge bridge;
	public Integer getValue() {
		return value;
	}
	UnitEnum(Integer value, MultiLangEnumBridge multiLangEnumBridge) {
		this.value = value;
		this.bridge = multiLangEnumBridge;
		}
	
	@SdkInternal
	public static String getName(Integer value) {
		if(value == null) {
			return null;
		}
		for (UnitEnum unitEnum : UnitEnum.values()) {
			if (unitEnum.getValue().equals(value)) {
				return unitEnum.bridge.loadKDString();
			}
		}
		return null;
	}
	
	private static class  Constants {
		public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	}



}
