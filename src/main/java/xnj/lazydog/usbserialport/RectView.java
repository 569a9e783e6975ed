/*
 * Draws one filled rectangle, a third of the view wide and the full view high, and slides its
 * center toward a target set by setPos. Positions are fractions of the view size, and each onDraw
 * advances the slide by a capped step and asks for the next frame.
 */
package xnj.lazydog.usbserialport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RectView extends View {
    public int RECT_COLOR=0xff5f9dba;
    Paint paint;
    float viewWidth,viewHeight;
    float rect_x_ratio,rect_y_ratio;
    /**
     * Target center; the current center in the fields above eases toward it.
     */
    float rect_x_ratio_set,rect_y_ratio_set;
    float rect_w_ratio=0.333f;
    float rect_h_ratio=1f;
    float dx,dy;
    float K1=0.95f;
    float LIM=0.025f;
    float MIN=0.003f;
    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect_x_ratio=0.1667f;//init pos
        rect_y_ratio=0.5f;
        rect_x_ratio_set=0.1667f;
        rect_y_ratio_set=0.5f;
        paint=new Paint();
        paint.setColor(RECT_COLOR);
    }
    public void setPos(float xRatio,float yRatio,boolean setNow){
        rect_x_ratio_set=xRatio;
        rect_y_ratio_set=yRatio;
        if(setNow){
            rect_x_ratio=xRatio;
            rect_y_ratio=yRatio;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        viewWidth=getMeasuredWidth();
        viewHeight=getMeasuredHeight();
        dx=rect_x_ratio_set-rect_x_ratio;
        dy=rect_y_ratio_set-rect_y_ratio;
        // Caps each frame's step. Going from 0.1667 to 0.5 gives dx 0.333, which is clamped to
        // 0.025, so the center moves 0.02375 per frame.
        if(dx>LIM)dx=LIM;if(dx<-LIM)dx=-LIM;
        if(dy>LIM)dy=LIM;if(dy<-LIM)dy=-LIM;
        // A gap under 0.003 is snapped shut so the center lands exactly on the target.
        if(Math.abs(dx)<MIN){
            dx=0;
            rect_x_ratio=rect_x_ratio_set;
        }
        if(Math.abs(dy)<MIN){
            dy=0;
            rect_y_ratio=rect_y_ratio_set;
        }
        rect_x_ratio+=dx*K1;
        rect_y_ratio+=dy*K1;

        canvas.drawRect(viewWidth*(rect_x_ratio-rect_w_ratio*0.5f),
                        viewHeight*(rect_y_ratio-rect_h_ratio*0.5f),
                        viewWidth*(rect_x_ratio+rect_w_ratio*0.5f),
                        viewHeight*(rect_y_ratio+rect_h_ratio*0.5f),
                paint);

        invalidate();
    }
}
