package android.support.v4.app;

import android.view.View;

import pl.calvenix.R;

public class ListFragmentLayout
{

	// -------------------------------------------------
	// --------------- Public methods ------------------
	// -------------------------------------------------
	
	public static void setupIds(View contentView)
	{
		//have to set the IDs of the views manually, to the fixed internal ids of the list fragment
		contentView.findViewById( R.id.empty_id ).setId( 0x00ff0001 );
		contentView.findViewById( R.id.progress_container_id ).setId( 0x00ff0002 );
		contentView.findViewById( R.id.list_container_id ).setId( 0x00ff0003 );
	}
	
}
