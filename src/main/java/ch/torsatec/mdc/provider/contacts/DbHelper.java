package ch.torsatec.mdc.provider.contacts;

import android.content.Context;

/**
 * Schema of contacts.db: like products.db, only the media table of the contact feed's downloads.
 */
public class DbHelper extends ch.torsatec.mdc.provider.products.DbHelper
{
    public DbHelper(final Context context)
    {
        super(context, "contacts.db");
    }
}
