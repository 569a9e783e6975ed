/*
 * Shows a splash screen, optionally with a splash ad whose enable flag and ids come from
 * AdOptionFetcher, then opens MainActivity. onCreate sizes the intro image and asks for runtime
 * permissions on Android 6.0 and later. It then either starts the ad or schedules a jump after 1.5
 * s. The ad and timer paths end in next(), which works with onPause and onResume so MainActivity
 * starts only while the splash is in the foreground. A denied permission instead opens the app's
 * settings page and closes the splash.
 */
package xnj.lazydog.usbserialport;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.usbserialport.AdOption.AdOptionFetcher;

public class SplashActivity extends Activity {
    SplashAD splashAD;
    ImageView appIntro;
    FrameLayout ad_frame;
    LinearLayout noAdView;
    float height=1920f,width=1080f;
    float appIntro_WH=4f;
    boolean hasAd=false;
    AdOptionFetcher fetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetcher=new AdOptionFetcher(this,"https://ads.example/ad_options/usbserialport");

        setContentView(R.layout.splash_layout);

        appIntro=findViewById(R.id.app_intro);
        ad_frame=findViewById(R.id.ad_frame);
        noAdView=findViewById(R.id.no_ad_view);

        //获取屏幕分辨率
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);//获取手机屏幕尺寸信息
        height= dm.heightPixels;
        width=dm.widthPixels;

        //设置图标大小位置
        ViewGroup.LayoutParams lp=appIntro.getLayoutParams();
        // The intro image height is the smaller of width/4 and 22% of the screen height. On a
        // 1080x1920 screen that is min(270, 422) = 270 px.
        if((int)(width/appIntro_WH)<(int)(height*0.22f)){
            lp.height=(int)(width/appIntro_WH);
        }else{
            lp.height=(int)(height*0.22f);
        }
        appIntro.setLayoutParams(lp);

        noAdView.setVisibility(View.VISIBLE);

        // The ad flag is read once, from the options the fetcher holds right after it is
        // constructed.
        hasAd=fetcher.options.splash_en;

        //1.权限申请
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Storage and location are requested with code 1023 whether or not an ad is shown.
            checkAndRequestPermissionNoAd();
        }

        //2.初始化AD
        if(hasAd){
            // With ads on 6.0 or later, the ad starts only once its permissions are held, either
            // at once or after request 1024 is granted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                checkAndRequestPermission();
            }
            else{//如果是Android6.0以下，就不用动态获取权限
                initAD();
            }

        }else{
            ad_frame.setVisibility(View.GONE);
            // With no ad, wait 1.5 s off the UI thread, then go through next() like the ad paths
            // do.
            Thread t=new Thread(){
                @Override
                public void run(){
                    try{
                        sleep(1500);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    next();
                }
            };
            t.start();
        }


    }
    SplashADListener splashADListener=new SplashADListener() {
        @Override
        public void onADDismissed() {
            next();
        }

        @Override
        public void onNoAD(AdError adError) {
            Log.w("AD","---no");
            // When no ad is returned, the fallback view stays for the same 1.5 s delay as the
            // no-ad path.
            Thread t=new Thread(){
                @Override
                public void run(){
                    try{
                        sleep(1500);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    next();
                }
            };
            t.start();
        }

        @Override
        public void onADPresent() {
            Log.w("AD","---no");
            noAdView.setVisibility(View.GONE);
        }

        @Override
        public void onADClicked() {

        }

        @Override
        public void onADExposure() {

        }

        @Override
        public void onADTick(long l) {

        }
    };

    /**
     * Builds SplashAD on a worker thread after a 10 ms pause. It is given ad_frame as its
     * container and splashADListener for the callbacks above.
     */
    void initAD(){
        Thread t=new Thread(){
            @Override
            public void run(){
                try{
                    sleep(10);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                splashAD=new SplashAD(SplashActivity.this,ad_frame,fetcher.options.appid,fetcher.options.splash_id,splashADListener);
            }
        };
        t.start();
    }

    boolean canJump=false;
    boolean preExit=false;
    @Override
    public void onBackPressed() {
    }

    /**
     * Two-step gate: a call while canJump is false only arms it, and a call while it is true
     * starts MainActivity and finishes the splash. A call that arrives while the activity is
     * paused therefore waits for the following onResume to jump. It is synchronized because the
     * timer threads call it too.
     */
    private synchronized void next() {
        if (canJump) {
            Intent intent = new Intent(this, MainActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            canJump = true;
        }
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        // Leaving the foreground disarms the gate, so a later next() only re-arms it.
        canJump = false;
    }

    @Override
    protected synchronized void onResume() {
        super.onResume();
        // If next() armed the gate while the activity was paused, jump now. Otherwise arm it so
        // the next call jumps.
        if (canJump) {
            next();
        }
        canJump = true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // 权限都已经有了，那么直接调用SDK
        if (lackedPermission.size() == 0) {
            initAD();
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermissionNoAd() {
        List<String> lackedPermission = new ArrayList<String>();

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // 请求所缺少的权限
        if (lackedPermission.size() != 0) {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1023);
        }
    }

    /**
     * An empty result array counts as all granted, since the loop fails only on an explicit
     * denial.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On success only code 1024 leads to initAD. A denial for either code shows a toast saying
        // permissions are missing, opens this app's details page in system settings and finishes
        // without reaching MainActivity.
        if (hasAllPermissionsGranted(grantResults)) {
            if(requestCode==1024){
                initAD();
            }
        } else {
            Toast.makeText(SplashActivity.this,"应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。",Toast.LENGTH_LONG).show();
            Intent intent= new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }
}
