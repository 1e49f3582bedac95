/*
 * A read-only content provider that serves search suggestions. Each query calls an autocomplete
 * web API and turns the JSON array it returns into a MatrixCursor with four SearchManager
 * suggestion columns. The subtitles array and the user_stations flag are loaded once in onCreate.
 * They choose each row's second text line and whether type-1 results with a user are included.
 * Network and JSON errors are printed, and the rows collected up to that point are returned, so a
 * failure gives a partial or empty cursor. Insert, delete and update all throw.
 */
package fm.tuba.core;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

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

/**
 * Search suggestions fetched from the autocomplete web API.
 */

public class SearchSuggestionProvider extends ContentProvider {
	
	/**
	 * Returned for every uri by getType.
	 */
	public final static String SUGGESTIONS_MIME_TYPE = "vnd.android.cursor.dir/vnd.fm.tuba.core.search";
	
	private Boolean user_stations;
	
	private String[] subtitles;
	
	@Override
	public String getType( Uri uri ) {
		return SUGGESTIONS_MIME_TYPE;
	}

	@Override
	public boolean onCreate( ) {
		// Indexed by a suggestion's numeric type, so the array needs an entry for every type the
		// API returns.
		subtitles = this.getContext( ).getResources( ).getStringArray( R.array.suggest_types );
		user_stations = this.getContext( ).getResources( ).getBoolean( R.bool.user_stations );
		return true;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		Tuba.log( this, "query=" + uri.toString( ) );
		
		// The typed text is the last path segment, normalised before sending; for example " Rock "
		// becomes "rock".
		String query = uri.getLastPathSegment( ).toLowerCase( ).trim( );
		
		String[] cols = new String[ 4 ];
		cols[ 0 ] = BaseColumns._ID;
		cols[ 1 ] = SearchManager.SUGGEST_COLUMN_TEXT_1;
		cols[ 2 ] = SearchManager.SUGGEST_COLUMN_TEXT_2;
		cols[ 3 ] = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
		
		MatrixCursor cursor = new MatrixCursor( cols );
		
		// The query is URL-encoded into the request, for example "rock band" is sent as
		// "rock+band".
		HttpGet get = new HttpGet( "http://api.radio.example/api/_cache_autocomplete?format=json&query=" + URLEncoder.encode( query ));
		HttpEntity entity = null;
	    try {
	        HttpResponse response = HttpClient.execute( get );
	        entity = response.getEntity( );
	        
	        if( entity != null ) {
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream( );
	        	entity.writeTo( baos );
	        	// The whole body is read into memory and decoded as UTF-8; its top level must be a
	        	// JSON array.
	        	JSONArray ja = new JSONArray( new String( baos.toByteArray( ), "UTF-8" ));
	        	
	        	int num = ja.length( );
	        	for(int i = 0; i < num; i++) {
	        		JSONObject j = ja.getJSONObject( i );
	        		
	        		String keyword = j.getString( "keyword" );
	        		int type = j.getInt( "type" );
	        		String id = j.getString( "id" );
	        		
	        		// Intent data holds keyword/type/id, each part Uri-encoded so a '/' inside a
	        		// value cannot split a field; e.g. "AC/DC", 2, "17" gives "AC%2FDC/2/17".
	        		StringBuffer data = new StringBuffer( );
	        		data.append( Uri.encode( keyword ));
	        		data.append( '/' );
		        	data.append( type );
		        	data.append( '/' );
		        	data.append( Uri.encode( id ));
		        	
	        		// Non-1 types are always added. Type 1 rows are added only when user_stations
	        		// is set, and are otherwise skipped. Because the JSON index i is used as _ID,
	        		// skipped rows leave gaps.
	        		if( type != 1 ) {
		        		
		        		cursor.addRow( new Object[] { i, keyword, subtitles[ type ], data.toString( ) });
		        		
		        	} else if( user_stations ) {
		        		
		        		String user = j.getString( "user_login" );
		        		String user_id = j.getString( "user_id" );
		        		String pid = j.getString( "pid" );
		        		
		        		data.append( '/' );
		        		data.append( Uri.encode( user_id ));
		        		data.append( '/' );
		        		data.append( Uri.encode( pid ));
		        		data.append( '/' );
		        		data.append( Uri.encode( user ));
		        		
		        		// Adds user_id, pid and login to the intent data, and puts the login after
		        		// the subtitle, e.g. subtitles[1] + " bob".
		        		cursor.addRow( new Object[] { i, keyword, subtitles[ type ] + " " + user, data.toString( ) });
		        	}
	        		
	        		Tuba.log( this, "data=" + data.toString( ));
	        	}
	        }
	    } catch( ClientProtocolException e ) {
	    	e.printStackTrace( );
	    } catch( IOException e ) {
	    	e.printStackTrace( );
	    } catch( JSONException e ) {
			e.printStackTrace( );
	    } finally {
	    	// Consuming the entity releases the response stream whether parsing succeeded or not.
	    	if( entity != null ) {
	    		try {
					entity.consumeContent( );
				} catch( IOException e ) {
					e.printStackTrace( );
				}
	    	}
	    }
		
		return cursor;
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		throw new UnsupportedOperationException( );
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		throw new UnsupportedOperationException( );
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		throw new UnsupportedOperationException( );
	}
	
}
