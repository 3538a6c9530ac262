/*
 * Creates and lists the current user's MagicEvent records. Events are built from bracelet data
 * read through BraceletOriginalDataDao and BRDailyData, written through MagicEventDao, and always
 * tied to MainApplication's current userId.
 */
package com.belrevex.magic.mediator;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.dao.MagicEventDao;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.model.braceletdata.BRSportData;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.model.social.MagicEventType;
import com.belrevex.magic.util.TimeUtil;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 该类负责Event对象的新增
 *
 */
public class EventMediator {

    /**
     * Returns the current user's events, passing offset and cursor straight to the DAO's limited
     * listing.
     */
    public List<MagicEvent> getEvents(int offset, int cursor){
        int userId = MainApplication.getInstance().userId;
        return MagicEventDao.getInstance().listByCreaterWithLimit(userId, offset, cursor);
    }

    /**
     * Adds the bracelet-activated event at most once per user: it inserts only when no event of
     * that type exists yet, using time 0 and a localized text.
     */
    public void addBraceletActivatedEvent() {
        int userId = MainApplication.getInstance().userId;

        List<MagicEvent> events = MagicEventDao.getInstance()
                .listByCreaterAndType(userId, MagicEventType.braceletActivated.ordinal());

        if (events.size() == 0) {
            MagicEvent event = new MagicEvent();
            event.setTime(0L);
            event.setEventType(MagicEventType.braceletActivated);
            event.setCreater(userId);
            event.setContent(MainApplication.getInstance().getString(R.string.home_event_bracelet_activated));

            MagicEventDao.getInstance().insert2(event);
        }
    }

    /**
     * Builds an event for the current user with the given time, day and type, and stores it with
     * insertOrUpdate rather than a plain insert.
     */
    private MagicEvent addEvent(long time, int dayIndex, MagicEventType type) {
        MagicEvent event = new MagicEvent();
        event.setTime(time);
        event.setEventType(type);
        event.setCreater(MainApplication.getInstance().userId);
        event.setDayIndex(dayIndex);

        MagicEventDao.getInstance().insertOrUpdate(event);

        return event;
    }

    /**
     * Walks the user's stored day indexes from the last listed to the first. It adds a sport event
     * for each day that has steps and a sleep event for each day that has sleep sticks.
     */
    public void addSportAndSleepEvents(long time) {
        int userId = MainApplication.getInstance().userId;

        List<Integer> dayIndexes = BraceletOriginalDataDao.getInstance().getDayIndexes(userId);

        for (int i = dayIndexes.size() - 1; i >= 0; i--) {
            int dayIndex = dayIndexes.get(i);

            BRDailyData model = BRDailyData.getByDayIndex(dayIndex);

            if (model != null) {
                if (model.stepCount != 0) {
                    // The default sport time is the day's start shifted back by the raw time zone
                    // offset. When the day has sport records, it is replaced by the day and hour
                    // of the last record.
                    long eventTime = TimeUtil.parseDateFromDayIndex(model.day).getTime() - TimeZone.getDefault().getRawOffset();

                    List<BRSportData> data = model.getSportDatas();

                    if (data.size() != 0) {
                        BRSportData brSportData = data.get(data.size() - 1);
                        Date date_ = TimeUtil.parseDateFromDayIndexAndHourIndex(brSportData.getDayIndex(), brSportData.getHourIndex());
                        eventTime = date_.getTime();
                    }

                    addEvent(eventTime, dayIndex, MagicEventType.braceletSport);
                }

                if (model.getSleepStickList() != null && model.getSleepStickList().size() != 0) {
                    // Sleep time is the wake-up day's start plus wakeUpTime.getTime() in 30-second
                    // counts, minus the raw offset. For example, a count of 200 adds 200 * 30 *
                    // 1000 = 6,000,000 ms, which is 100 minutes.
                    long eventTime_ = TimeUtil.parseDateFromDayIndex(model.wakeUpTime.getDate()).getTime() + model.wakeUpTime.getTime() * 30 * 1000 - TimeZone.getDefault().getRawOffset();
                    addEvent(eventTime_, dayIndex, MagicEventType.braceletSleep);
                }
            }
        }
    }

}
