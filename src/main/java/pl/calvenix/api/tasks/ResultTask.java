/*
 * Base AsyncTask for API calls that return a Result, passing the finished result to hooks that
 * subclasses override. After the work completes, onFinish runs first, then onResult, then
 * onSuccess when the code is ok or onError otherwise; a cancelled task gets only onFinish.
 */
package pl.calvenix.api.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import pl.calvenix.api.entity.Result;
import pl.calvenix.util.Utils;

public abstract class ResultTask <D, T> extends AsyncTask<D, Void, Result<T>> {
	protected Context context;
	private boolean showError = true;
	
	public ResultTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {

	}
	
	public void setShowError(boolean showError) {
		this.showError = showError;
	}
	
	@Override
	protected void onPostExecute(Result<T> result) {
		onFinish();
		onResult(result);
		if (result.isOk()) {
			onSuccess(result);
		}
		else {
			onError(result);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		onFinish();
	}
	
	public void onSuccess(Result<T> result) {
		
	}
	
	/**
	 * Unless setShowError(false) was called, shows the raw code string as a toast, or a generic
	 * error when there is no result or no code.
	 */
	public void onError(Result<T> result) {
		if (showError) {
			if (result != null && !TextUtils.isEmpty(result.getCode())) {
				Utils.showToast(context, result.getCode());
			}
			else {
				Utils.showError(context);
			}
		}
	}
	
	public void onResult(Result<T> result) {
		
	}
	
	public void onFinish() {
		
	}
}
