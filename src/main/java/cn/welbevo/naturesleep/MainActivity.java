/*
 * The app's start: one screen built in code, as AlarmAlertActivity is. It lists the scenes of the
 * bundled catalog with their posters, drives PlaybackService (play, pause, resume, stop, sleep
 * timer, master volume and mix), downloads and deletes premium scenes, starts a rewarded trial
 * when no subscription is active, shows the subscription state and the review code, edits the
 * alarms, shows the listening history and picks the language. Every text goes through Localizer.
 * The screen is rebuilt on each STATE or ERROR broadcast and while a download runs.
 */
package cn.welbevo.naturesleep;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.ProductDetails;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the views that must outlive a render (posters, input fields, day boxes) and rebuilds
 * everything else into root through render, which calls the section renderers in screen order.
 * User actions become Intents to PlaybackService, WorkManager downloads, SubscriptionCatalog or
 * SubscriptionEntitlement calls and AlarmStore saves. Their results come back as fields such as
 * message, subscriptionMessage, products and downloads, which the next render shows. Playback
 * state is read from PlaybackService's static fields, not from the service object. onCreate must
 * run first: it loads the catalog, builds the kept views and registers the receiver that triggers
 * re-renders.
 */
public final class MainActivity extends Activity {
	/**
	 * Index into this array is the bit position in an alarm's day mask, so bit 0 is Sunday and bit
	 * 1 Monday; each entry is a Localizer key, not display text.
	 */
	private static final String[] DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	/**
	 * Runs the download poller; onDestroy clears every pending callback on it.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One ImageView per catalog id, made once in onCreate so that posters.load keeps filling the
	 * same view however often the screen is rebuilt.
	 */
	private final Map<String, ImageView> posterViews = new HashMap<>();
	/**
	 * Scene id to its progress label; an entry exists from the moment a download is enqueued until
	 * poll sees the work finish, fail or throw.
	 */
	private final Map<String, String> downloads = new HashMap<>();
	/**
	 * Replaced on each render so a language change takes effect on the next rebuild.
	 */
	private Localizer text;
	private JSONArray catalog = new JSONArray();
	private SubscriptionCatalog subscription;
	private PosterRepository posters;
	private RewardedTrial trial;
	private SceneAssets scenes;
	private AlarmStore alarms;
	private ListeningHistory history;
	/**
	 * Empty until the SubscriptionCatalog.load callback delivers a list.
	 */
	private List<ProductDetails> products = Collections.emptyList();
	/**
	 * Both messages hold Localizer keys, translated only when rendered; message is cleared by a
	 * started play or a successful alarm save.
	 */
	private String subscriptionMessage;
	private String message;
	/**
	 * Made once and moved into each new layout, so typed text survives re-renders.
	 */
	private EditText reviewCode, hour, minute, alarmTitle;
	private final CheckBox[] days = new CheckBox[7];
	/**
	 * Zero means the form creates a new alarm; any other value is the id of the alarm being
	 * edited.
	 */
	private int editing;
	private LinearLayout root;
	/**
	 * A single Runnable instance, so removeCallbacks(poller) can drop an earlier pending poll
	 * before a new one is posted.
	 */
	private final Runnable poller = this::poll;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			// ERROR carries a message key to show; a STATE broadcast only triggers the rebuild.
			if ("cn.welbevo.naturesleep.ERROR".equals(intent.getAction())) message = intent.getStringExtra("message");
			render();
		}
	};

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		text = new Localizer(this);
		// The whole asset is read into memory before parsing; any failure leaves the empty
		// catalog, so no scenes and no posters are shown.
		try (InputStream input = getAssets().open("catalog.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
			catalog = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception ignored) {}
		subscription = new SubscriptionCatalog(this);
		posters = new PosterRepository(this);
		trial = new RewardedTrial(this, false);
		scenes = new SceneAssets(this);
		alarms = new AlarmStore(this);
		// Alarms are registered again at every start of this screen.
		alarms.rescheduleAll();
		reviewCode = field(InputType.TYPE_CLASS_TEXT);
		hour = field(InputType.TYPE_CLASS_NUMBER);
		minute = field(InputType.TYPE_CLASS_NUMBER);
		alarmTitle = field(InputType.TYPE_CLASS_TEXT);
		for (int day = 0; day < 7; day++) days[day] = new CheckBox(this);
		// Posters start loading here, before the first render, into the views that renderScene
		// later places.
		for (int index = 0; index < catalog.length(); index++) {
			JSONObject scene = catalog.optJSONObject(index);
			ImageView poster = new ImageView(this);
			poster.setLayoutParams(new LinearLayout.LayoutParams(144, 144));
			posterViews.put(scene.optString("id"), poster);
			posters.load(scene, poster);
		}
		IntentFilter filter = new IntentFilter("cn.welbevo.naturesleep.STATE");
		filter.addAction("cn.welbevo.naturesleep.ERROR");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		ScrollView scroll = new ScrollView(this);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(32, 32, 32, 32);
		scroll.addView(root);
		setContentView(scroll);
		// onCreate itself never calls render, so the screen stays blank until this callback or a
		// STATE or ERROR broadcast arrives.
		subscription.load((list, note) -> { products = list; subscriptionMessage = note; render(); });
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Stops the download poller so it cannot touch a destroyed screen.
		main.removeCallbacksAndMessages(null);
		trial.cancel();
		subscription.close();
		posters.close();
		super.onDestroy();
	}

	private EditText field(int type) {
		EditText view = new EditText(this);
		view.setInputType(type);
		return view;
	}

	/** Rebuilds the screen from the current state; the input fields and posters are kept. */
	void render() {
		text = new Localizer(this);
		// Kept views are detached from the old rows by place and renderScene before they are added
		// again.
		root.removeAllViews();
		label(text.get("Nature Sleep"), 24);
		row(button("English", v -> language("en")), button("简体中文", v -> language("zh-Hans")), button("跟随系统", v -> language("system")));
		if (message != null) label(text.get(message), 16);
		renderPlayback();
		label(text.get("场景"), 20);
		for (int index = 0; index < catalog.length(); index++) renderScene(catalog.optJSONObject(index));
		renderSubscription();
		renderAlarms();
		renderHistory();
	}

	private void renderPlayback() {
		// Without a current scene the playback section is left out entirely.
		if (PlaybackService.sceneId == null) return;
		label(PlaybackService.sceneName + " · " + text.get(PlaybackService.playing ? "正在播放" : "已暂停"), 20);
		row(PlaybackService.playing ? button("暂停", v -> command(PlaybackService.PAUSE)) : button("继续", v -> command(PlaybackService.RESUME)),
			button("结束", v -> command(PlaybackService.STOP)));
		// Rounds remaining time up to whole minutes: 61 000 ms left gives (61 000 + 59 999) / 60
		// 000 = 2; a deadline of 0 means no timer and shows no line.
		long left = PlaybackService.deadline - SystemClock.elapsedRealtime();
		if (PlaybackService.deadline > 0) label(text.get("定时") + ": " + (left + 59_999) / 60_000 + " " + text.get("分钟"), 14);
		LinearLayout timers = row();
		// plain is used because the label is already translated; each button captures its own
		// minutes value.
		for (int minutes : new int[] {15, 30, 60}) timers.addView(plain(minutes + " " + text.get("分钟"), v -> timer(minutes)));
		// A TIMER intent with 0 minutes cancels the sleep timer.
		timers.addView(button("取消定时", v -> timer(0)));
		label(text.get("音量"), 14);
		// Gains run 0 to 1 and map to slider steps 0 to 100.
		root.addView(slider(PlaybackService.masterGain, value -> startService(new Intent(this, PlaybackService.class)
			.setAction(PlaybackService.VOLUME).putExtra("value", value))));
		if (!PlaybackService.canMix) return;
		label(text.get("混音"), 14);
		JSONArray tracks = new JSONArray();
		// mixTracks is a JSON string; if it does not parse, no mix sliders appear.
		try { tracks = new JSONArray(PlaybackService.mixTracks); } catch (Exception ignored) {}
		for (int index = 0; index < tracks.length(); index++) {
			JSONObject track = tracks.optJSONObject(index);
			// The scene id is taken at render time, so a MIX intent names the scene shown when the
			// slider was built.
			String scene = PlaybackService.sceneId, id = track.optString("id");
			label(text.get(track.optString("name")), 14);
			root.addView(slider((float) track.optDouble("gain"), value -> startService(new Intent(this, PlaybackService.class)
				.setAction(PlaybackService.MIX).putExtra("sceneId", scene).putExtra("trackId", id).putExtra("gain", value))));
		}
	}

	private void renderScene(JSONObject scene) {
		String id = scene.optString("id");
		int version = scene.optInt("contentVersion");
		boolean premium = "premium".equals(scene.optString("access"));
		LinearLayout row = row();
		ImageView poster = posterViews.get(id);
		// A view can have only one parent, so the poster is detached from the previous render's
		// row first.
		if (poster.getParent() != null) ((ViewGroup) poster.getParent()).removeView(poster);
		row.addView(poster);
		TextView name = new TextView(this);
		name.setText(text.get(scene.optString("name")) + " · " + text.get(premium ? "高级" : "免费"));
		row.addView(name);
		LinearLayout actions = row();
		// Free scenes play at once; installed premium scenes get Play and Delete; a running
		// download shows its progress; otherwise a Download button is offered.
		if (!premium) {
			actions.addView(button("播放", v -> play(scene, null)));
		} else if (scenes.isInstalled(id, version)) {
			actions.addView(button("播放", v -> playPremium(id, version)));
			actions.addView(button("删除", v -> {
				try { scenes.delete(id); } catch (Exception e) { message = "无法删除场景"; }
				render();
			}));
		} else if (downloads.containsKey(id)) {
			label(downloads.get(id), 14);
		} else {
			actions.addView(button("下载", v -> {
				// Enqueues the work, marks the scene as downloading and restarts the single
				// polling chain half a second later.
				SceneDownloadWorker.enqueue(this, id, version);
				downloads.put(id, text.get("下载中"));
				main.removeCallbacks(poller);
				main.postDelayed(poller, 500);
				render();
			}));
		}
	}

	/** Reads each running download's progress until all have finished. */
	private void poll() {
		// Iterates over a copy of the keys because entries are removed or replaced inside the
		// loop.
		for (String id : downloads.keySet().toArray(new String[0])) {
			try {
				List<WorkInfo> infos = WorkManager.getInstance(this).getWorkInfosForUniqueWork(SceneDownloadWorker.name(id)).get();
				WorkInfo info = infos.isEmpty() ? null : infos.get(0);
				// Missing or finished work ends tracking; anything but SUCCEEDED, including
				// missing work, sets the failure message.
				if (info == null || info.getState().isFinished()) {
					downloads.remove(id);
					if (info == null || info.getState() != WorkInfo.State.SUCCEEDED) message = "下载失败";
				} else {
					long total = info.getProgress().getLong("total", 0);
					// Multiplying before dividing keeps whole percents: done 512 of total 2048
					// gives 51 200 / 2048 = 25%; without a total only the plain label shows.
					downloads.put(id, text.get("下载中") + (total > 0 ? " " + 100 * info.getProgress().getLong("done", 0) / total + "%" : ""));
				}
			} catch (Exception e) {
				// An error while querying drops the entry without a message.
				downloads.remove(id);
			}
		}
		// Polling continues every 500 ms only while some download remains.
		if (!downloads.isEmpty()) main.postDelayed(poller, 500);
		render();
	}

	/**
	 * Plays the installed copy of the scene; with an active subscription it plays directly,
	 * otherwise a rewarded trial must grant a session id that travels with the play intent.
	 */
	private void playPremium(String id, int version) {
		JSONObject scene;
		try { scene = scenes.installedScene(id, version); } catch (Exception e) { message = "无法播放场景，请重试"; render(); return; }
		if (SubscriptionEntitlement.active()) { play(scene, null); return; }
		trial.begin(id, true, new RewardedTrial.Result() {
			@Override public void granted(String sceneId, String sessionId) { play(scene, sessionId); }
			@Override public void failed(String note) { message = note; render(); }
		});
	}

	private void play(JSONObject scene, String session) {
		// Clears any earlier error before the service reports back.
		message = null;
		Intent intent = new Intent(this, PlaybackService.class).setAction(PlaybackService.PLAY)
			.putExtra("scene", scene.toString()).putExtra("displayName", text.get(scene.optString("name")));
		// Only trial plays carry a session id; subscribed and free plays carry none.
		if (session != null) intent.putExtra("trialSession", session);
		startForegroundService(intent);
	}

	private void command(String action) { startService(new Intent(this, PlaybackService.class).setAction(action)); }

	private void timer(int minutes) {
		startService(new Intent(this, PlaybackService.class).setAction(PlaybackService.TIMER).putExtra("minutes", minutes));
	}

	private void renderSubscription() {
		label(text.get("订阅"), 20);
		label(text.get(SubscriptionEntitlement.active() ? "Premium 已开通" : "未订阅"), 14);
		if (subscriptionMessage != null) label(text.get(subscriptionMessage), 14);
		// Restore and purchase results replace the subscription note and rebuild the screen.
		LinearLayout actions = row(button("恢复订阅", v -> subscription.refresh((active, note) -> { subscriptionMessage = note; render(); })));
		// Purchase buttons appear only when the catalog allows buying; each uses the first offer
		// of its product.
		if (subscription.canPurchase()) {
			for (ProductDetails product : products) {
				actions.addView(plain(text.get("订阅") + " " + product.getProductId(), v -> subscription.purchase(this, product,
					product.getSubscriptionOfferDetails().get(0).getOfferToken(), (active, note) -> { subscriptionMessage = note; render(); })));
			}
		}
		label(text.get("审核码"), 14);
		place(reviewCode);
		row(button("启用审核码", v -> {
			subscriptionMessage = SubscriptionEntitlement.activateReview(reviewCode.getText().toString()) ? "审核码已启用" : "审核码无效";
			render();
		}));
		// The deactivate button is shown only while a review code is active.
		if (SubscriptionEntitlement.reviewActive()) row(button("停用审核码", v -> { SubscriptionEntitlement.deactivateReview(); render(); }));
	}

	private void renderAlarms() {
		label(text.get("闹钟"), 20);
		if (!alarms.allowed()) label(text.get("闹钟尚未启用"), 14);
		JSONArray all = alarms.all();
		for (int index = 0; index < all.length(); index++) {
			JSONObject alarm = all.optJSONObject(index);
			if (alarm == null) continue;
			int id = alarm.optInt("id");
			label(String.format(Locale.ROOT, "%02d:%02d ", alarm.optInt("hour"), alarm.optInt("minute")) + dayNames(alarm.optInt("days")) + " " + alarm.optString("title"), 16);
			CheckBox enabled = new CheckBox(this);
			enabled.setText(text.get("启用"));
			enabled.setChecked(alarm.optBoolean("enabled"));
			// The shown alarm object is changed in place and saved; a failing save shows the
			// not-enabled message.
			enabled.setOnCheckedChangeListener((view, on) -> {
				try { alarm.put("enabled", on); alarms.save(alarm); } catch (Exception e) { message = "闹钟尚未启用"; }
				render();
			});
			LinearLayout actions = row();
			actions.addView(enabled);
			actions.addView(button("编辑", v -> {
				editing = id;
				hour.setText(String.valueOf(alarm.optInt("hour")));
				minute.setText(String.valueOf(alarm.optInt("minute")));
				alarmTitle.setText(alarm.optString("title"));
				// Checks each day's bit in the mask, so days 2 checks only Monday.
				for (int day = 0; day < 7; day++) days[day].setChecked((alarm.optInt("days") & (1 << day)) != 0);
				render();
			}));
			actions.addView(button("删除", v -> {
				try { alarms.delete(id); } catch (Exception e) { message = "无法保存闹钟"; }
				render();
			}));
		}
		// The heading reflects editing, which the Edit button sets before re-rendering.
		label(text.get(editing == 0 ? "新闹钟" : "编辑闹钟"), 16);
		LinearLayout time = row();
		place(hour, time);
		place(minute, time);
		label(text.get("名称"), 14);
		place(alarmTitle);
		LinearLayout repeat = row();
		for (int day = 0; day < 7; day++) {
			days[day].setText(text.get(DAYS[day]));
			place(days[day], repeat);
		}
		row(button("保存闹钟", v -> saveAlarm()));
	}

	/**
	 * Mask 0 reads as a single alarm; otherwise names go in Sunday-first order, so mask 2 gives
	 * the Monday name alone.
	 */
	private String dayNames(int mask) {
		if (mask == 0) return text.get("一次");
		StringBuilder names = new StringBuilder();
		for (int day = 0; day < 7; day++) if ((mask & (1 << day)) != 0) names.append(text.get(DAYS[day])).append(' ');
		return names.toString().trim();
	}

	/**
	 * Builds the alarm from the form: checked boxes set their bits, an id of 0 gets a new id, and
	 * every saved alarm is enabled.
	 */
	private void saveAlarm() {
		try {
			int mask = 0;
			for (int day = 0; day < 7; day++) if (days[day].isChecked()) mask |= 1 << day;
			JSONObject alarm = new JSONObject().put("id", editing == 0 ? alarms.newId() : editing)
				.put("hour", Integer.parseInt(hour.getText().toString().trim()))
				.put("minute", Integer.parseInt(minute.getText().toString().trim()))
				.put("days", mask).put("enabled", true).put("title", alarmTitle.getText().toString());
			alarms.save(alarm);
			// Leaves edit mode only after a successful save, so a failed save keeps the form on
			// the same alarm.
			editing = 0;
			message = null;
		} catch (SecurityException e) {
			message = "闹钟尚未启用";
		} catch (Exception e) {
			message = "无法保存闹钟";
		}
		render();
	}

	private void renderHistory() {
		label(text.get("收听记录"), 20);
		// A history read while a session plays would close that session as lost, so it is opened
		// only when nothing plays.
		if (history == null && PlaybackService.sceneId == null) history = new ListeningHistory(this);
		if (history == null) return;
		JSONArray records = history.records();
		// Walks the records backwards so the newest appears first.
		for (int index = records.length() - 1; index >= 0; index--) {
			JSONObject record = records.optJSONObject(index);
			if (record == null) continue;
			String name = record.optString("sceneId");
			for (int scene = 0; scene < catalog.length(); scene++) {
				// A scene id missing from the catalog is shown as the raw id.
				if (name.equals(catalog.optJSONObject(scene).optString("id"))) name = text.get(catalog.optJSONObject(scene).optString("name"));
			}
			// Durations round to the nearest minute: 90 000 ms is 1.5, which Math.round turns into
			// 2.
			label(name + " · " + Math.round(record.optLong("durationMs") / 60_000.0) + " " + text.get("分钟"), 14);
		}
		if (records.length() == 0) label(text.get("暂无记录"), 14);
		else row(button("清除记录", v -> { history.clear(); render(); }));
	}

	private void language(String value) {
		// The choice is stored only; the next render's new Localizer reads it.
		getSharedPreferences("profile", MODE_PRIVATE).edit().putString("language", value).apply();
		render();
	}

	private void label(String value, int size) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(size);
		root.addView(view);
	}

	/**
	 * The row joins root at once and is returned so callers can add more views to it.
	 */
	private LinearLayout row(View... views) {
		LinearLayout row = new LinearLayout(this);
		for (View view : views) row.addView(view);
		root.addView(row);
		return row;
	}

	/**
	 * button translates its key; plain shows text as given.
	 */
	private Button button(String key, View.OnClickListener listener) { return plain(text.get(key), listener); }

	private Button plain(String value, View.OnClickListener listener) {
		Button view = new Button(this);
		view.setText(value);
		view.setOnClickListener(listener);
		return view;
	}

	private void place(View view) { place(view, root); }

	private void place(View view, ViewGroup parent) {
		if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
		parent.addView(view);
	}

	private interface Change { void to(float value); }

	private SeekBar slider(float value, Change change) {
		SeekBar bar = new SeekBar(this);
		bar.setMax(100);
		bar.setProgress(Math.round(value * 100));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only user drags send a change, so setProgress during rendering sends nothing.
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { if (fromUser) change.to(progress / 100f); }
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		return bar;
	}
}
