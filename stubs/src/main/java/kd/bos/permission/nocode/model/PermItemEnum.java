// Stand-in for the host platform: the permission items of no-code apps.
package kd.bos.permission.nocode.model;

public enum PermItemEnum {
    VIEW("47150e89000000ac");

    private final String id;

    PermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
