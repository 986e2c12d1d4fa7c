/*
 * Loads one tag by GUID, shows its localized name for editing, and offers save and delete buttons
 * that both route through onClick. Save writes the edited text as the tag's localized name and
 * updates the tag. Delete first detaches the tag from cash flows and then removes it, inside one
 * database transaction. The constructor sets dbHelper, tagDao and tagItem, which the later
 * handlers rely on, and the optional listener is notified only after a save or delete succeeds.
 */
package pl.calvenix.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.Tag;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.Utils;

public class TagEditDialog extends AlertDialog implements DialogInterface.OnClickListener {
	
	private DbHelper dbHelper = null;
	
	private EditText editTextView;
	private OnTagChangedListener onTagChangedListener;
	private Tag tagItem;
	private TagDao tagDao;

	public interface OnTagChangedListener {
		public void onTagNameChanged();
		public void onTagDeleted();
	}

	public TagEditDialog(Context context, String tagGuid, OnTagChangedListener onTagChangedListener) {
		super(context);
		this.onTagChangedListener = onTagChangedListener;
		try {
			dbHelper = DbHelper.getDbHelper(getContext());
			tagDao = new TagDao();
			tagItem = tagDao.getByGUID(dbHelper, tagGuid);
		}catch(Exception ex){
			ex.printStackTrace();
			this.dismiss();
			return;
		}

		setTitle(R.string.tag_edit_dialog_title);
		View view = LayoutInflater.from(context).inflate(R.layout.tag_edit_dialog, null);
		editTextView = (EditText) view.findViewById(R.id.editTextView);

		editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				// Matching the saveTag id or IME_NULL (Enter on a hardware keyboard) runs the same
				// path as the Save button, then dismisses explicitly because no button click did
				// it.
				if (actionId == R.id.saveTag || actionId == EditorInfo.IME_NULL) {
					onClick(TagEditDialog.this, DialogInterface.BUTTON_POSITIVE);
					TagEditDialog.this.dismiss();
					handled = true;
				}
				return handled;
			}
		});
		
		editTextView.setText( LangUtils.getLocalizedName(dbHelper, tagItem.getName()) );
		Utils.setSelectionAfterLastLetter(editTextView);

		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.generic_save), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.generic_delete), this);
		setView(view);
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try{
				// The new text is stored through LangUtils under the tag's current name, then the
				// tag is updated by GUID. Any exception skips the listener and shows a generic
				// error.
				LangUtils.setLocalizedName(dbHelper, tagItem.getName(), editTextView.getText().toString());
				tagDao.updateByGuid(dbHelper, tagItem);
				if (onTagChangedListener != null) {
					onTagChangedListener.onTagNameChanged();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				Utils.showError(getContext());
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			deleteTag();
		}
	}


	private void deleteTag() {
		SQLiteDatabase db = dbHelper.getDb();
		// setTransactionSuccessful is reached only when both the cash-flow update and the tag
		// delete succeed, so endTransaction in finally either commits both or rolls both back.
		// Note that the listener runs before the commit.
		db.beginTransaction();
		try{
			CashFlowDao cashFlowDao = new CashFlowDao(tagDao);
			cashFlowDao.removeTagAndMarkCachFlowsAsUpdated(dbHelper, tagItem);

			tagDao.deleteByGuid(dbHelper, tagItem);
			db.setTransactionSuccessful();
			
			if(onTagChangedListener != null) {
				onTagChangedListener.onTagDeleted();
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			Utils.showError(getContext());
		}finally{
			db.endTransaction();
		}
	}

}
