/*
 * Puts clickable, touch-handled marker images on a map view at the screen positions of a list of
 * plan nodes. initViaPoint must run first: for each node it builds one layout, one image and one
 * layout-params entry, stored at the same index in three parallel lists. reloadRouteMarkerPoint
 * then re-projects each node and moves its image. deleteViaPoint empties the layouts and stops any
 * later reloads.
 */
package vallavia.cenmapsdk.android.search.driver;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.map.CNMKMapView;
import vallavia.cenmapsdk.android.map.CNMKNewOverlayRoute;
import vallavia.cenmapsdk.android.map.CNMKOverlayRoute;

import java.util.ArrayList;

public class CNMKNewRouteMarkerPoint{
	
    protected ArrayList mALayouts = null;
	protected ArrayList mImageViews = null;
	protected ArrayList mLayoutParams = new ArrayList();
	/**
	 * Kept by reference from initViaPoint and read by index during reloads, so it must not become
	 * shorter than mLayoutParams.
	 */
	ArrayList planNodes;
	/**
	 * Scratch point reused as the toPixels output for every node in turn.
	 */
	Point point;
	CNMKMapView mapView;
	private boolean deleted;
	
	public CNMKNewRouteMarkerPoint(){
		mALayouts = new ArrayList();
		mImageViews = new ArrayList();
		point = new Point();
		deleted = false;
	}
	
	/**
	 * Shared by all instances; whenever an entry is non-null, createMarkerIcon returns it instead
	 * of loading an image file.
	 */
	private static Drawable[] drawables;
	/**
	 * Index 0 picks start, index 1 picks end and any other index picks via. The size letter comes
	 * from CNMKOverlayRoute.getDispSizeType(), which must return 0, 1 or 2, so index 1 with size
	 * type 2 loads icon_nav_end_h.png. mapView must already be set.
	 */
	private Drawable createMarkerIcon( int index ){
		
		char picSizeSuffix[] = {'l', 'm', 'h'};
		String picPrefix[] = {"start", "end", "via"};
		
		StringBuilder fname = new StringBuilder( 32 );
		
		if ( index == 0 ){
			
			if ( drawables != null && drawables[0] != null ){
				
				return drawables[0];
			}
			fname.append( "icon_nav_" ).append( picPrefix[0] ).append( '_' ).append( picSizeSuffix[CNMKOverlayRoute.getDispSizeType()] )
					.append( ".png" );
		}else if ( index == 1 ){
			
			if ( drawables != null && drawables[1] != null ){
				
				return drawables[1];
			}
			fname.append( "icon_nav_" ).append( picPrefix[1] ).append( '_' ).append( picSizeSuffix[CNMKOverlayRoute.getDispSizeType()] )
					.append( ".png" );
		}else{
			
			if ( drawables != null && drawables[2] != null ){
				
				return drawables[2];
			}
			fname.append( "icon_nav_" ).append( picPrefix[2] ).append( '_' ).append( picSizeSuffix[CNMKOverlayRoute.getDispSizeType()] )
					.append( ".png" );
		}
		
		return CNMKCommon.loadBmp( mapView.getContext(), fname.toString() );
	}

	/**
	 * Copies the array elements so that later writes to the caller's array do not change the
	 * icons; the Drawable objects themselves stay shared.
	 */
	public static void setDrawables( Drawable[] d ){

		drawables = new Drawable[d.length];
		
		for ( int i = 0; i < d.length; ++i ){
			
			drawables[i] = d[i];
		}
	}
	
	public void deleteViaPoint( CNMKMapView mapView ){
		this.deleted = true;
		
		// mLayoutParams and mALayouts always have the same size, since initViaPoint adds to both
		// together.
		for(int i = 0; i < mLayoutParams.size(); i++){
			((AbsoluteLayout) mALayouts.get(i))
			.removeAllViews();
		}
		
	}
	
	public void initViaPoint( ArrayList points, CNMKMapView mapView ){
		planNodes = points;
		this.mapView = mapView;
		if(points.size() > 0){
			for(int i = 0; i < points.size(); i++){
	
				mapView.getProjection().toPixels(
						((CNMKPlanNode)points.get(i)).getPos(), 
						point);
				
				AbsoluteLayout aLayout = new AbsoluteLayout(mapView.getContext());
				ImageView mImageView = new ImageView(mapView.getContext());
				mImageView.setClickable(true);
				Drawable marker = createMarkerIcon(i);
				mImageView.setImageDrawable(marker);
				mImageView.setId(i);
				mImageView.setOnTouchListener(new NewRouteMarkerDragListener(this, aLayout, marker, mImageView));
				mImageView.setOnClickListener(new NewRouteMarkerClickListener(this, mImageView));
				// Anchors the icon's bottom centre on the node. For a 20x30 icon at pixel (100,
				// 200), the top-left corner is (90, 170).
				AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
						marker.getIntrinsicWidth(), marker.getIntrinsicHeight(), 
						point.x - marker.getIntrinsicWidth() / 2,point.y - marker.getIntrinsicHeight() );
				aLayout.addView(mImageView, lp);
				Log.d("route","marker："+"h="+marker.getIntrinsicHeight()+",w="+marker.getIntrinsicWidth()+",x="+point.x+",y="+point.y);
				

				mapView.addView(aLayout,CNMKNewOverlayRoute.mScreenWidth,
						 				CNMKNewOverlayRoute.mScreenHeight);
				mImageViews.add(mImageView);
				mALayouts.add(aLayout);
				mLayoutParams.add(lp);	
			}
		}
		
		
	}
	
	public void reloadRouteMarkerPoint( CNMKMapView mapView ){
		
		
		
		// After deleteViaPoint, nothing is added back, so the emptied layouts stay empty.
		if(!deleted){
			for(int i = 0; i < mLayoutParams.size(); i++){
				
				((AbsoluteLayout) mALayouts.get(i))
						.removeAllViews();
				
				// The image was removed above and is added back below with the updated params, so
				// its layout uses the new position.
				mapView.getProjection().toPixels(
					((CNMKPlanNode)planNodes.get(i)).getPos(), 
					point);
				
				
				((AbsoluteLayout.LayoutParams) mLayoutParams.get(i))
				.x = point.x - 
					(((ImageView) mImageViews.get(i))
							.getDrawable().getIntrinsicWidth() /2);
				
				((AbsoluteLayout.LayoutParams) mLayoutParams.get(i))
				.y = point.y- 
					((ImageView) mImageViews.get(i))
							.getDrawable().getIntrinsicHeight() ;
	
				((AbsoluteLayout) mALayouts.get(i)).addView(
						((ImageView) mImageViews.get(i)),
						((AbsoluteLayout.LayoutParams) mLayoutParams
								.get(i)));
			}
		}
	}
}
