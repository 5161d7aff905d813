package com.gallatec.transittracker.ui.alertoptions;

import java.util.List;
import java.util.Map;

/**
 * A parent holder for a list adapter
 * 
 */
public interface ListCallback {
    /**
     * Each item map holds one entry under the key list_text, as built by ListItems.
     */
    public void showItems(List<Map<String, ListItems.ListItem>> items);
    public void onItemClick(int position);
}
