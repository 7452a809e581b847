// Stand-in for the host platform: the query side of a list (entity, archive and route keys).
package kd.bos.list;

public interface IListModel {
    String getEntityId();

    String getAchiveKey();

    String getRouteKey();
}
