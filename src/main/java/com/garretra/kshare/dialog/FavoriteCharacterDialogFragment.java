/*
 * Shows a titled single-choice list and reports the chosen line. show() stores the title and items
 * in the fragment arguments, sets the listener field directly and adds the fragment under TAG.
 * onCreateDialog later rebuilds the AlertDialog from those arguments, and a tap calls the listener
 * with the item text and its index, then dismisses.
 */
package com.garretra.kshare.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * 列表对话框: a title over a list of choices (e.g. copy / delete / send again for a message);
 * picking one closes the dialog and tells the listener.
 */
public class FavoriteCharacterDialogFragment extends DialogFragment {

	public static final String TAG = "favorite_character_dialog";

	private static final String ARG_TITLE = "title";
	private static final String ARG_ITEMS = "items";

	private IFavoriteCharacterDialogListener mListener;

	public static FavoriteCharacterDialogFragment show(FragmentActivity activity, String title,
			String[] items, IFavoriteCharacterDialogListener listener) {
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putStringArray(ARG_ITEMS, items);
		FavoriteCharacterDialogFragment fragment = new FavoriteCharacterDialogFragment();
		fragment.setArguments(args);
		fragment.mListener = listener;
		fragment.show(activity.getSupportFragmentManager(), TAG);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Missing arguments or items give an empty list instead of a null array, so setItems and
		// items[which] never see null.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		final String[] items = args.getStringArray(ARG_ITEMS) != null ? args.getStringArray(ARG_ITEMS)
				: new String[0];
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = args.getString(ARG_TITLE);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener lives only in a field, not in the arguments, so a fragment made
				// without show() has none, and a tap then only closes the dialog.
				if (mListener != null) {
					mListener.onListItemSelected(items[which], which);
				}
				dismiss();
			}
		});
		return builder.create();
	}
}
