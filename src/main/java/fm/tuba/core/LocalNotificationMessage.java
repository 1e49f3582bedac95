/*
 * Turns a push intent's string extras into a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the five fields in the same order, or each field would be read back into
 * another.
 */
package fm.tuba.core;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as it travels from the notification to MainActivity: its text, the station it
 * points to (radio_xx is the station id, radio_type its type) and its optional images.
 */
public class LocalNotificationMessage implements Parcelable {

	public String message;
	public String radio_xx;
	public String radio_type;
	public String image_url;
	public String big_image_url;

	/**
	 * Reads the message's fields from the extras of a push intent.
	 */
	public LocalNotificationMessage(Intent intent) {
		// An extra the intent lacks leaves its field null.
		message = intent.getStringExtra("message");
		radio_xx = intent.getStringExtra("radio_xx");
		radio_type = intent.getStringExtra("radio_type");
		image_url = intent.getStringExtra("image_url");
		big_image_url = intent.getStringExtra("big_image_url");
	}

	/**
	 * Used only by CREATOR; reads the fields in writeToParcel's order.
	 */
	private LocalNotificationMessage(Parcel in) {
		message = in.readString();
		radio_xx = in.readString();
		radio_type = in.readString();
		image_url = in.readString();
		big_image_url = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are among the fields, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(message);
		out.writeString(radio_xx);
		out.writeString(radio_type);
		out.writeString(image_url);
		out.writeString(big_image_url);
	}

	/**
	 * Android finds this field by its name when it rebuilds a message from a Parcel, so it must
	 * stay public static and be called CREATOR.
	 */
	public static final Parcelable.Creator<LocalNotificationMessage> CREATOR = new Parcelable.Creator<LocalNotificationMessage>() {
		public LocalNotificationMessage createFromParcel(Parcel in) {
			return new LocalNotificationMessage(in);
		}

		public LocalNotificationMessage[] newArray(int size) {
			return new LocalNotificationMessage[size];
		}
	};
}
