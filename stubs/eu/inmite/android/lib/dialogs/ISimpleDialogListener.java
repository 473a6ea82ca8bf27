// Stand-in for the android-styled-dialogs library's ISimpleDialogListener: told which button of
// a simple dialog was pressed, with the dialog's request code. The project's own dialog
// fragments call it.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}
