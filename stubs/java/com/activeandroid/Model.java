// Stand-in for the ActiveAndroid ORM, which no registry here serves: a row of the table that its
// subclass's @Table names, with an Id INTEGER PRIMARY KEY and a column for each @Column field, over
// android.database.sqlite. The table is created when first used.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Model {

	private static SQLiteDatabase sDatabase;
	private static final Set<Class<?>> sCreatedTables = new HashSet<>();

	private Long mId;

	public static synchronized void openDatabase(SQLiteDatabase database) {
		if (sDatabase != null) {
			sDatabase.close();
		}
		sDatabase = database;
		sCreatedTables.clear();
	}

	/** The open database, with the table of the given model created if it is missing. */
	public static synchronized SQLiteDatabase database(Class<? extends Model> type) {
		if (sCreatedTables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : columns(type)) {
				Class<?> t = field.getType();
				sql.append(", ").append(field.getAnnotation(Column.class).name())
						.append(t == String.class ? " TEXT" : t == byte[].class ? " BLOB" : " INTEGER");
			}
			sDatabase.execSQL(sql.append(')').toString());
		}
		return sDatabase;
	}

	public static String tableName(Class<? extends Model> type) {
		return type.getAnnotation(Table.class).name();
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	public final Long getId() {
		return mId;
	}

	/** Inserts the model, or updates the row of its id. */
	public final void save() {
		ContentValues values = values();
		if (mId != null) {
			values.put("Id", mId);
		}
		mId = database(getClass()).insertWithOnConflict(tableName(getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Always inserts a new row, whatever row the model held before. */
	public final void saveForInsert() {
		mId = database(getClass()).insertOrThrow(tableName(getClass()), null, values());
	}

	public static void delete(Class<? extends Model> type, long id) {
		database(type).delete(tableName(type), "Id = ?", new String[] { String.valueOf(id) });
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(getClass())) {
				String name = field.getAnnotation(Column.class).name();
				Object value = field.get(this);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Boolean) {
					values.put(name, (Boolean) value ? 1 : 0);
				} else if (value instanceof byte[]) {
					values.put(name, (byte[]) value);
				} else if (value instanceof String) {
					values.put(name, (String) value);
				} else {
					values.put(name, ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** Fills a new model from the cursor's current row, matching columns to fields by name. */
	public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
		try {
			T model = type.getDeclaredConstructor().newInstance();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String name = cursor.getColumnName(i);
				if (name.equalsIgnoreCase("Id")) {
					((Model) model).mId = cursor.getLong(i);
				}
				for (Field field : columns(type)) {
					if (field.getAnnotation(Column.class).name().equalsIgnoreCase(name)
							&& !(cursor.isNull(i) && field.getType().isPrimitive())) {
						field.set(model, read(cursor, i, field.getType()));
					}
				}
			}
			return model;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object read(Cursor cursor, int i, Class<?> t) {
		if (cursor.isNull(i)) return null;
		if (t == String.class) return cursor.getString(i);
		if (t == byte[].class) return cursor.getBlob(i);
		if (t == boolean.class || t == Boolean.class) return cursor.getLong(i) != 0;
		if (t == int.class || t == Integer.class) return cursor.getInt(i);
		return cursor.getLong(i);
	}
}
