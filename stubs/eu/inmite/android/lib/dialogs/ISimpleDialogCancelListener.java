// Stand-in for the android-styled-dialogs library's ISimpleDialogCancelListener: told that a
// simple dialog was cancelled, with the dialog's request code.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogCancelListener {

	void onCancelled(int requestCode);
}
