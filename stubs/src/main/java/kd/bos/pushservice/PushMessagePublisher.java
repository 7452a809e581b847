// Stand-in for the host platform: the push service (an outside service); each message pushed is kept in
// the store entity "host_pushmessage" (range, target, message), so a run shows it.
package kd.bos.pushservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PushMessagePublisher {
    public static void sendPushMessage(PushMessage message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("host_pushmessage");
        row.set("range", message.getRange().name());
        row.set("target", message.getTarget());
        row.set("message", message.getMessage());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
