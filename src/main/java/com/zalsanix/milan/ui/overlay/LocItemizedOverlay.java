/*
 * Shows a set of place markers on a map and opens a dialog for a marker when it is tapped. Items
 * are kept in a list that the map layer reads back through size and createItem, each time an add
 * calls populate. A tap picks one of three dialog builders by the exact runtime class of the item.
 * Every dialog can open directions in the Maps app, and the Loc and GuideLocation dialogs can also
 * open a detail screen. The dialogs use the activity and button labels that only the five-argument
 * constructor supplies.
 */
package com.zalsanix.milan.ui.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.activity.location.GuideLocationShowActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class LocItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Backing store for the overlay; its order sets the index that createItem, size and onTap all
	 * share.
	 */
	private ArrayList<OverlayItem> locOverlayItemsList = new ArrayList<OverlayItem>() ;
	/**
	 * Context for building dialogs and starting activities; the one-argument constructor leaves it
	 * null.
	 */
	private Activity activity ;
	/**
	 * The button labels stay empty strings unless the five-argument constructor replaces them.
	 */
	private String positiveButtonLabel = "";
	private String negativeButtonLabel = "";
	private String neutralButtonLabel = "";
	
	public LocItemizedOverlay(Drawable defaultMarker) {
		// boundCenterBottom sets the marker's bounds so the bottom centre of the image sits on the
		// item's geographic point.
		super(boundCenterBottom(defaultMarker));
	}	
	
	public LocItemizedOverlay(Drawable defaultMarker, Activity activity, 
			String positiveButtonLabel, String negativeButtonLabel, String neutralButtonLabel) 
	{
		super(boundCenterBottom(defaultMarker));
		this.activity = activity;
		this.positiveButtonLabel = positiveButtonLabel;
		this.negativeButtonLabel = negativeButtonLabel;
		this.neutralButtonLabel = neutralButtonLabel;
	}

	public void addOverlay(Loc loc) {

		locOverlayItemsList.add( loc );
		// populate must follow each add so the map layer rereads size and createItem; without it
		// the new marker is neither drawn nor tappable.
		populate();
	}
	
	public void addOverlay(BasicLocation loc) {

		locOverlayItemsList.add( loc );
		populate();
	}
	
	public void addOverlay(GuideLocation loc) {

		locOverlayItemsList.add( loc );
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		
		// The map layer calls this during populate with indices from 0 to size minus 1.
		return locOverlayItemsList.get(i);
	}

	@Override
	public int size() {
		
		return locOverlayItemsList.size();
	}
	
	@Override
	protected boolean onTap(final int index) {
		
		// Compares with getClass rather than instanceof, so only items whose class is exactly Loc,
		// BasicLocation or GuideLocation get a dialog; any other class, subclasses included, gets
		// none.
		if (locOverlayItemsList.get(index).getClass() == Loc.class) {
			
			showLocDialogBox( (Loc) (locOverlayItemsList.get(index)));
		}
		
		else if (locOverlayItemsList.get(index).getClass() == BasicLocation.class) {
			
			showLocDialogBox( (BasicLocation) (locOverlayItemsList.get(index)));
		}
		
		else if (locOverlayItemsList.get(index).getClass() == GuideLocation.class) {
			
			showLocDialogBox( (GuideLocation) (locOverlayItemsList.get(index)));
		}
		
		// Returns true even when no branch matched, so the tap counts as handled either way.
		return true;
	}
	
	/**
	 * Loc dialog: the positive button opens the location screen, the negative button only closes,
	 * and the neutral button starts directions.
	 */
	private void showLocDialogBox(final Loc loc) {

		final Loc clickedLoc = loc;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(clickedLoc.getTitle());
		alertDialog.setMessage(clickedLoc.getSnippet());

		alertDialog.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(activity, LocationShowActivity.class);
				// LocationShowActivity has to read the extra under this same literal key.
				intent.putExtra("com.zalsanix.milan.api.pojos.Loc", clickedLoc);
				activity.startActivity(intent);			
			}
		});

		alertDialog.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Nothing to do here; the dialog dismisses itself after any button click.
				return;
			}
		});
		
		alertDialog.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					// The application object is cast to MilanApp, so this works only when the
					// app's Application class extends it, as PSMobile does.
					Uri directionsUri = UrlUtil.composeMapDirectionsUrl((MilanApp) activity.getApplication(), 
                                                                        clickedLoc.getLat(), clickedLoc.getLng());
					Intent mapsIntent = new Intent(Intent.ACTION_VIEW, directionsUri);
					// Setting the class name sends the view intent straight to the Maps activity
					// instead of letting the system pick a handler.
					mapsIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
					activity.startActivity(mapsIntent);
				} 
				 catch (URISyntaxException e) 
			     {
		    	  	// A malformed directions URI is only logged; the dialog has already closed and
		    	  	// nothing opens.
		    	  	e.printStackTrace();
		    	  		  
			     }
			}

		});	
		alertDialog.show();
	}
	
	/**
	 * BasicLocation dialog: it has no positive button, so it offers only close and directions,
	 * with coordinates taken from get_lat and get_lng.
	 */
	private void showLocDialogBox(final BasicLocation loc) {

		final BasicLocation clickedLoc = loc;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(clickedLoc.getTitle());
		alertDialog.setMessage(clickedLoc.getSnippet());
		
		alertDialog.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					Uri directionsUri = UrlUtil.composeMapDirectionsUrl((MilanApp) activity.getApplication(), 
							                                            clickedLoc.get_lat(), clickedLoc.get_lng());
					Intent mapsIntent = new Intent(Intent.ACTION_VIEW, directionsUri);
					mapsIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
					activity.startActivity(mapsIntent);
				} 
				 catch (URISyntaxException e) 
			     {
		    	  	e.printStackTrace();
		    	  		  
			     }
			}

		});	
		alertDialog.show();		
	}
	
	private void showLocDialogBox(final GuideLocation loc) {

		final GuideLocation clickedLoc = loc;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(clickedLoc.getTitle());
		alertDialog.setMessage(clickedLoc.getSnippet());

		alertDialog.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(activity, GuideLocationShowActivity.class);
				// Uses the key constant that GuideLocationShowActivity publishes, unlike the
				// literal key in the Loc dialog.
				intent.putExtra(GuideLocationShowActivity.GUIDE_LOCATION, clickedLoc);
				activity.startActivity(intent);			
			}
		});

		alertDialog.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				return;
			}
		});
		
		alertDialog.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					Uri directionsUri = UrlUtil.composeMapDirectionsUrl((MilanApp) activity.getApplication(), 
							                                            clickedLoc.get_lat(), clickedLoc.get_lng());
					Intent mapsIntent = new Intent(Intent.ACTION_VIEW, directionsUri);
					mapsIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
					activity.startActivity(mapsIntent);
				} 
				 catch (URISyntaxException e) 
			     {
		    	  	e.printStackTrace();
		    	  		  
			     }
			}

		});	
		alertDialog.show();		
	}
}
