/*
 * getLocation first makes sure a GPS or network provider is on and otherwise offers a dialog that
 * opens the system location settings. It then requires fine or coarse location permission and
 * registers the single listener with the provider chosen by tipo. The lOcupado flag marks a
 * request that has not yet delivered a fix. A new call therefore unregisters the pending listener
 * before registering again, so requests do not stack up. The flag is cleared once the listener has
 * stored its rounded coordinates.
 */
package selmetro.com.visualplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

/**
 * Registers for location updates and writes the longitude and latitude of the first fix into
 * Tools, then stops listening.
 */
class HelperLocation {
    /**
     * Passed to requestLocationUpdates as at least 1000 ms and 10 m between updates.
     */
    private static final int MIN_TIME = 1000;
    private static final int MIN_DISTANCE = 10;
    /**
     * Decimal count given to Tools.round for both coordinates.
     */
    private static final int DEC_POINT = 6 ;

    private Activity mActivity;
    private LocationManager manager;
    private boolean lOcupado;

    HelperLocation(Activity activity) {
        mActivity = activity;
        lOcupado = false;
        manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean checkLocation() {
        if(!isLocationEnabled())
            showAlert();
        // Showing the dialog does not block, so a call that found location off returns false and
        // requests nothing even if the user then turns it on; getLocation has to be called again.
        return isLocationEnabled();
    }

    private void showAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle("Enable Location")
                .setMessage("Su ubicación esta desactivada.\npor favor active su ubicación usa esta app")
                .setPositiveButton("Configuración de ubicación", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mActivity.startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
        dialog.show();
    }

    private boolean isLocationEnabled() {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    void getLocation(int tipo) {
        if ( !this.checkLocation() ) { return; }
        if (lOcupado) { manager.removeUpdates(listener); }

        // Without either location permission nothing is requested.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        /*
        0 = LocationManager.GPS_PROVIDER;
        1 = LocationManager.NETWORK_PROVIDER;
        2 = mejor proveedor segun criterio, GPS si no hay ninguno
         */
        String cTipo = LocationManager.GPS_PROVIDER;
        // Any tipo other than 1 or 2 falls through to GPS.
        if (tipo ==  1) { cTipo = LocationManager.NETWORK_PROVIDER; }
        if (tipo == 2) {
            Criteria criteria=new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // With enabledOnly true only a currently enabled provider can be returned; null means
            // none matches, and GPS is used anyway.
            cTipo = manager.getBestProvider(criteria, true);
            if (cTipo == null) { cTipo = LocationManager.GPS_PROVIDER; }
        }
        manager.requestLocationUpdates(cTipo, MIN_TIME, MIN_DISTANCE, listener);
        lOcupado = true;
    }

    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            Tools.longitude = Tools.round( loc.getLongitude(), DEC_POINT );
            Tools.latitude = Tools.round( loc.getLatitude(), DEC_POINT );
            manager.removeUpdates(this);
            // The flag is reset through runOnUiThread, so a later getLocation sees no pending
            // request and skips removeUpdates.
            mActivity.runOnUiThread(new Runnable() { public void run() { lOcupado = false;} });
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
}
