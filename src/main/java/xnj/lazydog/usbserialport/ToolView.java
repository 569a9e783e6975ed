/*
 * Draws two radio-style toggles, "HEX" and a localized auto-send label, side by side, and flips
 * them on touch. onDraw eases each filled dot toward full or zero size and redraws every frame.
 * Touches report the new state through onCheckedListener when it is set.
 */
package xnj.lazydog.usbserialport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ToolView extends View {
    /**
     * These flags are static, so all ToolView instances share the same checked states.
     */
    static boolean isHex=false;
    static boolean isAutoSend=false;
    Paint paint;
    float viewWidth,viewHeight;
    final float buttonRadiusRatio=0.25f;
    final float buttonInnerRatio=0.7f;
    final float textSizeRatio=0.5f;
    float hexInnerPx=0f;
    float autoInnerPx=0f;
    float px,py;
    int loopMs=1000;

    public interface OnCheckedListener{
        void onHexChecked(boolean isChecked);
        void onAutoChecked(boolean isChecked);
    }
    OnCheckedListener onCheckedListener;
    public ToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        viewWidth=getMeasuredWidth();
        viewHeight=getMeasuredHeight();
        Log.w("Size","w,h:"+viewWidth+","+viewHeight);
    }

    float scaleX(float s){
        return viewWidth*s;
    }
    float scaleY(float s){
        return viewHeight*s;
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        viewWidth=getMeasuredWidth();
        viewHeight=getMeasuredHeight();

        float radius=scaleY(buttonRadiusRatio);
        float textSize=scaleY(buttonRadiusRatio);
        // The filled dot's target is 70% of the outline radius. With a 100 px tall view, the
        // radius is 25 px and the target 17.5 px, and the first frame grows the dot by 15% of the
        // gap, to 2.625 px.
        float innerTarget=radius*buttonInnerRatio;
        //inner setting
        if(isHex){
            hexInnerPx+=(innerTarget-hexInnerPx)*0.15f;
        }
        else{
            hexInnerPx+=-hexInnerPx*0.15f;
        }
        if(isAutoSend){
            autoInnerPx+=(innerTarget-autoInnerPx)*0.15f;
        }
        else{
            autoInnerPx+=-autoInnerPx*0.15f;
        }
        paint.setTextSize(textSize);
        paint.setARGB(255,155,155,155);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius*0.15f);
        canvas.drawCircle(scaleX(0.15f), scaleY(0.5f),radius,paint);
        canvas.drawCircle(scaleX(0.5f), scaleY(0.5f),radius,paint);
        paint.setColor(0xff64C5FF);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(radius*0.1f);
        // Dots under 5 px are skipped, so a shrinking dot vanishes instead of lingering as a
        // speck.
        if(hexInnerPx>5f)canvas.drawCircle(scaleX(0.15f), scaleY(0.5f),hexInnerPx,paint);
        if(autoInnerPx>5f)canvas.drawCircle(scaleX(0.5f), scaleY(0.5f),autoInnerPx,paint);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setARGB(255,75,75,75);
        // Each label starts just right of its circle. Adding 0.4 of the text size to the center
        // line places the baseline so the text sits roughly centered on the circle.
        canvas.drawText("HEX",scaleX(0.18f)+radius, scaleY(0.5f)+textSize*0.4f,paint);
        canvas.drawText(getContext().getString(R.string.autoSend),scaleX(0.53f)+radius, scaleY(0.5f)+textSize*0.4f,paint);

        invalidate();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        px=event.getX();
        py=event.getY();
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            // Touch zones by x: the left 35% toggles HEX, 35% to 80% toggles auto send, and the
            // rest of the width is ignored.
            if(px<scaleX(0.35f)){
                isHex=!isHex;
                if(onCheckedListener!=null)onCheckedListener.onHexChecked(isHex);
            }
            else if(px<scaleX(0.8f)){
                isAutoSend=!isAutoSend;
                if(onCheckedListener!=null)onCheckedListener.onAutoChecked(isAutoSend);
            }
        }
        return true;
    }
}
