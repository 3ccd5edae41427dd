/*
 * Collects the Wi-Fi credentials that a scanned device will be given. On creation it checks the
 * location permissions, and once they are held it shows the SSID of the current connection; coming
 * back from the system Wi-Fi picker reads that name again. The password field switches between
 * hidden and plain text. The send button packs the SSID, the password, and the DID and APIL extras
 * this screen was started with into a JSON string, then hands it, together with DID, to
 * ShapeActivity.
 */
package com.privavio.xinl.doorbell.activity.add

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.privavio.xinl.doorbell.R

import kotlinx.android.synthetic.main.activity_add_device_wifi.*

import org.json.JSONException
import org.json.JSONObject

class AddDeviceWifiActivity : AppCompatActivity() {
    companion object {
        /**
         * Location access is requested because Android withholds the real SSID without it and
         * reports the unknown placeholder that getConnectWifiSsid replaces.
         */
        private val permissionArr = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        private const val REQUEST_PERMISSION_CODE = 291
    }

    private var isShowPassword = false
    /**
     * It is registered as a field so it exists before the activity starts. Whatever result the
     * Wi-Fi picker returns, the SSID label is refreshed.
     */
    private val myActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        getConnectWifiSsid()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device_wifi)

        tvTitle.text = resources.getString(R.string.add_device)
        ivTitleLeft.setImageResource(R.drawable.home_btn_back)
        initOnClick()
        check()
    }

    private fun check() {
        var isGranted = true
        permissionArr.forEach {
            // One missing location permission is enough to request both.
            if (ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED) {
                isGranted = false
                return@forEach
            }
        }
        if (isGranted) {
            getConnectWifiSsid()
        } else {
            //申请所需权限
            requestPermissions(permissionArr,REQUEST_PERMISSION_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If any result is denied, nothing happens and the SSID label keeps whatever the layout
        // gave it.
        when (requestCode) {
            REQUEST_PERMISSION_CODE -> {
                var isGranted = true
                grantResults.forEach {
                    if (it == PackageManager.PERMISSION_DENIED) {
                        isGranted = false
                        return@forEach
                    }
                }
                if (isGranted) {
                    getConnectWifiSsid()
                }
            }
            else -> {}
        }
    }

    private fun initOnClick() {
        ivTitleLeft.setOnClickListener {
            finish()
        }
        tvChangeNetwork.setOnClickListener {
            myActivityLauncher.launch(Intent("android.net.wifi.PICK_WIFI_NETWORK"))
        }
        ivPassword.setOnClickListener {
            if (isShowPassword) {
                isShowPassword = false
                ivPassword.setImageResource(R.drawable.home_btn_password_hide)
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                isShowPassword = true
                ivPassword.setImageResource(R.drawable.home_btn_password_display)
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            // After the transformation is swapped, the cursor is put back at the end of the text.
            etPassword.setSelection(etPassword.text.length)
        }
    }

    @Throws(JSONException::class)
    fun distributionNetworkBtn(view: View) {
        val wifiName = tvWifiName.text.toString()
        val password = etPassword.text.toString()
        // Only the password is checked, so a label that shows the open-Wi-Fi prompt is still sent
        // as the SSID.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.please_enter_WiFi_password,Toast.LENGTH_SHORT).show()
            return
        }
        // When an extra is absent it comes back null, and JSONObject.put with a null value leaves
        // that key out of the payload.
        val did = intent.getStringExtra("DID")
        val apil = intent.getStringExtra("APIL")
        val intent = Intent(this,ShapeActivity::class.java)
        val jsonObject = JSONObject()
        jsonObject.put("SSID", wifiName)
        jsonObject.put("PWD", password)
        jsonObject.put("DID", did)
        jsonObject.put("APIL", apil)
        // For example, SSID Home with password 1234 gives a JSON object holding SSID "Home" and
        // PWD "1234" alongside DID and APIL.
        intent.putExtra("json", jsonObject.toString())
        intent.putExtra("DID", did)
        startActivity(intent)
    }

    private fun getConnectWifiSsid() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var wifiSsid = wifiManager.connectionInfo.ssid;
        // The system wraps a readable SSID in double quotes, so "Home" in quotes becomes Home.
        wifiSsid = wifiSsid.replace("\"", "")
        if (wifiSsid == "<unknown ssid>") wifiSsid = getString(R.string.please_open_the_WIFI)
        tvWifiName.text = wifiSsid
    }

}
