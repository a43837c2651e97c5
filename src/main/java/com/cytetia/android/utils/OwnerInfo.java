package com.cytetia.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * What the device knows of its owner: the email of the first Google account, and the name and
 * phone of the owner's own contact card. A field stays null when the device does not know it.
 */
public class OwnerInfo {
    public String email;
    public String firstName;
    public String lastName;
    public String phone;

    public OwnerInfo(Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0) {
            email = accounts[0].name;
        }
        final Cursor c = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2, ContactsContract.Data.DATA3 },
                null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                final String type = c.getString(0);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                    // GIVEN_NAME is DATA2, FAMILY_NAME is DATA3.
                    firstName = c.getString(2);
                    lastName = c.getString(3);
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type) && phone == null) {
                    phone = c.getString(1);
                }
            }
        } finally {
            c.close();
        }
    }
}
