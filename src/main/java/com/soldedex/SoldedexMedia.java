/*
 * Holds a media item's thumbnail, source, title and timestamps, and formats its creation time as
 * text.
 */
package com.soldedex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SoldedexMedia {
		public SoldedexThumbnail thumbnail;
		public String source;
		public String title;
		public Long timestamp;
		public Long unix_timestamp;

		public String getDateCreated() {
            if (timestamp == null || unix_timestamp == null) return "";
			DateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm");
			// unix_timestamp holds seconds, and multiplying by 1000 gives the milliseconds that
			// Date expects.
			return dateFormat.format(new Date(unix_timestamp * 1000L));
		}
	}
