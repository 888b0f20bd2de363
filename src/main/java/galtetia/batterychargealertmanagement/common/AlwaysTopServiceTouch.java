package galtetia.batterychargealertmanagement.common;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import galtetia.batterychargealertmanagement.R;
import galtetia.batterychargealertmanagement.YelloBatteryManageService;

public class AlwaysTopServiceTouch extends Service {

    private View overlayView;

    private WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;

    private boolean moved = false;
    private int viewStartX;
    private int viewStartY;
    private float touchStartRawX;
    private float touchStartRawY;

    /**
     * Drag offsets are measured from the touch-down point, not from the previous event, so
     * rounding does not build up over a drag.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 움직임을 검출하는 플래그 값을 초기화시켜놓고, 터치 시작 위치와 뷰의 시작 위치를 저장하도록 한다.
                    moved = false;
                    touchStartRawX = event.getRawX();
                    touchStartRawY = event.getRawY();
                    viewStartX = layoutParams.x;
                    viewStartY = layoutParams.y;
                    break;
                case MotionEvent.ACTION_UP:
                    // 이동 여부만 확인하며 별도 처리는 없다.
                    if (moved) {
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 시작 위치에서 5px 이상 움직였을 때만 오버레이를 이동시킨다.
                    moved = true;
                    int motionX = (int) (event.getRawX() - touchStartRawX);
                    int motionY = (int) (event.getRawY() - touchStartRawY);

                    // There is a dead zone of under 5 px on both axes. A motion of (3, -4) leaves
                    // the overlay in place; (6, 0) moves it.
                    if (motionX > -5 && motionX < 5 && motionY > -5 && motionY < 5) {
                        moved = false;
                    } else {
                        layoutParams.x = viewStartX + motionX;
                        layoutParams.y = viewStartY + motionY;
                        windowManager.updateViewLayout(overlayView, layoutParams);
                    }
                    break;
                default:
                    break;
            }
            // Every touch is consumed, so touches on the overlay root never reach views below it.
            return true;
        }
    };

    public boolean isServiceRunning() {
        boolean isRunning = false;

        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // This relies on the exact fully qualified class name. Renaming or moving
                // YelloBatteryManageService makes this check always false.
                if ("galtetia.batterychargealertmanagement.YelloBatteryManageService".equals(service.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            // 조회 실패 시 실행 중이 아닌 것으로 본다.
        }

        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // 여기서 오버레이 뷰 우선 준비해 놓는 작업을 진행한다.
            LayoutInflater overlayInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent, because WindowManager.addView supplies the
            // window it lives in.
            overlayView = overlayInflater.inflate(R.layout.yellow_activity_game_mode_reset_dialog, null);
            // 터치로 오버레이를 끌어 옮길 수 있도록 설정한다.
            overlayView.setOnTouchListener(touchListener);
            LinearLayout stopServiceLinearLayout = overlayView.findViewById(R.id.linearLayout3);
            stopServiceLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stopping the service runs onDestroy, which removes the overlay from the
                    // window.
                    stopService(new Intent(getApplicationContext(), AlwaysTopServiceTouch.class));
                }
            });
            LinearLayout endGameModeLinearLayout = overlayView.findViewById(R.id.linearLayout4);
            endGameModeLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor editor = getSharedPreferences("Y_PREF", MODE_PRIVATE).edit();
                    editor.putBoolean("nGameMode", false);
                    editor.apply();

                    // 오버레이 서비스를 멈추고 예약된 알람을 취소한다.
                    stopService(new Intent(getApplicationContext(), AlwaysTopServiceTouch.class));
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
                    // cancel only matches an alarm whose PendingIntent has the same request code
                    // (2018), an equal intent and the mutability flag the alarm was set with.
                    PendingIntent pIntent;
                    if(Build.VERSION.SDK_INT>30) pIntent = PendingIntent.getBroadcast(getApplicationContext(), 2018, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                    else pIntent = PendingIntent.getBroadcast(getApplicationContext(), 2018, intent, 0);
                    alarmManager.cancel(pIntent);


                    // 배터리 관리 서비스가 실행 중이 아니라면 시작시킨다.
                    if (!isServiceRunning()) {
                        Intent yIntent = new Intent(getApplicationContext(), YelloBatteryManageService.class);
                        startService(yIntent);
                    }
                }
            });

            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT>=26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // With gravity TOP|LEFT, layoutParams.x and y are offsets from the top-left corner,
            // which is what the drag math assumes.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // addView needs the draw-over-other-apps permission. On any failure the service stops
            // itself, and onDestroy has no view to remove.
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            // 오버레이를 띄우지 못하면 서비스를 멈춘다.
            overlayView = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check skips removal when the overlay was never added, and it makes a second
        // removal impossible once the field is cleared.
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it be explicitly stopped, so return sticky.
        return START_STICKY;
    }
}
