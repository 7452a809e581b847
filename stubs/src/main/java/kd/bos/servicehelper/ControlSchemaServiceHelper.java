// Stand-in for the host platform: custom-control schemes, the rows of the store entity "bos_ctrlschema"
// (id, number, name, schema); a scheme is exported as the INSERT statement that recreates its row.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class ControlSchemaServiceHelper {
    public static String getInsertSql(String schemaId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(schemaId, "bos_ctrlschema");
        if (row == null) {
            return "";
        }
        return String.format("INSERT INTO T_BAS_CTRLSCHEMA (FID, FNUMBER, FNAME, FSCHEMA) VALUES ('%s', '%s', '%s', '%s');",
                quote(row.getString("id")), quote(row.getString("number")), quote(row.getString("name")), quote(row.getString("schema")));
    }

    private static String quote(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
