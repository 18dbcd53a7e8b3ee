package com.bravazo.flickfolio;

import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.sharedlibrary.InfoMapActivity;
import com.bravazo.sharedlibrary.MapUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * The locations of the photos in the "image" extra on a map, each marked with its title; photos
 * without a location are left out.
 */
public class GoogleMapActivity extends InfoMapActivity
{
	@Override
	protected List<Pair<LatLng, String>> locations()
	{
		List<Pair<LatLng, String>> places = new ArrayList<Pair<LatLng, String>>();
		Object[] images = (Object[]) getIntent().getSerializableExtra("image");
		if (images == null)
			return places;
		for (Object image : images)
		{
			LatLng location = MapUtils.photoLocation(((SnapImage) image).m_data);
			if (location != null)
				places.add(new Pair<LatLng, String>(location, (String) ((SnapImage) image).get("title")));
		}
		return places;
	}
}
