/*
 * Builds general-purpose alert dialogs through a fluent builder and routes their button and cancel
 * events. SimpleDialogBuilder collects texts, layout, request code and cancelability, and its
 * show() writes them all into the fragment arguments before adding the fragment. onCreateDialog
 * reads them back and adds only the parts that are set. Button and cancel handlers look up their
 * listener when the event happens, preferring a field set after show() over the hosting activity,
 * and pass the stored request code so one listener can tell several dialogs apart.
 */
package com.garretra.kshare.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

/**
 * 通用对话框: a title, a message or a custom layout, and up to two buttons, built with
 * createBuilder(...).setTitle(...)...show(). A button press goes to the listener set with
 * setISimpleDialogListener, or else to the activity when it implements ISimpleDialogListener,
 * with the dialog's request code; a cancel goes the same way to an ISimpleDialogCancelListener.
 */
public class MyDialogFragment extends DialogFragment {

	public static final String TAG = "my_dialog_fragment";

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive_button";
	private static final String ARG_NEGATIVE = "negative_button";
	private static final String ARG_LAYOUT = "layout_id";
	private static final String ARG_REQUEST_CODE = "request_code";

	/** Request code of a dialog that was given none. */
	public static final int DEFAULT_REQUEST_CODE = -42;

	/**
	 * Set after show() returns and kept only in memory; when it is absent, the host activity is
	 * checked instead.
	 */
	private ISimpleDialogListener mListener;
	private ISimpleDialogCancelListener mCancelListener;

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	public void setISimpleDialogListener(ISimpleDialogListener listener) {
		mListener = listener;
	}

	public void setISimpleDialogCancelListener(ISimpleDialogCancelListener listener) {
		mCancelListener = listener;
	}

	/**
	 * Falls back to DEFAULT_REQUEST_CODE when there are no arguments and when the key is missing;
	 * the builder always stores a code, -42 unless setRequestCode was called.
	 */
	private int getRequestCode() {
		Bundle args = getArguments();
		return args == null ? DEFAULT_REQUEST_CODE : args.getInt(ARG_REQUEST_CODE, DEFAULT_REQUEST_CODE);
	}

	/**
	 * Resolved on each click rather than once, so a listener set any time before the click, or the
	 * activity attached at that moment, receives the event; null means the click only closes the
	 * dialog.
	 */
	private ISimpleDialogListener getDialogListener() {
		if (mListener != null) {
			return mListener;
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) activity;
		}
		return null;
	}

	/**
	 * Same lookup order as getDialogListener, used for cancels.
	 */
	private ISimpleDialogCancelListener getCancelListener() {
		if (mCancelListener != null) {
			return mCancelListener;
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof ISimpleDialogCancelListener) {
			return (ISimpleDialogCancelListener) activity;
		}
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment without arguments still gets an empty dialog instead of failing on the reads
		// below.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		CharSequence title = args.getCharSequence(ARG_TITLE);
		if (title != null) {
			builder.setTitle(title);
		}
		CharSequence message = args.getCharSequence(ARG_MESSAGE);
		if (message != null) {
			builder.setMessage(message);
		}
		// 0 is the builder's default and means no custom view; the view is inflated with no
		// parent, so its root layout parameters are not applied.
		int layoutId = args.getInt(ARG_LAYOUT, 0);
		if (layoutId != 0) {
			builder.setView(LayoutInflater.from(getActivity()).inflate(layoutId, null));
		}
		// A button is added only when its text was set; with neither text the dialog has no
		// buttons at all.
		CharSequence positive = args.getCharSequence(ARG_POSITIVE);
		if (positive != null) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onPositiveButtonClicked(getRequestCode());
					}
				}
			});
		}
		CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
		if (negative != null) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onNegativeButtonClicked(getRequestCode());
					}
				}
			});
		}
		return builder.create();
	}

	/**
	 * Called for back presses and outside touches while cancelable, not for button presses, so a
	 * button press reports only through the button callbacks.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		ISimpleDialogCancelListener listener = getCancelListener();
		if (listener != null) {
			listener.onCancelled(getRequestCode());
		}
	}

	/**
	 * Collects the dialog's texts; show() adds the dialog to the fragment manager and gives it
	 * back, so a listener can be set on it.
	 */
	public static class SimpleDialogBuilder {
		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private CharSequence mPositiveText;
		private CharSequence mNegativeText;
		private int mLayoutId;
		private int mRequestCode = DEFAULT_REQUEST_CODE;
		/**
		 * Passed to the fragment rather than the Dialog; DialogFragment applies it to the dialog
		 * it shows.
		 */
		private boolean mCancelable = true;

		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		/**
		 * Resource variants resolve the text at once through the context given to createBuilder;
		 * getText keeps styled text because it returns a CharSequence.
		 */
		public SimpleDialogBuilder setTitle(int titleResId) {
			mTitle = mContext.getText(titleResId);
			return this;
		}

		public SimpleDialogBuilder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public SimpleDialogBuilder setMessage(int messageResId) {
			mMessage = mContext.getText(messageResId);
			return this;
		}

		public SimpleDialogBuilder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		/** A layout shown below the title instead of (or under) the message. */
		public SimpleDialogBuilder setLayoutId(int layoutId) {
			mLayoutId = layoutId;
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResId) {
			mPositiveText = mContext.getText(textResId);
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(CharSequence text) {
			mPositiveText = text;
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textResId) {
			mNegativeText = mContext.getText(textResId);
			return this;
		}

		public SimpleDialogBuilder setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}

		public SimpleDialogBuilder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		/**
		 * Each call makes a new fragment from the builder's current values, so the builder can be
		 * reused. Unset texts are stored as nulls and read back as absent. Every dialog is added
		 * under the same TAG.
		 */
		public MyDialogFragment show() {
			Bundle args = new Bundle();
			args.putCharSequence(ARG_TITLE, mTitle);
			args.putCharSequence(ARG_MESSAGE, mMessage);
			args.putCharSequence(ARG_POSITIVE, mPositiveText);
			args.putCharSequence(ARG_NEGATIVE, mNegativeText);
			args.putInt(ARG_LAYOUT, mLayoutId);
			args.putInt(ARG_REQUEST_CODE, mRequestCode);
			MyDialogFragment fragment = new MyDialogFragment();
			fragment.setArguments(args);
			fragment.setCancelable(mCancelable);
			fragment.show(mFragmentManager, TAG);
			return fragment;
		}
	}
}
