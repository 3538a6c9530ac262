/*
 * Turns a week's running distance and burned calories into playful equivalents, and picks a quip
 * about sleep habits. A distance or calorie value is first bucketed by getWeekMileageDescType or
 * getWeekBurnDescType into one of the private constants. That returned constant is then the key
 * the Icon, Value and Text methods compare against to choose a drawable, a formatted ratio and a
 * string resource, so callers should pass the bucket value through unchanged. getJokeText compares
 * sleep times with the TIME_ constants, collects the matching quips and returns one at random,
 * localized by the private overload.
 */
package com.belrevex.magic.util;

import android.content.Context;

import com.belrevex.magic.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * @Title: TextUtil.java
 * @Package com.belrevex.magic.util
 */
public class TextUtil {

  /** 距离-操场 **/
  private static final double DISTANCE_PLAYGROUND = 0.4;

  /** 距离-马拉松 **/
  private static final double DISTANCE_MALATHON = 42.195;

  /** 距离-北京-天津 **/
  private static final double DISTANCE_BEIJING_TO_TIANJIN = 132.8;

  /** 距离-上海-南京 **/
  private static final double DISTANCE_SHANGHAI_TO_NANJING = 299.7;

  /** 距离-北京-上海 **/
  private static final double DISTANCE_BEIJING_TO_SHANGHAI = 1213.3;

  /** 距离-国境线 **/
  private static final double DISTANCE_BOUNDARY_LINE = 18000;

  /** 距离-地球 **/
  private static final double DISTANCE_EARTH = 40000;

  /** 热量-可乐 **/
  private static final int CALORIE_COLA = 215;

  /** 热量-大米 **/
  private static final int CALORIE_RICE = 290;

  /** 热量-啤酒 **/
  private static final int CALORIE_BEER = 240;

  /** 热量-汉堡 **/
  private static final int CALORIE_HAMBURGER = 500;

  /** 热量-100g油 **/
  private static final int CALORIE_OIL100G = 9000;

  /** 4-6点 **/
  public static final int TIME_6 = 240 + 120;

  /** 6-7点 **/
  public static final int TIME_7 = 240 + 180;

  /** 7-8点 **/
  public static final int TIME_8 = 240 + 240;

  /** 上午6点 **/
  public static final int TIME_am6 = 0 + 360;

  /** 上午9点 **/
  public static final int TIME_am9 = 0 + 540;

  /** 下午6点 **/
  public static final int TIME_pm6 = 720 + 360;

  /** 晚上10点 **/
  public static final int TIME_pm10 = 720 + 600;

  /**
   * 根据已跑距离获取距离类别
   *
   * @param distance
   * @return 公里
   */
  public static double getWeekMileageDescType(double distance) {
    // Buckets the distance to the largest threshold not above it. Anything under 0.4 also maps to
    // 0.4, and anything from 40000 up maps to 40000; for example, 50 km falls in [42.195, 132.8)
    // and returns 42.195. The constant itself is returned, so the exact == tests in the mileage
    // Icon, Value and Text methods match it.
    if (distance < DISTANCE_PLAYGROUND) {
      return DISTANCE_PLAYGROUND;
    } else if (distance >= DISTANCE_PLAYGROUND && distance < DISTANCE_MALATHON) {
      return DISTANCE_PLAYGROUND;
    } else if (distance >= DISTANCE_MALATHON && distance < DISTANCE_BEIJING_TO_TIANJIN) {
      return DISTANCE_MALATHON;
    } else if (distance >= DISTANCE_BEIJING_TO_TIANJIN && distance < DISTANCE_SHANGHAI_TO_NANJING) {
      return DISTANCE_BEIJING_TO_TIANJIN;
    } else if (distance >= DISTANCE_SHANGHAI_TO_NANJING && distance < DISTANCE_BEIJING_TO_SHANGHAI) {
      return DISTANCE_SHANGHAI_TO_NANJING;
    } else if (distance >= DISTANCE_BEIJING_TO_SHANGHAI && distance < DISTANCE_BOUNDARY_LINE) {
      return DISTANCE_BEIJING_TO_SHANGHAI;
    } else if (distance >= DISTANCE_BOUNDARY_LINE && distance < DISTANCE_EARTH) {
      return DISTANCE_BOUNDARY_LINE;
    }
    return DISTANCE_EARTH;
  }

  /**
   * 根据已烧卡路里获取卡路里类别
   *
   * @param calorie
   * @return kCal
   */
  public static int getWeekBurnDescType(int calorie) {

    // One candidate is drawn at random, so repeated calls with the same calorie value may show
    // different equivalents.
    List<Integer> calorieList = new ArrayList<Integer>();

    int type = CALORIE_COLA;

    // The tests run in declaration order with CALORIE_RICE (290) above CALORIE_BEER (240). Traced:
    // 250 gives COLA (215 ≤ 250 < 290), 300 passes over the rice test and gives BEER (240 ≤ 300 <
    // 500), 600 gives HAMBURGER, 9000 or more gives OIL100G, and anything below 215, negatives
    // included, gives COLA.
    if (calorie < CALORIE_COLA) {
      type = CALORIE_COLA;
    } else if (calorie >= CALORIE_COLA && calorie < CALORIE_RICE) {
      type = CALORIE_COLA;
    } else if (calorie >= CALORIE_RICE && calorie < CALORIE_BEER) {
      type = CALORIE_RICE;
    } else if (calorie >= CALORIE_BEER && calorie < CALORIE_HAMBURGER) {
      type = CALORIE_BEER;
    } else if (calorie >= CALORIE_HAMBURGER && calorie < CALORIE_OIL100G) {
      type = CALORIE_HAMBURGER;
    } else {
      type = CALORIE_OIL100G;
    }

    // fall through on purpose: every smaller category is a candidate too
    switch (type) {
    // Cases have no break, so entries accumulate. HAMBURGER adds 500, 290 and 240; BEER adds only
    // 240; OIL100G adds 9000 and then all of those; COLA matches no case and adds nothing here.
    case CALORIE_OIL100G:
      calorieList.add(CALORIE_OIL100G);
    case CALORIE_HAMBURGER:
      calorieList.add(CALORIE_HAMBURGER);
    case CALORIE_RICE:
      calorieList.add(CALORIE_RICE);
    case CALORIE_BEER:
      calorieList.add(CALORIE_BEER);
    }

    // Cola is appended for every type, so the list is never empty and nextInt always gets a
    // positive bound. For 600 kcal the list is [500, 290, 240, 215], and each entry has a 1-in-4
    // chance.
    calorieList.add(CALORIE_COLA);

    return calorieList.get(new Random().nextInt(calorieList.size()));

  }

  /**
   * 根据卡路里返回对应图标
   *
   * @param calorieType
   * @return
   */
  public static int getWeekBurnDescIcon(int calorieType) {
    // Expects a value from getWeekBurnDescType; any other int keeps the generic all-burn drawable.
    int iconId = R.drawable.tl_icon_all_burn;
    switch (calorieType) {
    case CALORIE_COLA:
      iconId = R.drawable.tl_icon_week_burn_cola;
      break;
    case CALORIE_RICE:
      iconId = R.drawable.tl_icon_week_burn_rice;
      break;
    case CALORIE_BEER:
      iconId = R.drawable.tl_icon_week_burn_beer;
      break;
    case CALORIE_HAMBURGER:
      iconId = R.drawable.tl_icon_week_burn_hamburger;
      break;
    case CALORIE_OIL100G:
      iconId = R.drawable.tl_icon_week_burn_oil100g;
      break;
    }
    return iconId;
  }

  /**
   * 根据卡路里返回对应描述
   *
   * @param calorieType
   * @return
   */
  public static String getWeekBurnDescValue(int calorieType, int calorie) {

    // The default-locale NumberFormat makes grouping and the decimal mark follow the device
    // locale, with at most two fraction digits. The result is how many of the item the calories
    // equal: 600 kcal as BEER is 600 / 240 = 2.5, giving "2.5".
    java.text.NumberFormat formatter = java.text.NumberFormat.getNumberInstance();
    formatter.setMaximumFractionDigits(2);

    // Returned unchanged when calorieType is not one of the five calorie constants.
    String desc = "0";

    switch (calorieType) {
    case CALORIE_COLA:
      desc = formatter.format((double) calorie / CALORIE_COLA);
      break;
    case CALORIE_RICE:
      desc = formatter.format((double) calorie / CALORIE_RICE);
      break;
    case CALORIE_BEER:
      desc = formatter.format((double) calorie / CALORIE_BEER);
      break;
    case CALORIE_HAMBURGER:
      desc = formatter.format((double) calorie / CALORIE_HAMBURGER);
      break;
    case CALORIE_OIL100G:
      desc = formatter.format((double) calorie / CALORIE_OIL100G);
      break;
    }
    return desc;

  }

  /**
   * 根据卡路里返回对应单位
   *
   * @param calorieType
   * @return
   */
  public static String getWeekBurnDescText(Context context, int calorieType) {
    // -1 marks no match. The > 0 test relies on Android resource ids being positive, so an unknown
    // type returns an empty string without calling getString.
    int descId = -1;
    switch (calorieType) {
    case CALORIE_COLA:
      descId = R.string.trend_equivalent_cola;
      break;
    case CALORIE_RICE:
      descId = R.string.trend_equivalent_rice;
      break;
    case CALORIE_BEER:
      descId = R.string.trend_equivalent_beer;
      break;
    case CALORIE_HAMBURGER:
      descId = R.string.trend_equivalent_hamburgers;
      break;
    case CALORIE_OIL100G:
      descId = R.string.trend_equivalent_oil;
      break;
    }
    return descId > 0 ? context.getResources().getString(descId) : "";
  }

  /**
   * 根据距离返回对应图标
   *
   * @param distanceType
   * @return
   */
  public static int getWeekMileageDescIcon(double distanceType) {
    // Exact double equality works because getWeekMileageDescType returns the very constants
    // compared here. A separately computed distance would fall through to the generic all-mileage
    // drawable.
    int iconId = R.drawable.tl_icon_all_mileage;
    if (distanceType == DISTANCE_PLAYGROUND) {
      iconId = R.drawable.tl_icon_week_mileage_playground;
    } else if (distanceType == DISTANCE_MALATHON) {
      iconId = R.drawable.tl_icon_week_mileage_malathon;
    } else if (distanceType == DISTANCE_BEIJING_TO_TIANJIN) {
      iconId = R.drawable.tl_icon_week_mileage_bj2tj;
    } else if (distanceType == DISTANCE_SHANGHAI_TO_NANJING) {
      iconId = R.drawable.tl_icon_week_mileage_sh2nj;
    } else if (distanceType == DISTANCE_BEIJING_TO_SHANGHAI) {
      iconId = R.drawable.tl_icon_week_mileage_bj2sh;
    } else if (distanceType == DISTANCE_BOUNDARY_LINE) {
      iconId = R.drawable.tl_icon_week_mileage_boundary_line;
    } else if (distanceType == DISTANCE_EARTH) {
      iconId = R.drawable.tl_icon_week_mileage_earth;
    }
    return iconId;
  }

  /**
   * 根据距离类型返回相应描述
   *
   * @param distanceType
   * @param distance
   * @return
   */
  public static String getWeekMileageDescValue(double distanceType, double distance) {

    java.text.NumberFormat formatter = java.text.NumberFormat.getNumberInstance();
    formatter.setMaximumFractionDigits(2);

    // Stays "0" for an unmatched distanceType.
    String desc = "0";

    // The playground count is rounded to a whole number with Math.round and printed without the
    // formatter, so 10 km / 0.4 gives "25". The other categories keep up to two decimals: 100 km
    // as marathons is 2.3699…, giving "2.37".
    if (distanceType == DISTANCE_PLAYGROUND) {
      desc = String.valueOf(Math.round(distance / DISTANCE_PLAYGROUND));
    } else if (distanceType == DISTANCE_MALATHON) {
      desc = formatter.format(distance / DISTANCE_MALATHON);
    } else if (distanceType == DISTANCE_BEIJING_TO_TIANJIN) {
      desc = formatter.format(distance / DISTANCE_BEIJING_TO_TIANJIN);
    } else if (distanceType == DISTANCE_SHANGHAI_TO_NANJING) {
      desc = formatter.format(distance / DISTANCE_SHANGHAI_TO_NANJING);
    } else if (distanceType == DISTANCE_BEIJING_TO_SHANGHAI) {
      desc = formatter.format(distance / DISTANCE_BEIJING_TO_SHANGHAI);
    } else if (distanceType == DISTANCE_BOUNDARY_LINE) {
      desc = formatter.format(distance / DISTANCE_BOUNDARY_LINE);
    } else if (distanceType == DISTANCE_EARTH) {
      desc = formatter.format(distance / DISTANCE_EARTH);
    }
    return desc;

  }

  /**
   * 根据距离类别返回对应单位.
   *
   * @param context the context
   * @param distanceType the distance type
   * @return String
   */
  public static String getWeekMileageDescText(Context context, double distanceType) {
    // Starts from the track string, so both the playground bucket and any unmatched value return
    // it. Unlike getWeekBurnDescText, this method never returns an empty string.
    int descId = R.string.trend_equivalent_track;
    if (distanceType == DISTANCE_PLAYGROUND) {
      // the playground keeps the track description
    } else if (distanceType == DISTANCE_MALATHON) {
      descId = R.string.trend_equivalent_malathon;
    } else if (distanceType == DISTANCE_BEIJING_TO_TIANJIN) {
      descId = R.string.trend_equivalent_bt;
    } else if (distanceType == DISTANCE_SHANGHAI_TO_NANJING) {
      descId = R.string.trend_equivalent_sn;
    } else if (distanceType == DISTANCE_BEIJING_TO_SHANGHAI) {
      descId = R.string.trend_equivalent_bs;
    } else if (distanceType == DISTANCE_BOUNDARY_LINE) {
      descId = R.string.trend_equivalent_boudary_line;
    } else if (distanceType == DISTANCE_EARTH) {
      descId = R.string.trend_equivalent_earth_distance;
    }
    return context.getResources().getString(descId);
  }

  /**
   * 获取时间数据对应的笑话内容，从符合的坏习惯中随机选一条；若都没有坏习惯才展示最佳睡眠提示
   *
   * @param bedTime：就寝时间
   * @param getUpTime：起床
   * @param wakeTime：入睡
   * @return
   */
  public static String getJokeText(int bedTime, int getUpTime, int wakeTime) {
    // Times are compared with the TIME_ constants, whose am/pm values equal minutes past midnight
    // (6 × 60 = 360, 18 × 60 = 1080, 22 × 60 = 1320). TIME_6 and TIME_am6 are both 360.
    List<String> list = new ArrayList<String>();

    // The wakeTime chain takes at most one branch. Above 480 adds quip 0, strictly between 360 and
    // 420 adds quip 1, and below 360 adds quips 2 and 1; exactly 360, or 420 through 480, adds
    // nothing.
    if (wakeTime > TIME_8) {// 坏习惯1 入睡时间
      list.add(getJokeText(0));
    } else if (wakeTime > TIME_am6 && wakeTime < TIME_7) {// 坏习惯2入睡时间
      list.add(getJokeText(1));
    } else if (wakeTime < TIME_am6) {// 坏习惯3 入睡时间
      list.add(getJokeText(2));
      list.add(getJokeText(1));
    }
    // A bedTime below 360 adds quip 3, 360 through 1079 adds quip 4, and 1080 through 1319 adds
    // quip 5; 1320 or later adds nothing.
    if (bedTime < TIME_am6) {// 坏习惯2 上床时间
      list.add(getJokeText(3));
    } else if (bedTime >= TIME_am6 && bedTime < TIME_pm6) {// 坏习惯1 上床时间
      list.add(getJokeText(4));
    } else if (bedTime >= TIME_pm6 && bedTime < TIME_pm10) {// 坏习惯3 上床时间
      list.add(getJokeText(5));
    }
    // Any getUpTime after 540 adds quip 6, independent of the other two checks.
    if (getUpTime > TIME_am9) {// 坏习惯4 起床时间
      list.add(getJokeText(6));
    }
    // Quip 7 is used only when no rule matched, so the list holds at least one entry before the
    // draw.
    if (list.size() == 0) {
      list.add(getJokeText(7));
    }
    // For example, wakeTime 300, bedTime 1400 and getUpTime 500 collect quips 2 and 1, and either
    // is returned with equal chance.
    return list.size() == 1 ? list.get(0) : (list.get(new Random().nextInt(list.size())));
  }

  /**
   * 按类型获取笑话，中文环境返回中文，否则返回英文
   *
   * @param type
   * @return
   */
  private static String getJokeText(int type) {
    // Indexes 0 to 7 line up with the English array below; any other type throws
    // ArrayIndexOutOfBoundsException.
    String[] jokeTextArrays = {

    "没心没肺的人睡眠质量都好",

    "听说聪明人睡得都少",

    "睡这么少你家里人知道吗",

    "夜猫子你好",

    "上夜班的孩子伤不起",

    "早睡早起身体好",

    "我的被子生病了,我要留在床上照顾它",

    "在最佳睡眠时间哦" };

    String[] jokeTextArrays_English = {

    "Heartless guys enjoy better sleep.",

    "I heard that smart people sleep less",

    "Sleep so little in your family know ?",

    "Hey, owl, do you need a young pretty witch or necromancer?",

    "It’s pity for that night shift guys.",

    "Early to bed, early to rise!",

    "My quilt got sick and needed me to stay in bed to take care of her!",

    "The best sleep time" };

    // Picks Chinese when the lowercased locale language contains "zh", otherwise English at the
    // same index. Both arrays must therefore keep the same order and length.
    return LanguageUtil.getLocaleLanguage().toLowerCase().contains("zh") ? jokeTextArrays[type]
        : jokeTextArrays_English[type];
  }
}
