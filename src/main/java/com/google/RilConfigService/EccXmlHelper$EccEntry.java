package com.google.RilConfigService;

class EccXmlHelper$EccEntry {
    String mnc;
    String number;
    String category;
    String condition;

    EccXmlHelper$EccEntry(EccXmlHelper eccXmlHelper, String mnc1, String number1, String category1, String condition1) {
        this.mnc = mnc1;
        this.number = number1;
        this.category = category1;
        this.condition = condition1;
    }

    EccXmlHelper$EccEntry(EccXmlHelper eccXmlHelper, EccXmlHelper$ConfigItem item) {
        this.mnc = item.mccmnc.substring(3);
        this.number = item.number;
        this.category = item.category;
        this.condition = item.condition;
    }
}
