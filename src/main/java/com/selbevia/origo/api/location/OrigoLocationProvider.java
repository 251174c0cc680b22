package com.selbevia.origo.api.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class OrigoLocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "OrigoLocationProvider";

    private Context context;

    private GoogleApiClient googleApiClient;

    private PublishSubject<OrigoLocationProvider> changeObservable = PublishSubject.create();

    private double latitude;
    private double longitude;


    public OrigoLocationProvider(Context context) {
        this.context = context;
        initLocationProvider();
    }

    private void initLocationProvider() {
        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();
    }

    public void getLastKnownLocation() throws SecurityException {
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(
                googleApiClient);
        if (lastLocation != null) {
            this.setLatitude(lastLocation.getLatitude());
            this.setLongitude(lastLocation.getLongitude());
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public Observable<OrigoLocationProvider> getLocationChanges() {
        return changeObservable;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        changeObservable.onNext(this);
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            getLastKnownLocation();
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed()");
    }
}
