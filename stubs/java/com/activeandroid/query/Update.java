// Stand-in for the ActiveAndroid ORM, which no registry here serves: UPDATE ... SET ... WHERE ...
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {

	private final Class<? extends Model> mType;

	public Update(Class<? extends Model> type) {
		mType = type;
	}

	public Set set(String set) {
		return new Set(mType, set);
	}

	public static final class Set {

		private final Class<? extends Model> mType;
		private final String mSet;
		private String mWhere = "";
		private Object[] mArgs = new Object[0];

		Set(Class<? extends Model> type, String set) {
			mType = type;
			mSet = set;
		}

		public Set where(String where, Object... args) {
			mWhere = " WHERE " + where;
			mArgs = From.bindable(args);
			return this;
		}

		public void execute() {
			Model.database(mType).execSQL("UPDATE " + Model.tableName(mType) + " SET " + mSet + mWhere, mArgs);
		}
	}
}
