// Stand-in for the ActiveAndroid ORM, which no registry here serves: SELECT, of all columns or the given ones.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

	private final String mColumns;

	public Select() {
		mColumns = "*";
	}

	public Select(String... columns) {
		mColumns = String.join(", ", columns);
	}

	public From from(Class<? extends Model> type) {
		return new From(type, "SELECT " + mColumns + " FROM " + Model.tableName(type), true);
	}
}
