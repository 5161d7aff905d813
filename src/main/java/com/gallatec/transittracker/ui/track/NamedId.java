package com.gallatec.transittracker.ui.track;

/**
 * A spinner entry: shows its label, is equal to another entry with the same id.
 */
public class NamedId {

    private final String label;
    private final String id;

    public NamedId(String label, String id) {
        this.label = label;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Entries with the same id are equal whatever their labels, so a spinner can find an entry
     * built anew; two null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NamedId && (id == null ? ((NamedId) o).id == null : id.equals(((NamedId) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
