/*
 * Groups a list of media items with an integer result value.
 */
package com.soldedex;

import java.util.List;

public class SoldedexMediasResponse {
		public List<SoldedexMedia> medias;
		public int result;
	}
