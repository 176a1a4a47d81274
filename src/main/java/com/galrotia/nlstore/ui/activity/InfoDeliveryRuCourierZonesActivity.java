/*
 * Shows a fixed layout about courier delivery zones, with no behaviour of its own.
 */
package com.galrotia.nlstore.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;

public class InfoDeliveryRuCourierZonesActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_info_delivery_ru_courier_zones);
	}
}
