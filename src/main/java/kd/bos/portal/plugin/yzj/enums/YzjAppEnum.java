/*
 * Pairs each of twelve fixed app ids with a lowercase app number, and offers lookups in both
 * directions plus a list of every app number. Each lookup scans the constants in declaration
 * order.
 */
package kd.bos.portal.plugin.yzj.enums;

import java.util.ArrayList;
import java.util.List;

public enum YzjAppEnum {

    WKLW("10104", "wklw"),

    PUIN("10243", "puin"),

    KNCT("10879", "knct"),

    SCHE("10619", "sche"),

    WKRT("101091429", "wkrt"),

    MTAS("101091433", "mtas"),

    FEED("10171", "feed"),

    DREP("101091498", "drep"),

    DOCM("101091020", "docm"),

    METM("101091022", "metm"),

    SUPM("101091021", "supm"),

    DOCC("11000", "docc");

    /**
     * Assigned once in the constructor and exposed through getters. These fields are the two sides
     * of every lookup below.
     */
    private String yzjAppId;
    private String bosAppNum;

    YzjAppEnum(String yzjAppId, String bosAppNum) {
        this.yzjAppId = yzjAppId;
        this.bosAppNum = bosAppNum;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public String getBosAppNum() {
        return bosAppNum;
    }


    /**
     * 根据bos应用号获取云之家应用号
     */
    public static String getYzjAppIdByBosAppNum(String bosAppNum) {
        // Linear scan that returns the first match. Equality is called on the constant's field, so
        // a null argument matches nothing and yields null, as does any unknown number. For
        // example, "feed" gives "10171".
        for (YzjAppEnum yzjAppEnum : YzjAppEnum.values()) {
            if (yzjAppEnum.bosAppNum.equals(bosAppNum)) {
                return yzjAppEnum.yzjAppId;
            }
        }
        return null;
    }

    /**
     * 根据云之家应用号获取bos应用号
     */
    public static String getBosAppNumByYzjAppId(String yzjAppId) {
        // Same scan in the other direction. For example, "101091020" gives "docm", and an unknown
        // or null id gives null.
        for (YzjAppEnum yzjAppEnum : YzjAppEnum.values()) {
            if (yzjAppEnum.yzjAppId.equals(yzjAppId)) {
                return yzjAppEnum.bosAppNum;
            }
        }

        return null;
    }

    /**
     * 获取所有BOS 开发商应用号
     */
    public static List<String> getAllBosAppNum(){
        // The list is sized to the number of constants and filled in declaration order, so it
        // starts with "wklw" and ends with "docc".
        List<String> appNums = new ArrayList<>(YzjAppEnum.values().length);
        for(YzjAppEnum yzjAppEnum : YzjAppEnum.values()){
            appNums.add(yzjAppEnum.getBosAppNum());
        }
        return appNums;
    }

}
