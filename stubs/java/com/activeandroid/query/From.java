// Stand-in for the ActiveAndroid ORM, which no registry here serves: a SELECT, DELETE or UPDATE on a
// model's table, with WHERE arguments bound as SQL parameters (a boolean as 1 or 0, any other object as its text,
// so a Model passed in place of its id matches no row).
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

	private final Class<? extends Model> mType;
	private final String mStatement;
	private final boolean mIsQuery;
	private String mWhere = "";
	private String mOrderBy = "";
	private Object[] mArgs = new Object[0];

	/** statement: the SQL up to its WHERE, e.g. "SELECT * FROM table"; isQuery: it returns rows. */
	From(Class<? extends Model> type, String statement, boolean isQuery) {
		mType = type;
		mStatement = statement;
		mIsQuery = isQuery;
	}

	public From where(String where, Object... args) {
		mWhere = " WHERE " + where;
		mArgs = bindable(args);
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = " ORDER BY " + orderBy;
		return this;
	}

	/** Runs the statement: a SELECT gives its rows as models, a DELETE or UPDATE an empty list. */
	public <T extends Model> List<T> execute() {
		return run("");
	}

	/** The first row of a SELECT, or null. */
	public <T extends Model> T executeSingle() {
		List<T> rows = run(" LIMIT 1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends Model> List<T> run(String limit) {
		String sql = mStatement + mWhere + mOrderBy;
		List<T> rows = new ArrayList<>();
		if (!mIsQuery) {
			Model.database(mType).execSQL(sql, mArgs);
			return rows;
		}
		String[] args = new String[mArgs.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(mArgs[i]);
		}
		try (Cursor cursor = Model.database(mType).rawQuery(sql + limit, args)) {
			while (cursor.moveToNext()) {
				rows.add((T) Model.fromCursor(mType, cursor));
			}
		}
		return rows;
	}

	private static Object[] bindable(Object[] args) {
		Object[] bound = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			bound[i] = arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : arg;
		}
		return bound;
	}
}
