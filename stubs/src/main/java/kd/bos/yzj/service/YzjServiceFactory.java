// Stand-in for the host platform: the YZJ cloud services (outside services); the user service only logs.
package kd.bos.yzj.service;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;

public class YzjServiceFactory {
    private static final Log LOG = LogFactory.getLog(YzjServiceFactory.class);

    public static IYzjUserService getUserService() {
        return new IYzjUserService() {
            @Override
            public void updatePhone(List<Map<String, String>> users) {
                LOG.info("yzj updatePhone " + users);
            }

            @Override
            public void update(List<YzjUserModel> users) {
                users.forEach(u -> LOG.info("yzj update " + u.getOpenId() + " " + u.getEmail()));
            }
        };
    }
}
