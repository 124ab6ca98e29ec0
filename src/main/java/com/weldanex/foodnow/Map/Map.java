/*
 * Shows a map above a horizontal strip of saved address cards and lets the user pick a delivery
 * spot. Card 0 stands for a spot picked on the map. While it is the fully visible card, the center
 * marker shows, and each camera idle checks the camera target against the stored shipping zone
 * polygons. If the target is inside, it is reverse-geocoded and passed to the adapter. Other cards
 * pan the camera to their location, and tapping a marker scrolls the strip back to its card. A
 * GoogleApiClient connected on resume feeds location fixes that move the camera until the first
 * range check has run.
 */
package com.weldanex.foodnow.Map;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldanex.foodnow.AndroidOSFunctions.OSFunctions;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Objects.ShippingRates;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Map extends Fragment implements AddressAdapter.Callback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{

    private RecyclerView recyclerView;
    private AddressAdapter adapter;
    private MapView mapView;
    public GoogleMap googleMap;
    private ImageView centerMarker;
    /**
     * The last accepted fix. startMap uses it for the starting camera, and onLocationChanged
     * measures the 30 m filter from it.
     */
    private Location lastKnownLocation=null;
    private View view;
    /**
     * Set by checkShippingRange. After that, the next location fix disconnects the client instead
     * of moving the camera.
     */
    private boolean hasUserLocation =false;
    private boolean isInShippingRange=false;
    /**
     * Keeps the last address geocoded inside a zone. An out-of-range check passes this unchanged
     * value to the adapter together with false.
     */
    private AddressObj newAddressObj;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private Context context;
    /**
     * The camera starts here at zoom 12 when there is no fix. _selectedAddress compares addresses
     * to it to flag the default location.
     */
    private LatLng defaultlatlng = new LatLng(19.702963, -101.196335);
    /**
     * Filled by setupMap with one polygon per zone key. checkShippingRange tests the camera target
     * against every entry.
     */
    private List<Polygon> polygons=new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view= inflater.inflate(R.layout.map,container,false);
        context=getContext();
        // The host context must implement Callback, or this cast throws ClassCastException.
        callback=(Callback) context;
        try {
            mapView = view.findViewById(R.id.mapview);
            // MapView must receive onCreate with the saved state before startMap asks it for a map
            // in onViewCreated.
            mapView.onCreate(savedInstanceState);
            newAddressObj=new AddressObj();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The client is only built here. It is connected in onResume.
        buildGoogleApiClient();
        return view;
    }

    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startMap();
        recyclerView=view.findViewById(R.id.map_recyclerview);
        centerMarker=view.findViewById(R.id.map_centermarker);
        setRecyclerView();
    }

    /**
     * Rebuilds the adapter from the saved list and redraws the markers. The map must already be
     * ready, because loadMarkers calls googleMap.clear() without a null check.
     */
    public void reloadRecyclerView(){
        loadReciclerView();
        loadMarkers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView only draws once it receives lifecycle calls, so it follows the fragment's.
        mapView.onResume();
        // The client is connected on every resume and disconnected on every pause. Location
        // updates are requested from onConnected.
        if (googleApiClient==null){ buildGoogleApiClient(); }
        googleApiClient.connect();
    }

    @Override
    public void onPause() {
        // Pairs with the connect in onResume, so location updates stop while the fragment is
        // paused.
        googleApiClient.disconnect();
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        // The map belongs to this view, so a new view asks its own MapView for a new one.
        googleMap=null;
        super.onDestroyView();
    }

    private void loadReciclerView(){
        // A new adapter is built from Preferences each time, so the cards and the markers built
        // from it come from the same list.
        adapter=new AddressAdapter(new Preferences(context).getAddressList(), context, this);
        recyclerView.setAdapter(adapter);
    }

    private void setRecyclerView(){
        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        loadReciclerView();

        // View.OnScrollChangeListener exists only from API 23. Older devices use the RecyclerView
        // scroll listener, which reacts only to scroll state changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    scrollChanged();
                }
            });
        }
        else{
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollChanged();
                }
            });
        }

        // Drag directions are 0, so cards can't be reordered. Only swipes up or down are handled.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.UP|ItemTouchHelper.DOWN) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position=viewHolder.getAdapterPosition();
                // Card 0 can't be removed. Swiping it only rebinds item 0, which puts the swiped
                // view back in place.
                if(position>0) {
                    final AddressObj addr = adapter.getItem(position);
                    if (addr != null) {
                        // Markers are rebuilt after the removal, and again after an undo. Undo
                        // reinserts the same object at its old position.
                        adapter.remove(position);
                        loadMarkers();
                        Snackbar.make(view, R.string.snack_address_removed, Snackbar.LENGTH_LONG)
                                .setAction(R.string.snack_action_undo, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        adapter.insert(position, addr);
                                        loadMarkers();
                                    }
                                }).setActionTextColor(ContextCompat.getColor(context, R.color.colorPrimary)).show();
                    }
                }
                else adapter.notifyItemChanged(0);
            }
        };
        final ItemTouchHelper touchHelper=new ItemTouchHelper(simpleCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Snapping settles the strip on a single card, so scrollChanged's first completely visible
        // position names that card.
        LinearSnapHelper helper=new LinearSnapHelper();
        helper.attachToRecyclerView(recyclerView);
        recyclerView.setOnFlingListener(helper);
    }

    private void scrollChanged(){
        int position=((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Position 0 is the map-picked card, so the center marker is shown. Any other card hides
        // it and pans to the card's location at zoom 18.
        if(position==0){ centerMarker.setVisibility(View.VISIBLE); }
        else{
            centerMarker.setVisibility(View.GONE);
            LatLng latLng=adapter.getOriginLocation(position);
            if(latLng!=null){
                if(googleMap!=null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                }
            }
        }
    }

    private void loadMarkers(){
        googleMap.clear();
        List<LatLng> latLngs=adapter.getLocations();
        if(latLngs!=null){
            // Only card 0 can lack coordinates, so the locations are the last cards in order.
            int first=adapter.getItemCount()-latLngs.size();
            // For example, with 5 cards and 4 locations, first is 1, so location l gets the title
            // of card 1+l.
            for (int l=0;l<latLngs.size();l++){
                // Each marker takes the title of its card. The click handler maps a marker back to
                // its card by that title.
                googleMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .position(latLngs.get(l))
                    .title(adapter.getAddressTitle(first+l)));
                // On the first marker, the strip scrolls to card 1, which leaves the map-picked
                // card.
                if(googleMap!=null&&l==0){ recyclerView.smoothScrollToPosition(1); }
            }
        }
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                int index=adapter.getItemPosition(marker.getTitle());
                if(index>=0){ recyclerView.smoothScrollToPosition(index); }
                // Returning false lets the map also do its default marker handling: it centers on
                // the marker and shows its info window.
                return false;
            }
        });
    }

    private void startMap() {
        // A map is requested only when none is held. The setupMap call at the end redraws markers
        // and zones for a map that already exists. When the map is still pending, onMapReady calls
        // setupMap itself.
        if (googleMap == null) {
            // Initializes the Maps classes, such as CameraUpdateFactory, before use. A failure is
            // only logged.
            try { MapsInitializer.initialize(getActivity()); }
            catch (Exception e) { e.printStackTrace(); }
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gMap) {
                    googleMap=gMap;
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setMapToolbarEnabled(true);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);

                    // With an earlier fix, the camera starts on it at zoom 18. Otherwise it starts
                    // on defaultlatlng at zoom 12.
                    if(lastKnownLocation==null)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultlatlng,12));
                    else{
                        LatLng latLng=new LatLng(lastKnownLocation.getLatitude(),lastKnownLocation.getLongitude());
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                    }

                    // The my-location layer is enabled only when the permission is granted and GPS
                    // is on. Otherwise the idle listener is installed right away, so panning
                    // triggers range checks. In the first case, onLocationChanged installs the
                    // listener when a fix arrives.
                    if (Vars.permissionGranted(Vars.permission_location)) {
                        if (new OSFunctions(context).isGPSEnabled()) { setLocationEnabled(); }
                        else{ addIdleListener(); }
                    } else{ addIdleListener(); }
                    setupMap();
                }
            });
        }
        setupMap();
    }

    /**
     * setMyLocationEnabled throws SecurityException without the location permission. The exception
     * is caught and logged.
     */
    public void setLocationEnabled() {
        try {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        } catch (SecurityException e) { e.printStackTrace(); }
    }


    /**
     * Implemented by the host context. isDefaultLocation is true when the chosen address lies
     * exactly on defaultlatlng.
     */
    public interface Callback { void _mapSelectedAddress(boolean isDefaultLocation, AddressObj addressObj); }
    private Callback callback;

    private void setupMap(){
        if(googleMap!=null){
            loadMarkers();
            // Each zone key in the stored shipping rates becomes one polygon tagged with that key.
            ShippingRates ranges=new Preferences(context).retreiveShippingVayuRates();
            if(ranges!=null){
                for (String key:ranges.getZone().keySet()) {
                    List<LatLng> latLngs=new ArrayList<>();
                    List<Double> doubles=ranges.getZone().get(key);
                    // Zone points are stored as consecutive longitude, latitude pairs
                    for (int i=0;i<doubles.size();i=i+2) {
                        latLngs.add(new LatLng(doubles.get(i+1),doubles.get(i)));
                    }
                    Polygon polygon=googleMap.addPolygon(
                        new PolygonOptions()
                                .clickable(false)
                                .addAll(latLngs)
                                .strokeWidth(0.0f)
                    );
                    polygon.setTag(key);
                    polygons.add(polygon);
                }
            }
        }
    }

    @Override
    public void _selectedAddress(AddressObj addressObj) {
        if(callback!=null){
            // The comparison is exact, so only coordinates that parse to exactly the default
            // values count as the default location.
            boolean isDefaultLocation=
                    Utils.doubleValue(addressObj.getLatitude())==defaultlatlng.latitude&&
                            Utils.doubleValue(addressObj.getLongitude())==defaultlatlng.longitude;
            callback._mapSelectedAddress(isDefaultLocation,addressObj);
        }
    }


    /**
     * Geocodes the text and animates to the first match at zoom 18. Nothing moves when the lookup
     * gives no position.
     */
    public void  inputAddress(String strAddr){
        LatLng latLng=getLatLng(strAddr);
        if(latLng!=null){ googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18)); }
    }

    private LatLng getLatLng(String addrString){
        LatLng latLng=null;
        Geocoder geocoder=new Geocoder(context);
        try{
            // Geocoder lookups block the calling thread. Any exception here is logged and leaves
            // the result null.
            List<Address> address=geocoder.getFromLocationName(addrString,1);
            if(address!=null){
                Address location=address.get(0);
                location.getLatitude();
                location.getLongitude();
                latLng=new LatLng(location.getLatitude(),location.getLongitude());
            }
        } catch (Exception e){ e.printStackTrace(); }
        return latLng;
    }

    /**
     * Reverse-geocodes a point into an AddressObj. When the lookup fails or finds nothing, the
     * object holds only the given coordinates. A found address takes its coordinates from the
     * geocoder result, not from the given point.
     */
    private AddressObj getAddress(LatLng latLng){
        Geocoder geocoder=new Geocoder(context, Locale.getDefault());
        AddressObj addressObj=new AddressObj();
        List<Address> addressList=new ArrayList<>();
        try { addressList=geocoder.getFromLocation(latLng.latitude,latLng.longitude,1); }
        catch (IOException e) { e.printStackTrace(); }
        if(addressList.size()>0){
            Address address=addressList.get(0);
            if(address!=null){
                addressObj.setStreet(address.getThoroughfare());
                addressObj.setNumber(address.getSubThoroughfare());
                addressObj.setSublocality(address.getSubLocality());
                addressObj.setLocality(address.getLocality());
                addressObj.setZipcode(address.getPostalCode());
                addressObj.setState(address.getAdminArea());
                addressObj.setLatitude(String.valueOf(address.getLatitude()));
                addressObj.setLongitude(String.valueOf(address.getLongitude()));
            } else{
                addressObj.setLatitude(String.valueOf(latLng.latitude));
                addressObj.setLongitude(String.valueOf(latLng.longitude));
            }
        } else{
            addressObj.setLatitude(String.valueOf(latLng.latitude));
            addressObj.setLongitude(String.valueOf(latLng.longitude));
        }
        return addressObj;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runtime location permission exists only from API 23. Below that, updates are requested
        // directly.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean granted;
            if (Vars.permissionGranted(Vars.permission_location)) { granted = true; }
            else { granted = false; }
            if (granted) {
                locationRequest = new LocationRequest();
                // Updates come every 10 s, or as often as every 5 s, at high accuracy.
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                try { LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this); }
                catch (SecurityException e){ e.printStackTrace(); }
            }
            else{
                // The dialog is shown only while the activity is resumed. Its positive button
                // opens this app's details screen in the system settings.
                if (Vars.activityisResumed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.cant_get_location)
                            .setMessage(R.string.cant_get_location_body)
                            .setPositiveButton(R.string.goto_permissions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { startActivity(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + context.getPackageName()))); }
                    }).setNegativeButton(R.string.cancel, null).create().show();
                }
            }
        }
        else{
            locationRequest = new LocationRequest();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            try { LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this); }
            catch (SecurityException e){ e.printStackTrace(); }
        }
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { }

    private void addIdleListener(){
        if(googleMap!=null){
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // Range checks run only while card 0 is fully visible. Other cards move the
                    // camera themselves and must not replace the map-picked address.
                    int position=((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if(position==0){ checkShippingRange(); }
                }
            });
        }
    }

    private void checkShippingRange(){
        // The camera target is the point under the center marker.
        LatLng latLng=googleMap.getCameraPosition().target;
        hasUserLocation=true;
        isInShippingRange=false;
        for(Polygon polygon:polygons){
            // Containment is tested geodesically. The point counts as in range if it lies in any
            // zone.
            if(PolyUtil.containsLocation(latLng,polygon.getPoints(),true)) { isInShippingRange=true; }
        }
        // Only points inside a zone are reverse-geocoded.
        if(isInShippingRange) { newAddressObj=getAddress(latLng); }
        adapter.setAddressFromMap(isInShippingRange, newAddressObj);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Once a range check has run, each later fix disconnects the client. onResume reconnects
        // it, and onConnected requests updates again.
        if(!hasUserLocation){
            // Fixes before the map is ready, and fixes closer than 30 m to the last accepted one,
            // are ignored.
            if(googleMap!=null&&(lastKnownLocation==null||lastKnownLocation.distanceTo(location)>=30)){
                lastKnownLocation=location;
                LatLng latLng=new LatLng(location.getLatitude(),location.getLongitude());
                addIdleListener();
                boolean mapCameraUpdated;
                try {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                    mapCameraUpdated=true;
                }catch (Exception e){
                    e.printStackTrace();
                    mapCameraUpdated=false;
                }
                // If the animation threw, the camera is moved without animation instead.
                if(!mapCameraUpdated){ try{ googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18)); }
                catch (Exception e){ e.printStackTrace(); }}
                // The fix is checked against the zones at once, without waiting for the camera to
                // go idle.
                checkShippingRange();
            }
        } else {googleApiClient.disconnect();}
    }
}
