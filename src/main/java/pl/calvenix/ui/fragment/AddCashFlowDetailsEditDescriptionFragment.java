package pl.calvenix.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import pl.calvenix.R;
import pl.calvenix.util.Utils;

/**
 * Shows an editable description prefilled from the host activity's "description" intent extra.
 * getDescription reads the field's current text, so it must only be called after onCreateView.
 */
public class AddCashFlowDetailsEditDescriptionFragment extends SherlockFragment {

	EditText descriptionEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_cashflow_details_edit_description_fragment, null);
		descriptionEditText = (EditText) view.findViewById(R.id.descriptionEditText);

		String description = getActivity().getIntent().getStringExtra("description");
		// A missing extra gives an empty field rather than null.
		descriptionEditText.setText(description != null ? description : "");
		Utils.setSelectionAfterLastLetter(descriptionEditText);
		return view;
	}

	public String getDescription() {
		return descriptionEditText.getText().toString();
	}

}
