/*
 * Shows a list of strings as checkbox rows in a RecyclerView and keeps the strings whose boxes are
 * checked in a separate selection list, which callers read back through getSelectedList. Rows are
 * found by string equality, so each string is both the label and the key of its row and of its
 * selection entry. List changes happen on the calling thread, except in add. Every RecyclerView
 * notification is posted to the main looper. setStringList swaps the whole list and empties the
 * selection.
 */
package com.weldanex.foodnow.RestaurantInfo;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.weldanex.foodnow.R;

import java.util.ArrayList;
import java.util.List;

public class ACheckbox extends RecyclerView.Adapter<ACheckbox.ViewHolder> {
    
    /**
     * Row labels in display order. The list constructor and setStringList keep the reference they
     * are given, so this may be the caller's own list.
     */
    private List<String> stringList = new ArrayList<>();
    /**
     * Checked strings in the order they were checked, each at most once; equal strings in
     * different rows share one entry.
     */
    private List<String> selectedidList = new ArrayList<>();
    
    public ACheckbox() {
        stringList = new ArrayList<>();
        selectedidList = new ArrayList<>();
    }
    
    /**
     * Starts with the given string as its single row and an empty selection.
     */
    public ACheckbox(String obj) {
        if (stringList == null) stringList = new ArrayList<>();
        stringList.add(obj);
    }
    
    public ACheckbox(List<String> stringList) {
        if (stringList != null) {
            this.stringList = stringList;
        } else {
            this.stringList = new ArrayList<>();
        }
    }
    
    /**
     * A null string is ignored. The list change and its notification are both posted to the main
     * looper, so add can be called from any thread. The index is read before appending, so it is
     * the new item's position.
     */
    public void add(final String obj) {
        if (obj != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int position = getItemCount();
                    stringList.add(obj);
                    notifyItemInserted(position);
                }
            });
        }
    }
    
    /**
     * An equal string found in the list is written back at its index and the row is redrawn.
     * Otherwise the call falls through to add, whose insert is posted and so happens after this
     * method returns.
     */
    public void update(String obj) {
        int position = getPosition(obj);
        if (position != -1) {
            stringList.set(position, obj);
            itemChanged(position);
        } else {
            add(obj);
        }
    }
    
    /**
     * Only the first equal string is removed; its entry in the selection, if any, stays.
     */
    public void remove(String obj) {
        int pos = getPosition(obj);
        if (pos != -1) {
            stringList.remove(pos);
            itemRemoved(pos);
        }
    }
    
    /**
     * The position must be a valid index of the current list, or List.remove throws.
     */
    public void remove(int position) {
        stringList.remove(position);
        itemRemoved(position);
    }
    
    /**
     * Returns the index of the first string equal to obj, or -1 when there is none.
     */
    private int getPosition(String obj) {
        for (String item : stringList) {
            if (obj.equals(item)) return stringList.indexOf(item);
        }
        return -1;
    }
    
    /**
     * Returns the live selection list, so it reflects later checks and unchecks without another
     * call.
     */
    public List<String> getSelectedList() {
        return selectedidList;
    }
    
    public void setStringList(List<String> list) {
        stringList = list;
        // Old selections refer to strings of the replaced list, so they are dropped.
        selectedidList.clear();
    }
    
    /**
     * update and remove change the list at once and post only the notification to the main
     * looper, so they must be called on the main thread.
     */
    private void itemRemoved(final int pos) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(pos);
            }
        });
    }
    
    private void itemChanged(final int pos) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(pos);
            }
        });
    }
    
    private void itemsChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkbox, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String obj = stringList.get(position);
        holder.checkBox.setText(obj);
        // A recycled view keeps the previous row's check, so it is set from the selection
        // before the listener is attached.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedidList.contains(obj));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The row's adapter position is read when the box is clicked rather than the
                // position it was bound at, since the row may have moved since binding.
                String id = stringList.get(holder.getAdapterPosition());
                if (b) {
                    // The contains checks keep the selection free of duplicates; remove(Object)
                    // drops the first equal entry.
                    if (!selectedidList.contains(id)) selectedidList.add(id);
                } else {
                    if (selectedidList.contains(id)) selectedidList.remove(id);
                }
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return stringList.size();
    }
    
    /**
     * Looks up the row's checkbox once, when the row view is created; onBindViewHolder then only
     * sets its text, check state and listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        
        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.subaFood_checkBox);
            
        }
    }
}
