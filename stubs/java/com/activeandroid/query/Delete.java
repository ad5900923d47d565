// Stand-in for the ActiveAndroid ORM, which no registry here serves: DELETE.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

	public From from(Class<? extends Model> type) {
		return new From(type, "DELETE FROM " + Model.tableName(type), false);
	}
}
