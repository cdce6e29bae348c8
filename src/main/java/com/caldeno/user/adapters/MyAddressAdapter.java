/*
 * Binds a list of saved addresses to RecyclerView rows and reports taps through two callbacks: one
 * for choosing an address and one for its delete button. onCreateViewHolder inflates row_address,
 * and ViewHolder looks up its views once. onBindViewHolder then fills three text lines and
 * attaches both click handlers. The list is held by reference, so the caller's changes show once
 * it notifies the adapter.
 */
package com.caldeno.user.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caldeno.user.R;
import com.caldeno.user.data.model.UserAddress;

import java.util.List;

public class MyAddressAdapter extends RecyclerView.Adapter<MyAddressAdapter.ViewHolder> {

    private static final String TAG = "MyAddressAdapter";
    List<UserAddress> listAddresses;
    /**
     * Both listeners are needed, since a tap calls them with no null check.
     */
    private final OnCardSelectedListener listener;
    private final OnCardDeletedClickListener deleteListener;

    public interface OnCardSelectedListener {
        void onItemClick(UserAddress item);
    }

    public interface OnCardDeletedClickListener {
        void onItemClick(UserAddress item);
    }

    public MyAddressAdapter(List<UserAddress> items, OnCardSelectedListener selectedListener, OnCardDeletedClickListener deletedListener) {
        listAddresses = items;
        deleteListener = deletedListener;
        listener = selectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_address, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.textViewLine1.setText(listAddresses.get(position).getAddressLine1().toString());
        holder.textViewLine2.setText(listAddresses.get(position).getAddressCity().toString() + ", " +
                listAddresses.get(position).getAddressState().toString() + " " +
                listAddresses.get(position).getAddressZip().toString());


        String line3 = listAddresses.get(position).getAddressLine2().toString();


        // The business name is appended only when it is present and non-empty: "Suite 2" with
        // "Bakery" gives "Suite 2, Bakery".
        if(listAddresses.get(position).getBusinessName() != null && !listAddresses.get(position).getBusinessName().toString().equals("")) {
            line3 = line3+", "+listAddresses.get(position).getBusinessName().toString();

        }


        holder.textViewLine3.setText(line3);

        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The address is fetched when the tap happens, using the position bound here, so
                // it is whatever the list holds at that index at that moment.
                listener.onItemClick(listAddresses.get(position));
            }
        });

        holder.imageViewDeleteCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteListener.onItemClick(listAddresses.get(position));
            }
        });

    }

    @Override
    public int getItemCount() {
        return listAddresses.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        public View view;

        public TextView textViewLine1;
        public TextView textViewLine2;
        public TextView textViewLine3;
        public ImageButton imageViewDeleteCard;

        public ViewHolder(View v) {
            super(v);


            textViewLine1 = (TextView) v.findViewById(R.id.textViewLine1);
            textViewLine2 = (TextView) v.findViewById(R.id.textViewLine2);
            textViewLine3 = (TextView) v.findViewById(R.id.textViewLine3);
            imageViewDeleteCard = (ImageButton) v.findViewById(R.id.imageViewDeleteCard);
            // Kept so onBindViewHolder can make the whole row respond to taps.
            view=v;

        }

    }


}
