/*
 * Extends ResultTask with a progress dialog that is shown in onPreExecute and dismissed in
 * onFinish, which runs on both completion and cancellation. Cancelling the dialog cancels the task
 * with interruption. With hideProgress true no dialog is created, so each dialog call is skipped.
 */
package pl.calvenix.api.tasks;

import android.content.Context;

import pl.calvenix.ui.dialog.SavingProgressDialog;

public abstract class ResultTaskWithDialog <D, T> extends ResultTask <D, T> {
	
	private SavingProgressDialog progressDialog = null;
	
	public ResultTaskWithDialog(Context context, boolean hideProgress) {
		super(context);		
		if (!hideProgress) {
			progressDialog = new SavingProgressDialog(context) {
				@Override
				public void onCancel() {
					ResultTaskWithDialog.this.cancel(true);
				}				
			};
		}
		
	}
	
	public ResultTaskWithDialog(Context context) {
		this(context, false);
	}
	
	public ResultTaskWithDialog(Context context, int textResId) {
		this(context, false, textResId);
	}
	
	/**
	 * Resolves the string resource before delegating, so textResId must be a valid string id.
	 */
	public ResultTaskWithDialog(Context context, boolean hideProgress, int textResId) {
		this(context, hideProgress, context.getString(textResId));
	}	
	
	public ResultTaskWithDialog(Context context, String text) {
		this(context, false, text);		
	}
	
	/**
	 * The message is set only after the two-argument constructor has created the dialog; when
	 * hideProgress is true there is no dialog to receive it.
	 */
	public ResultTaskWithDialog(Context context, boolean hideProgress, String text) {
		this(context, hideProgress);
		if (!hideProgress) {
			progressDialog.setMessage(text);
		}
	}
	
	public void setDialogCancelable(boolean cancelable) {
		if (progressDialog != null) {
			progressDialog.setCancelable(cancelable);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialog != null) {
			progressDialog.show();			
		}
	}
	
	@Override
	public void onFinish() {
		// Errors from dismiss are printed instead of thrown, so super.onFinish still runs.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		super.onFinish();
	}

	public void setOperationCanceledText(int operationCanceledTextResId) {
		if (progressDialog != null) {
			progressDialog.setOperationCanceledText(operationCanceledTextResId);
		}
	}
}
