/*
 * Displays one scanned device whose data comes entirely from the launching intent's extras.
 * onCreate copies each extra into a field, formats the numeric ones and writes them into the
 * layout's TextViews once. It also sets the action bar title with an up arrow. Nothing is
 * refreshed afterwards, and the options menu leads to the scan and info screens.
 */
package com.zaltetec.blemeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the details of a single BLE device that are passed in through the
 * extras of the launching intent.
 */
public class DeviceDetailActivity extends Activity {
    private final static String TAG = DeviceDetailActivity.class.getSimpleName();

    public static final String EXTRAS_DEVICE_NAME = "device";



    private String name;
    private String manufacturer;
    private String address;
    private String type;
    
    
    private String uuid;
    /**
     * Distance kept as text, already rounded to one decimal.
     */
    private String distanceS;
    private double avgrssi;
    private int pings;
    
    private BluetoothLeService mBluetoothLeService;
    
  

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
      
        setContentView(R.layout.activity_detail);
        Intent intent = getIntent();
        
        
       
        address = intent.getStringExtra("address");
        name = intent.getStringExtra("name");
        manufacturer = intent.getStringExtra("manufacturer");
        type = intent.getStringExtra("type");
        uuid = intent.getStringExtra("uuid");
        // Missing extras fall back to defaults: 99.0 for average RSSI, 10.0 for distance and 1
        // ping.
        avgrssi = intent.getDoubleExtra("avgrssi", 99.0);
        // "%.1f" rounds half up and uses the default locale, e.g. 3.46 gives "3.5", or "3,5" where
        // a comma is the decimal mark.
        distanceS = String.format("%.1f",intent.getDoubleExtra("distance", 10.0));
        
        	pings = intent.getIntExtra("pings", 1);
    	

        TextView detailaddress = findViewById(R.id.detail_address);
    	detailaddress.setText(address);
    		
    	TextView detailname = findViewById(R.id.detail_name);	
    	detailname.setText(name);
    	
    	TextView detailmanufacturer = findViewById(R.id.detail_manufacturer);
    	detailmanufacturer.setText(manufacturer);
    	
    	TextView detailtype  = findViewById(R.id.detail_type);
    	detailtype.setText(type);
    	
    	TextView detailuuid = findViewById(R.id.detail_uuid);
    	detailuuid.setText(uuid);
    	
    	TextView detailavgrssi = findViewById(R.id.detail_avgrssi);
    	detailavgrssi.setText(String.format("%.1f",avgrssi));
    	
    	TextView detaildistance = findViewById(R.id.detail_distance);
    	// The unit is appended to the formatted text, e.g. "10.0m" when no distance extra was
    	// sent.
    	detaildistance.setText( distanceS  +"m");	
    	
    	TextView detailpings= findViewById(R.id.detail_pings);
    	detailpings.setText(pings+"");	
    	
        getActionBar().setTitle("BLE Meter");
        // The up arrow reaches onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * These lifecycle overrides only defer to Activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return true;
    }


    /**
     * The up arrow finishes this screen, back to the scan list that opened it.
     * Returns true for every item, so unmatched ids are also reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_home:
                // Opens the scan screen with a plain intent without finishing this one.
                Intent homeActivity = new Intent(this, DeviceScanActivity.class);
                startActivity(homeActivity);

                break;
            case R.id.menu_info:
                Intent infoActivity = new Intent(this, InfoDisplayActivity.class);
                startActivity(infoActivity);
                break;
            case R.id.menu_calibrate:
                // Calibration only shows a short message and takes no other action.
                Toast.makeText(getApplicationContext(), "Calibration functionality not available", Toast.LENGTH_SHORT).show();
                break;
        }
        return true;
    }

}
