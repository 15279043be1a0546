// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: shows the children of a query, in key order,
// each read as the model class, from startListening() on.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<T> items = new ArrayList<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Each change rebuilds the whole list and calls notifyDataSetChanged here. FirebaseUI
            // follows child events and notifies per inserted, changed, moved or removed row.
            items.clear();
            for (DataSnapshot child : snapshot.getChildren()) items.add(child.getValue(options.modelClass));
            notifyDataSetChanged();
        }

        // An error is dropped here, while FirebaseUI passes it to onError.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (listening) return;
        listening = true;
        options.query.addValueEventListener(listener);
    }

    public void stopListening() {
        listening = false;
        options.query.removeEventListener(listener);
        items.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
