package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Turns one object into the row values stored for it and one cursor row back into the object.
 * buildOld reads a row written in an older layout; a builder with none returns null there.
 */
public abstract class DatabaseBuilder<T> {

	/**
	 * Builds the object from the cursor's current row, or null when the row cannot be read.
	 */
	public abstract T build(Cursor result);

	/**
	 * Builds the object from a row in the old layout, or null.
	 */
	public abstract T buildOld(Cursor result);

	/**
	 * The column values that store the object.
	 */
	public abstract ContentValues deconstruct(T obj);
}
