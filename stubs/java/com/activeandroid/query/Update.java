// Stand-in for the ActiveAndroid ORM, which no registry here serves: UPDATE ... SET ... WHERE ...
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {

	private final Class<? extends Model> mType;

	public Update(Class<? extends Model> type) {
		mType = type;
	}

	public From set(String set) {
		return new From(mType, "UPDATE " + Model.tableName(mType) + " SET " + set, false);
	}
}
