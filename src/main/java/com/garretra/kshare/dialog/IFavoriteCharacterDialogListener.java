/*
 * Declares the single callback a list dialog uses to report a pick by text and by zero-based
 * index.
 */
package com.garretra.kshare.dialog;

/**
 * Told which line of a FavoriteCharacterDialogFragment was picked: its text and its position.
 */
public interface IFavoriteCharacterDialogListener {

	public void onListItemSelected(String value, int number);
}
