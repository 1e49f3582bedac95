/*
 * Lists the artist names found in the device's external audio media store, sorted by artist. The
 * list is rebuilt on every resume. Tapping a row starts PlayerActivity with a search intent that
 * carries the artist name as the query.
 */
package fm.tuba.core.mytuba;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.PlayerActivity;
import fm.tuba.core.R;

public class LibraryView extends BaseView {
	private ListView list = (ListView)root.findViewById(R.id.list);
	/**
	 * Holds only artist strings, so a clicked position maps straight to the name through getItem.
	 */
	private ArrayAdapter<String> adapter = new ArrayAdapter<String>(myTuba, R.layout.simple_list_item_1, android.R.id.text1);

	public LibraryView(MyTubaActivity context) {
		super(context, R.id.library_view);
		
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				String artist = adapter.getItem(position);
				
				// The search intent names PlayerActivity explicitly, and the tapped artist goes
				// into SearchManager.QUERY.
				Intent i = new Intent(Intent.ACTION_SEARCH, null, myTuba, PlayerActivity.class);
				i.putExtra(SearchManager.QUERY, artist);
				
				myTuba.startActivity(i);
				
			}
		});
	}

	@Override
	public int getBackToViewId() {
		// Back returns to VIEW_HOME, which LoginView navigates to as the home view.
		return MyTubaActivity.VIEW_HOME;
	}

	@Override
	public void onPause() {
		
	}
	
	private void fillAdapter() {
		final String[] projection = new String[] { MediaStore.Audio.Artists.ARTIST };		
		// Only the ARTIST column is projected, which is why getString(0) reads the name; the rows
		// come back sorted by that column.
		Cursor cursor = myTuba.getContentResolver().query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
				projection,
				null, 
				null, 
				MediaStore.Audio.Artists.ARTIST);
		
		while (cursor.moveToNext()) {
			String artistName   = cursor.getString(0);
			adapter.add(artistName);
		}
		cursor.close();
		adapter.notifyDataSetChanged();
		
		// The toast appears only when the media store returned no rows.
		if (adapter.getCount() == 0)
			Toast.makeText(myTuba, R.string.empty_library, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		if (adapter != null) {
			// The adapter is cleared before it is refilled, so a resume does not append a second
			// copy of every artist.
			adapter.clear();
			fillAdapter();
			adapter.notifyDataSetChanged();
		}
	}

}
