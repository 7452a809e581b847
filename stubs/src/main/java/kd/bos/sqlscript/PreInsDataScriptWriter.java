// Stand-in for the host platform: writes pre-installed data read from XML into its table:
// <Table name="t"><Row><Field name="FID">1</Field>...</Row>...</Table>, one parameterised insert per row.
package kd.bos.sqlscript;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptWriter {

    public void insertPreInsData(InputStream in) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = reader.read(in);
        Element table = doc.getRootElement();
        String name = table.attributeValue("name");
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("bad table name: " + name);
        }
        for (Element row : table.elements("Row")) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Element field : row.elements("Field")) {
                String column = field.attributeValue("name");
                if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    throw new IllegalArgumentException("bad column name: " + column);
                }
                columns.add(column);
                values.add("true".equals(field.attributeValue("null")) ? null : field.getText());
            }
            String sql = "insert into " + name + " (" + String.join(",", columns) + ") values ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
            DB.execute(DBRoute.basedata, sql, values.toArray());
        }
    }
}
