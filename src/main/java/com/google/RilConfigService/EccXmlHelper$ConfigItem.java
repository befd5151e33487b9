package com.google.RilConfigService;

import android.util.Log;

class EccXmlHelper$ConfigItem {
    String action;
    String mccmnc;
    String number;
    String category;
    String condition;

    EccXmlHelper$ConfigItem(EccXmlHelper eccXmlHelper, String[] item) {
        action = item[0];
        mccmnc = item[1];
        number = item[2];
        category = item[3];
        condition = item[4];
        Log.v(EccXmlHelper.TAG, "Action: " + action + ", Mccmnc: " + mccmnc +
                ", Number: " + number + ", Category: " + category +
                ", Condition: " + condition);
    }
}
