/*
 * Custom toggle switch: a grey pill-shaped track with a round thumb that slides to the left or
 * right quarter of the view and turns blue when checked. setChecked only moves the target
 * position. onDraw eases the thumb toward that target and redraws every frame. A touch-down
 * toggles the state and tells the listener.
 */
package xnj.lazydog.usbserialport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
交互按键
*/
public class SwitchButton extends View {
    float viewWidth,viewHeight;

    int trackColor=0xffe3e3e3;
    int trackEdgeColor=0xffe3e3e3;
    Paint paint;
    int thumbColor=0xff64C5FF;
    int thumbOffColor=0xffeeeeee;
    int thumbEdgeColor=0xffeeeeee;
    float strokeWidthRatio=0.1f;
    boolean isChecked=false;
    float check_x=0f;
    /**
     * Thumb x as a fraction of the width is 0.25 when off and 0.75 when on. Because check_x starts
     * at 0, the thumb slides in from the left edge on first display.
     */
    float check_x_set=0.25f;

    float thumbRadiusRatio=0.4f;//thumb半径的系数
    float trackWidthRatio=0.7f;
    float trackHeightRatio=0.5f;
    RectF rectF=new RectF(0,0,0,0);
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        isChecked=false;
        paint=new Paint();
        paint.setAntiAlias(true);
    }
    OnCheckedChangedListener listener;
    public interface OnCheckedChangedListener{
        void onCheckedChanged(boolean isChecked);
    }
    public void setOnCheckedChangedListener(OnCheckedChangedListener l){
        this.listener=l;
    }

    float delta=0f;
    @Override
    protected void onDraw(Canvas canvas)
    {
        viewWidth=getMeasuredWidth();
        viewHeight=getMeasuredHeight();

        delta=check_x_set-check_x;
        // The thumb moves a fifth of the gap per frame while the gap exceeds 0.01, then closes the
        // rest in one step. Going from 0.25 to 0.75, the first frame moves 0.1.
        if(Math.abs(delta)>0.01f)delta*=0.2f;
        check_x+=delta;

        //畫track
        rectF.left=(0.5f-trackWidthRatio*0.5f)*viewWidth;
        rectF.top=(0.5f-trackHeightRatio*0.5f)*viewHeight;
        rectF.right=(0.5f+trackWidthRatio*0.5f)*viewWidth;
        rectF.bottom=(0.5f+trackHeightRatio*0.5f)*viewHeight;
        paint.setColor(trackColor);
        // A corner radius of half the track height gives fully round ends.
        canvas.drawRoundRect(rectF,trackHeightRatio*viewHeight*0.5f,trackHeightRatio*viewHeight*0.5f,paint);

        //画thumb
        if(isChecked){
            paint.setColor(thumbColor);
        }else{
            paint.setColor(thumbOffColor);
        }

        canvas.drawCircle(check_x*viewWidth,0.5f*viewHeight,thumbRadiusRatio*viewHeight,paint);

        invalidate();
    }
    /**
     * Changes the state without calling the listener, so only touches notify it.
     */
    public void setChecked(boolean checked){
        this.isChecked=checked;
        if(isChecked){
            check_x_set=0.75f;
        }else{
            check_x_set=0.25f;
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            setChecked(!isChecked);
            if(listener!=null)listener.onCheckedChanged(isChecked);
        }
        return true;
    }
}
