/*
 * Holds a thumbnail's URL with its height and width, which may be null.
 */
package com.soldedex;

public class SoldedexThumbnail {
		public String url;
		public Integer height;
		public Integer width;
	}
