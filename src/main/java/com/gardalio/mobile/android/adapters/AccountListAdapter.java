/*
 * Feeds a ListView with rows showing an account's name and favicon from a list of Account objects.
 * A row is inflated once, its child views are cached in a ViewHolder stored as the row's tag, and
 * the row is then reused. FileHelper loads each favicon from the account's domain into the row's
 * image view. A null list counts as empty.
 */
package com.gardalio.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.FileHelper;
import com.gardalio.mobile.android.bizdata.Account;

import java.util.List;

/**
 * Adapter that shows accounts in a ListView.
 */
public class AccountListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    
    private FileHelper imageLoader;
    
    private List<Account> accounts;

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    public AccountListAdapter(Context context, List<Account> accounts) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accounts = accounts;
        this.imageLoader = new FileHelper();
    }
    
    /**
     * Replaces the list without telling the ListView; callers call notifyDataSetChanged() for the
     * rows to refresh.
     */
    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }
    
    @Override
    public int getCount() {
        return (accounts != null) ? accounts.size() : 0;
    }
    
    public Account getAccount(int position) {
        // Positions out of range, including negative ones, and a null list give null instead of an
        // exception.
        if(accounts != null &&
                position >= 0 && 
                position < getCount()) {
            return accounts.get(position);
        }
        
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder row = null;

        // A null convertView means there is no row to recycle, so a new one is inflated with its
        // holder. A recycled row brings its holder back through getTag().
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.account_layout, parent, false);
            
            row = new ViewHolder(this);
            row.nameText = (TextView) convertView.findViewById(R.id.account_name);
            row.faviconView = (ImageView) convertView.findViewById(R.id.favicon);
            
            convertView.setTag(row);
        } else {
            row = (ViewHolder) convertView.getTag();
        }
        
        Account account = getAccount(position);
        
        row.nameText.setText(account.getName());
        imageLoader.loadImage(account.getDomain(), row.faviconView);
        
        return convertView;
    }
    
}
