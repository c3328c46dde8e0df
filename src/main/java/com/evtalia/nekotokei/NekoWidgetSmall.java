/*
 * Gives the small widget the same tap behavior as the medium one: each NekoTouch tap shows one of
 * fourteen image slots at random, and when the slot holds the talking-cat image one of four
 * messages (time, date, weekday or battery percent) is drawn onto a copy of it. After pushing the
 * new views to every small instance, onReceive arms a two-second repeating alarm that starts
 * NekoService, which restores the plain image; an APPWIDGET_UPDATE broadcast cancels that alarm
 * and clears the drawing fields.
 */
package com.evtalia.nekotokei;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class NekoWidgetSmall extends AppWidgetProvider{
    /**
     * Compared in onReceive with equalsIgnoreCase and also set by NekoService on the click intent
     * it builds, so every copy of this string must agree.
     */
    public static String NEKO_TOUCH = "NekoTouch";	//アクションインテント識別文字列
    RemoteViews widgetView = null;	//Widget表示用リソース
    Bitmap source = null;	//読込元画像
    Bitmap image = null;	//描画する画像
    Canvas canvas = null;	//描画するキャンバス
    Paint paint = null;	//キャンバスの塗料
    TextPaint txtpaint = null;	//テキスト用塗料
    StaticLayout block = null;	//テキストブロック

    //初回起動時呼び出し
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    //生成時・設定変更時呼び出し
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        super.onUpdate(context, manager, ids);
        Intent intent = new Intent(context, NekoWidgetSmall.class);	//アクションインテント設定
        intent.setAction(NEKO_TOUCH);	//アクションインテントにタッチアクションを設定
        // Flag 0 with request code 0 returns the existing PendingIntent for this same explicit
        // intent instead of making a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);	//保留インテントを設定
        widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);	//リソース初期化
        widgetView.setOnClickPendingIntent(R.id.neko, pendingIntent);	//リソースにクリック関連のインテントを設定
        ComponentName widget = new ComponentName(context, NekoWidgetSmall.class);	//Widgetのコンポーネントを設定
        manager.updateAppWidget(widget, widgetView);	//リソース設定済みのWidgetを実行
    }

    //状態変化時受信・呼び出し
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Random rand = new Random();	//乱数生成クラス
        int exec = rand.nextInt(14);	//実行(表示する画像)を選択、乱数を使用
        String[] param = new String[4];	//小表示用文字列
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); //現在の電池状態を取得
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); //現在の電池状態を取得
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1); //現在の電池状態を取得
        // In the Japanese locale "a" gives the morning or afternoon marker and "h" the hour from 1
        // to 12 unpadded, so 15:05 reads 午後3時5分.
        param[0] = context.getResources().getString(R.string.time) + new SimpleDateFormat("ah時m分", Locale.JAPAN).format(new Date()) + context.getResources().getString(R.string.nya);	//時間通知文をセット
        param[1] = context.getResources().getString(R.string.date) + new SimpleDateFormat("yyyy年M月d日", Locale.JAPAN).format(new Date()) + context.getResources().getString(R.string.nya);	//日付通知文をセット
        param[2] = context.getResources().getString(R.string.dow) + "で " + new SimpleDateFormat("E", Locale.JAPAN).format(new Date()) + context.getResources().getString(R.string.downya);	//曜日通知文をセット
        // Truncated after scaling: level 37 on a scale of 50 gives 0.74 × 100, shown as 74.
        param[3] = context.getResources().getString(R.string.battery) + (int) ((level/(float)scale)*100) + " " + context.getResources().getString(R.string.percent);	//電池残量通知文をセット
        // Fixed at fourteen entries to match nextInt(14); the talking image fills every even
        // index.
        final int[] resid = {R.drawable.chibi_neko_nya,
                R.drawable.chibi_neko_nya_nyaa,
                R.drawable.chibi_neko_nya,
                R.drawable.chibi_neko_mimi_dame,
                R.drawable.chibi_neko_nya,
                R.drawable.chibi_neko_mune,
                R.drawable.chibi_neko_nya,
                R.drawable.chibi_neko_mimi_suki,
                R.drawable.chibi_neko_nya,
                R.drawable.chibi_neko_sawaranyaide,
                R.drawable.chibi_neko_nya,
                R.drawable.chibi_neko_sawarisugi,
                R.drawable.chibi_neko_nya,
                R.drawable.chibi_neko_shippo};	//画像格納配列
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	//アラームマネージャによる更新間隔呼び出し
        // Built on every received intent, not only taps or updates; FLAG_CANCEL_CURRENT replaces
        // any earlier one with the same request code and intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, NekoService.class), PendingIntent.FLAG_CANCEL_CURRENT);	//更新間隔の設定
        //Widgetをクリックした場合(設定変更含む)
        if (intent.getAction().equalsIgnoreCase(NEKO_TOUCH)) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);  //リソースを小サイズ初期状態で初期化
            widgetView.setImageViewResource(R.id.neko, resid[exec]); //表示する画像リソースを決定
            //表示画像が「通知画像」の場合
            if (resid[exec] == R.drawable.chibi_neko_nya) {
                int sele = rand.nextInt(4);	//通知文選択値を決定
                source = BitmapFactory.decodeResource(context.getResources(), R.drawable.chibi_neko_nya);	//画像を読込
                image = source.copy(Bitmap.Config.ARGB_8888, true);	//画像操作のためコピー
                canvas = new Canvas(image);	//キャンバス初期化
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);	//塗料初期化
                paint.setAntiAlias(true);	//アンチエイリアス有効化
                paint.setARGB(255,255,255,0);	//色設定
                paint.setStyle(Paint.Style.FILL_AND_STROKE);	//塗り方を設定
                // applyDimension multiplies by the scaled density and the cast drops the fraction;
                // at a factor of 2.0, 180 sp becomes 360 px.
                paint.setStrokeWidth( (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,180,context.getResources().getDisplayMetrics()) ); //大きさを設定
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); //重ね順決定
                canvas.drawBitmap(image, 0.0f, 0.0f, paint); //画像を描画
                txtpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);	//テキスト用塗料初期化
                txtpaint.setTypeface(Typeface.createFromAsset(context.getAssets(),"epminbld.ttf"));	//フォントを設定
                // Index 1 is the date message, the only one drawn at 19 sp; the other three use 20
                // sp.
                if (sele == 1) {
                    txtpaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,19,context.getResources().getDisplayMetrics()) ); //大きさを設定
                } else {
                    txtpaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,20,context.getResources().getDisplayMetrics()) ); //大きさを設定
                }
                // Lines wrap and center inside a 130 dp width with normal spacing; includepad
                // false adds no extra space above or below.
                block = new StaticLayout(param[sele], txtpaint, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,130,context.getResources().getDisplayMetrics()), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);	//テキストブロック作成
                canvas.save();	//キャンバスの状態を保存
                canvas.translate((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,context.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,75,context.getResources().getDisplayMetrics()));	//描画位置を移動
                block.draw(canvas);	//テキストブロックを描画
                canvas.restore();	//キャンバスを戻す
                // Replaces the resource set at the start of this branch, so the widget shows the
                // picture with its text.
                widgetView.setImageViewBitmap(R.id.neko, image);	//リソースを小サイズ画像に設定
            }
            AppWidgetManager widgetmanager = AppWidgetManager.getInstance(context);	//Widgetマネージャを呼び出し
            ComponentName widget = new ComponentName(context, NekoWidgetSmall.class);	//Widgetを取得
            widgetmanager.updateAppWidget(widget, widgetView);	//リソース設定済みのWidgetを実行
            // setRepeating replaces any alarm whose PendingIntent matches, so repeated taps keep a
            // single two-second schedule.
            manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+2000, 2000, pendingIntent);	//更新定期処理を行うマネージャを2秒毎に呼び出し
        }
        //Widget更新時
        if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            manager.cancel(pendingIntent);	//更新定期処理のキャンセル
            // Clearing the fields lets the last bitmap and drawing objects be collected; System.gc
            // below is only a request.
            widgetView = null;
            source = null;
            image = null;
            canvas = null;
            paint = null;
            txtpaint = null;
            block = null;
            System.gc();	//メモリ状況確認のヒントを与える
        }
    }

    //削除時
    @Override
    public void onDeleted(Context context, int[] ids) {
        super.onDeleted(context, ids);
    }

    //End時
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

    }

}
