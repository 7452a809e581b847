// Stand-in for the host platform: user sync to the YZJ cloud (an outside service); this host has no
// YZJ cloud, so the changes are only logged.
package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {

    void updatePhone(List<Map<String, String>> users);

    void update(List<YzjUserModel> users);
}
