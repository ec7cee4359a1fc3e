/*
 * Forwards a track info load result, together with the item it was created for, to the outer
 * object's onTrackInfoLoaded. A message is kept as outer.lastHtml only for error codes -3 and -1,
 * and any other message is dropped.
 */
package com.ixlerel.dev573084.app761210;

final class Audioplayer_1593339001_cdd2f45967_TrackInfoLoadListener implements AudioLoader.AudioLoadListener
{
	final Audioplayer_1590684639_a7ab05ab8d outer;
	final AudioItem item;
	
	Audioplayer_1593339001_cdd2f45967_TrackInfoLoadListener
	( final Audioplayer_1590684639_a7ab05ab8d outer, final AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onResult( final LoadResult result )
	{
		outer.onTrackInfoLoaded( item, result );
	}
	
	@Override
	public void onMessage( final String errorString, final int errorCode )
	{
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastHtml = errorString;
		}
	}
}
