/*
 * Runs a seven-page profile wizard on a single screen. The pages collect sex, weight, height,
 * birthday, activity habit, a BMI report and a daily step target, and the wizard moves between
 * them by fading page containers in and out and sliding the chosen body figure to a new absolute
 * position. The answers are kept in activity fields such as sex, weight, height, birthday, age,
 * habit, bodyShape and targetStep. The touch, ruler-scroll and date-wheel callbacks write those
 * fields, and the page methods read them to fill the bubble text and pick artwork, while currPage
 * decides what Prev and Next do. The launching intent's flags select an entry mode: the Next
 * button on the last page calls complete(), which saves the profile and routes to the next screen
 * by that mode. FROM_TARGET_CALORIE instead opens directly on the step-target page using the
 * stored user, and its back and sync buttons compare the target with the value last written to a
 * bracelet.
 */
package com.belrevex.magic.view.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.BraceletSyncMediator;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.Constant;
import com.belrevex.magic.util.DensityUtil;
import com.belrevex.magic.util.SportDataTransferUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.guide.BraceletActivateActivity;
import com.belrevex.magic.view.guide.BraceletActivateGuideActivity;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;
import com.belrevex.magic.view.sync.TargetNotSyncedDialogActivity;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * The activity is its own listener for clicks, touches and both ruler scroll views, so each
 * callback has to dispatch by view id or by which scroll view reported the change.
 */
public class SettingsUserInfoActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, MagicHorizontalScrollViewListener,
        MagicVerticalScrollViewListener {
    private static final String TAG = "SettingsUserInfoActivity";
    /**
     * Sentinel used by sex and bodyShape until a choice is made. The page methods' switch
     * statements treat it as "update nothing".
     */
    private static final int    NONE = -1;
    /**
     * gotoPageCalorieTarget copies user.getGenderCode() straight into sex, so these two values
     * must match the codes that the User model returns.
     */
    private static final int    FEMALE = 0;
    private static final int    MALE = 1;
    /**
     * Habit values index directly into habitBubbleText and habitDescText, so both string arrays
     * need at least three entries.
     */
    private static final int    HABIT_0 = 0;
    private static final int    HABIT_1 = 1;
    private static final int    HABIT_2 = 2;
    /**
     * Body-shape values index bodyShapeText, which therefore needs six entries, and they also
     * multiply the unit width in moveToBodyShape to place the pointer under the matching figure.
     */
    private static final int    BODY_SHAPE_0 = 0;
    private static final int    BODY_SHAPE_1 = 1;
    private static final int    BODY_SHAPE_2 = 2;
    private static final int    BODY_SHAPE_3 = 3;
    private static final int    BODY_SHAPE_4 = 4;
    private static final int    BODY_SHAPE_5 = 5;
    /**
     * Page ids are in wizard order. performPrev and performNext switch on currPage to choose the
     * neighbouring page method.
     */
    private static final int    PAGE_SEX = 1;
    private static final int    PAGE_WEIGHT = 2;
    private static final int    PAGE_HEIGHT = 3;
    private static final int    PAGE_BIRTHDAY = 4;
    private static final int    PAGE_HABIT = 5;
    private static final int    PAGE_BMI = 6;
    private static final int    PAGE_CALORIE = 7;
    /**
     * The weight ruler reads this value at scroll offset 0. The mapping in gotoPageWeight and
     * onScrollChanged adds 180 kg across the full converted ruler length on top of it.
     */
    private static final float  WEIGHT_SCALE_MIN = 30;
    private static final float  WEIGHT_SCALE_MAX = 200;
    /**
     * The height ruler runs downward from this value at scroll offset 0. Each pixel of downward
     * scroll subtracts 150 cm divided by the converted ruler length.
     */
    private static final float  HEIGHT_SCALE_MIN = 100;
    private static final float  HEIGHT_SCALE_MAX = 240;
    /**
     * Both lengths are given in dp and pass through DensityUtil.dip2px before they are used as
     * pixel spans in the ruler mappings.
     */
    private static final float  WEIGHT_SCROLLVIEW_LEN = 1358;
    private static final float  HEIGHT_SCROLLVIEW_LEN = 1133;
    /**
     * Year wheel index 0 corresponds to MIN_YEAR, so every year wheel index is the year minus
     * 1900.
     */
    private static final int    MIN_YEAR = 1900;
    private static final int    MAX_YEAR = 2013;
    /**
     * Request codes for the dialogs started from performBack and performSync. onActivityResult
     * acts only on REQUEST_CODE_EXIT results.
     */
    private static final int    REQUEST_CODE_EXIT = 20;
    private static final int    REQUEST_CODE_SYNC = 30;
    /**
     * Result codes that the launched dialogs send back to onActivityResult. EXIT and SYNC_SUCCESS
     * close the screen, and SYNC starts performSync.
     */
    public static final int     RESULT_CODE_EXIT = 21;
    public static final int     RESULT_CODE_SYNC = 22;
    public static final int     RESULT_CODE_SYNC_SUCCESS = 31;

    
    /**
     * Entry modes are passed in the launching Intent's flags, not in an extra. They choose the
     * top-bar buttons, the starting page and where complete() navigates afterwards.
     */
    public static final int     FROM_REGISTER = 1;
    public static final int     FROM_SETTING = 2;
    public static final int     FROM_VISITOR = 3;
    public static final int     FROM_TARGET_CALORIE = 4;
    public static final int     FROM_ADD_INFO = 5;
    public static final int     FROM_QQ_LOGIN = 6;

    private Activity            context = this;
    private TextView            titleView;
    private SportDataSync        cloudSyncMediator;
    private UserMediator        userMediator;
    private BraceletSyncMediator bleBraceltSyncMediator;
    private BraceletSyncMediator2 braceletSyncMediator;
    private Button              femaleBodyButton;
    private RelativeLayout      femaleContainer;
    private RelativeLayout      maleContainer;
    private Button              maleBodyButton;
    private AbsoluteLayout      sexContainer;
    private RelativeLayout      stageContainer;
    private RelativeLayout      sexSymbolBubbleFemale;
    private RelativeLayout      sexSymbolBubbleMale;
    private RelativeLayout      tvBubbleFemale;
    private RelativeLayout      tvBubbleMale;
    private TextView            tvValueFemale;
    private TextView            tvUnitFemale;
    private TextView            tvValueMale;
    private TextView            tvUnitMale;
    /**
     * Holds the container of the chosen figure. Every page change slides this view, so it must be
     * set (in gotoPageWeight or gotoPageCalorieTarget) before any other page method calls moveView
     * on it.
     */
    private View                viewToMove;

    private RelativeLayout      weightContainer;
    private MagicHorizontalScrollView weightScrollView;

    private RelativeLayout      heightContainer;
    private MagicVerticalScrollView   heightScrollView;

    private WheelView           yearView;
    private WheelView           monthView;
    private WheelView           dayView;
    private RelativeLayout      birthdayContainer;

    private String[]            habitBubbleText;
    private String[]            habitDescText;
    private RelativeLayout      habitContainer;

    private ImageView           habit0;
    private ImageView           habit1;
    private ImageView           habit2;
    private TextView            tvHabitDesc;

    private String[]            bodyShapeText;
    private RelativeLayout      bmiContainer;

    private TextView            tvBMIValue;
    private TextView            tvBMIShape;
    private ImageView           bodyShape0;
    private ImageView           bodyShape1;
    private ImageView           bodyShape2;
    private ImageView           bodyShape3;
    private ImageView           bodyShape4;
    private ImageView           bodyShape5;
    private ImageView           bodyShapePointer;

    private TextView            stepBubbleValue;
    private TextView            stepRect;
    private TextView[]          stepScaleViews;
    private ImageView           stepCover;
    private ImageView           stepPointer;
    private RelativeLayout      stepContainer;
    private RelativeLayout      stepBubbleContainer;
    private ImageView           stepRecommend;
    private RelativeLayout      stepScaleContainer;

    /**
     * These are pixel bounds of the step bar, read from its XML layout params in initView. The
     * touch mapping and the saved-target mapping both convert between a cover height and a step
     * count using them.
     */
    private int                 rectTotalHeight;
    private int                 yRectViewTop;
    private int                 yRectViewBottom;
    /**
     * Saved so that performCalorieRecommend can put the pointer back at its layout position after
     * animating it.
     */
    private int                 stepPointerDefaultTopmargin;

    private RelativeLayout      btnContainer;

    private Button              prevButton;
    private Button              nextButton;

    private AlphaAnimation      fadeIn;
    private AlphaAnimation      fadeOut;

    private static final float	DEFAULT_WEIGHT_MALE			= 70;
    private static final float	DEFAULT_HEIGHT_MALE			= 175;
    private static final float	DEFAULT_WEIGHT_FEMALE		= 50;
    private static final float	DEFAULT_HEIGHT_FEMALE		= 165;
    private static final int  	DEF_YEAR             		= 1988;
    private static final int  	DEF_MONTH           		= 1;
    private static final int  	DEF_DAY             		= 1;
    /**
     * Read once in onCreate from getIntent().getFlags() and holding one of the FROM_ constants.
     */
    private int                 from;
    /**
     * Starts on the sex page. Every goto/backto method and reTest updates it first, before
     * changing any views.
     */
    private int                 currPage = PAGE_SEX;

    /**
     * Restored by reTest. initBirthday decodes it with Calendar to place the wheels when the
     * birthday page opens before the user has touched them.
     */
    private static final long	DEFAULT_BIRTHDAY	    	= 567964800000L;
    private static final int	DEFAULT_AGE					= 25;
    private int                 sex = NONE;
    /**
     * Zero until a figure is tapped, when the per-sex defaults are applied. After that the ruler
     * scroll callbacks overwrite it.
     */
    private float               weight = 0;
    private float               height = 0;
    private long                birthday = DEFAULT_BIRTHDAY;
    private int                 age = DEFAULT_AGE;
    /**
     * Row index into Constant.STEP_SCALE. It starts at 1 only to label the bar in initView, before
     * any age is known; gotoPageCalorie and gotoPageCalorieTarget recompute it from age.
     */
    private int                 calorieScale = 1;
    private int                 habit = HABIT_1;
    private int                 bodyShape = NONE;
    /**
     * The target read from the user when target mode opens. A successful bracelet sync uploads
     * settings only when the new targetStep differs from it.
     */
    private int                 lastTargetStep;
    private int                 targetStep;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_userinfo_v2);
        userMediator = (UserMediator) singletonLocator.getService("userMediator");
        cloudSyncMediator = (SportDataSync) singletonLocator.getService("cloudSyncMediator");
        braceletSyncMediator = (BraceletSyncMediator2)singletonLocator.getService("braceletSyncMediator");
        bleBraceltSyncMediator = (BraceletSyncMediator)singletonLocator.getService("bleBraceletSyncMediator");
        // The caller must put a FROM_ constant in the flags. Any other value leaves the top-bar
        // buttons as the layout defines them and routes complete() through its default branches.
        from = getIntent().getFlags();
        initAnim();
        initView();
        // This must run after initView, because gotoPageCalorieTarget reads the step bar's layout
        // params and writes into views that initView looks up.
        if (from == FROM_TARGET_CALORIE) {
            gotoPageCalorieTarget();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is in the foreground and unregistered
        // in onPause, so the two calls stay paired.
        registerHeadsetPlugReceiver();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterHeadsetPlugReceiver();
    }
    
    private void initAnim() {
        // These two animation objects are shared by every fade on the screen. A page change starts
        // the same instance on several views at once.
        fadeIn = (AlphaAnimation) AnimationUtils.loadAnimation(context,R.anim.fade_in);
        fadeOut = (AlphaAnimation) AnimationUtils.loadAnimation(context,R.anim.fade_out);
    }

    private void initView() {
        // top bar
        ImageButton back = (ImageButton) findViewById(R.id.back);
        Button sync = (Button) findViewById(R.id.sync);
        
        // Registration hides both buttons. Settings shows only back. Target mode shows back and
        // sync, and only those two modes get a click listener on back.
        switch (from) {
            case FROM_REGISTER:
                back.setVisibility(View.INVISIBLE);
                sync.setVisibility(View.INVISIBLE);
                break;
            case FROM_SETTING:
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(this);
                sync.setVisibility(View.INVISIBLE);
                break;
            case FROM_TARGET_CALORIE:
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(this);
                sync.setVisibility(View.VISIBLE);
                sync.setOnClickListener(this);
                break;
            default:
                break;
        }

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.title_sex_with_space);

        // 性别
        sexContainer = (AbsoluteLayout) findViewById(R.id.sex_container);
        stageContainer = (RelativeLayout) findViewById(R.id.stage_container);
        femaleContainer = (RelativeLayout) findViewById(R.id.female_container);
        maleContainer = (RelativeLayout) findViewById(R.id.male_container);
        femaleBodyButton = (Button) findViewById(R.id.female_body);
        maleBodyButton = (Button) findViewById(R.id.male_body);
        // Touch listeners are used here rather than click listeners so that ACTION_DOWN can show
        // the pressed artwork and ACTION_UP can commit the choice.
        femaleBodyButton.setOnTouchListener(this);
        maleBodyButton.setOnTouchListener(this);
        sexSymbolBubbleFemale = (RelativeLayout) findViewById(R.id.sex_symbol_bubble_female);
        sexSymbolBubbleMale = (RelativeLayout) findViewById(R.id.sex_symbol_bubble_male);
        tvBubbleFemale = (RelativeLayout) findViewById(R.id.text_bubble_female);
        tvBubbleMale = (RelativeLayout) findViewById(R.id.text_bubble_male);
        tvValueFemale = (TextView) findViewById(R.id.text_value_female);
        tvUnitFemale = (TextView) findViewById(R.id.text_unit_female);
        tvValueMale = (TextView) findViewById(R.id.text_value_male);
        tvUnitMale = (TextView) findViewById(R.id.text_unit_male);

        // 体重
        weightContainer = (RelativeLayout) findViewById(R.id.weight_container);
        weightScrollView = (MagicHorizontalScrollView) findViewById(R.id.weight_scrollview);
        weightScrollView.setScrollViewListener(this);

        // 身高
        heightContainer = (RelativeLayout) findViewById(R.id.height_container);
        heightScrollView = (MagicVerticalScrollView) findViewById(R.id.height_scrollview);
        heightScrollView.setScrollViewListener(this);

        // 生日，共3个轮子：年、月、日
        birthdayContainer = (RelativeLayout) findViewById(R.id.birthday_container);
        yearView = (WheelView) findViewById(R.id.year);
        monthView = (WheelView) findViewById(R.id.month);
        dayView = (WheelView) findViewById(R.id.day);

        // 生活习惯
        habitBubbleText = getResources().getStringArray(R.array.habit_bubble_text);
        habitDescText = getResources().getStringArray(R.array.habit_desc_text);
        habitContainer = (RelativeLayout) findViewById(R.id.habit_container);
        habit0 = (ImageView) findViewById(R.id.habit0);
        habit1 = (ImageView) findViewById(R.id.habit1);
        habit2 = (ImageView) findViewById(R.id.habit2);
        habit0.setOnClickListener(this);
        habit1.setOnClickListener(this);
        habit2.setOnClickListener(this);
        tvHabitDesc = (TextView) findViewById(R.id.habit_desc);

        // BMI体型结构
        bodyShapeText = getResources().getStringArray(R.array.body_shape_text);
        bmiContainer = (RelativeLayout) findViewById(R.id.bmi_container);
        tvBMIValue = (TextView) findViewById(R.id.tv_bmi_value);
        tvBMIShape = (TextView) findViewById(R.id.tv_bmi_shape_text);
        bodyShape0 = (ImageView) findViewById(R.id.body_shape_0);
        bodyShape1 = (ImageView) findViewById(R.id.body_shape_1);
        bodyShape2 = (ImageView) findViewById(R.id.body_shape_2);
        bodyShape3 = (ImageView) findViewById(R.id.body_shape_3);
        bodyShape4 = (ImageView) findViewById(R.id.body_shape_4);
        bodyShape5 = (ImageView) findViewById(R.id.body_shape_5);
        bodyShapePointer = (ImageView) findViewById(R.id.body_shape_pointer);

        // 目标步数
        stepContainer = (RelativeLayout) findViewById(R.id.calorie_container);
        stepBubbleContainer = (RelativeLayout) findViewById(R.id.calorie_bubble_container);
        stepBubbleValue = (TextView) findViewById(R.id.calorie_bubble_value);
        stepRect = (TextView) findViewById(R.id.calorie_rect);

        // Values come from the layout params, meaning the XML margins and height, rather than from
        // measured positions. That makes them available in onCreate, before the first layout pass.
        RelativeLayout.LayoutParams stepRectLayoutParams = (RelativeLayout.LayoutParams) stepRect.getLayoutParams();
        yRectViewTop = stepRectLayoutParams.topMargin;
        yRectViewBottom = yRectViewTop + stepRectLayoutParams.height;
        rectTotalHeight = stepRectLayoutParams.height;

        // Seven labels read the seven values of one STEP_SCALE row, so every row needs at least
        // seven entries.
        stepScaleViews = new TextView[7];
        stepScaleViews[0] = (TextView) findViewById(R.id.calorie_scale_0);
        stepScaleViews[1] = (TextView) findViewById(R.id.calorie_scale_1);
        stepScaleViews[2] = (TextView) findViewById(R.id.calorie_scale_2);
        stepScaleViews[3] = (TextView) findViewById(R.id.calorie_scale_3);
        stepScaleViews[4] = (TextView) findViewById(R.id.calorie_scale_4);
        stepScaleViews[5] = (TextView) findViewById(R.id.calorie_scale_5);
        stepScaleViews[6] = (TextView) findViewById(R.id.calorie_scale_6);
        for (int i = 0; i < 7; i++) {
            stepScaleViews[i].setText(String.valueOf(Constant.STEP_SCALE[calorieScale][i]));
        }

        // Index 3 is the middle of the seven labels, and it is the value shown when the cover sits
        // at half height.
        stepBubbleValue.setText(String.valueOf(Constant.STEP_SCALE[calorieScale][3]));

        stepCover = (ImageView) findViewById(R.id.calorie_cover);
        stepPointer = (ImageView) findViewById(R.id.calorie_pointer);
        RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) stepPointer.getLayoutParams();
        stepPointerDefaultTopmargin = linearLayoutParams.topMargin;

        stepRecommend = (ImageView) findViewById(R.id.calorie_recommend);
        stepRecommend.setOnClickListener(this);

        stepScaleContainer = (RelativeLayout) findViewById(R.id.calorie_scale_container);
        // Touches on the whole scale container drive the cover and pointer through
        // performTouchCalorieScale.
        stepScaleContainer.setOnTouchListener(this);

        // 通用按钮

        btnContainer = (RelativeLayout) findViewById(R.id.btn_container);
        prevButton = (Button) findViewById(R.id.btn_prev);
        nextButton = (Button) findViewById(R.id.btn_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dispatch is by view id because three different views share this listener.
        switch (v.getId()) {
            case R.id.male_body:
                performTouchMaleBody(event);
                break;
            case R.id.female_body:
                performTouchFemaleBody(event);
                break;
            case R.id.calorie_scale_container:
                performTouchCalorieScale(event);
                break;
        }
        // Returning true consumes the gesture. Without it the view would not receive the MOVE and
        // UP events that follow an ACTION_DOWN, and ACTION_UP is the event that commits a sex
        // choice.
        return true;
    }
    
    /**
     * ACTION_DOWN only swaps in the pressed artwork. ACTION_UP restores the default artwork and
     * commits FEMALE with the female defaults before moving on to the weight page.
     */
    private void performTouchFemaleBody(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                femaleBodyButton.setBackgroundResource(R.drawable.settings_female_pressed);
                sexSymbolBubbleFemale.setBackgroundResource(R.drawable.settings_bubble_f_pressed);
                break;
            case MotionEvent.ACTION_UP:
                femaleBodyButton.setBackgroundResource(R.drawable.settings_female_default);
                sexSymbolBubbleFemale.setBackgroundResource(R.drawable.settings_bubble_f_default);
                // Each tap resets age, weight and height to the per-sex defaults, so any values
                // picked earlier in the wizard are replaced.
                sex = FEMALE;
                age = DEFAULT_AGE;
                weight = DEFAULT_WEIGHT_FEMALE;
                height = DEFAULT_HEIGHT_FEMALE;
                gotoPageWeight();
                break;
        }
    }

    /**
     * This mirrors performTouchFemaleBody for the male figure and uses the male defaults of 70 kg
     * and 175 cm.
     */
    private void performTouchMaleBody(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                maleBodyButton.setBackgroundResource(R.drawable.settings_male_pressed);
                sexSymbolBubbleMale.setBackgroundResource(R.drawable.settings_bubble_m_pressed);
                break;
            case MotionEvent.ACTION_UP:
                maleBodyButton.setBackgroundResource(R.drawable.settings_male_default);
                sexSymbolBubbleMale.setBackgroundResource(R.drawable.settings_bubble_m_default);
                sex = MALE;
                age = DEFAULT_AGE;
                weight = DEFAULT_WEIGHT_MALE;
                height = DEFAULT_HEIGHT_MALE;
                gotoPageWeight();
                break;
        }
    }
    
    /**
     * Drags on the bar set the cover height from the top of the bar down to the finger. A shorter
     * cover means a larger target, because the target rises toward the top.
     */
    private void performTouchCalorieScale(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The raw screen Y minus 25 is compared with margin-based bounds from the layout,
                // so the check depends on where the bar sits on screen.
                int yTouch = (int) event.getRawY() - 25;
                // Touches outside the band are ignored, so the cover, the pointer and targetStep
                // keep the last value that fell inside the band.
                if (yTouch >= yRectViewTop && yTouch <= yRectViewBottom) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepCover.getLayoutParams();
                    // 遮罩高度跟随触摸点
                    layoutParams.height = yTouch - yRectViewTop;
                    stepCover.setLayoutParams(layoutParams);
                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) stepPointer.getLayoutParams();
                    // Subtracting half the pointer's height centres the pointer image on the touch
                    // line.
                    layoutParams1.topMargin = yTouch - layoutParams1.height / 2;
                    stepPointer.setLayoutParams(layoutParams1);

                    // With integer arithmetic the target is s0 plus (s6 − s0) times the uncovered
                    // fraction. For a row running from 4000 to 16000, a bar height of 600 and a
                    // cover of 150, this gives 4000 + 12000·450/600 = 13000.
                    targetStep = (int) (Constant.STEP_SCALE[calorieScale][0] + (Constant.STEP_SCALE[calorieScale][6] - Constant.STEP_SCALE[calorieScale][0])
                            * (rectTotalHeight - layoutParams.height) / rectTotalHeight);
                    // The target is rounded to the nearest hundred. For example, 12950 becomes
                    // 129.5, which rounds to 130 and yields 13000.
                    targetStep = (int) Math.round(targetStep / 100f) * 100;
                    stepBubbleValue.setText(String.valueOf(targetStep));
                    updateCalorieScaleColor();
                    stepContainer.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
    }


    
    /**
     * Recolours the seven labels against the cover's lower edge, which is its top margin plus its
     * height. A label whose vertical midpoint lies below that edge turns white, and any other
     * label turns black.
     */
    private void updateCalorieScaleColor() {
        RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) stepCover.getLayoutParams();
        int yCover = linearLayoutParams.topMargin + linearLayoutParams.height;
        for (int i = 0; i < stepScaleViews.length; i++) {
            TextView scaleView = stepScaleViews[i];
            linearLayoutParams = (RelativeLayout.LayoutParams) scaleView.getLayoutParams();
            // The label midpoint adds 25 to the label's top margin and then half the label's
            // height.
            int top  = 25 + linearLayoutParams.topMargin;
            float bottom = top + (linearLayoutParams.height / 2f);
            if (bottom > yCover) {
                scaleView.setTextColor(Color.WHITE);
            } else {
                scaleView.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Initializes the year, month and day wheels
     */
    private void initBirthday() {
        // year
        yearView.setViewAdapter(new DateNumericAdapter(this, MIN_YEAR, MAX_YEAR, DEF_YEAR));
        // Changing the year rebuilds both the month and day ranges, because the current year
        // limits which months and days are available.
        yearView.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateMonthAndDay(yearView, monthView, dayView);
            }
        });

        // month
        monthView.setViewAdapter(new DateNumericAdapter(this, 1, 12, DEF_MONTH));
        monthView.addChangingListener(new OnWheelChangedListener() {
            
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // 月份轮从12月转到1月或从1月转到12月时，切换到下一年或上一年
                if (oldValue == 11 && newValue == 0) { // 跳至下一年
                    yearView.setCurrentItem(Math.min(yearView.getCurrentItem() + 1, 114));
                } else if (oldValue == 0 && newValue == 11) { // 跳至上一年
                    yearView.setCurrentItem(Math.max(yearView.getCurrentItem() - 1, 0));
                }
                // The day range is recomputed after every month change, since months differ in
                // length and the current month is capped at today.
                updateDay(yearView, monthView, dayView);
            }
        });
        // Cyclic scrolling is what produces the 11 to 0 and 0 to 11 transitions that move the year
        // in the listener above.
        monthView.setCyclic(true);

        // day
        Calendar calendar = Calendar.getInstance();
        // Wheels are positioned from the stored birthday, so a second visit to the page reopens at
        // the last date picked. Calendar.MONTH is zero-based, which matches the month wheel index.
        calendar.setTimeInMillis(birthday);
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        Logger.info(TAG, "mYear = " + mYear);
        yearView.setCurrentItem(mYear - MIN_YEAR, false);
        monthView.setCurrentItem(mMonth, false);
        dayView.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDay(yearView, monthView, dayView);
            }
        });
        // Day wheel index is the day of the month minus 1. Its listener is attached before this
        // call.
        dayView.setCurrentItem(mDay - 1, false);
        dayView.setCyclic(true);
    }

    /**
     * Updates month and day wheels. Sets max months and days according to selected year and month
     */
    private void updateMonthAndDay(WheelView yearWv, WheelView month, WheelView day) {
        Logger.info(TAG, "updateMonthAndDay()");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearWv.getCurrentItem() + MIN_YEAR);
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        // Setting day 1 together with year and month makes getActualMaximum measure the chosen
        // month. Otherwise a current day of the 31st would roll a short month over into the next
        // one.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // 当前时间
        Calendar calendarCur = Calendar.getInstance();
        int mYearOfCal = calendarCur.get(Calendar.YEAR);
        int mMonthOfCal = calendarCur.get(Calendar.MONTH) + 1;
        Logger.info(TAG, "curMonthOfCal = " + mMonthOfCal);
        int mDayOfCal = calendarCur.get(Calendar.DAY_OF_MONTH);

        int maxMonthNum = 12;
        if (calendar.get(Calendar.YEAR) == mYearOfCal) {
            maxMonthNum = mMonthOfCal;
        }

        Logger.info(TAG, "month.getCurrentItem() = " + month.getCurrentItem());
        // The month adapter is rebuilt with the capped range, and the wheel index is clamped into
        // it. For example, if the current month is 5 and the wheel sat at December (index 11),
        // curMonth = min(5, 12) = 5 and the index becomes 4.
        month.setViewAdapter(new DateNumericAdapter(this, 1, maxMonthNum, month.getCurrentItem() + 1));
        int curMonth = Math.min(maxMonthNum, month.getCurrentItem() + 1);
        Logger.info(TAG, "curMonth = " + curMonth);
        month.setCurrentItem(curMonth - 1, false);

        calendar.set(Calendar.MONTH, curMonth - 1);
        // getActualMaximum respects leap years. February 2000 gives 29, and February 1900 gives
        // 28.
        int maxDayNum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 如果选择的是当前月，则max需要限制到当前天
        if (calendar.get(Calendar.YEAR) == mYearOfCal && (calendar.get(Calendar.MONTH) + 1) == mMonthOfCal) {
            maxDayNum = mDayOfCal;
        }

        // The day wheel is clamped the same way. A wheel at the 31st that is moved into a 30-day
        // month ends at index 29.
        day.setViewAdapter(new DateNumericAdapter(this, 1, maxDayNum, calendar.get(Calendar.DAY_OF_MONTH) - 1));
        int curDay = Math.min(maxDayNum, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, false);

        // 更新age和birthday
        calendar.set(Calendar.DAY_OF_MONTH, curDay);
        birthday = calendar.getTimeInMillis();
        age = TimeUtil.parseAgeFromBirthdayTime(calendar.getTimeInMillis());
        // Only the bubble of the chosen sex shows the new age. With NONE, age and birthday still
        // update but nothing is displayed.
        switch (sex) {
            case NONE:
                break;
            case FEMALE:
                tvValueFemale.setText(String.valueOf(age));
                break;
            case MALE:
                tvValueMale.setText(String.valueOf(age));
                break;
        }
    }

    /**
     * This is the day-only half of updateMonthAndDay. The month and day wheel listeners call it to
     * re-cap the day range and refresh birthday, age and the bubble.
     */
    private void updateDay(WheelView yearWv, WheelView month, WheelView day) {
        Logger.info(TAG, "updateDay()");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearWv.getCurrentItem() + MIN_YEAR);
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Logger.info(TAG, "year:" + calendar.get(Calendar.YEAR) + " month:" + (calendar.get(Calendar.MONTH) + 1) + " day:"
                + calendar.get(Calendar.DAY_OF_MONTH));
        // 当前时间
        Calendar calendarCur = Calendar.getInstance();
        int mYearOfCal = calendarCur.get(Calendar.YEAR);
        int mMonthOfCal = calendarCur.get(Calendar.MONTH) + 1;
        int mDayOfCal = calendarCur.get(Calendar.DAY_OF_MONTH);

        int maxDayNum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 如果选择的是当前月，则max需要限制到当前天
        if (calendar.get(Calendar.YEAR) == mYearOfCal && (calendar.get(Calendar.MONTH) + 1) == mMonthOfCal) {
            maxDayNum = mDayOfCal;
        }

        day.setViewAdapter(new DateNumericAdapter(this, 1, maxDayNum, calendar.get(Calendar.DAY_OF_MONTH) - 1));
        int curDay = Math.min(maxDayNum, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, false);

        // 更新age和birthday
        calendar.set(Calendar.DAY_OF_MONTH, curDay);
        birthday = calendar.getTimeInMillis();
        age = TimeUtil.parseAgeFromBirthdayTime(calendar.getTimeInMillis());
        switch (sex) {
            case NONE:
                break;
            case FEMALE:
                tvValueFemale.setText(String.valueOf(age));
                break;
            case MALE:
                tvValueMale.setText(String.valueOf(age));
                break;
        }
    }

    /**
     * A numeric wheel adapter with a fixed text size of 20 and a sans-serif typeface. It also
     * records the constructor's current value and the last item index that was requested.
     */
    private class DateNumericAdapter extends NumericWheelAdapter {
        // Index of current item
        int currentItem;
        // Index of current value
        int currentValue;

        /**
         * Constructor
         */
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            this.currentValue = current;
            setTextSize(20);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            view.setTypeface(Typeface.SANS_SERIF);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }

    /**
     * Click dispatch by view id. The top-bar buttons only reach here in modes where initView
     * attached this listener to them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                performBack();
                break;
            case R.id.sync:
                performSync();
                break;
            case R.id.habit0:
                performHabit0();
                break;
            case R.id.habit1:
                performHabit1();
                break;
            case R.id.habit2:
                performHabit2();
                break;
            case R.id.btn_prev:
                performPrev();
                break;
            case R.id.btn_next:
                performNext();
                break;
        }
    }
    
    /**
     * In target mode, leaving checks whether the on-screen target, the user's stored target and
     * the bracelet's last target all match. If they do not, a dialog is shown instead of closing,
     * and its result returns through onActivityResult. Every other mode simply finishes.
     */
    private void performBack() {
        // The bound flag is stored per user id. It decides between the
        // TargetNotSyncedDialogActivity and a direct sync prompt.
        boolean isBraceletBinded = PreferenceHelper.getBoolean(MainApplication.getInstance().userId, "BLE_BRACELET_BINDED", false);
        if (from == SettingsUserInfoActivity.FROM_TARGET_CALORIE) {
            boolean isTargetSynced = checkTargetSyncStatus();
            if (isTargetSynced) {
                slideOutDown();
            } else {
                if (isBraceletBinded) {
                    startActivityForResult(new Intent(context, TargetNotSyncedDialogActivity.class), REQUEST_CODE_EXIT);
                } else {
                    // With no bound BLE bracelet, an already connected braceletSyncMediator gets
                    // the sync dialog, which carries the current targetStep. Otherwise the
                    // not-synced dialog is shown.
                    if (braceletSyncMediator.isConnected()) {
                        Intent intent = new Intent(context, BraceletSyncDialogActivity.class);
                        intent.setFlags(19);
                        // Type 0 marks the prompt as coming from back. Its result uses
                        // REQUEST_CODE_EXIT, so onActivityResult can close the screen or start
                        // performSync.
                        intent.putExtra("type", 0);
                        intent.putExtra("targetStep", targetStep);
                        startActivityForResult(intent, REQUEST_CODE_EXIT);
                    } else {
                        startActivityForResult(new Intent(context, TargetNotSyncedDialogActivity.class), REQUEST_CODE_EXIT);
                    }
                }
            }
        } else {
            finish();
        }

    }

    /**
     * A bound BLE bracelet is synced directly, with toasts reporting progress. Otherwise a
     * connected braceletSyncMediator is handed to the sync dialog, and if neither is available the
     * user is asked to plug in the bracelet.
     */
    private void performSync() {
        boolean isBraceletBinded = PreferenceHelper.getBoolean(MainApplication.getInstance().userId, "BLE_BRACELET_BINDED", false);
        if (isBraceletBinded) {
            // The target is stored through userMediator before the sync begins, and stored again
            // in onSuccess.
            userMediator.updateTarget(targetStep);
            Toast.makeText(context, "正在搜索蓝牙设备...", Toast.LENGTH_SHORT).show();
            bleBraceltSyncMediator.startSync(new BraceletSyncMediator.SyncCallback() {
                @Override
                public void onHandleMessage() {

                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "同步失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    // Saving braceletTarget records what the bracelet now holds.
                    // checkTargetSyncStatus and complete compare against this value.
                    PreferenceHelper.saveInt("braceletTarget", targetStep);
                    userMediator.updateTarget(targetStep);
                    // Settings are uploaded only when the synced target differs from the one
                    // loaded when the page opened.
                    if (targetStep != lastTargetStep) {
                        uploadSettingsInfo();
                    }
                    Toast.makeText(context, "同步成功", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onConnect() {
                    Toast.makeText(context, "连接成功", Toast.LENGTH_SHORT).show();
                }

                public void onGetSportData(List<LPSportData> sportDatas) {
                }

                @Override
                public void onGetCharge(int charge) {
                    Toast.makeText(context, "正在同步 当前电量 " + charge + "%", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onUserChanged() {

                }

                @Override
                public void onConnectLost() {

                }
            }, this);
        } else {
            if (braceletSyncMediator.isConnected()) {
                Intent intent = new Intent(context, BraceletSyncDialogActivity.class);
                intent.setFlags(19);
                // Type 1 marks this prompt as a sync request. Its REQUEST_CODE_SYNC results are
                // received in onActivityResult but trigger nothing.
                intent.putExtra("type", 1);
                intent.putExtra("targetStep", targetStep);
                startActivityForResult(intent, REQUEST_CODE_SYNC);
            } else {
                ToastHelper.showLongToast(R.string.sync_plug_in_bracelet_please, this.context);
            }
        }
    }
    
    /**
     * Prev on the sex page does nothing. On the step page it restarts the wizard through reTest
     * instead of returning to the BMI page.
     */
    private void performPrev() {
        switch (currPage) {
            case PAGE_SEX:
                break;
            case PAGE_WEIGHT:
                backtoPageSex();
                break;
            case PAGE_HEIGHT:
                backtoPageWeight();
                break;
            case PAGE_BIRTHDAY:
                backtoPageHeight();
                break;
            case PAGE_HABIT:
                backtoPageBirthday();
                break;
            case PAGE_BMI:
                backtoPageHabit();
                break;
            case PAGE_CALORIE:
                reTest();
                break;
        }
    }
    
    /**
     * Next on the sex page does nothing, because a figure tap advances instead. On the step page
     * it submits the profile through complete().
     */
    private void performNext() {
        switch (currPage) {
            case PAGE_SEX:
                break;
            case PAGE_WEIGHT:
                gotoPageHeight();
                break;
            case PAGE_HEIGHT:
                gotoPageBirthday();
                break;
            case PAGE_BIRTHDAY:
                gotoPageHabit();
                break;
            case PAGE_HABIT:
                gotoPageBMI();
                break;
            case PAGE_BMI:
                gotoPageCalorie();
                break;
            case PAGE_CALORIE:
                // Reached only from the step page, where gotoPageCalorie has already relabelled
                // the button.
                complete();
                break;
        }
    }

    /**
     * The three habit handlers differ only in index. Each stores the habit, highlights the tapped
     * icon in the artwork for the chosen sex, resets the other two icons, and updates the bubble
     * and description. With sex NONE, only the resets and the description run.
     */
    private void performHabit0() {
        habit = HABIT_0;
        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(habitBubbleText[habit]);
                habit0.setBackgroundResource(R.drawable.settings_habit_0_f_selected);
                break;
            case MALE:
                tvValueMale.setText(habitBubbleText[habit]);
                habit0.setBackgroundResource(R.drawable.settings_habit_0_m_selected);
                break;
        }
        habit1.setBackgroundResource(R.drawable.settings_habit_1_default);
        habit2.setBackgroundResource(R.drawable.settings_habit_2_default);
        tvHabitDesc.setText(habitDescText[habit]);
    }

    private void performHabit1() {
        habit = HABIT_1;
        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(habitBubbleText[habit]);
                habit1.setBackgroundResource(R.drawable.settings_habit_1_f_selected);
                break;
            case MALE:
                tvValueMale.setText(habitBubbleText[habit]);
                habit1.setBackgroundResource(R.drawable.settings_habit_1_m_selected);
                break;
        }
        habit0.setBackgroundResource(R.drawable.settings_habit_0_default);
        habit2.setBackgroundResource(R.drawable.settings_habit_2_default);
        tvHabitDesc.setText(habitDescText[habit]);
    }

    private void performHabit2() {
        habit = HABIT_2;
        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(habitBubbleText[habit]);
                habit2.setBackgroundResource(R.drawable.settings_habit_2_f_selected);
                break;
            case MALE:
                tvValueMale.setText(habitBubbleText[habit]);
                habit2.setBackgroundResource(R.drawable.settings_habit_2_m_selected);
                break;
        }
        habit0.setBackgroundResource(R.drawable.settings_habit_0_default);
        habit1.setBackgroundResource(R.drawable.settings_habit_1_default);
        tvHabitDesc.setText(habitDescText[habit]);
    }
    
    /**
     * Animates the cover's bottom edge toward the bar's vertical centre with a property animator.
     * It moves the pointer by the same distance and restores the pointer's default top margin when
     * the animation ends, so it settles where the layout placed it.
     */
    private void performCalorieRecommend() {
        int startTop = stepCover.getBottom();
        // The end position is the step rect's centre minus the scale container's top, converting
        // the rect's parent coordinates into the container's coordinates.
        int endTop = (stepRect.getTop() + stepRect.getBottom()) / 2 - stepScaleContainer.getTop();
        ObjectAnimator animater = ObjectAnimator.ofInt(stepCover, "bottom", startTop, endTop);
        animater.setDuration(500);
        animater.start();

        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, endTop - startTop);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) stepPointer.getLayoutParams();
                linearLayoutParams.topMargin = stepPointerDefaultTopmargin;
                stepPointer.setLayoutParams(linearLayoutParams);
            }

        });
        stepPointer.startAnimation(animation);
        stepBubbleValue.setText(String.valueOf(Constant.STEP_SCALE[calorieScale][3]));
        updateCalorieScaleColor();
    }

    /**
     * Puts the cover at half the bar and centres the pointer on that line. For a 600-pixel bar,
     * the cover becomes 300 and the pointer top becomes yRectViewTop + 300 minus half the
     * pointer's height.
     */
    private void resetCalorieScale() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepCover.getLayoutParams();
        layoutParams.height = rectTotalHeight / 2;
        stepCover.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) stepPointer.getLayoutParams();
        layoutParams1.topMargin = yRectViewTop + rectTotalHeight / 2 - layoutParams1.height / 2;
        stepPointer.setLayoutParams(layoutParams1);
        stepBubbleValue.setText(String.valueOf(targetStep));
    }

    /**
     * 进入第二步：体重
     */
    private void gotoPageWeight() {
        currPage = PAGE_WEIGHT;
        titleView.setText(R.string.title_weight_with_space);
        // Both figures are disabled so a stray tap cannot re-run the sex choice and overwrite
        // weight and height. backtoPageSex and reTest re-enable them.
        femaleBodyButton.setEnabled(false);
        maleBodyButton.setEnabled(false);

        switch (sex) {
            case NONE:
                break;
            case FEMALE:
                maleContainer.startAnimation(fadeOut);
                maleContainer.setVisibility(View.INVISIBLE);
                sexSymbolBubbleFemale.startAnimation(fadeOut);
                sexSymbolBubbleFemale.setVisibility(View.INVISIBLE);
                tvBubbleFemale.startAnimation(fadeIn);
                tvBubbleFemale.setVisibility(View.VISIBLE);
                tvValueFemale.setText(String.valueOf(Math.round(weight)));
                tvUnitFemale.setText(R.string.measurement_center_weight_unit);
                // The tapped figure becomes viewToMove. Every later page slides this container,
                // while the other sex's container fades out.
                viewToMove = femaleContainer;
                break;
            case MALE:
                femaleContainer.startAnimation(fadeOut);
                femaleContainer.setVisibility(View.INVISIBLE);
                sexSymbolBubbleMale.startAnimation(fadeOut);
                sexSymbolBubbleMale.setVisibility(View.INVISIBLE);
                tvBubbleMale.startAnimation(fadeIn);
                tvBubbleMale.setVisibility(View.VISIBLE);
                tvValueMale.setText(String.valueOf(Math.round(weight)));
                tvUnitMale.setText(R.string.measurement_center_weight_unit);
                viewToMove = maleContainer;
                break;
        }

        // 刻度尺按180kg的跨度换算
        int	 startX = (int) ((weight - WEIGHT_SCALE_MIN) / 180 * DensityUtil.dip2px(this, WEIGHT_SCROLLVIEW_LEN));
        // Posting defers the scroll to the view's message queue, so it runs after this method has
        // made the container visible rather than while the ruler is still hidden.
        weightScrollView.post(new WeightRunnable(startX));
        weightContainer.startAnimation(fadeIn);
        weightContainer.setVisibility(View.VISIBLE);

        btnContainer.startAnimation(fadeIn);
        btnContainer.setVisibility(View.VISIBLE);
        // The button bar appears for the first time here, because the sex page advances by tapping
        // a figure.
        moveView(viewToMove, new Point(0, DensityUtil.dip2px(this, 60)));
    }

    /**
     * 后退到第一步：性别
     */
    private void backtoPageSex() {
        currPage = PAGE_SEX;
        titleView.setText(R.string.title_sex_with_space);
        femaleBodyButton.setEnabled(true);
        maleBodyButton.setEnabled(true);

        switch (sex) {
            case NONE:
                break;
            case FEMALE:
                maleContainer.startAnimation(fadeIn);
                maleContainer.setVisibility(View.VISIBLE);
                sexSymbolBubbleFemale.startAnimation(fadeIn);
                sexSymbolBubbleFemale.setVisibility(View.VISIBLE);
                tvBubbleFemale.startAnimation(fadeOut);
                tvBubbleFemale.setVisibility(View.INVISIBLE);
                moveView(viewToMove, new Point(-DensityUtil.dip2px(this, 70), DensityUtil.dip2px(this, 80)));
                break;
            case MALE:
                femaleContainer.startAnimation(fadeIn);
                femaleContainer.setVisibility(View.VISIBLE);
                sexSymbolBubbleMale.startAnimation(fadeIn);
                sexSymbolBubbleMale.setVisibility(View.VISIBLE);
                tvBubbleMale.startAnimation(fadeOut);
                tvBubbleMale.setVisibility(View.INVISIBLE);
                moveView(viewToMove, new Point(DensityUtil.dip2px(this, 70), DensityUtil.dip2px(this, 80)));
                break;
        }

        weightContainer.startAnimation(fadeOut);
        weightContainer.setVisibility(View.INVISIBLE);
        btnContainer.startAnimation(fadeOut);
        btnContainer.setVisibility(View.INVISIBLE);
    }
    
    /**
     * 进入第三步：身高
     */
    private void gotoPageHeight() {
        currPage = PAGE_HEIGHT;
        titleView.setText(R.string.title_height_with_space);

        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(String.valueOf(Math.round(height)));
                tvUnitFemale.setText(R.string.measurement_center_height_unit);
                break;
            case MALE:
                tvValueMale.setText(String.valueOf(Math.round(height)));
                tvUnitMale.setText(R.string.measurement_center_height_unit);
                break;
        }

        // 刻度尺按150cm的跨度换算
        float UNIT = 150f / DensityUtil.dip2px(this, HEIGHT_SCROLLVIEW_LEN);
        int startY = (int) ((HEIGHT_SCALE_MAX - height) / UNIT);
        heightScrollView.post(new HeightRunnable(startY));
        stageContainer.startAnimation(fadeOut);
        stageContainer.setVisibility(View.INVISIBLE);
        weightContainer.startAnimation(fadeOut);
        weightContainer.setVisibility(View.INVISIBLE);
        heightContainer.startAnimation(fadeIn);
        heightContainer.setVisibility(View.VISIBLE);
        moveView(viewToMove, new Point(-DensityUtil.dip2px(this, 25), DensityUtil.dip2px(this, 75)));
    }
    
    /**
     * Captures a target X offset so the scroll can be posted and applied later on the UI thread.
     */
    class WeightRunnable implements Runnable {
        private int dstX;

        WeightRunnable(int dstX) {
            this.dstX = dstX;
        }

        @Override
        public void run() {
            weightScrollView.scrollTo(dstX, 0);
        }
    }
    
    /**
     * The vertical counterpart of WeightRunnable, applied to the height ruler.
     */
    class HeightRunnable implements Runnable {
        private int dstY;

        HeightRunnable(int dstY) {
            this.dstY = dstY;
        }

        @Override
        public void run() {
            heightScrollView.scrollTo(0, dstY);
        }
    }

    /**
     * 回退到第二步：体重
     */
    private void backtoPageWeight() {
        currPage = PAGE_WEIGHT;
        titleView.setText(R.string.title_weight_with_space);

        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(String.valueOf(Math.round(weight)));
                tvUnitFemale.setText(R.string.measurement_center_weight_unit);
                break;
            case MALE:
                tvValueMale.setText(String.valueOf(Math.round(weight)));
                tvUnitMale.setText(R.string.measurement_center_weight_unit);
                break;
        }

        stageContainer.startAnimation(fadeIn);
        stageContainer.setVisibility(View.VISIBLE);
        weightContainer.startAnimation(fadeIn);
        weightContainer.setVisibility(View.VISIBLE);
        heightContainer.startAnimation(fadeOut);
        heightContainer.setVisibility(View.INVISIBLE);
        moveView(viewToMove, new Point(0, DensityUtil.dip2px(this, 60)));
    }

    /**
     * 进入第四步：生日
     */
    private void gotoPageBirthday() {
        currPage = PAGE_BIRTHDAY;
        titleView.setText(R.string.title_age_with_space);
        initBirthday();
        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(String.valueOf(age));
                tvUnitFemale.setText(R.string.measurement_center_age_unit);
                break;
            case MALE:
                tvValueMale.setText(String.valueOf(age));
                tvUnitMale.setText(R.string.measurement_center_age_unit);
                break;
        }
        heightContainer.startAnimation(fadeOut);
        heightContainer.setVisibility(View.INVISIBLE);
        birthdayContainer.startAnimation(fadeIn);
        birthdayContainer.setVisibility(View.VISIBLE);
        moveView(viewToMove, new Point(0, DensityUtil.dip2px(this, 60)));
    }

    /**
     * 后退到第三步：身高
     */
    private void backtoPageHeight() {
        currPage = PAGE_HEIGHT;
        titleView.setText(R.string.title_height_with_space);
        
        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(String.valueOf(Math.round(height)));
                tvUnitFemale.setText(R.string.measurement_center_height_unit);
                break;
            case MALE:
                tvValueMale.setText(String.valueOf(Math.round(height)));
                tvUnitMale.setText(R.string.measurement_center_height_unit);
                break;
        }
        
        heightContainer.startAnimation(fadeIn);
        heightContainer.setVisibility(View.VISIBLE);
        birthdayContainer.startAnimation(fadeOut);
        birthdayContainer.setVisibility(View.INVISIBLE);
        moveView(viewToMove, new Point(-DensityUtil.dip2px(this, 25), DensityUtil.dip2px(this, 75)));
    }

    /**
     * 进入第五步：生活习惯
     */
    private void gotoPageHabit() {
        currPage = PAGE_HABIT;
        titleView.setText(R.string.title_habit);
        tvHabitDesc.setText(habitDescText[habit]);

        switch (sex) {
            case FEMALE:
                switch (habit) {
                    case HABIT_0:
                        habit0.setBackgroundResource(R.drawable.settings_habit_0_f_selected);
                        habit1.setBackgroundResource(R.drawable.settings_habit_1_default);
                        habit2.setBackgroundResource(R.drawable.settings_habit_2_default);
                        break;
                    case HABIT_1:
                        habit0.setBackgroundResource(R.drawable.settings_habit_0_default);
                        habit1.setBackgroundResource(R.drawable.settings_habit_1_f_selected);
                        habit2.setBackgroundResource(R.drawable.settings_habit_2_default);
                        break;
                    case HABIT_2:
                        habit0.setBackgroundResource(R.drawable.settings_habit_0_default);
                        habit1.setBackgroundResource(R.drawable.settings_habit_1_default);
                        habit2.setBackgroundResource(R.drawable.settings_habit_2_f_selected);
                        break;
                }
                tvValueFemale.setText(habitBubbleText[habit]);
                // The unit is cleared because the bubble now shows habit text instead of a number.
                tvUnitFemale.setText("");
                break;
            case MALE:
                switch (habit) {
                    case HABIT_0:
                        habit0.setBackgroundResource(R.drawable.settings_habit_0_m_selected);
                        habit1.setBackgroundResource(R.drawable.settings_habit_1_default);
                        habit2.setBackgroundResource(R.drawable.settings_habit_2_default);
                        break;
                    case HABIT_1:
                        habit0.setBackgroundResource(R.drawable.settings_habit_0_default);
                        habit1.setBackgroundResource(R.drawable.settings_habit_1_m_selected);
                        habit2.setBackgroundResource(R.drawable.settings_habit_2_default);
                        break;
                    case HABIT_2:
                        habit0.setBackgroundResource(R.drawable.settings_habit_0_default);
                        habit1.setBackgroundResource(R.drawable.settings_habit_1_default);
                        habit2.setBackgroundResource(R.drawable.settings_habit_2_m_selected);
                        break;
                }
                tvValueMale.setText(habitBubbleText[habit]);
                tvUnitMale.setText("");
                break;
        }

        birthdayContainer.startAnimation(fadeOut);
        birthdayContainer.setVisibility(View.INVISIBLE);
        habitContainer.startAnimation(fadeIn);
        habitContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 后退到第四步：生日
     */
    private void backtoPageBirthday() {
        currPage = PAGE_BIRTHDAY;
        titleView.setText(R.string.title_age_with_space);
        switch (sex) {
            case FEMALE:
                tvValueFemale.setText(String.valueOf(age));
                tvUnitFemale.setText(R.string.measurement_center_age_unit);
                break;
            case MALE:
                tvValueMale.setText(String.valueOf(age));
                tvUnitMale.setText(R.string.measurement_center_age_unit);
                break;
        }
        birthdayContainer.startAnimation(fadeIn);
        birthdayContainer.setVisibility(View.VISIBLE);
        habitContainer.startAnimation(fadeOut);
        habitContainer.setVisibility(View.INVISIBLE);
    }
    
    /**
     * 进入第六步：BMI报告
     */
    private void gotoPageBMI() {
        currPage = PAGE_BMI;
        titleView.setText(R.string.title_bmi_report);
        // For example, the female defaults of 50 kg and 165 cm give 50/2.7225 ≈ 18.4, which is
        // band 0, and the male defaults of 70 kg and 175 cm give ≈ 22.9, which is band 1.
        float BMI = getBMI(weight, height);

        switch (sex) {
            case FEMALE:
                bodyShape0.setImageResource(R.drawable.settings_bmi_body_shape_f_0_gray);
                bodyShape1.setImageResource(R.drawable.settings_bmi_body_shape_f_1_gray);
                bodyShape2.setImageResource(R.drawable.settings_bmi_body_shape_f_2_gray);
                bodyShape3.setImageResource(R.drawable.settings_bmi_body_shape_f_3_gray);
                bodyShape4.setImageResource(R.drawable.settings_bmi_body_shape_f_4_gray);
                bodyShape5.setImageResource(R.drawable.settings_bmi_body_shape_f_5_gray);
                // The bands are below 18.5, 18.5 to under 24, 24 to under 27, 27 to under 30, 30
                // to under 40, and 40 or more. The female and male branches use identical
                // cut-offs.
                if (BMI < 18.5f) {
                    bodyShape = BODY_SHAPE_0;
                    bodyShape0.setImageResource(R.drawable.settings_bmi_body_shape_f_0_color);
                } else if (BMI >= 18.5f && BMI < 24f) {
                    bodyShape = BODY_SHAPE_1;
                    bodyShape1.setImageResource(R.drawable.settings_bmi_body_shape_f_1_color);
                } else if (BMI >= 24f && BMI < 27f) {
                    bodyShape = BODY_SHAPE_2;
                    bodyShape2.setImageResource(R.drawable.settings_bmi_body_shape_f_2_color);
                } else if (BMI >= 27f && BMI < 30f) {
                    bodyShape = BODY_SHAPE_3;
                    bodyShape3.setImageResource(R.drawable.settings_bmi_body_shape_f_3_color);
                } else if (BMI >= 30f && BMI < 40f) {
                    bodyShape = BODY_SHAPE_4;
                    bodyShape4.setImageResource(R.drawable.settings_bmi_body_shape_f_4_color);
                } else {
                    bodyShape = BODY_SHAPE_5;
                    bodyShape5.setImageResource(R.drawable.settings_bmi_body_shape_f_5_color);
                }
                tvBubbleFemale.startAnimation(fadeOut);
                tvBubbleFemale.setVisibility(View.INVISIBLE);
                break;
            case MALE:
                bodyShape0.setImageResource(R.drawable.settings_bmi_body_shape_m_0_gray);
                bodyShape1.setImageResource(R.drawable.settings_bmi_body_shape_m_1_gray);
                bodyShape2.setImageResource(R.drawable.settings_bmi_body_shape_m_2_gray);
                bodyShape3.setImageResource(R.drawable.settings_bmi_body_shape_m_3_gray);
                bodyShape4.setImageResource(R.drawable.settings_bmi_body_shape_m_4_gray);
                bodyShape5.setImageResource(R.drawable.settings_bmi_body_shape_m_5_gray);
                if (BMI < 18.5f) {
                    bodyShape = BODY_SHAPE_0;
                    bodyShape0.setImageResource(R.drawable.settings_bmi_body_shape_m_0_color);
                } else if (BMI >= 18.5f && BMI < 24f) {
                    bodyShape = BODY_SHAPE_1;
                    bodyShape1.setImageResource(R.drawable.settings_bmi_body_shape_m_1_color);
                } else if (BMI >= 24f && BMI < 27f) {
                    bodyShape = BODY_SHAPE_2;
                    bodyShape2.setImageResource(R.drawable.settings_bmi_body_shape_m_2_color);
                } else if (BMI >= 27f && BMI < 30f) {
                    bodyShape = BODY_SHAPE_3;
                    bodyShape3.setImageResource(R.drawable.settings_bmi_body_shape_m_3_color);
                } else if (BMI >= 30f && BMI < 40f) {
                    bodyShape = BODY_SHAPE_4;
                    bodyShape4.setImageResource(R.drawable.settings_bmi_body_shape_m_4_color);
                } else {
                    bodyShape = BODY_SHAPE_5;
                    bodyShape5.setImageResource(R.drawable.settings_bmi_body_shape_m_5_color);
                }
                tvBubbleMale.startAnimation(fadeOut);
                tvBubbleMale.setVisibility(View.INVISIBLE);
                break;
        }

        // "%.0f" rounds half up, so 22.86 is shown as 23, while the band is chosen from the
        // unrounded value.
        tvBMIValue.setText(String.format("%.0f", BMI));
        // bodyShape is always 0 to 5 here because every branch above assigns it.
        tvBMIShape.setText(bodyShapeText[bodyShape]);
        habitContainer.startAnimation(fadeOut);
        habitContainer.setVisibility(View.INVISIBLE);
        bmiContainer.startAnimation(fadeIn);
        bmiContainer.setVisibility(View.VISIBLE);
        moveToBodyShape(bodyShape);
        moveView(viewToMove, new Point(-DensityUtil.dip2px(this, 80), DensityUtil.dip2px(this, 60)));
    }
    
    /**
     * Slides the body-shape pointer to a fixed left position, converted from 340 dp, and then
     * commits that position as its left margin.
     */
    private void initBodyShapePointer() {
        float dx = DensityUtil.dip2px(this, 340) - bodyShapePointer.getLeft();
        TranslateAnimation animation = new TranslateAnimation(0, dx, 0, 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(500);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation before setting the margin keeps the pointer from being
                // drawn at the translated offset on top of its new margin.
                bodyShapePointer.clearAnimation();
                RelativeLayout.LayoutParams np = (RelativeLayout.LayoutParams) bodyShapePointer.getLayoutParams();
                np.leftMargin = DensityUtil.dip2px(context, 340);
                bodyShapePointer.setLayoutParams(np);
            }
        });
        bodyShapePointer.startAnimation(animation);
    }
    
    /**
     * 移动至相应体型
     */
    private void moveToBodyShape(int bodyShape) {
        ImageView bodyShape0 = (ImageView) findViewById(R.id.body_shape_0);
        ImageView bodyShapePointer = (ImageView) findViewById(R.id.body_shape_pointer);
        float unitWidth = bodyShape0.getWidth();
        final int dstX = (int) (unitWidth / 2 + bodyShape * unitWidth - bodyShapePointer.getWidth() / 2f);
        // The translation is relative to the pointer's current left edge. The final left margin is
        // set only when the animation ends.
        float dx = dstX - this.bodyShapePointer.getLeft();
        TranslateAnimation animation = new TranslateAnimation(0, dx, 0, 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(500);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SettingsUserInfoActivity.this.bodyShapePointer.clearAnimation();
                RelativeLayout.LayoutParams np = (RelativeLayout.LayoutParams) SettingsUserInfoActivity.this.bodyShapePointer.getLayoutParams();
                np.leftMargin = dstX;
                SettingsUserInfoActivity.this.bodyShapePointer.setLayoutParams(np);
            }
        });
        this.bodyShapePointer.startAnimation(animation);
    }

    /**
     * 后退到第五步：生活习惯
     */
    private void backtoPageHabit() {
        currPage = PAGE_HABIT;
        titleView.setText(R.string.title_habit);
        switch (sex) {
            case FEMALE:
                tvBubbleFemale.startAnimation(fadeIn);
                tvBubbleFemale.setVisibility(View.VISIBLE);
                break;
            case MALE:
                tvBubbleMale.startAnimation(fadeIn);
                tvBubbleMale.setVisibility(View.VISIBLE);
                break;
        }
        habitContainer.startAnimation(fadeIn);
        habitContainer.setVisibility(View.VISIBLE);
        bmiContainer.startAnimation(fadeOut);
        bmiContainer.setVisibility(View.INVISIBLE);
        initBodyShapePointer();
        moveView(viewToMove, new Point(0, DensityUtil.dip2px(this, 60)));
    }

    /**
     * 进入第7步：目标步数
     */
    private void gotoPageCalorie() {
        currPage = PAGE_CALORIE;
        titleView.setText(R.string.title_target);
        prevButton.setText(R.string.measurement_center_retest);
        nextButton.setText(R.string.measurement_center_complete_with_space);

        // The default age of 25 falls in the 20–40 band, so it selects row 2.
        calorieScale = getCalorieScaleFromAge(age);

        for (int i = 0; i < 7; i++) {
            stepScaleViews[i].setText(String.valueOf(Constant.STEP_SCALE[calorieScale][i]));
        }

        targetStep = Constant.STEP_SCALE[calorieScale][3];
        stepBubbleValue.setText(String.valueOf(targetStep));

        switch (sex) {
            case FEMALE:
                stepBubbleContainer.setBackgroundResource(R.drawable.settings_calorie_bubble_bg_f);
                break;
            case MALE:
                stepBubbleContainer.setBackgroundResource(R.drawable.settings_calorie_bubble_bg_m);
                break;
        }

        bmiContainer.startAnimation(fadeOut);
        bmiContainer.setVisibility(View.INVISIBLE);
        stepContainer.startAnimation(fadeIn);
        stepContainer.setVisibility(View.VISIBLE);
        stepBubbleContainer.startAnimation(fadeIn);
        stepBubbleContainer.setVisibility(View.VISIBLE);
        updateCalorieScaleColor();
        initBodyShapePointer();
    }
    
    /**
     * Opens the step page directly for an existing user. Sex, age and target come from the stored
     * User, the cover is placed at the saved target, and the figure is moved to its BMI-page spot
     * without the earlier pages ever being shown.
     */
    private void gotoPageCalorieTarget() {
        currPage = PAGE_CALORIE;
        titleView.setText(R.string.title_target);
        sexContainer = (AbsoluteLayout) findViewById(R.id.sex_container);
        stageContainer.setVisibility(View.INVISIBLE);
        User user = userMediator.getUser();
        sex = user.getGenderCode();
        age = TimeUtil.parseAgeFromBirthdayTime(user.getBirthday());
        calorieScale = getCalorieScaleFromAge(age);
        Logger.info(TAG, "calorieScale = " + calorieScale);
        for (int i = 0; i < 7; i++) {
            stepScaleViews[i].setText(String.valueOf(Constant.STEP_SCALE[calorieScale][i]));
        }

        // 读取用户已保存的目标步数
        lastTargetStep = user.getTarget();
        targetStep = user.getTarget();
        // With no stored target, both the user object and targetStep get an age-based default.
        if (user.getTarget() == 0) {
            user.setTarget(SportDataTransferUtil.getStepByAge(TimeUtil.parseAgeFromBirthdayTime(user.getBirthday())));
            targetStep = user.getTarget();
        }
        Logger.info(TAG, "calorie saved in DB is: " + targetStep);

        // A target outside the row's range is only logged. The cover and pointer then keep their
        // layout positions, and the bubble keeps the value set in initView.
        if (targetStep >= Constant.STEP_SCALE[calorieScale][0] && targetStep <= Constant.STEP_SCALE[calorieScale][6]) {
            stepBubbleValue.setText(String.valueOf(targetStep));
            // This inverts the touch mapping with integer arithmetic. For example, a bar of 600, a
            // row from 4000 to 16000 and a target of 10000 give 600 − 600·6000/12000 = 300.
            int coverHeight = rectTotalHeight - (rectTotalHeight *(targetStep - Constant.STEP_SCALE[calorieScale][0])/(Constant.STEP_SCALE[calorieScale][6]-Constant.STEP_SCALE[calorieScale][0]));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepCover.getLayoutParams();
            layoutParams.height = coverHeight;
            stepCover.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) stepPointer.getLayoutParams();
            layoutParams1.topMargin = coverHeight + yRectViewTop - layoutParams1.height / 2;
            stepPointer.setLayoutParams(layoutParams1);
        } else {
            Logger.error(TAG, "error calorie data: " + targetStep);
        }

        stepBubbleContainer.setVisibility(View.VISIBLE);
        sexSymbolBubbleMale.setVisibility(View.GONE);
        sexSymbolBubbleFemale.setVisibility(View.GONE);
        switch (sex) {
            case FEMALE:
                tvBubbleFemale.setVisibility(View.INVISIBLE);
                stepBubbleContainer.setBackgroundResource(R.drawable.settings_calorie_bubble_bg_f);
                viewToMove = femaleContainer;
                femaleContainer.setVisibility(View.VISIBLE);
                femaleBodyButton.setEnabled(false);
                maleContainer.setVisibility(View.GONE);
                break;
            case MALE:
                tvBubbleMale.setVisibility(View.INVISIBLE);
                stepBubbleContainer.setBackgroundResource(R.drawable.settings_calorie_bubble_bg_m);
                viewToMove = maleContainer;
                maleContainer.setVisibility(View.VISIBLE);
                maleBodyButton.setEnabled(false);
                femaleContainer.setVisibility(View.GONE);
                break;
        }

        // A 1 ms duration makes the slide effectively instant, while still committing the final
        // position through MyAnimationListener.
        moveView(viewToMove, new Point(-DensityUtil.dip2px(this, 80), DensityUtil.dip2px(this, 60)), 1);

        stepContainer.setVisibility(View.VISIBLE);
        stepBubbleContainer.setVisibility(View.VISIBLE);
        updateCalorieScaleColor();
        initBodyShapePointer();
    }

    /**
     * 返回到第一步
     */
    private void reTest() {
        currPage = PAGE_SEX;
        titleView.setText(R.string.title_sex_with_space);
        prevButton.setText(R.string.common_prev_step);
        nextButton.setText(R.string.common_next_step);
        femaleBodyButton.setEnabled(true);
        maleBodyButton.setEnabled(true);
        stepBubbleContainer.startAnimation(fadeOut);
        stepBubbleContainer.setVisibility(View.INVISIBLE);
        stepContainer.startAnimation(fadeOut);
        stepContainer.setVisibility(View.INVISIBLE);
        btnContainer.startAnimation(fadeOut);
        btnContainer.setVisibility(View.INVISIBLE);
        stageContainer.startAnimation(fadeIn);
        stageContainer.setVisibility(View.VISIBLE);

        switch (sex) {
            case FEMALE:
                maleContainer.startAnimation(fadeIn);
                maleContainer.setVisibility(View.VISIBLE);
                sexSymbolBubbleFemale.startAnimation(fadeIn);
                sexSymbolBubbleFemale.setVisibility(View.VISIBLE);
                moveView(femaleContainer, new Point(-DensityUtil.dip2px(this, 70), DensityUtil.dip2px(this, 80)));
                break;
            case MALE:
                femaleContainer.startAnimation(fadeIn);
                femaleContainer.setVisibility(View.VISIBLE);
                sexSymbolBubbleMale.startAnimation(fadeIn);
                sexSymbolBubbleMale.setVisibility(View.VISIBLE);
                moveView(maleContainer, new Point(DensityUtil.dip2px(this, 70), DensityUtil.dip2px(this, 80)));
                break;
        }

        // reset state
        habit0.setBackgroundResource(R.drawable.settings_habit_0_default);
        habit1.setBackgroundResource(R.drawable.settings_habit_1_default);
        habit2.setBackgroundResource(R.drawable.settings_habit_2_default);

        sex = NONE;
        weight = 0;
        height = 0;
        birthday = DEFAULT_BIRTHDAY;
        age = DEFAULT_AGE;
        // Recomputed from the default age so that the bar's next use matches the reset age.
        calorieScale = getCalorieScaleFromAge(age);
        habit = HABIT_1;
        bodyShape = NONE;

        // Resetting the bar here means that reaching the step page again starts with the cover at
        // half height.
        resetCalorieScale();
    }

    /**
     * 完成并提交
     */
    private void complete() {
        switch (from) {
        case SettingsUserInfoActivity.FROM_VISITOR:
            userMediator.setGenderAndBirthday(sex, birthday);
            startActivity(new Intent(context, HomepageActivity.class));
            MainApplication.getInstance().finishAllActivities();
            finish();
            break;
        default:
            AsyncTask<Object, String, Boolean> task = new AsyncTask<Object, String, Boolean>() {
                @Override
                protected void onPreExecute() {
                    // 显示提示框
                    ProgressHelper.show(getResources().getString(R.string.common_submitting), SettingsUserInfoActivity.this.context);
                }

                @Override
                protected Boolean doInBackground(Object... params) {
                    try {
                        // Weight and height are rounded to whole units before upload. For example,
                        // 69.9 kg is sent as 70.
                        userMediator.updateProfile(sex, birthday, Math.round(weight), Math.round(height), targetStep);
                    } catch (MCException e) {
                        e.printStackTrace();
                        // The exception message is published so that onProgressUpdate can show it
                        // as a toast on the UI thread.
                        publishProgress(e.getMessage());
                        return false;
                    }
                    return true;
                }
                
                @Override
                protected void onProgressUpdate(String[] progress) {
                    ToastHelper.showToast(progress[0], SettingsUserInfoActivity.this.context);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // 隐藏提示框
                    ProgressHelper.dismiss();
                    if (result) { 
                        // Records whether the new target already equals the bracelet's last synced
                        // target. For example, 8000 against a stored 8000 gives true.
                        PreferenceHelper.saveBoolean("isTargetSynced", false);
                        int braceletCalorie = PreferenceHelper.getInt("braceletTarget", 0);
                        PreferenceHelper.saveBoolean("isTargetSynced", Boolean.valueOf(targetStep == braceletCalorie));
                        // Registration finishes all activities and opens bracelet activation. QQ
                        // login opens activation without clearing the stack. Settings returns
                        // RESULT_OK to its caller. Any other mode, including target mode, opens
                        // the homepage.
                        switch (from) {
                        case FROM_SETTING:
                            setResult(RESULT_OK);
                            finish();
                            break;
                        case SettingsUserInfoActivity.FROM_REGISTER:
                            startActivity(new Intent(context, BraceletActivateGuideActivity.class));
                            MainApplication.getInstance().finishAllActivities();
                            finish();
                            break;
                        case SettingsUserInfoActivity.FROM_ADD_INFO:
                            startActivity(new Intent(context, HomepageActivity.class));
                            finish();
                            break;
                        case FROM_QQ_LOGIN:
                            startActivity(new Intent(context, BraceletActivateGuideActivity.class));
                            finish();
                            break;
                        default:
                            startActivity(new Intent(context, HomepageActivity.class));
                            finish();
                            break;
                        }
                    }
                }
            };
            task.execute();
            break;
        }
    }
    
    /** 检测手环状态 */
    private void checkHasActiveBracelet() {
        AsyncTask<Object, String, Boolean> task = new AsyncTask<Object, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                // 显示提示框
                ProgressHelper.show(getResources().getString(R.string.common_please_wait), SettingsUserInfoActivity.this.context);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    return userMediator.hasActiveBracelet();
                } catch (MCException e) {
                    e.printStackTrace();
                    // A failed check is treated as "active", so the user is sent to the homepage
                    // rather than to activation.
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // 隐藏提示框
                ProgressHelper.dismiss();
                if (result) { // 手环已激活
                    startActivity(new Intent(context, HomepageActivity.class));
                } else {
                    startActivity(new Intent(context, BraceletActivateActivity.class));
                }
                finish();
            }
        };
        task.execute();
    }

    /**
     * Height is in centimetres and is divided by 100 before squaring. For example, 70 kg at 175 cm
     * gives 70/3.0625 ≈ 22.86.
     */
    private float getBMI(float weight, float height) {
        float bmi = 0;
        float heightInMeter = height / 100;
        bmi = weight / (heightInMeter * heightInMeter);
        return bmi;
    }

    /**
     * Animates from the view's current left and top to an absolute point. MyAnimationListener then
     * commits that point as AbsoluteLayout coordinates so the view stays there after the animation
     * is cleared.
     */
    public void moveView(View view, Point point) {
        int fromX = view.getLeft();
        int fromY = view.getTop();
        int toX = point.x;
        int toY = point.y;
        // Translation deltas are measured from the view's current position. For example, a view at
        // (100, 200) moved to (0, 60) translates by (−100, −140).
        TranslateAnimation animation = new TranslateAnimation(0, toX - fromX, 0, toY - fromY);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(500);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new MyAnimationListener(this, view, toX, toY));
        view.startAnimation(animation);
    }
    
    /**
     * Same as the two-argument version but with a caller-chosen duration. gotoPageCalorieTarget
     * passes 1 ms to jump there almost at once.
     */
    public void moveView(View view, Point point, long duration) {
        int fromX = view.getLeft();
        int fromY = view.getTop();
        int toX = point.x;
        int toY = point.y;
        TranslateAnimation animation = new TranslateAnimation(0, toX - fromX, 0, toY - fromY);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(duration);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new MyAnimationListener(this, view, toX, toY));
        view.startAnimation(animation);
    }

    /**
     * Commits the destination when the slide ends. The new layout params are AbsoluteLayout params
     * at (x, y) that keep the view's current size, so the moved view is expected to sit in an
     * AbsoluteLayout.
     */
    class MyAnimationListener implements Animation.AnimationListener {
        private int x;
        private int y;
        private Activity context;
        private View view;

        MyAnimationListener(Activity context, View view, int x, int y) {
            this.context = context;
            this.view = view;
            this.x = x;
            this.y = y;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The animation is cleared first so the translation offset is not added to the new
            // absolute position.
            view.clearAnimation();
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(view.getWidth(), view.getHeight(), x, y);
            view.setLayoutParams(layoutParams);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    /**
     * Converts the ruler's X offset back to kilograms and shows the rounded value in the bubble
     * for the chosen sex.
     */
    @Override
    public void onScrollChanged(MagicHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
        Logger.info(TAG, "onScrollChanged");
        if (scrollView == weightScrollView) {
            weightScrollView.scrollTo(x, y);
            // This is the inverse of gotoPageWeight's mapping. For example, x = 301 with a
            // converted length of 1358 gives 180·301/1358 + 30 ≈ 69.9, which is displayed as 70.
            weight = 180 * ((float) x / DensityUtil.dip2px(this, WEIGHT_SCROLLVIEW_LEN)) + WEIGHT_SCALE_MIN;
            Logger.info(TAG, "weight = " + weight);
            String value = String.valueOf(Math.round(weight));
            switch (sex) {
                case FEMALE:
                    tvValueFemale.setText(value);
                    tvValueFemale.invalidate();
                    break;
                case MALE:
                    tvValueMale.setText(value);
                    tvValueMale.invalidate();
                    break;
            }
        }
    }

    /**
     * Converts the ruler's Y offset back to centimetres and shows the rounded value in the bubble
     * for the chosen sex.
     */
    @Override
    public void onScrollChanged(MagicVerticalScrollView scrollView, int x, int y, int oldx, int oldy) {
        Logger.info(TAG, "onScrollChanged");
        if (scrollView == heightScrollView) {
            heightScrollView.scrollTo(x, y);
            // This is the inverse of gotoPageHeight's mapping. For example, y = 490 with a
            // converted length of 1133 gives 240 − 64.9 ≈ 175.1, which is displayed as 175.
            height = HEIGHT_SCALE_MAX - (150f / DensityUtil.dip2px(this, HEIGHT_SCROLLVIEW_LEN)) * y;
            Logger.info(TAG, "height = " + height);
            String value = String.valueOf(Math.round(height));
            switch (sex) {
                case FEMALE:
                    tvValueFemale.setText(value);
                    tvValueFemale.invalidate();
                    break;
                case MALE:
                    tvValueMale.setText(value);
                    tvValueMale.invalidate();
                    break;
            }
        }
    }
    
    /**
     * The target counts as synced only when the on-screen target and the user's stored target both
     * equal the saved braceletTarget. The outcome is also written to isTargetSynced.
     */
    private boolean checkTargetSyncStatus() {
        boolean isSynced = true;
        PreferenceHelper.saveBoolean("isTargetSynced", true);
        int braceletCalorie = PreferenceHelper.getInt("braceletTarget", 0);
        int userCalorie = userMediator.getUser().getTarget();
        if (targetStep != braceletCalorie || userCalorie != braceletCalorie) {
            isSynced = false;
        }
        PreferenceHelper.saveBoolean("isTargetSynced", Boolean.valueOf(isSynced));
        return isSynced;
    }
    
    /**
     * Dialog results are acted on only in target mode. Exit and sync-success close the screen with
     * a slide, and a sync result starts performSync; anything else leaves the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (from == SettingsUserInfoActivity.FROM_TARGET_CALORIE) {
            switch (requestCode) {
            case REQUEST_CODE_EXIT:
                switch (resultCode) {
                case RESULT_CODE_EXIT:
                    slideOutDown();
                    break;
                case RESULT_CODE_SYNC:
                    performSync();
                    break;
                case RESULT_CODE_SYNC_SUCCESS:
                    slideOutDown();
                    break;
                }
                break;
            case REQUEST_CODE_SYNC:
                switch (resultCode) {
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Uploads settings in the background without a progress dialog, and the returned flag is not
     * read.
     */
    private void uploadSettingsInfo() {
        AsyncTask<Object, String, Boolean> task = new AsyncTask<Object, String, Boolean>() {
            
            @Override
            protected Boolean doInBackground(Object... params) {
                return cloudSyncMediator.uploadSettings();
            }
        };
        task.execute();
    }

    /**
     * Maps age to a STEP_SCALE row: ages 0–12 give 0, 13–19 give 1, 20–40 give 2, and 41–59 give
     * 1. Any other age, including 60 and over or a negative value, falls back to 0.
     */
    private int getCalorieScaleFromAge(int age) {
        int calorieScale = 0;
        if (age >= 0 && age <= 12) {
            calorieScale = 0;
        } else if (age >= 13 && age <= 19) {
            calorieScale = 1;
        }  else if (age >= 20 && age <= 40) {
            calorieScale = 2;
        } else if (age >= 41 && age <= 59) {
            calorieScale = 1;
        }
        return calorieScale;
    }

    /**
     * finish() is called before overridePendingTransition so that the slide-down becomes this
     * activity's exit animation. The 0 means the screen underneath gets no enter animation.
     */
    private void slideOutDown() {
        this.finish();
        overridePendingTransition(0, R.anim.activity_slide_out_down);
    }

}
