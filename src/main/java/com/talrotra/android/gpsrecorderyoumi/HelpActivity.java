/*
 * Builds a scrollable help screen entirely in code, with no layout resource. Four TextViews sit
 * inside one vertical LinearLayout, which is placed in a ScrollView that becomes the content view.
 * They alternate heading, description, heading and feature list, with headings at text size 20 and
 * body text at size 18.
 */
package com.talrotra.android.gpsrecorderyoumi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle("帮助信息");

        ScrollView scrollView = new ScrollView(this);

        LinearLayout mainView = new LinearLayout(this);
        mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.FILL_PARENT));
        mainView.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes left, top, right and bottom, so only the left and bottom edges get 10
        // pixels.
        mainView.setPadding(10, 0, 0, 10);        
        // A ScrollView may hold only one direct child, so every TextView is added to mainView
        // instead of to the scroll view.
        scrollView.addView(mainView);
        
        TextView tv1 = new TextView(this); 
        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        tv1.setTextSize(20);
        tv1.setText("软件简介：\n");   
        mainView.addView(tv1);
        
        TextView tv2 = new TextView(this); 
        tv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        tv2.setTextSize(18);
        tv2.setText("这是一个GPS轨迹记录软件。当启动记录且GPS定位成功时，软件将自动记录下所途经的路径，并生成txt文件和kml文件。其中，kml文件为GoogleEearth所支持的轨迹文件，txt保存的是NMEA数据，包含GPGGA和GPRMC信息。文件保存 在SD卡gpsrecorder文件夹下。");   
        mainView.addView(tv2);  
        
        TextView tv3 = new TextView(this); 
        tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        tv3.setTextSize(20);
        tv3.setText("\n功能描述：\n");   
        mainView.addView(tv3);
        
        TextView tv4 = new TextView(this); 
        tv4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        tv4.setTextSize(18);
        tv4.setText("1、轨迹记录：按下菜单中的“启动记录”开始记录，按“停止记录”结束记录。注意：实际运行中，只有在GPS定位成功后才会正式记录。\n\n");
        // append adds to the text set just above, so the three numbered items share one view. The
        // blank lines between them come from the embedded newlines.
        tv4.append("2 、记录周期可设：按下菜单中的“配置设置”——“自动记录周期设置”进行设置。注意：记录开启后无法设置。\n\n");
        tv4.append("3、自动退出时间设置：为了节约电量，系统提供了自动退出功能。当程序在后台运行时，程序将开始计时。如果记录没有开启，则超时将自动退出；如果记录进行中，当系统无法成功定位，一直保持获取数据状态，则超时也将退出。\n\n");
        mainView.addView(tv4);  
        
        // Making the scroll view, not mainView, the content lets text taller than the screen
        // scroll.
        setContentView(scrollView);
    }
}
