/*
 * Lists credit cards as text rows showing the alias and last four digits, with the card's icon on
 * the left. The cards are fetched from CreditCardStore in the constructor and sorted once, and
 * every view is built from that list.
 */
package com.gardalio.mobile.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;

import java.util.Collections;
import java.util.List;

/**
 * Creates card type views from a credit card list
 *
 */
public class CardTypeAdapter extends BaseAdapter {

    private List<CreditCard2> cards;
    private Context context;
    private int layoutResId;

    @Override
    public Object getItem(int position) {
        return getCard(position);
    }

    public CardTypeAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;

        cards = CreditCardStore.getInstance().getCards();
        // Sorts the list the store returned, in place, by CreditCard2's natural ordering.
        Collections.sort(cards);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    public CreditCard2 getCard(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView cardButton = null;

        // Only a TextView is reused; anything else gets a fresh inflation of layoutResId.
        if (convertView != null  && convertView instanceof TextView) {
            cardButton = (TextView) convertView;

        } else {
            cardButton = (TextView) View.inflate(context, layoutResId, null);
        }

        // A non-empty alias adds a separator: alias "Work" with last four "1234" gives "Work -
        // 1234", and an empty alias gives just "1234".
        cardButton.setText(cards.get(position).getAlias()
                + (cards.get(position).getAlias().length() > 0 ? " - " : "")
                + cards.get(position).getLastFour());

        cardButton.setCompoundDrawablesWithIntrinsicBounds(cards.get(position).getCardIconResource(), 0, 0, 0);

        return cardButton;
    }
}
