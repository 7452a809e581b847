// Stand-in for the host platform: a user of the YZJ cloud (an outside service).
package kd.bos.yzj.model.user;

public class YzjUserModel {
    private String openId;
    private String email;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
