/*
 * Draws a progress ring around an anchor ImageView, with the value, a title and a unit as centred
 * text. When a unit is set, it also draws an icon and a percentage label riding on the end of the
 * arc. The arc uses the anchor's left, top, right and bottom, and size scales all strokes and
 * text. animateProgress sets the maximum and starts a ProgressAnimator, whose Timer ticks every 50
 * ms into a Handler that steps currentProgress toward the target and invalidates. title, unit and
 * size are read directly in onDraw, so they need setting before the first draw.
 */
package com.belrevex.magic.component.progressBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrevex.magic.R;
import com.belrevex.magic.util.BitmapUtil;
import com.belrevex.magic.util.Utils;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 圆形进度条
 */
public class CircleProgressView extends View {

    /**
     * Reset to the anchor's bounds in every onDraw.
     */
    RectF arcBounds;
    /**
     * 进度图标上的当前进度文字(百分比)
     */
    private String percentText;
    /**
     * 进度条当前主色调
     */
    private final String progressColor = "#24ABA9";
    /**
     * 进度条上当前进度的文字颜色
     */
    private final String textColor = "#FFFFFF";
    private Context context;
    private ImageView anchorView;
    Paint paint;
    private String title;
    /**
     * 中间文本单位
     */
    private String unit;

    /**
     * 有些时候并需要单位,如果没有单位比如步数1000,1000步正常点,需要加个步字
     */
    private String altText;
    /**
     * 全文text的大小
     */
    private float unitSize = 20;
    /**
     * 进度条最大内容
     */
    private float maxProgress;
    /**
     * 当前进度的值
     */
    private float currentProgress;
    /**
     * 进度条动画器
     */
    private ProgressAnimator animator;
    /**
     * 自定义宽度与长度的大小
     */
    private int size;


    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }


    public CircleProgressView(Context context, AttributeSet attrs, ImageView anchorView) {
        super(context, attrs);
        this.maxProgress = 100;
        this.currentProgress = 0;

        this.context = context;
        this.anchorView = anchorView;
        this.arcBounds = new RectF();
        this.paint = new Paint();
        this.animator = new ProgressAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int scaleWidth = getWidth();
        int scaleHeight = getHeight();
        canvas.drawColor(Color.TRANSPARENT);
        // Example: size 365 gives unitSize 50, which yields a stroke of 12.5 and main text of 75.
        unitSize = (float) (size / 7.3);


        paint.setAntiAlias(true);
        paint.setStrokeWidth((float) (unitSize * 0.25));
        paint.setStyle(Paint.Style.STROKE);


        // The anchor's width serves as the circle diameter when placing the icon.
        float circleWidth = anchorView.getRight() - anchorView.getLeft();
        arcBounds.set(anchorView.getLeft(), anchorView.getTop(), anchorView.getRight(), anchorView.getBottom());


        // 渐变进度
        float temp = currentProgress;


        // 剩余进度对应的度数
        float arc = (maxProgress - temp) / this.maxProgress * 360f;

        DecimalFormat df1 = new DecimalFormat("0.#");
        // 绘制灰底色
        paint.setColor(Color.BLACK);
        paint.setAlpha(40);
        // A faint full ring under the progress arc.
        canvas.drawArc(arcBounds, -90, 360, false, paint);

        // 绘制圆形进度

        paint.setColor(Color.WHITE);
        // The shadow stays on the paint for the text draws until the icon step clears it.
        paint.setShadowLayer(0.5f, 0.5f, 0.5f, Color.GRAY);
        canvas.drawArc(arcBounds, -90, (360 - arc), false, paint);


        // 单位为公里时显示小数,无单位时显示替代文本,否则显示整数
        String textContent = unit.equals("公里") ? Utils.formatDecimal(currentProgress) : unit.equals("") ? altText : (int) currentProgress + "";
        //现实值大于100000时,转换成 "万" (10万,20万)
        if (currentProgress > 100000) {
            textContent = df1.format(currentProgress / 10000) + "万";
        }
        float textSize = (float) (unitSize * 1.5d);
        paint.setTextSize(textSize);

        // With no unit, a full white ring is drawn, the value sits below the centre and the title
        // above it, and no icon appears.
        if (unit.equals("")) {
            // 无单位时绘制完整的白色圆环
            paint.setAntiAlias(true);
            paint.setStrokeWidth((float) (unitSize * 0.25));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            arcBounds.set(anchorView.getLeft(), anchorView.getTop(), anchorView.getRight(), anchorView.getBottom());
            canvas.drawArc(arcBounds, -90, 360, false, paint);
            float titleWidth = paint.measureText(title);
            float titleWidthConverted = dpToPx(context, titleWidth);
            float unitWidth = paint.measureText(unit);
            float unitWidthConverted = dpToPx(context, unitWidth);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(4);
            paint.setColor(Color.parseColor(textColor));
            // The baseline sits a twelfth of the height below centre: a height of 600 gives 350.
            int textBaseline = scaleHeight / 2 + scaleHeight / 12;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize((float) (unitSize * 0.9d));
            canvas.drawText(textContent, scaleWidth / 2, textBaseline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize((float) (unitSize * 0.65d));
            // For a height of 600 this gives 240.
            float titleBaseline = scaleHeight / 2 - scaleHeight / 10;
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, scaleWidth / 2, titleBaseline, paint);
        } else {
            float titleWidth = paint.measureText(title);
            float titleWidthConverted = dpToPx(context, titleWidth);
            float unitWidth = paint.measureText(unit);
            float unitWidthConverted = dpToPx(context, unitWidth);
            ////////////////////////////////画进度条上部分////////////////////////////////////////
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(textColor));
            // With a unit, the value sits on the centre line, the title a fifth of the height
            // above, and the unit a sixth below.
            int textBaseline = scaleHeight / 2;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            canvas.drawText(textContent, scaleWidth / 2, textBaseline, paint);
            paint.setTextSize((float) (unitSize * 0.8d));
            paint.setTextSize((float) (unitSize * 0.65d));
            float titleBaseline = textBaseline - getHeight() / 5;
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, scaleWidth / 2, titleBaseline, paint);
            /////////////////////////////////画单位//////////////////////////////////////////////
            paint.setTextSize((float) (unitSize * 0.65d));
            float unitBaseline = getHeight() / 6 + textBaseline;
            canvas.drawText(getUnit(), scaleWidth / 2, unitBaseline, paint);

            // The icon is read and scaled to a square a fifth of the view height on every draw.
            Bitmap slideIcon = Bitmap.createScaledBitmap(BitmapUtil.readBitmap(context, R.drawable.home_circle_progress),
                    scaleHeight / 5, scaleHeight / 5, true);
            int iconHeight = slideIcon.getHeight();

            // 图标在圆周上的X坐标值
            float glideX = (float) ((circleWidth / 2) * Math.sin(Math.toRadians(360 - arc)));
            // 图标在圆周上的Y坐标值
            float glideY = (float) ((circleWidth / 2) * Math.cos(Math.toRadians(360 - arc)));
            // Half the icon size is taken off so the icon is centred on the arc end; the icon is
            // square, so its height also serves as its width.
            float left = glideX + (arcBounds.left + circleWidth / 2 - iconHeight / 2);
            float top = arcBounds.top + circleWidth / 2 - iconHeight / 2 - glideY;

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // A zero radius removes the shadow that was set for the arc.
            paint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.GRAY);
            // At zero progress neither the icon nor its label is drawn, but percentText is still
            // updated.
            if (currentProgress != 0) {
                canvas.drawBitmap(slideIcon, left, top, paint);
            }
            // Example: a sweep of 90 gives "25%".
            percentText = df1.format((360 - arc) / 360.0 * 100.0) + "%";
            paint.setTextSize(iconHeight / 4f);
            // Text alignment is still CENTER, so the label is centred horizontally on the icon.
            float dripTextLeft = left + iconHeight / 2;
            float dripTextTop = (float) (top + iconHeight / 1.8);
            paint.setColor(Color.parseColor(progressColor));
            if (currentProgress != 0)
                canvas.drawText(percentText, dripTextLeft, dripTextTop, paint);
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Divides by density and rounds: 300 at density 2 gives 150.
        return (int) (dp / density + 0.5f);
    }

    public String getPercentText() {
        if (this.percentText != null) {
            // Strips the percent sign, so "25%" becomes "25". Until onDraw first runs the unit
            // branch, this returns "0".
            return this.percentText.split("%")[0];
        }
        return "0";
    }

    /**
     * 计量进度条变化
     *
     * @param interval 用于计算步进值的时长
     * @param newValue 目标进度值
     * @param maxValue 进度条最大值
     */
    public void animateProgress(int interval, float newValue, float maxValue) {
        // maxProgress changes immediately, even when the animator ignores the start because it is
        // already running or interval is not positive.
        this.maxProgress = maxValue;
        animator.start(interval, newValue);
    }


    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 进度条动画处理
     *
     */
    public class ProgressAnimator {
        public AnimationTask task;
        // 是否活动的
        private boolean running = false;
        public Timer timer = new Timer();
        /**
         * The no-argument Handler binds to the looper of the thread that builds the view, so
         * progress steps and invalidate run there, not on the Timer thread.
         */
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 16:
                        if (running) {
                            if (current > 0 && currentProgress == current) {
                                currentProgress = current;
                            }
                            currentProgress += step;
                            boolean flag = false;
                            // An upward step finishes once the target is reached. For a negative
                            // step the flag is recomputed from target >= currentProgress alone.
                            // Example: moving from 80 to 20 ends once currentProgress is at or
                            // below 20.
                            if (currentProgress >= target) {
                                flag = true;
                            }
                            if (step < 0) {
                                if (target >= currentProgress) {
                                    flag = true;
                                } else {
                                    flag = false;
                                }
                            }
                            if (flag) {
                                // Snapping to the target removes any overshoot, and current
                                // records it as the starting point for the next step calculation.
                                current = target;
                                currentProgress = target;
                                // stop only cancels while running is true, so it has to come
                                // before running is cleared.
                                stop();
                                running = false;
                            }
                            invalidate();
                        }
                        break;
                }
            }
        };
        public float startProgress = 0;
        public float target;
        // 上一次到达的进度
        public float current = 0;
        /**
         * 进度显示刷新的间隔时间
         */
        public int interval = 50;
        /**
         * 步进值 每次增大或者减少的进度
         */
        private float step;

        public ProgressAnimator() {
        }

        /**
         * 进度运动状态开始
         *
         * @param interval 用于计算步进值的时长
         * @param newValue 新目标值
         */
        public synchronized void start(int interval, float newValue) {
            // A call made while an animation is running is dropped entirely.
            if (interval > 0 && !running) {
                running = true;
                startProgress = maxProgress;
                target = newValue;
                // With a 50 ms period, frameRate is 20. Example: interval 1000 moving from 0 to 60
                // gives step 20 * 60 / 1000 = 1.2, reaching 60 after 50 ticks. The step is
                // measured from current, the last reached value.
                int frameRate = 1000 / this.interval;
                step = frameRate * ((target - current) / interval);

                task = new AnimationTask();
                // The first tick comes after 5 ms and then every 50 ms on the Timer's thread; the
                // task only posts a message.
                timer.schedule(task, 5, this.interval);
            }
        }

        /**
         * 进度线程停止
         */
        public synchronized void stop() {
            // Only the task is cancelled; the Timer itself stays alive for later starts.
            if (running && task != null) {
                task.cancel();
                task = null;
            }
        }

        class AnimationTask extends TimerTask {
            @Override
            public void run() {
                // Message code 16 is the only one the handler acts on.
                handler.obtainMessage(16).sendToTarget();
            }
        }
    }

    public void setSize(int size) {
        // size drives unitSize and therefore every stroke and text size; it is 0 until set.
        this.size = size;
    }

    public void setAltText(String altText) {
        // Shown only when unit is the empty string.
        this.altText = altText;
    }
}
