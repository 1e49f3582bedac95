/*
 * Supplies autocomplete suggestions. CursorAdapter's filtering calls runQueryOnBackgroundThread
 * with the typed text; that method fetches a JSON array over HTTP and turns it into a two-column
 * MatrixCursor. convertToString gives the keyword placed in the field when a suggestion is picked,
 * and bindView shows that keyword in a one-line dropdown row.
 */
package fm.tuba.core.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garlaro.android.commons.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCursorAdapter extends CursorAdapter {

	private static final String COLUMN_KEYWORD = "keyword";
	/**
	 * CursorAdapter requires the _id column; the keyword column holds the text that is shown.
	 */
	private static final String[] columns = new String[] { BaseColumns._ID, COLUMN_KEYWORD };

	public SearchCursorAdapter(Context context) {
		// Starts with no cursor; rows come only from filtering.
		super(context, null);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_KEYWORD));
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A query provider set from outside takes over, and the HTTP lookup is skipped.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}

		MatrixCursor c = new MatrixCursor(columns);
		if (constraint != null) {
			String query = "http://radio.example/api/_cache_autocompleteArtists?format=json&query=";
			HttpEntity entity = null;
			// The single-argument URLEncoder.encode uses the platform's default charset.
			HttpGet request = new HttpGet(query + URLEncoder.encode(constraint.toString()));
			try {
				HttpResponse response = HttpClient.execute(request);
				entity = response.getEntity();
				if (entity != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					entity.writeTo(baos);
					// The response body is read whole and decoded as UTF-8 before parsing.
					JSONArray jArray = new JSONArray(new String(baos.toByteArray(), "UTF-8"));
					int n = jArray.length();
					for (int i = 0; i < n; i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						// Each element needs "id" and "keyword". A missing key throws
						// JSONException, which ends the loop, and the rows added so far are
						// returned.
						String id = jObject.getString("id");
						String title = jObject.getString("keyword");
						c.addRow(new Object[] {id, title});
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// consumeContent releases the response body even when reading or parsing failed.
				try {
					if (entity != null) {
						entity.consumeContent();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null constraint and every caught error still yield a cursor, possibly empty, never
		// null.
		return c;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String text = (String) convertToString(cursor);
		TextView tv = (TextView) view;
		tv.setText(text);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
	}
}
