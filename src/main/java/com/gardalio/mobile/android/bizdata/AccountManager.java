/*
 * Stores and queries accounts through the shared DatabaseAccessObject. Adding, updating and
 * removing each require the vault key to pass VaultKeyManager.verifyKey. Adding and updating also
 * encrypt the account's secrets in place with that key before saving, and report the outcome as a
 * small integer code. Reads filter by category with SQL WHERE text. Name uniqueness ignores case
 * and leaves PARTNER accounts out on both sides.
 */
package com.gardalio.mobile.android.bizdata;

import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.tracking.TrackingManager;
import com.gardalio.mobile.android.backup.FileHelper;

import java.io.File;
import java.util.List;

public class AccountManager {
    // singleton
    private static AccountManager instance;

    // return singleton instance of AccountManager
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();

        }
        return instance;
    }

    private AccountManager() {

    }

    /**
     * insert a account into the vault
     * (0 = added, 1 = duplicate name, 3 = invalid vault key or secrets not encrypted)
     */
    public int addAccount(Account account, byte[] vaultKey) {
        // PARTNER accounts skip the name check, so several may share a name. The duplicate check
        // runs before the key check, so a duplicate name returns 1 even with a wrong key.
        if (account.getCategory() != CategoryType.PARTNER
                && hasDuplicate(account, false)) {
            return 1;
        }
        if (VaultKeyManager.verifyKey(vaultKey)) {
            // Encryption works on the caller's object, so after a successful add the passed
            // account holds encrypted secrets.
            if (!account.encryptSecrets(vaultKey)) {
                return 3;
            }
            account.setTimeCreated(System.currentTimeMillis());
            DatabaseAccessObject.getInstance().insertDataObject(DataType.ACCOUNT, account.getKey(), account);
            TrackingManager.getInstance().trackAccountCounts();
            return 0;
        } else {
            return 3;
        }

    }

    /**
     * update a account in the vault
     * (0 = updated, 1 = duplicate name, 2 = not found, 3 = invalid vault key or secrets not encrypted)
     */
    public int updateAccount(Account account, byte[] vaultKey) {
        // Checks run in a fixed order: duplicate name, then existence, then vault key. A name
        // clash therefore returns 1 even for an account that is no longer stored.
        if (account.getCategory() != CategoryType.PARTNER
                && hasDuplicate(account, true)) {
            return 1;
        }
        Account old = DatabaseAccessObject.getInstance().getDataObject(DataType.ACCOUNT, account.getKey(), Account.class);

        if (old == null) {
            return 2;
        }

        if (!VaultKeyManager.verifyKey(vaultKey)) {
            return 3;
        } else {
            if (!account.encryptSecrets(vaultKey)) {
                return 3;
            }
            DatabaseAccessObject.getInstance().editDataObject(DataType.ACCOUNT, account.getKey(), account);
            return 0;
        }
    }

    /**
     * With withId true, the stored account with the same key is skipped, so saving an account
     * under its own unchanged name is not a duplicate. With withId false, the name is compared
     * against every non-PARTNER account. Example: Bank and bank count as duplicates.
     */
    private boolean hasDuplicate(Account newAcct, boolean withId) {
        List<Account> currentAccounts = getAccounts();
        for (Account account : currentAccounts) {
            if (account.getCategory() == CategoryType.PARTNER
                    || (withId && account.getKey().equals(newAcct.getKey()))) {
                continue;
            }
            if (account.getName().toLowerCase().equals(newAcct.getName().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * delete a account from the vault
     */
    public void removeAccount(Account account, byte[] vaultKey) {
        if (VaultKeyManager.verifyKey(vaultKey)) {
            DatabaseAccessObject.getInstance().removeDataObject(DataType.ACCOUNT, account.getKey());
            TrackingManager.getInstance().trackAccountCounts();

            // After the row is deleted, the file for the account's domain is also removed if it
            // exists.
            File file = FileHelper.getDomainFile(account.getDomain());
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * get all accounts from the vault
     */
    public List<Account> getAccounts() {
        return DatabaseAccessObject.getInstance()
                .getAllDataObjectsOfType(DataType.ACCOUNT, Account.class);
    }

    public Account getAccount(String id) {
        return DatabaseAccessObject.getInstance().getDataObject(DataType.ACCOUNT, id, Account.class);
    }

    public List<Account> getFinancialAccounts() {
        // The category queries compare the category_type column with the enum's toString text in
        // quotes, and getNonPartnerAccounts uses != to exclude PARTNER.
        return getAccountsWhere("category_type=" + "'" + CategoryType.FINANCIAL.toString() + "'");
    }

    public List<Account> getOtherAccounts() {
        return getAccountsWhere("category_type=" + "'" + CategoryType.OTHER.toString() + "'");
    }

    public List<Account> getPartnerAccounts() {
        return getAccountsWhere("category_type=" + "'" + CategoryType.PARTNER.toString() + "'");
    }

    public List<Account> getNonPartnerAccounts() {
        return getAccountsWhere("category_type!=" + "'" + CategoryType.PARTNER.toString() + "'");
    }

    /**
     * passed a WHERE clause, get accounts from the vault
     *
     * @param whereClause
     */
    public List<Account> getAccountsWhere(String whereClause) {
        // The clause goes to the data access layer as text, and the four category queries above
        // rely on it.
        return DatabaseAccessObject.getInstance()
                .getDataObjectsOfType(DataType.ACCOUNT, Account.class, whereClause);
    }

    public void clearAccounts() {
        DatabaseAccessObject.getInstance().removeAllDataObjectsOfType(DataType.ACCOUNT);
    }

    /**
     * get a collection of account keys
     */
    public List<String> getAccountKeys() {
        return ((DatabaseAccessObject) DatabaseAccessObject.getInstance()).getKeys(DataType.ACCOUNT);
    }
}
