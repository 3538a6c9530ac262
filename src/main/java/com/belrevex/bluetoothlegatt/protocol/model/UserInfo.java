package com.belrevex.bluetoothlegatt.protocol.model;

import com.belrevex.magic.model.User;
import com.belrevex.magic.util.TimeUtil;

/**
 * The wearer's profile as the register command (0x07) sends it: gender, height (cm), weight (kg)
 * and stride (cm) go as one byte each, age as four bytes.
 */
public class UserInfo {
    public int gender;
    public int height;
    public int weight;
    public int stride;
    public int age;

    public UserInfo() {
    }

    /**
     * The profile of an app user, the age reckoned from the birthday as the audio bracelet's
     * profile is; the stride is not kept in User, so it is taken as 41.5% of the height, the
     * usual walking stride.
     */
    public UserInfo(User user) {
        gender = user.getGenderCode();
        height = user.getHeight();
        weight = user.getWeight();
        stride = height * 415 / 1000;
        age = TimeUtil.parseAgeFromBirthdayTime(user.getBirthday());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserInfo)) {
            return false;
        }
        UserInfo u = (UserInfo) o;
        return gender == u.gender && height == u.height && weight == u.weight
                && stride == u.stride && age == u.age;
    }

    @Override
    public int hashCode() {
        return (((gender * 31 + height) * 31 + weight) * 31 + stride) * 31 + age;
    }

    @Override
    public String toString() {
        return "UserInfo [gender=" + gender + ", height=" + height + ", weight=" + weight
                + ", stride=" + stride + ", age=" + age + "]";
    }
}
