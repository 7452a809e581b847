// Stand-in for the host platform: what a plug-in hears from the app navigation menu; each event is a
// method of this name, and a plug-in overrides the ones it handles.
package kd.svc.control.events;

public interface AppNavigationMenuListener {
    default void appItemClick(AppNavigationMenuEvent evt) {
    }

    default void menuClick(AppNavigationMenuEvent evt) {
    }

    default void getMenuData(AppNavigationMenuEvent evt) {
    }

    default void menuItemClick(AppNavigationMenuEvent evt) {
    }

    default void getSearchResult(AppNavigationMenuEvent evt) {
    }

    default void cloudOrderChange(AppNavigationMenuEvent evt) {
    }

    default void appOrderChange(AppNavigationMenuEvent evt) {
    }

    default void favoriteItemClick(AppNavigationMenuEvent evt) {
    }

    default void addFavorite(AppNavigationMenuEvent evt) {
    }

    default void getFrequentData(AppNavigationMenuEvent evt) {
    }

    default void favoriteReOrder(AppNavigationMenuEvent evt) {
    }
}
