/*
 * Binds saved payment-card tokens to RecyclerView rows, showing a masked number, the holder's name
 * when known, and a brand icon. onBindViewHolder looks up the static brand map with the lowercased
 * card type. Taps on the row or on its delete button go to the two listeners given to the
 * constructor. ViewHolder finds the row's views once, so each bind only sets their content.
 */
package com.caldeno.user.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldeno.user.R;
import com.caldeno.user.data.model.CreditCardToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCardAdapter extends RecyclerView.Adapter<MyCardAdapter.ViewHolder> {
    private static final String TAG = "MyCardAdapter";
    /**
     * Held by reference; it is read on every bind and on every tap.
     */
    private List<CreditCardToken> cards;
    private final OnCardSelectedListener listener;
    private final OnCardDeletedClickListener deleteListener;

    /**
     * Maps lowercased card-type strings to brand icons; a short code such as "vi" and a full name
     * such as "visa" lead to the same drawable.
     */
    public static final Map<String, Integer> TEMPLATE_RESOURCE_MAP;

    static {
        Map<String, Integer> aMap = new HashMap<>();
        aMap.put("ax", R.drawable.ic_amex);
        aMap.put("di", R.drawable.ic_diners);
        aMap.put("dc", R.drawable.ic_discover);
        aMap.put("jc", R.drawable.ic_jcb);
        aMap.put("mc", R.drawable.ic_mastercard);
        aMap.put("vi", R.drawable.ic_visa);
        // This key is capitalised, so a lowercased "Unknown" type never matches it and reaches the
        // fallback in onBindViewHolder instead, which sets the same icon.
        aMap.put("Unknown", R.drawable.ic_unknown);
        aMap.put("amex", R.drawable.ic_amex);
        aMap.put("discover", R.drawable.ic_discover);
        aMap.put("jcb", R.drawable.ic_jcb);
        aMap.put("mastercard", R.drawable.ic_mastercard);
        aMap.put("visa", R.drawable.ic_visa);
        TEMPLATE_RESOURCE_MAP = aMap;
    }

    public interface OnCardSelectedListener {
        void onItemClick(CreditCardToken item);
    }

    public interface OnCardDeletedClickListener {
        void onItemClick(CreditCardToken item);
    }

    public MyCardAdapter(List<CreditCardToken> items, OnCardSelectedListener selectedListener, OnCardDeletedClickListener deletedListener) {
        cards = items;
        deleteListener = deletedListener;
        listener = selectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        // Only the last four digits are shown: "4242" displays as "XXXX.4242".
        holder.textViewCardNumber.setText("XXXX." + cards.get(position).getLast4());


        // GONE removes the view's space when there is no name; the else branch must set it visible
        // again because a reused holder may have been hidden.
        if (cards.get(position).getName() == null) {
            holder.textViewCardHoldersName.setVisibility(View.GONE);
        } else {

            holder.textViewCardHoldersName.setVisibility(View.VISIBLE);
            holder.textViewCardHoldersName.setText(cards.get(position).getName());
        }

        // The card type must be non-null because it is lowercased. A type with no entry in the map
        // gets the unknown icon, as the row's layout has it.
        Integer resource = TEMPLATE_RESOURCE_MAP.get(cards.get(position).getType().toLowerCase());
        // For example "VISA" lowercases to "visa" and finds ic_visa.
        if (resource != null) {
            holder.imageViewBrandCard.setImageResource(resource);
        } else {
            holder.imageViewBrandCard.setImageResource(R.drawable.ic_unknown);
        }
        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The card is looked up when the tap happens, at the position bound here.
                listener.onItemClick(cards.get(position));
            }
        });

        holder.imageViewDeleteCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The delete button reports the card at the same bound position, independently of
                // the row tap.
                deleteListener.onItemClick(cards.get(position));
            }
        });
    }


    @Override
    public int getItemCount() {
        return cards.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        public View view;

        public TextView textViewCardNumber;
        public TextView textViewCardHoldersName;
        public ImageView imageViewBrandCard;
        public ImageButton imageViewDeleteCard;

        public ViewHolder(View v) {
            super(v);


            textViewCardNumber = (TextView) v.findViewById(R.id.textViewCardNumber);
            textViewCardHoldersName = (TextView) v.findViewById(R.id.textViewCardHoldersName);
            imageViewBrandCard = (ImageView) v.findViewById(R.id.imageViewBrandCard);
            imageViewDeleteCard = (ImageButton) v.findViewById(R.id.imageViewDeleteCard);
            // Kept so onBindViewHolder can attach the row-wide tap handler.
            view = v;

        }

    }


}
