/*
 * Holds discovered peripherals for a list and skips any whose target equals one already held.
 * Callers can reorder the entries with a comparator. Item ids and entry keys both come from each
 * peripheral's RSSI, so two entries with the same signal strength share an id.
 */
package app.ble.gatt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ResultListAdapter extends BaseAdapter {

    private ArrayList<Peripheral> entries = new ArrayList<>();

    public int getEntryKey(int position) {
        Peripheral entry = getEntry(position);
        return entry.getRssi();
    }

    public Peripheral getEntry(int index) {
        return entries.get(index);
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Linear scan over the list, so when targets repeat, the first entry added is the one kept.
     */
    public void addUnique(Peripheral entry) {
        boolean contains = false;
        for (Peripheral deviceEntry : entries) {
            if (deviceEntry.getTarget().equals(entry.getTarget())) {
                contains = true;
                break;
            }
        }
        if (!contains)
            entries.add(entry);
    }

    public void sortBy(Comparator<Peripheral> comparator) {
        Collections.sort(entries, comparator);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).getRssi();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
