/*
 * Feeds a list of upcoming tracks from one of two playlist kinds, whichever setter ran last; the
 * first row uses its own layout and cannot be clicked. Each row looks for its cover in an
 * in-memory map of soft references, then through CacheManager, and otherwise asks ImageDownloader.
 * Download callbacks store the bitmap and post a data-set refresh, so the row binds again and
 * finds the cover in memory.
 */
package fm.tuba.core.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlaro.android.commons.CacheManager;
import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.ImageDownloaderListener;

import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.ShoutcastPlaylistEntity;
import fm.tuba.core.api.TubaPlaylist;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class PlaylistAdapter extends BaseAdapter implements ImageDownloaderListener {
	private LayoutInflater inflater = null;
	private Handler updateListHandler;
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Context context;
	private Drawable placeholder;
	private TubaPlaylist tubaPlaylist;
	private ShoutcastPlaylistEntity shoutcastPlaylist;
	/**
	 * Index of the entry shown in row 0. setTubaPlaylist takes it from the playlist's currently
	 * playing index and maps -1 to 0.
	 */
	private int tubaPlaylistCurrent;
	/**
	 * Caps the row count for both playlist kinds.
	 */
	private static final int VISIBLE_PLAYLIST_ENTRIES = 10;

	public PlaylistAdapter(Context context) {
		inflater = LayoutInflater.from(context.getApplicationContext());
		this.context = context;
		// The Handler is bound to the constructing thread, so refreshList runs
		// notifyDataSetChanged there even when download callbacks arrive on another thread.
		updateListHandler = new Handler();
		tubaPlaylist = new TubaPlaylist(-1, "", null);
		shoutcastPlaylist = new ShoutcastPlaylistEntity();
		placeholder = context.getResources().getDrawable(R.drawable.placeholder);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types stop the header layout from being recycled into other rows and back.
		// getListItem relies on this when it reuses holder.playArrow.
		return position == 0 ? 0 : 1;
	}

	public void setTubaPlaylist(TubaPlaylist playlist) {
		Tuba.log(this, "setTubaPlaylist");
		this.tubaPlaylist = playlist;
		shoutcastPlaylist = null;
		// getCurrentlyPlaying returns -1 when nothing plays, and this maps it to the first entry.
		tubaPlaylistCurrent = tubaPlaylist.getCurrentlyPlaying();
		if (tubaPlaylistCurrent == -1)
			tubaPlaylistCurrent = 0;
		notifyDataSetChanged();
	}

	public void setShoutcastPlaylist(ShoutcastPlaylistEntity shoutcastPlaylist) {
		Tuba.log(this, "setShoutcastPlaylist: " + shoutcastPlaylist.size());
		this.shoutcastPlaylist = shoutcastPlaylist;
		tubaPlaylist = null;
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}

	@Override
	public int getCount() {
		int positions = 0;
		// Rows appear only while exactly one playlist is set. After construction both are set, so
		// the count stays 0 until a setter clears the other.
		if (tubaPlaylist == null || shoutcastPlaylist == null) {
			if (tubaPlaylist != null) {
				// Counts the entries from the first row's (the current one, or the first while
				// nothing plays) to the end. For example, size 5 with current 2 gives min(10, 3) = 3
				// rows.
				positions = Math.min(VISIBLE_PLAYLIST_ENTRIES, (tubaPlaylist.size() - tubaPlaylistCurrent));
			} else if (shoutcastPlaylist != null) {
				positions = Math.min(VISIBLE_PLAYLIST_ENTRIES, shoutcastPlaylist.size());
			}
		}
		return positions;
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	static public class ViewHolder {
		public TextView position;
		public TextView title;
		public TextView artist;
		public ImageView thumbnail;
		public ImageView playArrow;
	}

	private View getListItem(int position, View convertView) {
		View v = convertView;
		ViewHolder holder;
		if (convertView == null) {
			// Layout choice happens only at inflation; recycled views keep the layout of their
			// view type.
			v = inflater.inflate(position == 0 ? R.layout.playlist_first_list_item : R.layout.playlist_list_item, null);
			holder = new ViewHolder();
			holder.position = (TextView) v.findViewById(R.id.list_position);
			holder.title = (TextView) v.findViewById(R.id.list_text1);
			holder.artist = (TextView) v.findViewById(R.id.list_text2);
			holder.thumbnail = (ImageView) v.findViewById(R.id.list_icon);
			// Only non-header rows look up the play arrow, and the code below applies the same guard.
			if (position > 0)
				holder.playArrow = (ImageView) v.findViewById(R.id.list_play_arrow);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		String coverURL;
		if (tubaPlaylist != null) {
			// Rows are offset by the current entry, so with current 2, row 0 shows entry 2 and row
			// 1 shows entry 3.
			final TubaPlaylist.TubaPlaylistEntry entry = tubaPlaylist.getEntry(tubaPlaylistCurrent + position);
			holder.title.setText(entry.title);
			holder.artist.setText(entry.artist);
			coverURL = entry.smallCover;
		} else {
			final ShoutcastPlaylistEntity.ShoutcastPlaylistEntry entry = shoutcastPlaylist.getItemAt(position);
			holder.title.setText(entry.title);
			holder.artist.setText(entry.artist);
			coverURL = entry.cover;
		}
		// The label counts from the header, so the header reads "0." and the next row "1.".
		holder.position.setText("" + position + ".");
		if (position > 0)
			holder.playArrow.setVisibility(View.VISIBLE);
		if (coverURL != null) {
			holder.thumbnail.setVisibility(View.VISIBLE);
			holder.thumbnail.setImageDrawable(placeholder);
			// A key whose soft reference the garbage collector has cleared counts as missing and
			// is loaded again.
			if (!imageCache.containsKey(coverURL) || imageCache.get(coverURL).get() == null) {
				InputStream is = CacheManager.getBinaryByURL(context, coverURL);
				if (is != null) {
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bitmap != null) {
						holder.thumbnail.setImageBitmap(bitmap);
						imageCache.put(coverURL, new SoftReference<Bitmap>(bitmap));
					} else {
						// Cached bytes that fail to decode fall back to a fresh download.
						ImageDownloader.getInstance().requestDownload(context, coverURL, this);
					}
				} else {
					Tuba.log(this, "request download: " + coverURL);
					ImageDownloader.getInstance().requestDownload(context, coverURL, this);
				}
			} else {
				holder.thumbnail.setImageBitmap(imageCache.get(coverURL).get());
			}
		} else {
			// With no cover URL the placeholder still shows, so a recycled row does not keep an
			// earlier cover.
			holder.thumbnail.setVisibility(View.VISIBLE);
			holder.thumbnail.setImageDrawable(placeholder);
		}
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getListItem(position, convertView);
	}

	public void imageDownloaded(String url, Bitmap bitmap) {
		// Storing the bitmap before the refresh lets the rebind find it in memory instead of
		// requesting it again.
		imageCache.put(url, new SoftReference<Bitmap>(bitmap));
		refreshList();
	}

	private void refreshList() {
		updateListHandler.post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void imageDownloadFailed(String url, String error) {
		// A failed download only triggers a rebind, and the rebind asks for the cover again if it
		// is still not cached.
		refreshList();
	}
}
