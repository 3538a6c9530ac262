/*
 * Keeps a local table of standard phone models and checks this device's build device, model and
 * product strings against it.
 */
package com.belrevex.magic.mediator;

import android.os.Build;

import com.belrevex.magic.dao.NationalStandardPhoneDao;
import com.belrevex.magic.model.NationalStandardPhone;

import java.util.List;

public class DeviceMediator {

    public DeviceMediator()
    {
    }

    public void saveStandardPhones(List<NationalStandardPhone> phones)
    {
        // Deleting first makes the saved list replace, rather than extend, what was stored before.
        NationalStandardPhoneDao.getInstance().deleteAll();
        NationalStandardPhoneDao.getInstance().insertAll(phones);
    }

    public boolean isSupportedDevice()
    {
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        return NationalStandardPhoneDao.getInstance().exists(device, model, product);
    }
}
