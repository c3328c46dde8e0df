/*
 * Resets both the small and the medium widget to the plain cat image and wires a tap on it to a
 * NekoTouch broadcast aimed at that widget's own provider. Each provider's tap handler starts this
 * service through a repeating alarm every two seconds, so each start puts the picture shown after
 * a tap back to the default. No state is kept between starts; onStartCommand rebuilds every field
 * it uses.
 */
package com.evtalia.nekotokei;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class NekoService extends Service {
    /**
     * Must match, ignoring case, the NEKO_TOUCH string each provider compares in onReceive, or
     * taps stop reaching the touch branch.
     */
    public static String NEKO_TOUCH = "NekoTouch";
    ComponentName widgetSmall = null;	//小サイズ用Widgetコンポーネント。
    ComponentName widgetMedium = null;	//中サイズ用Widgetコンポーネント。
    AppWidgetManager manager = null;	//Widget制御用マネージャ。
    RemoteViews widgetViewSmall = null;	//小サイズWidget表示用リソース
    RemoteViews widgetViewMedium = null;	//中サイズWidget表示用リソース
    RemoteViews widgetViewLarge = null;	//大サイズWidget表示用リソース
    Intent actionIntentSmall = null;	//小サイズ用アクションインテント
    Intent actionIntentMedium = null;	//中サイズ用アクションインテント
    PendingIntent pendingIntentSmall = null;	//小サイズ用保留インテント
    PendingIntent pendingIntentMedium = null;	//中サイズ用保留インテント

    //コンストラクタ
    public NekoService() {

    }

    //初期処理
    @Override
    public void onCreate() {
        super.onCreate();
    }

    //Widget更新処理
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        widgetSmall = new ComponentName(this, NekoWidgetSmall.class);	//Widgetコンポーネント初期化
        widgetMedium = new ComponentName(this, NekoWidgetMedium.class);	//Widgetコンポーネント初期化
        manager = AppWidgetManager.getInstance(this);	//マネージャ初期化
        widgetViewSmall = new RemoteViews(getPackageName(), R.layout.widget);  //リソース初期化
        widgetViewMedium = new RemoteViews(getPackageName(), R.layout.widget);  //リソース初期化
        widgetViewLarge = new RemoteViews(getPackageName(), R.layout.widget);  //リソース初期化
        widgetViewSmall.setImageViewResource(R.id.neko, R.drawable.chibi_neko);	//リソースに画像を設定
        widgetViewMedium.setImageViewResource(R.id.neko, R.drawable.chibi_neko);	//リソースに画像を設定
        widgetViewLarge.setImageViewResource(R.id.neko, R.drawable.chibi_neko);	//リソースに画像を設定
        actionIntentSmall = new Intent(this, NekoWidgetSmall.class);	//アクションインテント設定
        actionIntentMedium = new Intent(this, NekoWidgetMedium.class);	//アクションインテント設定
        actionIntentSmall.setAction(NEKO_TOUCH);	//アクションインテントにタッチアクションを設定(static)
        actionIntentMedium.setAction(NEKO_TOUCH);	//アクションインテントにタッチアクションを設定(static)
        // Both use request code 0, but the intents name different provider classes, so each widget
        // gets its own PendingIntent and its tap reaches only its own provider.
        pendingIntentSmall = PendingIntent.getBroadcast(this, 0, actionIntentSmall, 0);	//保留インテントを設定
        pendingIntentMedium = PendingIntent.getBroadcast(this, 0, actionIntentMedium, 0);	//保留インテントを設定
        widgetViewSmall.setOnClickPendingIntent(R.id.neko, pendingIntentSmall); //リソースにクリック関連のインテントを設定
        widgetViewMedium.setOnClickPendingIntent(R.id.neko, pendingIntentMedium); //リソースにクリック関連のインテントを設定
        // Updating by ComponentName replaces the views of every placed instance of that provider
        // at once.
        manager.updateAppWidget(widgetSmall, widgetViewSmall); //リソース設定済みのWidgetを実行
        manager.updateAppWidget(widgetMedium, widgetViewMedium); //リソース設定済みのWidgetを実行
        return super.onStartCommand(intent, flags, startId);
    }

    //Bind処理
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, as the widget alarms do, not
        // bound.
        return null;
    }

}
