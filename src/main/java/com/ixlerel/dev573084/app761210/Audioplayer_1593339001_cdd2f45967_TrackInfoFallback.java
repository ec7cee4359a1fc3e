/*
 * Shows the track info dialog using only what the AudioItem holds. It closes the progress dialog,
 * clears and refreshes the info options, and takes the title and description from the item. It
 * blanks artist, album, year and shoutcast, then updates the views before showing the dialog.
 */
package com.ixlerel.dev573084.app761210;

final class Audioplayer_1593339001_cdd2f45967_TrackInfoFallback implements Runnable
{
	final Audioplayer_1590684639_a7ab05ab8d outer;
	final AudioItem item;
	
	Audioplayer_1593339001_cdd2f45967_TrackInfoFallback
	( final Audioplayer_1590684639_a7ab05ab8d outer, final AudioItem item )
	{ 
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		outer.removeDialog( Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG );
		outer.clearTrackInfo();
		outer.refreshTrackInfoOptions();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog( Audioplayer_1590684639_a7ab05ab8d.TRACK_INFO_DIALOG );
	}
}
