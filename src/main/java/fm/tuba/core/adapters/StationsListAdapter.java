/*
 * Shows stations from a StationsListEntity, which AZEndlessAdapter replaces through setContent
 * after each page. It also answers section queries for fast scrolling by asking the entity.
 * Thumbnails come from a map of soft references to drawables, then from CacheManager, then from
 * ImageDownloader. Download callbacks store the image and post notifyDataSetChanged so rows bind
 * again.
 */
package fm.tuba.core.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garlaro.android.commons.CacheManager;
import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.ImageDownloaderListener;

import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.StationsListEntity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class StationsListAdapter extends BaseAdapter implements ImageDownloaderListener, SectionIndexer {

	private LayoutInflater inflater;
	private Handler updateListHandler;
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Drawable placeholder;
	private StationsListEntity data;
	private Context context;
	/**
	 * Snapshot of the entity size, taken in setContent and used as the row count. Entries added to
	 * the entity later appear only after another setContent or setting of this field.
	 */
	private int totalItems;
	private static final BitmapFactory.Options bitmapOptionsCache = new BitmapFactory.Options();
	static {
		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel. A 100x100
		// thumbnail therefore takes 20,000 bytes instead of 40,000.
		bitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapOptionsCache.inDither = false;
	} 

	public StationsListAdapter(Context context) {
		inflater = LayoutInflater.from(context.getApplicationContext());
		this.context = context;
		// The Handler is bound to the constructing thread, so refreshList runs
		// notifyDataSetChanged there whatever thread calls it.
		updateListHandler = new Handler();
		data = new StationsListEntity();
		placeholder = context.getResources().getDrawable(R.drawable.placeholder);
	}

	public void setContent(StationsListEntity stations) {
		data = stations;
		// The count is updated at once, but the list is only told about it when the posted refresh
		// runs.
		totalItems = data.getSize();
		refreshList();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getCount() {
		return totalItems;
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
		public TextView title;
		public TextView description;
		public ImageView thumbnail;
	}

	private View getListItem(int position, View convertView) {
		View v = convertView;
		ViewHolder holder;
		if (convertView == null) {
			v = inflater.inflate(R.layout.stations_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.list_text1);
			holder.description = (TextView) v.findViewById(R.id.list_text2);
			holder.thumbnail = (ImageView) v.findViewById(R.id.list_icon);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final StationsListEntity.Station entry = data.getStation(position);
		holder.title.setText(entry.name);
		// Recycled rows keep their last visibility, so both branches set it explicitly.
		if (entry.description != null) {
			holder.description.setText(entry.description);
			holder.description.setVisibility(View.VISIBLE);
		} else {
			holder.description.setVisibility(View.GONE);
		}
		if (entry.image != null) {
			holder.thumbnail.setVisibility(View.VISIBLE);
			holder.thumbnail.setImageDrawable(placeholder);
			Tuba.log(this, "image: " + entry.image);
			// A key whose soft reference has been cleared counts as missing and goes through the
			// slower lookups again.
			if (!imageCache.containsKey(entry.image) || imageCache.get(entry.image).get() == null) {
				Tuba.log(this, "from flash: " + imageCache.containsKey(entry.image));
				InputStream is = CacheManager.getBinaryByURL(context, entry.image);
				if (is != null) {
					final Bitmap bitmap = BitmapFactory.decodeStream(is, null, bitmapOptionsCache);
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bitmap != null) {
						final Drawable d = new BitmapDrawable(bitmap);
						holder.thumbnail.setImageDrawable(d);
						imageCache.put(entry.image, new SoftReference<Drawable>(d));
					} else {
						// Cached bytes that do not decode fall back to a download.
						ImageDownloader.getInstance().requestDownload(context, entry.image, this);
					}
				} else {
					Tuba.log(this, "request download: " + entry.image);
					ImageDownloader.getInstance().requestDownload(context, entry.image, this);
				}
			} else {
				Tuba.log(this, "from mem cache: " + imageCache.size());
				holder.thumbnail.setImageDrawable(imageCache.get(entry.image).get());
			}
		} else {
			// Unlike the playlist rows, a station without an image hides the thumbnail instead of
			// showing the placeholder.
			holder.thumbnail.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getListItem(position, convertView);
	}

	public void imageDownloaded(String url, Bitmap bitmap) {
		imageCache.put(url, new SoftReference<Drawable>(new BitmapDrawable(bitmap)));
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
		try {
			// Pauses the calling thread 2.5 s before the rebind. The rebind requests the image
			// again if it is still uncached, so a failing image is retried at that pace.
			Thread.sleep(2500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		refreshList();
	}

	@Override
	public int getPositionForSection(int section) {
		return data.getPositionOfSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section of a row comes from its station's own sectionNumber, so positions must lie
		// below getCount.
		return data.getStation(position).sectionNumber;
	}

	@Override
	public Object[] getSections() {
		return data.getSectionsNames();
	}

	public void clearImageCache() {
		Tuba.log(this, "clearImageCache");
		// The list shows no rows until setContent sets the count again; the entity itself is kept.
		// notifyDataSetChanged is called directly here rather than posted.
		totalItems = 0;
		notifyDataSetChanged();
		if (imageCache != null)
			imageCache.clear();
	}
}
