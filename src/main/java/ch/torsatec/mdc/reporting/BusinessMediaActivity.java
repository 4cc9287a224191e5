/*
 * Shows the business media rows sorted by name and, on a tap, starts an ACTION_VIEW intent for
 * that row's URI, typed with its stored MIME type. One cursor backs the list: it is opened in
 * onCreate, read again for the MIME type on each click, and closed in onDestroy.
 */
package ch.torsatec.mdc.reporting;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import ch.torsatec.mdc.provider.config.Configuration;

/**
 * Lists the business media by name; a tap opens the file in a viewer, which gets read access to
 * its bmedia URI.
 */
public class BusinessMediaActivity extends ListActivity {

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cursor = getContentResolver().query(Configuration.Media.BUSINESS_MEDIA_URI,
				new String[] { Configuration.Media.ID, Configuration.Media.NAME, Configuration.Media.MIME_TYPE }, null, null,
				Configuration.Media.NAME);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] { Configuration.Media.NAME }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Moves the shared cursor to the tapped row, so that column 2, the MIME type, belongs to
		// the same item as id.
		cursor.moveToPosition(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(ContentUris.withAppendedId(Configuration.Media.BUSINESS_MEDIA_URI, id), cursor.getString(2));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		cursor.close();
		super.onDestroy();
	}
}
