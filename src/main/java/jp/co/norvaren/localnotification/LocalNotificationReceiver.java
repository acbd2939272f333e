/*
 * Turns a scheduled broadcast into a status-bar notification. It reads the TITLE, MESSAGE and
 * NOTIFICATION_ID extras and builds a PendingIntent that reopens the app's launch activity. It
 * then posts through NotificationCompat below Android 8.0, or through Notification.Builder on the
 * "metaps.default" channel from 8.0 on.
 */
package jp.co.norvaren.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * ローカルプッシュのレシーバ
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	/**
	 * 予約された情報を受け取り通知を配信する
	 * @param context コンテキスト
	 * @param intent インテント
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 通知内容の取得
		String title = intent.getStringExtra("TITLE");
		// Missing string extras give null; a missing id gives 0, so such notifications share id 0
		// and replace one another.
		String message = intent.getStringExtra("MESSAGE");
		int notification_id = intent.getIntExtra("NOTIFICATION_ID", 0);

		PackageManager pm = context.getPackageManager();

		// タップ時に呼出されるEventのPendingIntent作成
		Intent startAppIntent = pm.getLaunchIntentForPackage("jp.bralerex.pokemonquest");
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP reuses an
		// existing instance of the launch activity.
		startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with the same launch intent makes every notification share one
		// PendingIntent; FLAG_IMMUTABLE stops its receiver from altering it.
		PendingIntent activity = PendingIntent.getActivity(context, 0, startAppIntent, PendingIntent.FLAG_IMMUTABLE);

		// アイコンの設定
		ApplicationInfo ai;
		try{
			// If the package info cannot be read, no notification is posted.
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		// アプリアイコンのResId取得
		int icon = ai.icon;
		// アプリアイコンのBitmap取得
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);

		// ステータスバーに出るアイコン
		// リソースIDを取得
		int statusBarIconID = context.getResources().getIdentifier("statusbar_icon", "drawable", "jp.bralerex.pokemonquest");

		// プッシュ通知を配信する
		// Activityへ遷移するためのintentとユーザーへの通知を作るクラス make Activity
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
		{
			// Ver8.0以前
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			// ステータスバーに表示てとタップ時に呼出されるEventのPendingIntent作成
			builder.setContentIntent(activity);

			// ステータスバーに表示するテキスト（ステータスバーに通知が表示されている時のみ意味がある）
			builder.setTicker(title);
			// statusBarIconID comes from a name lookup in the app package, and getIdentifier
			// returns 0 when no such drawable exists.
			builder.setSmallIcon(statusBarIconID);

			// Push通知のトップに大きなタイトルとして表示されるテキスト(Notification Center)
			builder.setContentTitle(title);
	    	builder.setContentText(message);

			// notification bar head icon
			builder.setLargeIcon(bm);

			builder.setWhen( System.currentTimeMillis() );
			// DEFAULT_ALL asks for the default sound, vibration and lights on these versions.
			builder.setDefaults(Notification.DEFAULT_ALL);
			// Auto-cancel removes the notification once it is tapped.
			builder.setAutoCancel(true);

			// NotificationManagerを呼び出し、ユーザーに通知を配信する
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting again with the same id updates the existing notification instead of adding
			// one.
			notificationManager.notify(notification_id, builder.build());

		}
		else
		{
			// Ver8.0
			Notification.Builder builder = new Notification.Builder(context, "metaps.default");
			// ステータスバーに表示てとタップ時に呼出されるEventのPendingIntent作成
			builder.setContentIntent(activity);
			// ステータスバーに表示するテキスト（ステータスバーに通知が表示されている時のみ意味がある）
			builder.setTicker(title);
			// The same icon lookup result serves as the small icon on 8.0 and later.
			builder.setSmallIcon(statusBarIconID);

			// Push通知のトップに大きなタイトルとして表示されるテキスト(Notification Center)
			builder.setContentTitle(title);
			builder.setContentText(message);

			// notification bar head icon
			builder.setLargeIcon(bm);

			builder.setWhen(System.currentTimeMillis());
			// From 8.0 on, sound and vibration follow the channel's settings rather than these
			// defaults.
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setAutoCancel(true);

			// NotificationManagerを呼び出し、ユーザーに通知を配信する
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// On 8.0 and later this is shown only if a channel with id "metaps.default" exists.
			notificationManager.notify(notification_id, builder.build());
		}
	}
}
