/*
 * Fills the outer object's track info fields for one AudioItem once metadata arrives. Title and
 * description come from the item, and artist, album and year from the TrackInfo. It then updates
 * the views and shows the info dialog. Unlike the fallback runnable, it refreshes the info options
 * after the fields are set rather than before.
 */
package com.ixlerel.dev573084.app761210;

final class Audioplayer_1593339001_cdd2f45967_TrackTagsCallback implements TrackInfoCallback
{
	final Audioplayer_1590684639_a7ab05ab8d outer;
	final AudioItem item;
	Audioplayer_1593339001_cdd2f45967_TrackTagsCallback
	( final Audioplayer_1590684639_a7ab05ab8d outer, final AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}	
	
	/**
	 * The progress dialog is closed before the info dialog is shown. Missing metadata leaves
	 * empty strings instead of stale values.
	 */
	@Override
	public void onTrackInfo( final TrackInfo trackInfo )
	{
		outer.removeDialog( Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG );
		outer.clearTrackInfo();
		
		outer.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// Shoutcast text is always blank on this path, whether or not trackInfo was found.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoOptions();
		outer.showDialog( Audioplayer_1590684639_a7ab05ab8d.TRACK_INFO_DIALOG );
	}
}
