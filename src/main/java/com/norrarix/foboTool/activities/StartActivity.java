/*
 * Main menu screen of the app. onCreate looks up the installed version name through the
 * Application singleton and shows it. It then wires six layout rows to onClick, which opens the
 * matching screen for the tapped row id. Back needs two presses within 2000 ms. The second press
 * opens the home screen instead of finishing this activity.
 */
package com.norrarix.foboTool.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.foboTool.FoboProtoolApplication;
import com.norrarix.foboTool.R;
import com.norrarix.foboTool.helper.DialogHelper;

public class StartActivity extends UltraMainActivity implements View.OnClickListener {
	LinearLayout llIncar;
	LinearLayout llSensor;
	LinearLayout llInCarOEM;
	LinearLayout llStyle;
	LinearLayout llAirpair;
	LinearLayout llInCarOEMToInCar;
	TextView tvVersion;

	Button btIncar;
	Button btSensor;

	/**
	 * Armed by the first back press and cleared by a delayed Runnable 2000 ms later.
	 */
	private boolean doubleBackExit = false;
	/**
	 * Stays "" if the package lookup throws, and then the version label keeps its layout text.
	 */
	public String appVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		llIncar = findViewById(R.id.llIncar);
		llSensor = findViewById(R.id.llSensor);
		llInCarOEM = findViewById(R.id.llInCarOEM);
		llStyle = findViewById(R.id.llStyle);
		llAirpair = findViewById(R.id.llAirpair);
		llInCarOEMToInCar = findViewById(R.id.llInCarOEMToInCar);

		tvVersion = findViewById(R.id.tvVersion);

		try {
			// Relies on FoboProtoolApplication.instance, which is set in Application.onCreate
			// before any activity is created.
			appVersion = FoboProtoolApplication.instance.getPackageManager().getPackageInfo(FoboProtoolApplication.instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// versionName can be null, so both null and empty skip the label update.
		if (appVersion != null && !appVersion.equals("")) {
			Log.e("AppVersion", appVersion);
			// setting_version is a format string whose placeholder receives the version, for
			// example a value of 1.2 inserted into it.
			tvVersion.setText(String.format(getString(R.string.setting_version), appVersion));
		}

		llIncar.setOnClickListener(this);
		llInCarOEM.setOnClickListener(this);
		llInCarOEMToInCar.setOnClickListener(this);
		llSensor.setOnClickListener(this);
		llStyle.setOnClickListener(this);
		llAirpair.setOnClickListener(this);
	}

	private void showWarningMessage(){
		DialogHelper.showWarningInfoDialog(this,
				getString(R.string.dialog_warning),
				getString(R.string.grant_permission_all),
				null);
	}

	@Override
	public void onClick(View view) {
		// Ids not listed fall through to default and do nothing.
		switch (view.getId()){
			case R.id.llIncar: startActivity(new Intent(this,UltraInCarOADActivity.class));
				break;
			case R.id.llInCarOEM: startActivity(new Intent(this,UltraInCarOEMActivity.class));
				break;
			case R.id.llAirpair: startActivity(new Intent(this, UltraChangeAirpairActivity.class));
				break;
			case R.id.llSensor: startActivity(new Intent(this,UltraSensorOADActivity.class));
				break;
			case R.id.llStyle: startActivity(new Intent(this, UltraModeChangeActivity.class));
				break;
			case R.id.llInCarOEMToInCar:startActivity(new Intent(this, UltraInCarOADConvertActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (doubleBackExit) {
			// Sending the HOME intent moves the task to the background. This activity is not
			// finished and stays on the back stack.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			doubleBackExit = true;
			Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
			// The Handler is made on the UI thread, where onBackPressed runs, so the Runnable runs
			// there too. A second press after 2000 ms only shows the toast again.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					doubleBackExit = false;
				}
			}, 2000);
		}
	}
}
