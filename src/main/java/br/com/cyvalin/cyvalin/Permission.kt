package br.com.cyvalin.cyvalin

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class Permission {

    fun requestAll(activity: MainActivity) {
        // Below API 23 permissions are granted at install time, so there is nothing to request at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        val permissionLocation = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val permissionFineLocation = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionWifi = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_WIFI_STATE)

        // Only permissions still denied are asked for; if all are granted no dialog is shown.
        val requestPermissions = mutableListOf<String>()
        if (permissionLocation == PackageManager.PERMISSION_DENIED) {
            requestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (permissionFineLocation == PackageManager.PERMISSION_DENIED) {
            requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permissionWifi == PackageManager.PERMISSION_DENIED) {
            requestPermissions.add(Manifest.permission.ACCESS_WIFI_STATE)
        }
        if (requestPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, requestPermissions.toTypedArray(), activity.REQUEST_PERMISSION)
        }
    }

    fun requestPermissionsResult(activity: MainActivity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes belong to other requests and are ignored.
        if (requestCode != activity.REQUEST_PERMISSION) return
        // An empty result means the request was interrupted, so nothing is re-requested.
        if (grantResults.isEmpty()) return
        val permissionsResult = mutableListOf<String>()

        // Only a denied coarse location is asked for again, and only while the system still shows
        // the prompt; once it is refused for good it is not asked for. The other denials are
        // accepted as they are.
        for (i in permissions.indices) {
            if (permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    permissionsResult.add(permissions[i])
                }
            }
        }

        if (permissionsResult.isNotEmpty()) {
            // This re-request returns through this method again, so the prompt repeats until coarse
            // location is granted or refused for good.
            ActivityCompat.requestPermissions(activity, permissionsResult.toTypedArray(), activity.
                REQUEST_PERMISSION)
        }
    }
}
