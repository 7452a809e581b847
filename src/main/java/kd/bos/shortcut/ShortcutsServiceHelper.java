/*
 * Copies the four advance-setting flags of a record into a JSON object under client-side key
 * names. With several records, the last one's values win. Null or empty input yields an empty
 * object.
 */
package kd.bos.shortcut;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ShortcutsServiceHelper
{
  public static JSONObject getShortcutsAdvanceSetting(DynamicObject[] dynamicObjects)
  {
    JSONObject jsonObjAdS = new JSONObject();
    if ((dynamicObjects != null) && (dynamicObjects.length > 0)) {
      for (DynamicObject o : dynamicObjects) {
        jsonObjAdS.put("enterToNextField", o.get("nextfield"));
        jsonObjAdS.put("enterToNextFieldInEntry", o.get("nextfieldentry"));
        jsonObjAdS.put("selectedAndAutoToNext", o.get("autotonext"));
        jsonObjAdS.put("autoAddRowInEntry", o.get("autoaddentry"));
      }
    }
    return jsonObjAdS;
  }
}
