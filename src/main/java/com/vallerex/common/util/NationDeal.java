package com.vallerex.common.util;

/**
 * 民族代码(GB 3304)转名称，不带“族”
 */
public class NationDeal {
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白",
            "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔",
            "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
            "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    public static String decodeNation(int code) {
        if (code >= 1 && code <= NATIONS.length) return NATIONS[code - 1];
        if (code == 97) return "其他";
        if (code == 98) return "外籍人士";
        return "";
    }
}
