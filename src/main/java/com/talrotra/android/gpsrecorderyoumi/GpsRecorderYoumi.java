/*
 * Polls the GPS once a second, shows the fix and its status, and while recording appends NMEA
 * sentences to a text file and track points to a KML file on external storage. LocationThread
 * judges a fix by whether the timestamp from getLastKnownLocation changed, and posts numbered
 * messages to a UI-thread Handler. AutoSaveTask runs on a Timer started from the menu; it reads
 * the shared flags isRecording and isLocationSucceed and writes the files. Dialogs only flip
 * flags. The worker threads notice them, close the KML and set isExitReady, and AutoExitThread
 * then cancels the notification and ends the process. It does the same after a background timeout.
 */
package com.talrotra.android.gpsrecorderyoumi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.youmi.android.appoffers.AppOffersManager;

/**
 * Most fields below are read and written, without locking, by the UI thread, LocationThread,
 * AutoExitThread and the Timer thread running AutoSaveTask; the boolean flags are how these
 * threads signal one another.
 */
public class GpsRecorderYoumi extends Activity {

	Context context=this;
	RelativeLayout mainView=null;
	TextView statusView=null;
	ProgressBar progressBar=null;
	TextView titleView=null;
	TextView infoView=null;
	TextView gpsTimeView=null;
	
	MenuItem helpItem=null;
	MenuItem aboutItem=null;
	MenuItem youmiItem=null;
	MenuItem recordItem=null;
	SubMenu settingItem=null;
	MenuItem exitItem=null;
	
	AlertDialog gpsSettingDialog=null;
	AlertDialog sdcardCheckDialog=null;
	AlertDialog cycleTimeSettingDialog=null;
	AlertDialog limitTimeSettingDialog=null;
	AlertDialog helpDialog=null;
	AlertDialog aboutDialog=null;
	AlertDialog exitDialog=null;
	AlertDialog infoDialog=null;
	AlertDialog stopDialog=null;
	
	LocationManager locationManager=null;
	NotificationManager notificationManager=null;
	Notification notification=null;
	String contentTitle=null;
	String contentText=null;
	Intent notificationIntent=null;
	PendingIntent contentIntent=null;
	
	/**
	 * Set only by the exit dialog's confirm button; LocationThread leaves its loop on it, and the
	 * status handlers stop re-posting the notification so it is not shown again while the process
	 * is ending.
	 */
	boolean isExit=false;
	/**
	 * Set by LocationThread as its loop ends; AutoSaveTask checks it when recording stops to
	 * choose between ending the process and resetting for a new session.
	 */
	boolean isLocationThreadDone=false;
	/**
	 * Once true, AutoExitThread leaves its loop, cancels notification 1 and calls System.exit; set
	 * by LocationThread when it ends with no closing run to come, or by AutoSaveTask's closing
	 * run when LocationThread has already ended.
	 */
	boolean isExitReady=false;
	boolean isExitPending=false;
	/**
	 * True from the menu's start action until AutoSaveTask's closing run has written the KML
	 * closing tags; while true, a closing run is still to come.
	 */
	boolean isFileWriting=false;
	
	/**
	 * True from the menu's start action until the stop dialog confirms, a write fails or
	 * LocationThread ends on exit; AutoSaveTask writes only while this and isLocationSucceed are
	 * both true.
	 */
	boolean isRecording=false;
	/**
	 * Rewritten by LocationThread every second; true only when the latest poll saw a new fix
	 * timestamp.
	 */
	boolean isLocationSucceed=false;
	boolean isShowProgressBar=false;
	/**
	 * Tracks whether progressBar is currently in mainView, so LocationThread posts the add (3) and
	 * remove (4) messages only when the state changes, not on every poll.
	 */
	boolean isShowingProgressBar=false;
	/**
	 * True while the activity is paused or stopped; AutoExitThread measures the timeout only then.
	 */
	boolean isCountDown=false;
	/**
	 * Seconds between AutoSaveTask runs, kept in 1..60 by its dialog; default 3 unless a stored
	 * value overrides it.
	 */
	int recordCycleTime=3;
	/**
	 * Minutes of background time without progress before AutoExitThread ends the process; default
	 * 5.
	 */
	int exitLimitTime=5;
	/**
	 * Written by the GNSS status callback and shown as the satellite line of infoView.
	 */
	int gpsSatelliteCount=0;
	GnssStatus gnssStatus=null;
	/**
	 * File names for the current recording session, created by the first AutoSaveTask run and set
	 * back to null when recording stops, so the next session gets new timestamped files.
	 */
	String txtName=null;
	String kmlName=null;
	/**
	 * Millisecond timestamp the auto-exit timeout counts from; reset on pause and stop, and on
	 * every new fix while recording.
	 */
	long actionTime=0;
		
	/**
	 * A new Timer is created each time recording starts; AutoSaveTask cancels it when recording
	 * stops or a write fails.
	 */
	Timer timer=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //禁用传感器旋转屏幕
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        //title初始化
        setTitle("GPS轨迹仪");
        
        //界面初始化
        mainView_init();
        // mainView_init has already built statusView, infoView and gpsTimeView, which the GPS
        // check below and LocationThread's handler write to.
        setContentView(mainView);              
        
        //通知栏初始化
        notification_init();
        
        //定位管理初始化
        locationManager_init();
        
        //监测GPS是否开启
        boolean isProviderEnable=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!isProviderEnable){
	       	// This check needs locationManager, so it must follow locationManager_init; later
	       	// changes to the GPS switch are picked up by LocationThread's once-a-second poll.
	       	statusView.setText("GPS卫星未开启\n暂时无法获取数据\n");          	
			gpsSettingDialog_init();
			gpsSettingDialog.show();		
        }
        
        //定位线程初始化
        new LocationThread().start();
        
        //获取离线数据
        SharedPreferences settings=context.getSharedPreferences("Private_Info",MODE_PRIVATE);
        // Values saved by the two setting dialogs under these keys replace the field defaults at
        // every launch.
        recordCycleTime=settings.getInt("cycleTime", 3);
        exitLimitTime=settings.getInt("limitTime", 5);
        
        //设置自动退出计时
        actionTime=System.currentTimeMillis();
        // actionTime starts at launch, but AutoExitThread only measures the timeout once onPause
        // or onStop has set isCountDown.
        new AutoExitThread().start();
           
        //有米广告初始化
        AppOffersManager.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET", false); // 初始化接口
        
    }

    /**
     * 创建主Menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		//帮助信息选项
		helpItem=menu.add(1,Menu.FIRST+3,4,"帮助信息");
		// The add arguments are group, item id, display order and title; the ids are what
		// onOptionsItemSelected switches on, and the order puts start recording first and exit
		// last.
		helpItem.setIcon(R.drawable.help4848);
		
		//关于软件选项
		aboutItem=menu.add(1,Menu.FIRST+4,5,"关于软件");
		aboutItem.setIcon(R.drawable.about4848);
		
		//有米广告选项
		youmiItem=menu.add(1,Menu.FIRST+2,3,"更多应用");
		youmiItem.setIcon(R.drawable.more4848);
	
		//记录工作选项
		recordItem=menu.add(1,Menu.FIRST,1,"开始记录");
		recordItem.setIcon(R.drawable.start4848);
		
		//配置设置子菜单
		settingItem=menu.addSubMenu(1,Menu.FIRST+1,2,"配置设置");
		settingItem.setIcon(R.drawable.setting4848);
		settingItem.setHeaderIcon(R.drawable.setting4848);
		
		// Items in group 2 with ids FIRST+20..22 open the system settings screen, the cycle dialog
		// and the limit dialog respectively.
		settingItem.add(2,Menu.FIRST+20,1,"GPS卫星设置");
		settingItem.add(2,Menu.FIRST+21,2,"自动记录周期");
		settingItem.add(2,Menu.FIRST+22,3,"自动退出时限");
		
		//退出程序选项
		exitItem=menu.add(1,Menu.FIRST+5,6,"退出程序");
		exitItem.setIcon(R.drawable.exit4848);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		// Becoming visible stops the auto-exit countdown.
		isCountDown=false;
		super.onStart();
	}

	@Override
	public void onResume() {
		isCountDown=false;
		super.onResume();
	}

	@Override
	public void onStop() {
		// Leaving the screen restarts the countdown from now. With exitLimitTime 5, AutoExitThread
		// ends the process once more than 300000 ms pass without a new recorded fix.
		actionTime=System.currentTimeMillis();
		isCountDown=true;
		super.onStop();
	}

	@Override
	public void onPause() {
		actionTime=System.currentTimeMillis();
		isCountDown=true;
		super.onPause();
	}

	/**
     * 选项菜单点击事件
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case Menu.FIRST:			
			// While recording, the record item acts as a stop action and asks for confirmation
			// first.
			if(isRecording){
				stopDialog_init();
				stopDialog.show();
			}else{
				//判断SD卡是否安装	
				boolean isSdcardMounted=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				//判断GPS开关是否开启
				if(isSdcardMounted){
					// Recording starts only with a mounted SD card and an enabled GPS provider;
					// either failure shows its dialog and leaves isRecording false.
					boolean isProviderEnable=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if(isProviderEnable){	       	
						isRecording=true;
						isFileWriting=true;
						recordItem.setIcon(R.drawable.stop4848);
						recordItem.setTitle("停止记录");
						//定时任务开启
						timer=new Timer();
						// The first run is immediate (delay 0), then one every recordCycleTime
						// seconds, e.g. 3 gives 3000 ms. The period is fixed at scheduling, which
						// is why the cycle setting is refused while recording.
						timer.schedule(new AutoSaveTask(), 0, recordCycleTime*1000);
					}else{
						statusView.setText("GPS卫星未开启\n暂时无法获取数据\n");					
						gpsSettingDialog_init();
						gpsSettingDialog.show();	
					}
				}else{
					sdcardCheckDialog_init();
					sdcardCheckDialog.show();
				}
			}
			break;
		case Menu.FIRST+2:
			AppOffersManager.showAppOffers(context);//展示对话框风格的推荐墙
			break;
		case Menu.FIRST+3:
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case Menu.FIRST+4:
			aboutDialog_init();
			aboutDialog.show();
			break;
		case Menu.FIRST+5:
			exitDialog_init();
			exitDialog.show();
			break;
		case Menu.FIRST+20:
			// Opens the system security settings screen; a GPS switch changed there shows up on
			// LocationThread's next poll.
			Intent intentSetting=new Intent(Settings.ACTION_SECURITY_SETTINGS);
			startActivityForResult(intentSetting,123);
			break;
		case Menu.FIRST+21:
			if(isRecording){
				Toast.makeText(context, "自动记录中无法设置\n当前周期为"+recordCycleTime+"秒" , Toast.LENGTH_SHORT).show();
			}else{
				cycleTimeSettingDialog_init();
				cycleTimeSettingDialog.show();
			}
			break;
		case Menu.FIRST+22:
			// Allowed at any time, since AutoExitThread reads exitLimitTime on every check and a
			// new value applies at once.
			limitTimeSettingDialog_init();
			limitTimeSettingDialog.show();
			break;
		}
		return false;
	}

	/**
     * 返回键点击事件
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation; leaving happens only through its confirm button and
		// the exit flags.
		if((keyCode==KeyEvent.KEYCODE_BACK)&&(event.getAction()==KeyEvent.ACTION_DOWN)){
			exitDialog_init();
			exitDialog.show();
		}
		return false;
	}

	
	/**
	 * 主界面初始化
	 */
	void mainView_init(){
		// Views are built in dependency order. titleView and gpsTimeView are positioned against
		// infoView's id, and statusView against titleView's, so infoView must exist first.
		mainView=new RelativeLayout(this);		
		//信息显示界面初始化
		infoView_init();
		mainView.addView(infoView);
		//卫星时间界面初始化
		gpsTimeView_init();
		mainView.addView(gpsTimeView);
		//标题显示界面初始化
		titleView_init();
		mainView.addView(titleView);		
		//状态显示界面初始化
		statusView_init();
		mainView.addView(statusView);

		//定位参数设置，始终靠底部
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}
	
	/**
	 * 状态显示界面初始化
	 */
	void statusView_init(){
		statusView=new TextView(this);
		// The ids 11 to 15 are set by hand so the RelativeLayout ABOVE and BELOW rules can refer
		// to these views.
		statusView.setId(11);
		RelativeLayout.LayoutParams lp_statusView=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		//设置水平居中
		lp_statusView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		//设置相对布局
		lp_statusView.addRule(RelativeLayout.ABOVE,titleView.getId());
		statusView.setLayoutParams(lp_statusView);
		statusView.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	
	/**
	 * 进程条界面初始化
	 */
	void progressBar_init(){
		// A new indeterminate spinner is built each time LocationThread posts message 3 and placed
		// above statusView; message 4 removes the current one.
		progressBar=new ProgressBar(this,null,android.R.attr.progressBarStyle);
		progressBar.setId(12);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams lp_progressBar=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		//设置水平居中
		lp_progressBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
		//设置相对布局
		lp_progressBar.addRule(RelativeLayout.ABOVE,statusView.getId());
		progressBar.setLayoutParams(lp_progressBar);
	}
	
	/**
	 * 标题显示界面初始化
	 */
	void titleView_init(){
		titleView=new TextView(this);
		titleView.setId(13);
		RelativeLayout.LayoutParams lp_titleView=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		//设置水平居中
		lp_titleView.setMargins(0, 0, 0, 10);//设置边距
		lp_titleView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		//设置相对布局
		lp_titleView.addRule(RelativeLayout.ABOVE,infoView.getId());
		titleView.setLayoutParams(lp_titleView);
		titleView.setTextSize(25);
		titleView.setText("当前坐标信息");
	}
	
	/**
	 * 信息显示界面初始化
	 */
	void infoView_init(){
		infoView=new TextView(this);
		infoView.setId(14);
		RelativeLayout.LayoutParams lp_infoView=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_infoView.setMargins(0, 0, 0, 10);//设置边距
		lp_infoView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// infoView is centred on screen; titleView and statusView stack above it and gpsTimeView
		// sits below it.
		lp_infoView.addRule(RelativeLayout.CENTER_VERTICAL);
		infoView.setLayoutParams(lp_infoView);
		
		// These placeholder lines match the text that message 5 shows while GPS is off.
		StringBuffer sb=new StringBuffer();
		sb.append("纬度：未知\n");
		sb.append("经度：未知\n");
		sb.append("海拔：未知\n");
		sb.append("速度：未知\n");
		sb.append("航向：未知\n");
		sb.append("星数：未知");
		
		infoView.setTextSize(18);
		infoView.setText(sb.toString());	
	}
	
	/**
	 * GPS时间显示界面初始化
	 */
	void gpsTimeView_init(){
		gpsTimeView=new TextView(this);
		gpsTimeView.setId(15);
		RelativeLayout.LayoutParams lp_gpsTimeView=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_gpsTimeView.setMargins(0, 0, 0, 10);//设置边距
		lp_gpsTimeView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp_gpsTimeView.addRule(RelativeLayout.BELOW,infoView.getId());
		gpsTimeView.setLayoutParams(lp_gpsTimeView);
		gpsTimeView.setGravity(Gravity.CENTER_HORIZONTAL);
		gpsTimeView.setTextSize(18);
		gpsTimeView.setText("卫星时间：未知\n");	
	}
	
	/**
	 * 定位设置对话框初始化
	 */
	void gpsSettingDialog_init(){
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.info);
		builder.setTitle("提示");
		builder.setMessage("未开启使用GPS卫星");
		
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//调用定位界面
				Intent intent=new Intent(Settings.ACTION_SECURITY_SETTINGS); 
				startActivityForResult(intent,123);
			}
			
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//按键消除对话框
				gpsSettingDialog.dismiss();
			}
		});	
		
		//设置Cancelable为false,对话框不可消除
		builder.setCancelable(false);
		gpsSettingDialog=builder.create();
	}
	
	/**
	 * SD卡检测对话框初始化
	 */
	void sdcardCheckDialog_init(){
		//提示对话框
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.info);
		builder.setTitle("提示");
		builder.setMessage("未检测到SD卡，无法记录数据");		
		builder.setPositiveButton("返回", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//按键消除对话框
				sdcardCheckDialog.dismiss();
			}
		});
		sdcardCheckDialog=builder.create();
	}
	
	/**
	 * 自动记录周期设置对话框初始化
	 */
	void cycleTimeSettingDialog_init(){
		//创建提示框
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.setting4848);
		builder.setTitle("设置自动记录周期");		
		
		//自动记录周期设置界面
		LinearLayout view=new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		
		//数据显示
		final TextView timeView=new TextView(this);
		timeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// The dialog is rebuilt on each opening, so the label and bar start from the current
		// recordCycleTime.
		timeView.setText(String.valueOf(recordCycleTime)+"秒\n");
		view.addView(timeView);
		
		//布局
		LinearLayout layout=new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		//view中添加布局
		view.addView(layout);
		
		final SeekBar sb=new SeekBar(this);
		LayoutParams lp=new LayoutParams(150,20);
		lp.setMargins(20, 0, 20, 0);
		sb.setLayoutParams(lp);
	    
		// The bar itself allows 0..60, but the listener pushes 0 back to 1, so the saved period is
		// always 1..60 seconds.
		sb.setMax(60);
		sb.setProgress(recordCycleTime);//默认进度为当前周期
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {			
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				//设置最小值
				if(progress==0){
					progress=1;
					// setProgress(1) triggers onProgressChanged again with 1, and the label is
					// written by that call too.
					sb.setProgress(1);
				}
				timeView.setText(String.valueOf(progress)+"秒\n");			
			}
		});
		
		Button subButton=new Button(this);
		subButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		subButton.setText("-");
		subButton.setOnClickListener(new OnClickListener() {
			int progress=0;
			
			@Override
			public void onClick(View v) {				
				progress=sb.getProgress();
				// Minus stops at 1 and plus at 60, matching the bar's limits; each click moves one
				// second and updates the label directly.
				if(progress>1){
					progress--;
					sb.setProgress(progress);
					timeView.setText(String.valueOf(progress)+"秒\n");
				}
			}
		});
		
		Button plusButton=new Button(this);
		plusButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		plusButton.setText("+");
		plusButton.setOnClickListener(new OnClickListener() {
			int progress=0;
			
			@Override
			public void onClick(View v) {
				progress=sb.getProgress();
				if(progress<60){
					progress++;
					sb.setProgress(progress);
					timeView.setText(String.valueOf(progress)+"秒\n");
				}
			}
		});
		
		//布局中添加控件
		layout.addView(subButton);
		layout.addView(sb);
		layout.addView(plusButton);
		
		//对话框中添加主布局
		builder.setView(view);
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences settings=context.getSharedPreferences("Private_Info", MODE_PRIVATE);
				// Only the OK button saves: the value is stored under "cycleTime" and copied to
				// recordCycleTime for the next start. Cancel leaves both unchanged.
				settings.edit().putInt("cycleTime", sb.getProgress()).commit();
				recordCycleTime=sb.getProgress();
				cycleTimeSettingDialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cycleTimeSettingDialog.dismiss();
			}
		});
				
		//设置对话框不可消除
		builder.setCancelable(false);
		cycleTimeSettingDialog=builder.create();
	}
	
	/**
	 * 自动退出时限设置对话框初始化
	 */
	void limitTimeSettingDialog_init(){
		//创建提示框
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.setting4848);
		builder.setTitle("设置自动退出时限");
		
		//自动退出时限设置界面
		LinearLayout view=new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		
		//设置提示文字
		TextView tv=new TextView(this);
		tv.setTextSize(18);
		tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		
		tv.setText("当程序在后台运行时，程序将开始计时。如果记录没有开启，则超时将自动退出；如果记录进行中，当系统无法成功定位，一直保持获取数据状态，则超时也将退出。\n");
		view.addView(tv);
		
		//数据显示
		final TextView timeView=new TextView(this);
		timeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		timeView.setText(String.valueOf(exitLimitTime)+"分钟\n");
		view.addView(timeView);
		
		//布局
		LinearLayout layout=new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		//view中添加布局
		view.addView(layout);
		
		// A horizontal ProgressBar serves only as a display here, so the value changes only
		// through the minus and plus buttons.
		final ProgressBar pb=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
		pb.setIndeterminate(false);
		pb.setLayoutParams(new  RelativeLayout.LayoutParams(150,20));
		
		pb.setMax(60);
		pb.setProgress(exitLimitTime);//默认进度为当前时限
		
		final Button subButton=new Button(this);
		subButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		subButton.setText("-");
		subButton.setOnClickListener(new OnClickListener() {
			int progress=0;
			
			@Override
			public void onClick(View v) {				
				progress=pb.getProgress();
				// Minus steps down by 5 only while above 5, so from the default the limit never
				// drops below 5: 10 becomes 5, then stays.
				if(progress>5){
					progress=progress-5;
					pb.setProgress(progress);
					timeView.setText(String.valueOf(progress)+"分钟\n");
				}
			}
		});
		
		Button plusButton=new Button(this);
		plusButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		plusButton.setText("+");
		plusButton.setOnClickListener(new OnClickListener() {
			int progress=0;
			
			@Override
			public void onClick(View v) {
				progress=pb.getProgress();
				// Plus steps up by 5 while below 60: 55 becomes 60, then further clicks do
				// nothing.
				if(progress<60){
					progress=progress+5;
					pb.setProgress(progress);
					timeView.setText(String.valueOf(progress)+"分钟\n");
				}
			}
		});
		
		//布局中添加控件
		layout.addView(subButton);
		layout.addView(pb);
		layout.addView(plusButton);
		
		//对话框中添加主布局
		builder.setView(view);
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences settings=context.getSharedPreferences("Private_Info", MODE_PRIVATE);
				// Saved under "limitTime" and copied to exitLimitTime, which AutoExitThread reads
				// on its next check.
				settings.edit().putInt("limitTime", pb.getProgress()).commit();
				exitLimitTime=pb.getProgress();
				limitTimeSettingDialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				limitTimeSettingDialog.dismiss();
			}
		});
				
		//设置对话框不可消除
		builder.setCancelable(false);
		limitTimeSettingDialog=builder.create();
	}
	
	/**
	 * 帮助信息对话框初始化
	 */
	void helpDialog_init(){
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.info);
		builder.setTitle("帮助信息");
		
		ScrollView sv=new ScrollView(this);
		TextView tv=new TextView(this);
		tv.setPadding(10, 0, 10, 0);
		sv.addView(tv);
		builder.setView(sv);
			
		tv.setTextSize(20);
		tv.setText("本软件为GPS轨迹记录软件。按下“启动记录”后，系统将创建一个以当前时间为文件名的txt文件和kml文件。记录文" +
				"件保存在手机SD卡的gpsrecorder文件下。txt文件保存当前GPS的NMEA信息，主要包括GPGGA和GPRMC数据信息。" +
				"kml文件为GoogleEarth支持的轨迹文件，可通过GoogleEearth软件打开，获得轨迹图像。记录启动后，系统将周" +
				"期性的记录数据，记录周期可在配置里面设置。注意：只有在GPS定位有效下才会有记录。\n\n");
		tv.append("\n");
		
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				helpDialog.dismiss();
			}
		});
					
		helpDialog=builder.create();
	}
	
	/**
	 * 关于软件对话框初始化
	 */
	void aboutDialog_init(){
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.info);
		builder.setTitle("关于软件");
		ScrollView sv=new ScrollView(this);
		TextView tv=new TextView(this);
		sv.addView(tv);
		builder.setView(sv);
		
		tv.setPadding(10, 0, 10, 10);
		tv.setTextSize(20);
		tv.setText("应用名称：GPS轨迹仪\n");
		tv.append("版本：1.0\n");
		tv.append("时间：2011年10月16日\n");
		tv.append("制作：王明\n");
		tv.append("联系：contact@gpsapp.example\n");
		tv.append("网站：www.gpsapp.example\n");
		tv.append("\n");
		tv.append("(c) Copyright 2011-2021.\n");
		tv.append("All rights reserved.\n");
		tv.append("\n");
		tv.append("感谢：赵亮\n");
		tv.append("\n");
		tv.append("欢迎对该软件的市场和技术感兴趣的朋友联系本人，也欢迎用户针对此" +
				"应用提供宝贵的意见和建议。\n");	
		
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				aboutDialog.dismiss();
			}
		});
			
		aboutDialog=builder.create();
	}
	
	/**
	 * 提示对话框初始化
	 */
	void infoDialog_init(){
		// No message is set here; AutoSaveTask's handler sets the failure text before showing it.
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.info);
		builder.setTitle("提示");
		
		
		builder.setPositiveButton("返回", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//按键消除对话框
				infoDialog.dismiss();
			}
		});
			
		infoDialog=builder.create();
	}
	
	/**
	 * 退出程序对话框初始化
	 */
	void exitDialog_init(){
		
		//提示对话框
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.exit4848);
		builder.setTitle("提示");
		// The prompt warns when recording is active.
		if(isRecording){
			builder.setMessage("正在记录数据，确定要退出？");
		}else{
			builder.setMessage("确定要退出？");
		}
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming only sets isExit. The process ends later, when AutoExitThread sees
				// isExitReady, so the screen stays up until the threads finish.
				isExit=true;
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//按键消除对话框
				exitDialog.dismiss();
			}
		});	
		
		//设置Cancelable为false,对话框不可消除
		builder.setCancelable(false);
		exitDialog=builder.create();
	}
	
	/**
	 * 停止记录对话框初始化
	 */
	void stopDialog_init(){
		Builder builder=new Builder(this);
		builder.setIcon(R.drawable.info);
		builder.setTitle("确定停止记录？");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing isRecording lets the next AutoSaveTask run close the KML file and post
				// message 2, which restores the start title and re-enables this item. The item
				// stays disabled until then.
				isRecording=false;
				recordItem.setEnabled(false);
				stopDialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//按键消除对话框
				stopDialog.dismiss();
			}
		});	
		
		//设置Cancelable为false,对话框不可消除
		builder.setCancelable(false);
		stopDialog=builder.create();
	}	
	
	/**
	 * 位置控制初始化
	 */
	void locationManager_init(){
		//设置定位管理对象
		locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		//设置监听事件
		LocationListener locationListener=new LocationListener(){

			@Override
			public void onLocationChanged(Location location) {
			}

			@Override
			public void onProviderDisabled(String provider) {				
			}

			@Override
			public void onProviderEnabled(String provider) {				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {				
			}
			
		};
		
		// Asks for GPS updates every 500 ms with no distance filter. The listener ignores all
		// callbacks; LocationThread instead polls getLastKnownLocation, which gets new fixes while
		// this request is active.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
		
		GnssStatus.Callback gnssStatusCallback=new GnssStatus.Callback() {
			
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				// Every satellite-status update recounts. The latest status is kept for NMEA0183,
				// and the count is the number of satellites it lists.
				gnssStatus=status;
				gpsSatelliteCount=status.getSatelliteCount();
			}
		};
		
		locationManager.registerGnssStatusCallback(gnssStatusCallback);
		
	}
	
	/**
	 * 状态栏初始化
	 */
	void notification_init(){
		// Notification id 1 is used for every status update below and is cancelled by
		// AutoExitThread before exit.
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notification=new Notification();
		// 设置图标、消息标题、时间、PendingIntent
		notification.icon=R.drawable.logo1616;
		//显示在状态栏上的信息
		notification.tickerText="GPS轨迹仪正在运行……";
		//刚进入界面，不显示时间
		notification.when=0;
		
		contentTitle="GPS轨迹仪";
		contentText="正在运行……";
		
		// Tapping the notification starts this activity class through the PendingIntent.
		notificationIntent=new Intent(this, getClass()); 
		contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Each status message calls setLatestEventInfo again with new text and re-notifies under
		// id 1, replacing this entry.
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notificationManager.notify(1, notification);
	}
	
	/**
	 * 定位线程
	 * 
	 */
	class LocationThread extends Thread{
		
		boolean isProviderEnabledNow=false;
		boolean isLocationSucceedNow=false;
		Location location=null;
		/**
		 * oldTime holds the timestamp of the last fix counted; 0 means no baseline yet.
		 */
		long oldTime=0;
		long newTime=0;
			
		/**
		 * Created in a field initializer while onCreate builds the thread, this Handler runs on
		 * the UI thread; all view and notification updates from the worker go through its
		 * messages.
		 */
		Handler handler=new Handler(){

			StringBuffer sb=null;
			
			@Override
			public void handleMessage(Message msg) {
				
				// Codes: 1 new fix, 2 GPS on but waiting, 3 show spinner, 4 hide spinner, 5 GPS
				// off.
				switch(msg.what){
				case 1:
					if(isRecording){
						statusView.setText("正在记录数据……");
						notification.setLatestEventInfo(context, contentTitle, "正在记录数据……", contentIntent);	
						if(!isExit){
							notificationManager.notify(1, notification);
						}
					}else{
						statusView.setText("定位成功");
						notification.setLatestEventInfo(context, contentTitle, "定位成功", contentIntent);	
						if(!isExit){
							notificationManager.notify(1, notification);
						}
					}
					
					// Reads the location field the worker wrote before posting; each line is
					// formatted by GpsInfoString, and the satellite count comes from the status
					// listener.
					sb=new StringBuffer();
					sb.append(GpsInfoString.getLatitude(location.getLatitude())+"\n");
					sb.append(GpsInfoString.getLongtitude(location.getLongitude())+"\n");
					sb.append(GpsInfoString.getAltitude(location.getAltitude())+"\n");
					sb.append(GpsInfoString.getSpeed(location.getSpeed())+"\n");
					sb.append(GpsInfoString.getBearing(location.getBearing())+"\n");
					sb.append("星数："+gpsSatelliteCount);
					infoView.setText(sb.toString());
					
					gpsTimeView.setText(GpsInfoString.getTime(location.getTime()));
					break;
				case 2:
					if(isRecording){
						statusView.setText("记录已开启\n正在获取数据……");
						notification.setLatestEventInfo(context, contentTitle, "记录已开启,正在获取数据……", contentIntent);	
						if(!isExit){
							notificationManager.notify(1, notification);
						}
					}else{
						statusView.setText("正在获取数据……");
						notification.setLatestEventInfo(context, contentTitle, "正在获取数据……", contentIntent);	
						if(!isExit){
							notificationManager.notify(1, notification);
						}
					}

					// The position fields are reset, but the satellite count is still shown, since
					// satellites can be listed before a fix exists.
					sb=new StringBuffer();
					sb.append("纬度：未知\n");
					sb.append("经度：未知\n");
					sb.append("海拔：未知\n");
					sb.append("速度：未知\n");
					sb.append("航向：未知\n");
					sb.append("星数："+gpsSatelliteCount);
					infoView.setText(sb.toString());
					
					gpsTimeView.setText("卫星时间：未知");
					break;
				case 3:
					progressBar_init();
					mainView.addView(progressBar);
					break;
				case 4:
					mainView.removeView(progressBar);
					break;
				case 5:
					statusView.setText("GPS卫星未开启\n暂时无法获取数据\n");
					notification.setLatestEventInfo(context, contentTitle, "GPS卫星未开启,暂时无法获取数据", contentIntent);	
					if(!isExit){
						notificationManager.notify(1, notification);
					}
					
					sb=new StringBuffer();
					sb.append("纬度：未知\n");
					sb.append("经度：未知\n");
					sb.append("海拔：未知\n");
					sb.append("速度：未知\n");
					sb.append("航向：未知\n");
					sb.append("星数：未知");
					infoView.setText(sb.toString());
					
					gpsTimeView.setText("卫星时间：未知");
					break;
				}
				
				super.handleMessage(msg);
			}			
		};
		
		@Override
		public void run() {
			
			// One pass per second until isExit is set; each pass reports exactly one of fix,
			// waiting or GPS off.
			while(true){
				if(isExit){
					break;
				}
				
				isProviderEnabledNow=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(isProviderEnabledNow){				
					//获取最后一次成功的位置
					location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					isLocationSucceedNow=false;
					// A location counts as new only if its timestamp differs from the last one
					// counted. The first non-zero timestamp only sets the baseline, so polls
					// returning times 5000, 5000, 6000 give waiting, waiting, fix. A stale cached
					// location never counts.
					if(location!=null&&location.getTime()!=0){
						if(oldTime==0){
							oldTime=location.getTime();
						}
						newTime=location.getTime();
						if(newTime!=oldTime&&oldTime!=0){
							isLocationSucceedNow=true;
							oldTime=newTime;
						}
					}
					
					if(isLocationSucceedNow){
						if(isRecording){
							// While recording, each new fix moves actionTime forward, so the
							// background timeout fires only when fixes stop for the whole limit.
							actionTime=System.currentTimeMillis();
						}
						
						isShowProgressBar=false;
						// The hide message is posted only when the spinner was shown, to avoid
						// removing it every second.
						if(isShowingProgressBar){
							isShowingProgressBar=false;
							Message msg=new Message();
							msg.what=4;
							handler.sendMessage(msg);
						}						
						isLocationSucceed=true;					
						
						Message msg=new Message();
						msg.what=1;
						handler.sendMessage(msg);
						
					}else{
						isShowProgressBar=true;
						// The spinner is added only once per waiting period; message 2 still
						// refreshes the status each second.
						if(!isShowingProgressBar){
							isShowingProgressBar=true;
							Message msg=new Message();
							msg.what=3;
							handler.sendMessage(msg);
						}
						isLocationSucceed=false;						
						Message msg=new Message();
						msg.what=2;
						handler.sendMessage(msg);
					}				
				}else{
					// With GPS off, any fix state is cleared and the spinner is hidden before
					// message 5 shows the disabled status.
					isLocationSucceed=false;	
					isShowProgressBar=false;
					if(isShowingProgressBar){
						isShowingProgressBar=false;
						Message msg=new Message();
						msg.what=4;
						handler.sendMessage(msg);
					}						
					
					Message msg=new Message();
					msg.what=5;
					handler.sendMessage(msg);
				}
				
				// No sleep after exit is requested, so the thread ends at once.
				if(!isExit){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
			}
			// If no closing run is to come, nothing is left to close and the process may exit now.
			// Otherwise this ends any open session, and AutoSaveTask's closing run writes the KML
			// closing tags and sets isExitReady.
			isLocationThreadDone=true;
			if(!isFileWriting){
				isExitReady=true;
			}else{
				isRecording=false;
			}
		}
	}
	
	/**
	 * 自动退出线程
	 * 判断是否到了程序自动退出的时限
	 */
	class AutoExitThread extends Thread{		
			
		long nowTime=0;
		long limitTime=0;
			
		@Override
		public void run() {		
			while(true){
				// Checked once per second; the loop ends either on isExitReady or on the timeout
				// below.
				if(isExitReady){
					break;
				}					
				if(isCountDown){
					//获取当前时间				
					nowTime=System.currentTimeMillis();
					// Converts minutes to milliseconds, e.g. 5 gives 300000 and the maximum 60
					// gives 3600000, well within int range.
					limitTime=exitLimitTime*60000;
					if(nowTime-actionTime>limitTime){
						break;
					}					
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}					
			}
			
			//清除通知栏显示
			notificationManager.cancel(1);
			//退出程序
			System.exit(0);
		}}
	

	/**
	 * 据当前时间生成txt文件名和kml文件名
	 * 
	 * @return
	 */
	String getFileName(int stype){
		// Builds yyyyMMddHHmmss from the current local time, then adds ".txt" for stype 1 or
		// ".kml" for stype 2; any other stype gets no extension. The txt and kml names come from
		// separate calls, so they match only when both fall in the same second.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

		StringBuffer sb=new StringBuffer();
		
		//取得年份
		sb.append(calendar.get(Calendar.YEAR));		
		//取得月份
		int temp=calendar.get(Calendar.MONTH)+1;
		// Calendar.MONTH is zero-based, so 1 is added. Every field below 10 gets a leading '0':
		// month 3 gives "03", and hour 9, minute 5, second 3 give "090503".
		if(temp<10){
			sb.append('0');
			sb.append(String.valueOf(temp));
		}else{
			sb.append(String.valueOf(temp));
		}		
		//取得日期
		temp=calendar.get(Calendar.DAY_OF_MONTH);
		if(temp<10){
			sb.append('0');
			sb.append(String.valueOf(temp));
		}else{
			sb.append(String.valueOf(temp));
		}
		//取得当天第几时
		temp=calendar.get(Calendar.HOUR_OF_DAY);
		if(temp<10){
			sb.append('0');
			sb.append(String.valueOf(temp));
		}else{
			sb.append(String.valueOf(temp));
		}
		//取得时第几分
		temp=calendar.get(Calendar.MINUTE);
		if(temp<10){
			sb.append('0');
			sb.append(String.valueOf(temp));
		}else{
			sb.append(String.valueOf(temp));
		}
		//取得分钟第几秒
		temp=calendar.get(Calendar.SECOND);
		if(temp<10){
			sb.append('0');
			sb.append(String.valueOf(temp));
		}else{
			sb.append(String.valueOf(temp));
		}		
		if(stype==1){
			sb.append(".txt");
		}else if(stype==2){
			sb.append(".kml");
		}
		
		return sb.toString();
	}
	
	/**在定时器中进行数据写入
	 * 
	 */	
	class AutoSaveTask extends TimerTask{
		
		/**
		 * Reset before each file step and set only when that step's writes finish, so false
		 * afterwards means the step threw.
		 */
		boolean isSaveOK=false;//数据写入标记
		/**
		 * Holds the last exception message for the failure dialog.
		 */
		String info="";//异常信息
		/**
		 * Set for the whole write pass; run skips the recording branch while it is true.
		 */
		boolean isWriting=false;
		/**
		 * The gpsrecorder folder of the external storage, where both files of a session go.
		 */
		String folder=Environment.getExternalStorageDirectory()+"/gpsrecorder";
		
		/**
		 * The task is constructed in onOptionsItemSelected on the UI thread, so this Handler runs
		 * there and carries results from the Timer thread to the menu and dialogs.
		 */
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					// Message 1, a write failure, clears isRecording like a stop, so the next run
					// closes the KML and posts message 2, which re-enables the item; it restores
					// the start title and icon at once, then shows the exception text.
					isRecording=false;
					recordItem.setEnabled(false);
					recordItem.setTitle("开始记录");
					recordItem.setIcon(R.drawable.start4848);
					//打开异常警告对话框
					infoDialog_init();
					infoDialog.setMessage("异常，自动记录数据失败!\n"+info);
					infoDialog.show();
					break;
				case 2:
					// Message 2, a normal stop, restores the start title and icon and re-enables
					// the item the stop dialog disabled.
					recordItem.setTitle("开始记录");
					recordItem.setIcon(R.drawable.start4848);
					recordItem.setEnabled(true);
					break;
				}
				super.handleMessage(msg);
			}			
		};
		
		@Override
		public void run() {
			/**处理txt文件
			 * 
			 */	
			if(isRecording&&isLocationSucceed&&(!isWriting)){	
				isWriting=true;
				// The name is fixed on the first write of a session and reused on every later
				// tick.
				if(txtName==null){
					txtName=getFileName(1);
					new File(folder).mkdirs();
				}
				
				isSaveOK=false;
				// Files go under folder, made when missing. A createNewFile failure is only printed;
				// opening the FileWriter below then throws, and that exception is reported.
				File file=new File(folder,txtName);
				if(!file.exists()){
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				try {
					// Opened in append mode, so each tick adds to the session's file.
					FileWriter fileWriter=new FileWriter(folder+"/"+txtName,true);
					BufferedWriter bw=new BufferedWriter(fileWriter);
					
					//通过GPS获得NMEA信息，并保存到NMEA0183类中
					NMEA0183 nmea = new NMEA0183(locationManager, gnssStatus);
					
					// Both sentences are read from a NMEA0183 built on locationManager. A tick
					// writes both lines, each ended by CRLF, or neither if either is null.
					String gpgga = nmea.getGPGGA();
					String gprmc = nmea.getGPRMC();
				
					if (gpgga != null && gprmc != null) {
						bw.write(gpgga);//GPGGA数据行
						bw.write('\r');
						bw.write('\n');
						bw.write(gprmc);//GPRMC数据行
						bw.write('\r');
						bw.write('\n');
						bw.flush();
					}						
					bw.close();
					fileWriter.close();					
					isSaveOK=true;
				} catch (IOException e) {
					info=e.getMessage();
					e.printStackTrace();
				}
				
				// A failure here posts message 1, but the KML step below still runs on this tick.
				if(!isSaveOK){
					Message msg=new Message();
					msg.what=1;
					handler.sendMessage(msg);
				}
				
				/**处理kml文件
				 * 
				 */
				isSaveOK=false;
				// The first KML write of a session creates the file and writes the header from the
				// raw resource kml_header before any point is added.
				if(kmlName==null){
					kmlName=getFileName(2);
					File kmlFile=new File(folder,kmlName);
					try {
						kmlFile.createNewFile();
						//读取头文件数据
						InputStream is=context.getResources().openRawResource(R.raw.kml_header);
						byte[] b=new byte[2000];
						int count=0;
						// The header is read one byte at a time into the 2000-byte buffer until
						// read returns -1; count is then its length, and it is decoded as GB2312.
						while((b[count]=(byte)is.read())!=-1){
							count++;
						};
						is.close();
						
						String kmlHeader=new String(b,0,count,"GB2312");
						FileWriter fileWriter=new FileWriter(folder+"/"+kmlName,true);
						BufferedWriter bw=new BufferedWriter(fileWriter);
						if(kmlHeader!=null){
							//写入头信息
							bw.write(kmlHeader);
							bw.flush();
						}
						bw.close();
						fileWriter.close();
					} catch (Exception e) {
						info=e.getMessage();
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
				}
				
						try {
							// Each tick appends one "longitude,latitude,altitude" line using the
							// latest GPS location, which may be newer than the one LocationThread
							// saw.
							FileWriter fileWriter=new FileWriter(folder+"/"+kmlName,true);
							BufferedWriter bw=new BufferedWriter(fileWriter);
		
							//写入轨迹数据	
							Location location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if(location!=null){
								String longitude=String.valueOf(location.getLongitude());
								// Values longer than 11 characters are cut to their first 10, e.g.
								// "116.39741234567" becomes "116.397412"; altitude uses the limits
								// 10 and 9.
								if(longitude.length()>11){
									longitude=longitude.substring(0, 10);
								}
								bw.write(longitude);
								bw.write(',');
								
								String latitude=String.valueOf(location.getLatitude());
								if(latitude.length()>11){
									latitude=latitude.substring(0, 10);
								}
								bw.write(latitude);
								bw.write(',');
								
								String altitude=String.valueOf(location.getAltitude());
								if(altitude.length()>10){
									altitude=altitude.substring(0, 9);
								}
								bw.write(altitude);
								
								bw.write('\r');
								bw.write('\n');
								bw.flush();
							}								
							
							bw.close();
							fileWriter.close();					
							isSaveOK=true;
						} catch (IOException e) {
							info=e.getMessage();
							e.printStackTrace();
						}
						
						if(!isSaveOK){
							Message msg=new Message();
							msg.what=1;
							handler.sendMessage(msg);
						}
						// Cleared only after both files are handled, so the next tick can write
						// again.
						isWriting=false;						
					}else if(!isRecording){
						// This is the last run, since the task cancels its own timer.
						timer.cancel();
						// Closing tags are added only if a KML was started in this session; they
						// end the coordinates, LineString, Placemark, Document and kml elements.
						if(kmlName!=null){
							try {
								FileWriter fileWriter=new FileWriter(folder+"/"+kmlName,true);
								BufferedWriter bw=new BufferedWriter(fileWriter);
			
								bw.write("</coordinates></LineString></Placemark></Document>\n</kml>");
								//写入数据
								bw.flush();						
								bw.close();
								fileWriter.close();						
							} catch (IOException e) {
								info=e.getMessage();
								e.printStackTrace();
								handler.sendEmptyMessage(1);
							}
						}					
						isFileWriting=false;
						// If LocationThread has already ended, an exit was confirmed and the
						// process may end now. Otherwise message 2 re-enables the record item, and
						// clearing the names gives the next start new files.
						if(isLocationThreadDone){
							isExitReady=true;
						}else{
							Message msg=new Message();
							msg.what=2;						
							handler.sendMessage(msg);	
							//更新文件命名
							txtName=null;
							kmlName=null;
						}
					}
				}
			}
}
