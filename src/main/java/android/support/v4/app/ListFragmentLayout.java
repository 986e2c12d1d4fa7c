package android.support.v4.app;

import android.view.View;

import pl.calvenix.R;

/**
 * Layouts used with this must contain views with empty_id, progress_container_id and
 * list_container_id, or findViewById returns null and setupIds throws.
 */
public class ListFragmentLayout
{

	// -------------------------------------------------
	// --------------- Public methods ------------------
	// -------------------------------------------------
	
	public static void setupIds(View contentView)
	{
		//have to set the IDs of the views manually, to the fixed internal ids of the list fragment
		contentView.findViewById( R.id.empty_id ).setId( ListFragment.INTERNAL_EMPTY_ID );
		contentView.findViewById( R.id.progress_container_id ).setId( ListFragment.INTERNAL_PROGRESS_CONTAINER_ID );
		contentView.findViewById( R.id.list_container_id ).setId( ListFragment.INTERNAL_LIST_CONTAINER_ID );
	}
	
}
