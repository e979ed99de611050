/*
 * Notified through the client when player filters or fixtures finish loading.
 */
package com.cytalix.fantasy.components;

public interface OnDataLoadedListener {
    void onPlayerFiltersLoaded();
    void onFixturesLoaded();
}
