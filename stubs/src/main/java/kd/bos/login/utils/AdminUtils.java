// Stand-in for the host platform: the built-in administrator user names, the comma-separated default
// parameter "admin_list" (store entity "host_param").
package kd.bos.login.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.login.user.DefaultParameterService;

public class AdminUtils {
    public static List<String> getAdminList() {
        List<String> names = new ArrayList<>();
        String list = DefaultParameterService.getDefaultValueByKey("admin_list");
        if (list != null) {
            for (String name : list.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
