/*
 * Shows a plain screen for a ringing alarm, built in code rather than from a layout, that can
 * appear over the lock screen and turn the display on. Its two buttons send STOP or SNOOZE, with
 * the alarm id from the latest intent, to AlarmRingService and then close the screen. A second
 * alarm reaches the open screen through onNewIntent, which takes its id and title.
 */
package cn.welbevo.naturesleep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class AlarmAlertActivity extends Activity {
	private int id;
	private TextView title;
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setShowWhenLocked(true);
		setTurnScreenOn(true);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A missing extra gives 0, which AlarmRingService never treats as the ringing alarm, so
		// the buttons then have no effect on it.
		id = getIntent().getIntExtra("id", 0);
		Localizer text = new Localizer(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(40, 100, 40, 40);
		title = new TextView(this);
		title.setText(getIntent().getStringExtra("title"));
		title.setTextSize(28);
		root.addView(title);
		Button stop = new Button(this);
		stop.setText(text.get("停止"));
		stop.setOnClickListener(v -> {
			startService(new Intent(this, AlarmRingService.class).setAction(AlarmRingService.STOP).putExtra("id", id));
			finish();
		});
		root.addView(stop);
		Button snooze = new Button(this);
		snooze.setText(text.get("稍后提醒") + " · " + text.get("9 分钟"));
		snooze.setOnClickListener(v -> {
			// Snoozing registers an exact alarm, so without that permission the screen stays open
			// and shows a message instead of sending SNOOZE.
			if (new AlarmStore(this).allowed()) {
				startService(new Intent(this, AlarmRingService.class).setAction(AlarmRingService.SNOOZE).putExtra("id", id));
				finish();
			} else Toast.makeText(this, text.get("闹钟尚未启用"), Toast.LENGTH_LONG).show();
		});
		root.addView(snooze);
		setContentView(root);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		id = intent.getIntExtra("id", 0);
		title.setText(intent.getStringExtra("title"));
	}
}
