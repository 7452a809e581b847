// Stand-in for the host platform: the message service (mail and SMS are outside services). What it is
// asked to send is kept in the store entity "host_sentmessage" (channel, receiver, title, content).
package kd.bos.message.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public interface IMessageService {

    default void sendEmail(EmailInfo info) {
        record("email", String.join(",", info.getReceiver()), info.getTitle(), info.getContent());
    }

    default void sendShortMessage(ShortMessageInfo info, Boolean async) {
        record("sms", String.join(",", info.getPhone()), info.getSignature(), info.getMessage());
    }

    static void record(String channel, String receiver, String title, String content) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("host_sentmessage");
        msg.set("channel", channel);
        msg.set("receiver", receiver);
        msg.set("title", title);
        msg.set("content", content);
        SaveServiceHelper.save(new DynamicObject[]{msg});
    }
}
