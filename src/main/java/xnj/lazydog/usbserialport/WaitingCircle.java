/*
 * Loading indicator: eight dots spaced 45 degrees apart on a ring, whose grey level and size rise
 * and fall in a wave that travels around the ring. Each frame advances a phase, sets every dot's
 * target from it, eases the dots toward their targets and draws them. Drawing happens only while
 * the view is visible, but invalidate keeps frames coming regardless.
 */
package xnj.lazydog.usbserialport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaitingCircle extends View {
    float viewWidth,viewHeight,center;
    float deg=0f;
    float armRatio=0.7f;
    float dotRatioA=0.08f;
    float dotRatioB=0.1f;

    static final int DOT_NUM=8;
    int redA=0xff,greenA=0xff,blueA=0xff;
    int redB=0x64,greenB=0x9b,blueB=0xff;
    int dec;
    Dot dots[]=new Dot[DOT_NUM];
    /**
     * Holds current color and size plus the targets they ease toward. The constructor starts every
     * dot white at 0.08 of the width.
     */
    class Dot{
        float red,green,blue,scale;//当前状态
        float redSet,greenSet,blueSet,scaleSet;//set Point
        Dot(int red_s,int green_s,int blue_s,float scale_s){
            red=red_s;green=green_s;blue=blue_s;
            scale=scale_s;
            redSet=red;greenSet=green;blueSet=blue;scaleSet=scale;
        }
    }
    float div=(float)Math.PI*0.25f;
    float angle=0f;
    float kFront=0.2f;
    float kBack=0.08f;
    Paint paint;

    public WaitingCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        for(int i=0;i<DOT_NUM;i++){
            dots[i]=new Dot(redA,greenA,blueA,dotRatioA);
        }
        paint=new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(getVisibility()==View.VISIBLE){
            viewWidth=getMeasuredWidth();
            center=viewWidth*0.5f;

            deg+=0.1f;
            dec=(int)(deg/2)%DOT_NUM;
            //dec设置一个范围，0~DOT_NUM-1
            float startDeg=deg;
            for(int i=0;i<DOT_NUM;i++){
                // Each dot lags the previous one by 45 degrees of phase. Grey runs from 145 to 255
                // and size from 0.068 to 0.092 of the width, peaking dot after dot as deg grows by
                // 0.1 per frame.
                dots[i].redSet=(float)Math.sin(startDeg)*55f+200f;
                dots[i].greenSet=(float)Math.sin(startDeg)*55f+200f;
                dots[i].blueSet=(float)Math.sin(startDeg)*55f+200f;
                dots[i].scaleSet=dotRatioA*(1f+(float)Math.sin(startDeg)*0.15f);
                startDeg+=div;
            }

            angle=0f;
            for(Dot dot:dots){
                dot.red+=(dot.redSet-dot.red)*kFront;
                dot.green+=(dot.greenSet-dot.green)*kFront;
                dot.blue+=(dot.blueSet-dot.blue)*kFront;
                dot.scale+=(dot.scaleSet-dot.scale)*kFront;
                paint.setARGB(0xff,(int)dot.red,(int)dot.green,(int)dot.blue);
                // The ring radius is 70% of half the width. Both coordinates use half the width,
                // so the ring is centered in the top square of the view.
                float x=center+armRatio*center*(float)Math.sin(angle);
                float y=center+armRatio*center*(float)Math.cos(angle);
                canvas.drawCircle(x, y,viewWidth*dot.scale,paint);
                angle+=div;
            }
        }

        invalidate();
    }
}
