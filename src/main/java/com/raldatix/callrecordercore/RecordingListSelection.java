/*
 * Keeps a list of recordings, a text-filtered view of it and a selection drawn from that view. Any
 * change to the items or the filter rebuilds the filtered list and trims the selection to items
 * still visible. selectedFlaggedCount tracks how many selected items report isSynced, so
 * hasFlaggedSelection needs no scan. Membership checks use List.contains and remove, so they rely
 * on Recording.equals.
 */
package com.raldatix.callrecordercore;

import java.util.ArrayList;
import java.util.List;

public class RecordingListSelection {

    /**
     * Held by reference from setItems, not copied.
     */
    private ArrayList<Recording> items = new ArrayList<Recording>();
    private ArrayList<Recording> filteredItems = new ArrayList<Recording>();
    private ArrayList<Recording> selectedItems = new ArrayList<Recording>();
    /**
     * Must equal the number of selected items whose isSynced is true; every method that changes
     * selectedItems adjusts it in step.
     */
    private int selectedFlaggedCount;
    private String filter = "";

    public void setItems(ArrayList<Recording> items) {
        this.items = items;
        applyFilter();
    }

    /**
     * filter must be non-null; the list is rebuilt only when the text differs, and the return
     * value tells the caller whether it did.
     */
    public boolean setFilter(CharSequence filter) {
        boolean changed = false;
        String newFilter = filter.toString();

        if (!this.filter.equals(newFilter)) {
            this.filter = newFilter;

            applyFilter();
            changed = true;
        }

        return changed;
    }

    private void applyFilter() {

        ArrayList<Recording> prevSelectedItems = this.selectedItems;
        this.selectedItems = new ArrayList<Recording>();
        this.selectedFlaggedCount = 0;

        ArrayList<Recording> newFilteredItems = new ArrayList<Recording>();
        for (Recording item : this.items) {

            // Case-insensitive substring match on photo key, contact key and label; an empty
            // filter matches every item, because contains("") is true.
            if (item.getPhotoKey().toLowerCase().contains(this.filter.toLowerCase()) ||
                    item.getContactKey().toLowerCase().contains(this.filter.toLowerCase()) ||
                    item.getLabel().toLowerCase().contains(this.filter.toLowerCase())) {

                newFilteredItems.add(item);
                // Selected items that fail the filter drop out of the selection, and the synced
                // count is rebuilt from zero.
                if (prevSelectedItems.contains(item)) {
                    this.selectedItems.add(item);

                    if (item.isSynced()) {
                        this.selectedFlaggedCount++;
                    }
                }
            }
        }

        this.filteredItems = newFilteredItems;
    }

    public int getFilteredCount() {
        return this.filteredItems.size();
    }

    public Recording getFilteredItem(int index) {
        return this.filteredItems.get(index);
    }

    /**
     * Returns the live internal list, whereas getSelectedItems returns a copy.
     */
    public List<Recording> getFilteredItems() {
        return this.filteredItems;
    }

    /**
     * Adds or removes without checking that the item is in the filtered list.
     */
    public void toggleSelection(Recording item) {
        if (this.selectedItems.contains(item)) {
            this.selectedItems.remove(item);

            if (item.isSynced()) {
                this.selectedFlaggedCount--;
            }
        } else {
            this.selectedItems.add(item);

            if (item.isSynced()) {
                this.selectedFlaggedCount++;
            }
        }
    }

    public boolean isSelected(Recording item) {
        return this.selectedItems.contains(item);
    }

    public void selectAll() {
        this.selectedItems.clear();
        this.selectedFlaggedCount = 0;
        // Selects only the filtered items; hidden ones stay unselected.
        this.selectedItems.addAll(this.filteredItems);

        for (Recording item : this.filteredItems) {

            if (item.isSynced()) {

                this.selectedFlaggedCount++;
            }
        }

    }

    public void clearSelection() {
        this.selectedItems.clear();
        this.selectedFlaggedCount = 0;
    }

    public boolean isSelectedAt(int index) {
        Recording item = this.filteredItems.get(index);

        // A null entry reads as selected.
        if (item == null)
            return true;

        return this.selectedItems.contains(item);
    }

    public void setSelectedAt(int index, boolean selected) {
        Recording item = this.filteredItems.get(index);

        // Checking the current state first keeps the count from moving when the request matches
        // what is already set.
        if (selected && !this.isSelectedAt(index)) {
            this.selectedItems.add(item);

            if (item.isSynced()) {
                this.selectedFlaggedCount++;
            }
        } else if (!selected && this.isSelectedAt(index)) {
            this.selectedItems.remove(item);

            if (item.isSynced()) {
                this.selectedFlaggedCount--;
            }
        }
    }

    public int getSelectedCount() {
        return this.selectedItems.size();
    }

    public List<Recording> getSelectedItems() {
        return new ArrayList<Recording>(this.selectedItems);
    }

    public boolean hasFlaggedSelection() {

        return this.selectedFlaggedCount > 0;
    }
}
