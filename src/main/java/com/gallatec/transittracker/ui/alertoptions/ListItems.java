/*
 * Builds one-entry maps keyed by list_text that wrap a text and an int value, the item shape
 * ListCallback.showItems takes.
 */
package com.gallatec.transittracker.ui.alertoptions;

import java.util.HashMap;
import java.util.Map;

public class ListItems {
    public static class ListItem {
        public String text;
        public int value;
    }

    static public Map<String, ListItem> textItem(String text) {
        // Without a value, the item carries -1.
        return textItem(text, -1);
    }

    static public Map<String, ListItem> textItem(String text, int value) {
        Map<String, ListItem> item = new HashMap<String, ListItem>(1);
        ListItem listItem = new ListItem();
        listItem.text = text;
        listItem.value = value;
        item.put("list_text", listItem);
        return item;
    }
}
