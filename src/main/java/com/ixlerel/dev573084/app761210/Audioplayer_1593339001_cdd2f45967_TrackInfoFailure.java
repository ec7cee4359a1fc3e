package com.ixlerel.dev573084.app761210;

import android.widget.Toast;

/**
 * Must run on the UI thread, since it removes a dialog and shows a toast.
 */
final class Audioplayer_1593339001_cdd2f45967_TrackInfoFailure implements Runnable
{
	final Audioplayer_1590684639_a7ab05ab8d outer;
	
	Audioplayer_1593339001_cdd2f45967_TrackInfoFailure( final Audioplayer_1590684639_a7ab05ab8d outer )
	{
		this.outer = outer;
	}
	
	/**
	 * Failure path that closes the progress dialog and tells the user the track info is
	 * unavailable.
	 */
	@Override
	public void run()
	{
		// removeDialog also drops the saved dialog, so the next showDialog creates it again.
		outer.removeDialog( Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
