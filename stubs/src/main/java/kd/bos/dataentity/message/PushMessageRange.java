// Stand-in for the host platform: who a pushed message reaches.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage, User, Tenant
}
