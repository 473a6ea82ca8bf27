/*
 * Lists the discovery sections, each holding a fixed lowercase string key that getKey returns.
 */
package cn.symetix.gallavia.ui;

public enum DiscoveryItemsKey{
    Items_events("events"),
    Items_favorites("favorites"),
    Items_celebrities("celebrities"),
    Items_families("families"),
    Items_boards("boards");
    
    /**
     * Set once in the constructor and never changed.
     */
    private final String mKey;
    
    DiscoveryItemsKey(String key) {
        mKey = key;
    }
    
    public String getKey(){
        return mKey;
    }
}
