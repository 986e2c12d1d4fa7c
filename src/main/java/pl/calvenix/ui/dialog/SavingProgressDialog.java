package pl.calvenix.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;

import pl.calvenix.R;
import pl.calvenix.util.Utils;

/**
 * Progress dialog implementation with additional logic for dealing with
 * "hanging" tasks. If such occurs, control should be received manually and
 * all resources should be released, if needed. Good practice is to
 * use Runnable tasks with their own exception handling.
 * 
 */
public abstract class SavingProgressDialog extends ProgressDialog {

	/**
	 * If canceled, show a toast telling the user that 
	 * progress cancellation has happened. If the communicate should be 
	 * different, {@link #setOperationCanceledText(int)} should be used
	 */
	private int operationCanceledTextResId = R.string.generic_error_operation_canceled;

	public SavingProgressDialog(Context context) {
		super(context);

		// requestWindowFeature must run before the dialog content is created, which is why it sits
		// in the constructor.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so touching outside does not close the dialog; only forceDismiss() or an
		// explicit dismiss does.
		this.setCancelable(false);
		this.setIndeterminate(true);
		
		setMessage(R.string.generic_loading);
	}

	/**
	 * Similar to {@link #setMessage(CharSequence)}, but takes a String resource.
	 * 
	 * @param textResId The id of the String resource linked to message to show.
	 * 
	 */
	public void setMessage(int textResId){
		setMessage(getContext().getString(textResId));
	}
	
	/**
	 * Set the id of the message, which will be displayed, when {@link #forceDismiss()}
	 * method gets called. 
	 * 
	 * @param operationCanceledTextResId String resource.
	 */
	public void setOperationCanceledText(int operationCanceledTextResId){
		this.operationCanceledTextResId = operationCanceledTextResId;
	}
	
	/**
	 * Force dismissal when the back button is pressed.
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled even though the dialog is not cancelable, so this is the only way a user
		// can leave a hanging task; the toast and onCancel() run before the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			forceDismiss();
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Force the task to exit. Real execution should be
	 * canceled using {@link #onCancel()}. Message is set using
	 * {@link #setOperationCanceledText(int)}.
	 * 
	 */
	public void forceDismiss(){
		// The toast is shown first, then the subclass cancels the real work, and only then does
		// the window close.
		Utils.showToast(getContext(), operationCanceledTextResId);
		onCancel();
		super.dismiss();
	}
	
	/**
	 * Implement, when the progress can be canceled.
	 * 
	 */
	public abstract void onCancel();
}
