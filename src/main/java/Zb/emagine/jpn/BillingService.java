package Zb.emagine.jpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.feelingk.lguiab.StoreBilling;

// Connects the app to the store's billing service while it runs, for BillingHelper.
public class BillingService extends Service {
	StoreBilling mStore;

	@Override
	public void onCreate() {
		super.onCreate();
		mStore = new StoreBilling();
		BillingHelper.setService(this);
	}

	@Override
	public void onDestroy() {
		BillingHelper.setService(null);
		mStore = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
