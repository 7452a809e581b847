// Stand-in for the host platform: the query side of a list (archive and route keys).
package kd.bos.list;

public interface IListModel {
    String getAchiveKey();

    String getRouteKey();
}
