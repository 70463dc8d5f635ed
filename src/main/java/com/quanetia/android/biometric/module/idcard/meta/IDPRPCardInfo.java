/*
 * Splits a length-prefixed byte buffer into a text block, a photo block and, in the extended
 * layout, an fpdata block, and decodes the text block into fixed-width fields kept on the
 * instance. unPacket reads a 4-byte header of big-endian 16-bit lengths and unPacketExt a 6-byte
 * one. Both check the lengths against readLen and the array, copy out each block and pass the text
 * to decodeIdCardBaseInfo, which slices it at fixed character offsets. One of them must run before
 * the getters, which return null or zero until then. CheckType and CheckTypeEx parse the same
 * headers without keeping state and report only the type letter.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.io.UnsupportedEncodingException;

public class IDPRPCardInfo {
    /**
     * Value of the trimmed sex slot that getSex(String) maps to 男; any other value, including an
     * empty slot, maps to 女.
     */
    private static final String BOY_CODE = "1";
    /**
     * Byte length of the text block from the last unpack header. It is zero when the header was
     * missing or its lengths did not fit the buffer.
     */
    private int contentLength;
    /**
     * Byte length of the photo block, set by the same rules as contentLength.
     */
    private int photolength;
    /**
     * Byte length of the fpdata block. Only unPacketExt can set it above zero; unPacket always
     * leaves it at zero.
     */
    private int fplength;
    /**
     * 身份证中文姓名
     */
    private String cnName;
    /**
     * 身份证英文姓名
     */
    private String enName;
    /**
     * 性别
     */
    private String sex;
    /**
     * 身份证号码
     */
    private String id;
    /**
     * 国籍编号
     */
    private String countryCode;
    /**
     * 国籍
     */
    private String country;
    /**
     * 有效期
     */
    private String validityTime;
    /**
     * 出生日期
     */
    private String birth;
    /**
     * 证件结构版本号
     */
    private String licVer;
    /**
     * 签发机关代码
     */
    private String deptCode;
    /**
     * 证件类型
     */
    private String licType;

    /**
     * Raw copy of the text block, allocated fresh by an unpack whose header gives a positive text
     * length.
     */
    private byte[] content;
    /**
     * Raw photo bytes, allocated by an unpack whose header gives a positive photo length.
     */
    private byte[] photo;
    /**
     * Raw fpdata bytes, allocated only by unPacketExt when the third header length is positive.
     */
    private byte[] fpdata;

    /**
     * English name after the zero-byte cut in setEnName; null before a decode with at least 125
     * characters.
     */
    public String getEnName() {
        return enName;
    }

    /**
     * Cuts the value at the first zero byte of its default-charset encoding: for bytes 0x41 0x42
     * 0x00 0x20 the loop stops at index 2 and the name becomes AB. With no zero byte, endIndex
     * ends at the full length. With a zero first byte or empty input it stays 0. Both cases fail
     * the range test and fall back to trim(), which removes every char up to U+0020 at both ends,
     * zero chars included.
     */
    private void setEnName(String enName) {

        int endIndex = 0;
        byte[] byteStr = enName.getBytes();
        for (int i = 0; i < byteStr.length; i++) {
            if (byteStr[i] == 0) {
                endIndex = i;
                break;
            } else {
                endIndex = byteStr.length;
            }
        }
        // Only a zero byte after at least one nonzero byte takes the cutting branch. Under a UTF-8
        // default a zero byte only encodes U+0000, so cutting there never splits a multi-byte
        // character.
        if (endIndex > 0 && endIndex < byteStr.length) {
            this.enName = new String(byteStr, 0, endIndex);
        } else {
            this.enName = enName.trim();
        }
    }

    /**
     * Returns 男 or 女 as produced by getSex(String), not the raw slot character.
     */
    public String getSex() {
        return sex;
    }

    /**
     * Receives the already mapped text from getSex(String), not the raw slot value.
     */
    private void setSex(String sex) {
        this.sex = sex;
    }

    public String getId() {
        return id;
    }

    /**
     * Uses the same first-zero-byte cut and trim fallback as setEnName, here on the 15-character
     * slot at offsets 61 to 76. An id padded with zero chars keeps only the characters before the
     * first one.
     */
    private void setId(String id) {
        int endIndex = 0;
        byte[] byteStr = id.getBytes();
        for (int i = 0; i < byteStr.length; i++) {
            if (byteStr[i] == 0) {
                endIndex = i;
                break;
            } else {
                endIndex = byteStr.length;
            }
        }
        if (endIndex > 0 && endIndex < byteStr.length) {
            this.id = new String(byteStr, 0, endIndex);
        } else {
            this.id = id.trim();
        }
    }

    /**
     * Holds the trimmed three-character slot in whatever form the data used; the looked-up name is
     * kept separately in country.
     */
    public String getCountryCode() {
        return countryCode;
    }

    private void setCountry(String country) {
        this.country = country;
    }

    /**
     * Tests each branch in order and stops at the first match. Each branch accepts a two-letter, a
     * three-letter or a three-digit numeric form, so CN, CHN and 156 all yield 中国. The comparison
     * uses equals, so it is case-sensitive and needs the exact trimmed code. A code that no branch
     * accepts, including an empty string, sets 未知国家. The code must not be null;
     * decodeIdCardBaseInfo passes a trimmed substring.
     */
    private void setCountryByCountryCode(String code) {
        // Numeric forms keep their leading zeros, so 004 matches this branch but 4 does not.
        if (code.equals("AF") || code.equals("AFG") || code.equals("004")) setCountry("阿富汗");
        else if (code.equals("AL") || code.equals("ALB") || code.equals("008")) setCountry("阿尔巴尼亚");
        else if (code.equals("DZ") || code.equals("DZA") || code.equals("012")) setCountry("阿尔及利亚");
        else if (code.equals("AS") || code.equals("ASM") || code.equals("016")) setCountry("美属萨摩亚");
        else if (code.equals("AD") || code.equals("AND") || code.equals("020")) setCountry("安道尔");
        else if (code.equals("AO") || code.equals("AGO") || code.equals("024")) setCountry("安哥拉");
        else if (code.equals("AI") || code.equals("AIA") || code.equals("660")) setCountry("安圭拉");
        else if (code.equals("AQ") || code.equals("ATA") || code.equals("010")) setCountry("南极洲");
        else if (code.equals("AG") || code.equals("ATG") || code.equals("028")) setCountry("安提瓜和巴布达");
        else if (code.equals("AR") || code.equals("ARG") || code.equals("032")) setCountry("阿根廷");
        else if (code.equals("AM") || code.equals("ARM") || code.equals("051")) setCountry("亚美尼亚");
        else if (code.equals("AW") || code.equals("ABW") || code.equals("533")) setCountry("阿鲁巴");
        else if (code.equals("AU") || code.equals("AUS") || code.equals("036")) setCountry("澳大利亚");
        else if (code.equals("AT") || code.equals("AUT") || code.equals("040")) setCountry("奥地利");
        else if (code.equals("AZ") || code.equals("AZE") || code.equals("031")) setCountry("阿塞拜疆");
        else if (code.equals("BS") || code.equals("BHS") || code.equals("044")) setCountry("巴哈马");
        else if (code.equals("BH") || code.equals("BHR") || code.equals("048")) setCountry("巴林");
        else if (code.equals("BD") || code.equals("BGD") || code.equals("050")) setCountry("孟加拉国");
        else if (code.equals("BB") || code.equals("BRB") || code.equals("052")) setCountry("巴巴多斯");
        else if (code.equals("BY") || code.equals("BLR") || code.equals("112")) setCountry("白俄罗斯");
        else if (code.equals("BE") || code.equals("BEL") || code.equals("056")) setCountry("比利时");
        else if (code.equals("BZ") || code.equals("BLZ") || code.equals("084")) setCountry("伯利兹");
        else if (code.equals("BJ") || code.equals("BEN") || code.equals("204")) setCountry("贝宁");
        else if (code.equals("BM") || code.equals("BMU") || code.equals("060")) setCountry("百慕大");
        else if (code.equals("BT") || code.equals("BTN") || code.equals("064"))
            setCountry("不丹");
        else if (code.equals("BO") || code.equals("BOL") || code.equals("068"))
            setCountry("玻利维亚");
        else if (code.equals("BA") || code.equals("BIH") || code.equals("070"))
            setCountry("波黑");
        else if (code.equals("BW") || code.equals("BWA") || code.equals("072"))
            setCountry("博茨瓦纳");
        else if (code.equals("BV") || code.equals("BVT") || code.equals("074"))
            setCountry("布维岛");
        else if (code.equals("BR") || code.equals("BRA") || code.equals("076"))
            setCountry("巴西");
        else if (code.equals("IO") || code.equals("IOT") || code.equals("086"))
            setCountry("英属印度洋领土");
        else if (code.equals("BN") || code.equals("BRN") || code.equals("096"))
            setCountry("文莱");
        else if (code.equals("BG") || code.equals("BGR") || code.equals("100"))
            setCountry("保加利亚");
        else if (code.equals("BF") || code.equals("BFA") || code.equals("854"))
            setCountry("布基纳法索");
        else if (code.equals("BI") || code.equals("BDI") || code.equals("108"))
            setCountry("布隆迪");
        else if (code.equals("KH") || code.equals("KHM") || code.equals("116"))
            setCountry("柬埔寨");
        else if (code.equals("CM") || code.equals("CMR") || code.equals("120"))
            setCountry("喀麦隆");
        else if (code.equals("CA") || code.equals("CAN") || code.equals("124"))
            setCountry("加拿大");
        else if (code.equals("CV") || code.equals("CPV") || code.equals("132"))
            setCountry("佛得角");
        else if (code.equals("KY") || code.equals("CYM") || code.equals("136"))
            setCountry("开曼群岛");
        else if (code.equals("CF") || code.equals("CAF") || code.equals("140"))
            setCountry("中非");
        else if (code.equals("TD") || code.equals("TCD") || code.equals("148"))
            setCountry("乍得");
        else if (code.equals("CL") || code.equals("CHL") || code.equals("152"))
            setCountry("智利");
        else if (code.equals("CN") || code.equals("CHN") || code.equals("156"))
            setCountry("中国");
        else if (code.equals("HK") || code.equals("HKG") || code.equals("344"))
            setCountry("香港");
        else if (code.equals("MO") || code.equals("MAC") || code.equals("446"))
            setCountry("澳门");
        else if (code.equals("TW") || code.equals("TWN") || code.equals("158"))
            setCountry("台湾");
        else if (code.equals("CS") || code.equals("CSR") || code.equals("162"))
            setCountry("圣诞岛");
        else if (code.equals("CC") || code.equals("CCK") || code.equals("166"))
            setCountry("科科斯(基林)群岛");
        else if (code.equals("Co") || code.equals("COL") || code.equals("170"))
            setCountry("哥伦比亚");
        else if (code.equals("KM") || code.equals("COM") || code.equals("174"))
            setCountry("科摩罗");
        else if (code.equals("CG") || code.equals("COG") || code.equals("178"))
            setCountry("刚果（布）");
        else if (code.equals("CD") || code.equals("COD") || code.equals("180"))
            setCountry("刚果（金）");
        else if (code.equals("CK") || code.equals("COK") || code.equals("184"))
            setCountry("库克群岛");
        else if (code.equals("CR") || code.equals("CR") || code.equals("188"))
            setCountry("哥斯达黎加");
        else if (code.equals("CI") || code.equals("CIV") || code.equals("384"))
            setCountry("科特迪瓦");
        else if (code.equals("HR") || code.equals("HRV") || code.equals("191"))
            setCountry("克罗地亚");
        else if (code.equals("CU") || code.equals("CUB") || code.equals("192"))
            setCountry("古巴");
        else if (code.equals("CY") || code.equals("CYP") || code.equals("196"))
            setCountry("塞浦路斯");
        else if (code.equals("CZ") || code.equals("CZE") || code.equals("203"))
            setCountry("捷克");
        else if (code.equals("DK") || code.equals("DNK") || code.equals("208"))
            setCountry("丹麦");
        else if (code.equals("DJ") || code.equals("DJI") || code.equals("262"))
            setCountry("吉布提");
        else if (code.equals("DM") || code.equals("DMA") || code.equals("212"))
            setCountry("多米尼克");
        else if (code.equals("DO") || code.equals("DOM") || code.equals("214"))
            setCountry("多米尼加共和国");
        else if (code.equals("TP") || code.equals("TMP") || code.equals("626"))
            setCountry("东帝汶");
        else if (code.equals("EC") || code.equals("ECU") || code.equals("218"))
            setCountry("厄瓜多尔");
        else if (code.equals("EG") || code.equals("EGY") || code.equals("818"))
            setCountry("埃及");
        else if (code.equals("SV") || code.equals("SLV") || code.equals("222"))
            setCountry("萨尔瓦多");
        else if (code.equals("GQ") || code.equals("GNQ") || code.equals("226"))
            setCountry("赤道几内亚");
        else if (code.equals("ER") || code.equals("ERI") || code.equals("232"))
            setCountry("厄立特里亚");
        else if (code.equals("EE") || code.equals("EST") || code.equals("233"))
            setCountry("爱沙尼亚");
        else if (code.equals("ET") || code.equals("ETH") || code.equals("231"))
            setCountry("埃塞俄比亚");
        else if (code.equals("FK") || code.equals("FLK") || code.equals("238"))
            setCountry("福克兰群岛(马尔维纳斯)");
        else if (code.equals("FO") || code.equals("FRO") || code.equals("234"))
            setCountry("法罗群岛");
        else if (code.equals("FJ") || code.equals("FJI") || code.equals("242"))
            setCountry("斐济");
        else if (code.equals("FI") || code.equals("FIN") || code.equals("246"))
            setCountry("芬兰");
        else if (code.equals("FR") || code.equals("FRA") || code.equals("250"))
            setCountry("法国");
        else if (code.equals("GF") || code.equals("GUF") || code.equals("254"))
            setCountry("法属圭亚那");
        else if (code.equals("PF") || code.equals("PYF") || code.equals("258"))
            setCountry("法属波利尼西亚");
        else if (code.equals("TF") || code.equals("ATF") || code.equals("260"))
            setCountry("法属南部领土");
        else if (code.equals("GA") || code.equals("GAB") || code.equals("266"))
            setCountry("加蓬");
        else if (code.equals("GM") || code.equals("GMB") || code.equals("270"))
            setCountry("冈比亚Gambia");
        else if (code.equals("GE") || code.equals("GEO") || code.equals("268"))
            setCountry("格鲁吉亚");
        else if (code.equals("DE") || code.equals("DEU") || code.equals("276"))
            setCountry("德国");
        else if (code.equals("GH") || code.equals("GHA") || code.equals("288"))
            setCountry("加纳");
        else if (code.equals("GI") || code.equals("GIB") || code.equals("292"))
            setCountry("直布罗陀");
        else if (code.equals("GR") || code.equals("GRC") || code.equals("300"))
            setCountry("希腊");
        else if (code.equals("GL") || code.equals("GRL") || code.equals("304"))
            setCountry("格陵兰");
        else if (code.equals("GD") || code.equals("GRD") || code.equals("308"))
            setCountry("格林纳达");
        else if (code.equals("GP") || code.equals("GLP") || code.equals("312"))
            setCountry("瓜德罗普");
        else if (code.equals("GU") || code.equals("GUM") || code.equals("316"))
            setCountry("关岛");
        else if (code.equals("GT") || code.equals("GTM") || code.equals("320"))
            setCountry("危地马拉");
        else if (code.equals("GN") || code.equals("GIN") || code.equals("324"))
            setCountry("几内亚");
        else if (code.equals("GW") || code.equals("GNB") || code.equals("624"))
            setCountry("几内亚比绍");
        else if (code.equals("GY") || code.equals("GUY") || code.equals("328"))
            setCountry("圭亚那");
        else if (code.equals("HT") || code.equals("HTI") || code.equals("332"))
            setCountry("海地");
        else if (code.equals("HM") || code.equals("HMD") || code.equals("334"))
            setCountry("赫德岛和麦克唐纳岛");
        else if (code.equals("HN") || code.equals("HND") || code.equals("340"))
            setCountry("洪都拉斯");
        else if (code.equals("HU") || code.equals("HUN") || code.equals("348"))
            setCountry("匈牙利");
        else if (code.equals("IS") || code.equals("ISL") || code.equals("352"))
            setCountry("冰岛");
        else if (code.equals("IN") || code.equals("IND") || code.equals("356"))
            setCountry("印度");
        else if (code.equals("ID") || code.equals("IDN") || code.equals("360"))
            setCountry("印度尼西亚");
        else if (code.equals("IR") || code.equals("IRN") || code.equals("364"))
            setCountry("伊朗");
        else if (code.equals("IQ") || code.equals("IRQ") || code.equals("368"))
            setCountry("伊拉克");
        else if (code.equals("IE") || code.equals("IRL") || code.equals("372"))
            setCountry("爱尔兰");
        else if (code.equals("IL") || code.equals("ISR") || code.equals("376"))
            setCountry("以色列");
        else if (code.equals("IT") || code.equals("ITA") || code.equals("380"))
            setCountry("意大利");
        else if (code.equals("JM") || code.equals("JAM") || code.equals("388"))
            setCountry("牙买加");
        else if (code.equals("JP") || code.equals("JPN") || code.equals("392"))
            setCountry("日本");
        else if (code.equals("JO") || code.equals("JOR") || code.equals("400"))
            setCountry("约旦");
        else if (code.equals("KZ") || code.equals("KAZ") || code.equals("398"))
            setCountry("哈萨克斯坦");
        else if (code.equals("KE") || code.equals("KEN") || code.equals("404"))
            setCountry("肯尼亚");
        else if (code.equals("KI") || code.equals("KIR") || code.equals("296"))
            setCountry("基里巴斯");
        else if (code.equals("KP") || code.equals("PRK") || code.equals("408"))
            setCountry("朝鲜");
        else if (code.equals("KR") || code.equals("KOR") || code.equals("410"))
            setCountry("韩国");
        else if (code.equals("KW") || code.equals("KWT") || code.equals("414"))
            setCountry("科威特");
        else if (code.equals("KG") || code.equals("KGZ") || code.equals("417"))
            setCountry("吉尔吉斯斯坦");
        else if (code.equals("LA") || code.equals("LAO") || code.equals("418"))
            setCountry("老挝");
        else if (code.equals("LV") || code.equals("LVA") || code.equals("428"))
            setCountry("拉脱维亚");
        else if (code.equals("LB") || code.equals("LBN") || code.equals("422"))
            setCountry("黎巴嫩");
        else if (code.equals("LS") || code.equals("LSO") || code.equals("426"))
            setCountry("莱索托");
        else if (code.equals("LR") || code.equals("LBR") || code.equals("430"))
            setCountry("利比里亚");
        else if (code.equals("LY") || code.equals("LBY") || code.equals("434"))
            setCountry("利比亚");
        else if (code.equals("LI") || code.equals("LIE") || code.equals("438"))
            setCountry("列支敦士登");
        else if (code.equals("LT") || code.equals("LTU") || code.equals("440"))
            setCountry("立陶宛");
        else if (code.equals("LU") || code.equals("LUX") || code.equals("442"))
            setCountry("卢森堡");
        else if (code.equals("MK") || code.equals("MKD") || code.equals("807"))
            setCountry("前南马其顿");
        else if (code.equals("MG") || code.equals("MDG") || code.equals("450"))
            setCountry("马达加斯加");
        else if (code.equals("MW") || code.equals("MWI") || code.equals("454"))
            setCountry("马拉维");
        else if (code.equals("MY") || code.equals("MYS") || code.equals("458"))
            setCountry("马来西亚");
        else if (code.equals("MV") || code.equals("MDV") || code.equals("462"))
            setCountry("马尔代夫");
        else if (code.equals("ML") || code.equals("MLI") || code.equals("466"))
            setCountry("马里");
        else if (code.equals("MT") || code.equals("MLT") || code.equals("470"))
            setCountry("马耳他");
        else if (code.equals("MH") || code.equals("MHL") || code.equals("584"))
            setCountry("马绍尔群岛");
        else if (code.equals("MQ") || code.equals("MTQ") || code.equals("474"))
            setCountry("马提尼克");
        else if (code.equals("MR") || code.equals("MRT") || code.equals("478"))
            setCountry("毛里塔尼亚");
        else if (code.equals("MU") || code.equals("MUS") || code.equals("480"))
            setCountry("毛里求斯");
        else if (code.equals("YT") || code.equals("MYT") || code.equals("175"))
            setCountry("马约特");
        else if (code.equals("MX") || code.equals("MEX") || code.equals("484"))
            setCountry("墨西哥");
        else if (code.equals("FM") || code.equals("FSM") || code.equals("583"))
            setCountry("密克罗尼西亚联邦");
        else if (code.equals("MD") || code.equals("MDA") || code.equals("498"))
            setCountry("摩尔多瓦");
        else if (code.equals("MC") || code.equals("MCO") || code.equals("492"))
            setCountry("摩纳哥");
        else if (code.equals("MN") || code.equals("MNG") || code.equals("496"))
            setCountry("蒙古");
        else if (code.equals("MS") || code.equals("MSR") || code.equals("500"))
            setCountry("蒙特塞拉特");
        else if (code.equals("MA") || code.equals("MAR") || code.equals("504"))
            setCountry("摩洛哥");
        else if (code.equals("MZ") || code.equals("MOZ") || code.equals("508"))
            setCountry("莫桑比克");
        else if (code.equals("MM") || code.equals("MMR") || code.equals("104"))
            setCountry("缅甸");
        else if (code.equals("NA") || code.equals("NAM") || code.equals("516"))
            setCountry("纳米比亚");
        else if (code.equals("NR") || code.equals("NRU") || code.equals("520"))
            setCountry("瑙鲁");
        else if (code.equals("NP") || code.equals("NPL") || code.equals("524"))
            setCountry("尼泊尔");
        else if (code.equals("NL") || code.equals("NLD") || code.equals("528"))
            setCountry("荷兰");
        else if (code.equals("AN") || code.equals("ANT") || code.equals("530"))
            setCountry("荷属安的列斯");
        else if (code.equals("NC") || code.equals("NCL") || code.equals("540"))
            setCountry("新喀里多尼亚");
        else if (code.equals("NZ") || code.equals("NZL") || code.equals("554"))
            setCountry("新西兰");
        else if (code.equals("NI") || code.equals("NIC") || code.equals("558"))
            setCountry("尼加拉瓜");
        else if (code.equals("NE") || code.equals("NER") || code.equals("562"))
            setCountry("尼日尔");
        else if (code.equals("NG") || code.equals("NGA") || code.equals("566"))
            setCountry("尼日利亚");
        else if (code.equals("NU") || code.equals("NIU") || code.equals("570"))
            setCountry("纽埃");
        else if (code.equals("NF") || code.equals("NFK") || code.equals("574"))
            setCountry("诺福克岛");
        else if (code.equals("MP") || code.equals("MNP") || code.equals("580"))
            setCountry("北马里亚纳");
        else if (code.equals("NO") || code.equals("NOR") || code.equals("578"))
            setCountry("挪威");
        else if (code.equals("OM") || code.equals("OMN") || code.equals("512"))
            setCountry("阿曼");
        else if (code.equals("PK") || code.equals("PAK") || code.equals("586"))
            setCountry("巴基斯坦");
        else if (code.equals("PW") || code.equals("PLW") || code.equals("585"))
            setCountry("帕劳");
        else if (code.equals("PS") || code.equals("PST") || code.equals("374"))
            setCountry("巴勒斯坦");
        else if (code.equals("PA") || code.equals("PAN") || code.equals("591"))
            setCountry("巴拿马");
        else if (code.equals("PG") || code.equals("PNG") || code.equals("598"))
            setCountry("巴布亚新几内亚");
        else if (code.equals("PY") || code.equals("PRY") || code.equals("600"))
            setCountry("巴拉圭");
        else if (code.equals("PE") || code.equals("PER") || code.equals("604"))
            setCountry("秘鲁");
        else if (code.equals("PH") || code.equals("PHL") || code.equals("608"))
            setCountry("菲律宾");
        else if (code.equals("PN") || code.equals("PCN") || code.equals("612"))
            setCountry("皮特凯恩群岛");
        else if (code.equals("PL") || code.equals("POL") || code.equals("616"))
            setCountry("波兰");
        else if (code.equals("PT") || code.equals("PRT") || code.equals("620"))
            setCountry("葡萄牙");
        else if (code.equals("PR") || code.equals("PRI") || code.equals("630"))
            setCountry("波多黎各");
        else if (code.equals("QA") || code.equals("QAT") || code.equals("634"))
            setCountry("卡塔尔");
        else if (code.equals("RE") || code.equals("REU") || code.equals("638"))
            setCountry("留尼汪");
        else if (code.equals("RO") || code.equals("ROM") || code.equals("642"))
            setCountry("罗马尼亚");
        else if (code.equals("RU") || code.equals("RUS") || code.equals("643"))
            setCountry("俄罗斯联邦");
        else if (code.equals("RW") || code.equals("RWA") || code.equals("646"))
            setCountry("卢旺达");
        else if (code.equals("Sh") || code.equals("SHN") || code.equals("654"))
            setCountry("圣赫勒拿");
        else if (code.equals("KN") || code.equals("KNA") || code.equals("659"))
            setCountry("圣基茨和尼维斯");
        else if (code.equals("LC") || code.equals("LCA") || code.equals("662"))
            setCountry("圣卢西亚");
        else if (code.equals("PM") || code.equals("SPM") || code.equals("666"))
            setCountry("圣皮埃尔和密克隆");
        else if (code.equals("VC") || code.equals("VCT") || code.equals("670"))
            setCountry("圣文森特和格林纳丁斯");
        else if (code.equals("WS") || code.equals("WSM") || code.equals("882"))
            setCountry("萨摩亚");
        else if (code.equals("SM") || code.equals("SMR") || code.equals("674"))
            setCountry("圣马力诺");
        else if (code.equals("St") || code.equals("STp") || code.equals("678"))
            setCountry("圣多美和普林西比");
        else if (code.equals("SA") || code.equals("SAU") || code.equals("682"))
            setCountry("沙特阿拉伯");
        else if (code.equals("SN") || code.equals("SEN") || code.equals("686"))
            setCountry("塞内加尔");
        else if (code.equals("SC") || code.equals("SYC") || code.equals("690"))
            setCountry("塞舌尔");
        else if (code.equals("SL") || code.equals("SLE") || code.equals("694"))
            setCountry("塞拉利昂");
        else if (code.equals("SG") || code.equals("SGP") || code.equals("702"))
            setCountry("新加坡");
        else if (code.equals("SK") || code.equals("SVK") || code.equals("703"))
            setCountry("斯洛伐克");
        else if (code.equals("SI") || code.equals("SVN") || code.equals("705"))
            setCountry("斯洛文尼亚");
        else if (code.equals("SB") || code.equals("SLB") || code.equals("090"))
            setCountry("所罗门群岛");
        else if (code.equals("SO") || code.equals("SOM") || code.equals("706"))
            setCountry("索马里");
        else if (code.equals("ZA") || code.equals("ZAF") || code.equals("710"))
            setCountry("南非");
        else if (code.equals("GS") || code.equals("SGS") || code.equals("239"))
            setCountry("南乔治亚岛和南桑德韦奇岛");
        else if (code.equals("ES") || code.equals("ESP") || code.equals("724"))
            setCountry("西班牙");
        else if (code.equals("LK") || code.equals("LKA") || code.equals("144"))
            setCountry("斯里兰卡");
        else if (code.equals("SD") || code.equals("SDN") || code.equals("736"))
            setCountry("苏丹");
        else if (code.equals("SR") || code.equals("SUR") || code.equals("740"))
            setCountry("苏里南");
        else if (code.equals("SJ") || code.equals("SJM") || code.equals("744"))
            setCountry("斯瓦尔巴群岛");
        else if (code.equals("SZ") || code.equals("SWZ") || code.equals("748"))
            setCountry("斯威士兰");
        else if (code.equals("SE") || code.equals("SWE") || code.equals("752"))
            setCountry("瑞典");
        else if (code.equals("CH") || code.equals("CHE") || code.equals("756"))
            setCountry("瑞士");
        else if (code.equals("SY") || code.equals("SYR") || code.equals("760"))
            setCountry("叙利亚");
        else if (code.equals("TJ") || code.equals("TJK") || code.equals("762"))
            setCountry("塔吉克斯坦");
        else if (code.equals("TZ") || code.equals("TZA") || code.equals("834"))
            setCountry("坦桑尼亚");
        else if (code.equals("TH") || code.equals("THA") || code.equals("764"))
            setCountry("泰国");
        else if (code.equals("TG") || code.equals("TGO") || code.equals("768"))
            setCountry("多哥");
        else if (code.equals("TK") || code.equals("TKL") || code.equals("772"))
            setCountry("托克劳");
        else if (code.equals("TO") || code.equals("TON") || code.equals("776"))
            setCountry("汤加");
        else if (code.equals("TT") || code.equals("TTO") || code.equals("780"))
            setCountry("特立尼达和多巴哥");
        else if (code.equals("TN") || code.equals("TUN") || code.equals("788"))
            setCountry("突尼斯");
        else if (code.equals("TR") || code.equals("TUR") || code.equals("792"))
            setCountry("土耳其");
        else if (code.equals("TM") || code.equals("TKM") || code.equals("795"))
            setCountry("土库曼斯坦");
        else if (code.equals("TC") || code.equals("TCA") || code.equals("796"))
            setCountry("特克斯科斯群岛");
        else if (code.equals("TV") || code.equals("TUV") || code.equals("798"))
            setCountry("图瓦卢");
        else if (code.equals("UG") || code.equals("UGA") || code.equals("800"))
            setCountry("乌干达");
        else if (code.equals("UA") || code.equals("UKR") || code.equals("804"))
            setCountry("乌克兰");
        else if (code.equals("AE") || code.equals("ARE") || code.equals("784"))
            setCountry("阿联酋");
        else if (code.equals("GB") || code.equals("GBR") || code.equals("826"))
            setCountry("英国");
        else if (code.equals("US") || code.equals("USA") || code.equals("840"))
            setCountry("美国");
        else if (code.equals("UM") || code.equals("UMI") || code.equals("581"))
            setCountry("美国本土外小岛屿");
        else if (code.equals("UY") || code.equals("URY") || code.equals("858"))
            setCountry("乌拉圭");
        else if (code.equals("UZ") || code.equals("UZB") || code.equals("860"))
            setCountry("乌兹别克斯坦");
        else if (code.equals("VU") || code.equals("VUT") || code.equals("548"))
            setCountry("瓦努阿图");
        else if (code.equals("VA") || code.equals("VAT") || code.equals("336"))
            setCountry("梵蒂冈");
        else if (code.equals("VE") || code.equals("VEN") || code.equals("862"))
            setCountry("委内瑞拉");
        else if (code.equals("VN") || code.equals("VNM") || code.equals("704"))
            setCountry("越南");
        else if (code.equals("VG") || code.equals("VGB") || code.equals("092"))
            setCountry("英属维尔京群岛");
        else if (code.equals("VI") || code.equals("VIR") || code.equals("850"))
            setCountry("美属维尔京群岛");
        else if (code.equals("WF") || code.equals("WLF") || code.equals("876"))
            setCountry("瓦利斯和富图纳");
        else if (code.equals("EH") || code.equals("ESH") || code.equals("732"))
            setCountry("西撒哈拉");
        else if (code.equals("YE") || code.equals("YEM") || code.equals("887"))
            setCountry("也门");
        else if (code.equals("YU") || code.equals("YUG") || code.equals("891"))
            setCountry("南斯拉夫");
        else if (code.equals("ZM") || code.equals("ZMB") || code.equals("894"))
            setCountry("赞比亚");
        else if (code.equals("ZW") || code.equals("ZWE") || code.equals("716"))
            setCountry("津巴布韦");
        else
            setCountry("未知国家");
    }

    /**
     * Holds the name chosen by setCountryByCountryCode, or null if no text block long enough has
     * been decoded.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Chinese name after the zero-byte cut in setCnName; null until a block of at least 125
     * characters has been decoded.
     */
    public String getCnName() {
        return cnName;
    }

    /**
     * Applies the first-zero-byte cut to the 15-character slot at offsets 79 to 94. The cut
     * position counts encoded bytes, not characters, so a name in Chinese characters occupies
     * several bytes per character before the zero. The result still holds exactly the characters
     * before the first U+0000.
     */
    private void setCnName(String cnName) {
        int endIndex = 0;
        byte[] byteStr = cnName.getBytes();
        for (int i = 0; i < byteStr.length; i++) {
            if (byteStr[i] == 0) {
                endIndex = i;
                break;
            } else {
                endIndex = byteStr.length;
            }
        }
        if (endIndex > 0 && endIndex < byteStr.length) {
            this.cnName = new String(byteStr, 0, endIndex);
        } else {
            this.cnName = cnName.trim();
        }
    }

    /**
     * Returns the range built by getValidityTime(String), for example 2020.01.01-2030.01.01, not
     * the raw 16-character slot.
     */
    public String getValidityTime() {
        return validityTime;
    }

    /**
     * Returns the form built by getBirthDay, for example 1990年01月02日.
     */
    public String getBirth() {
        return birth;
    }

    private void setBirth(String birth) {
        this.birth = birth;
    }

    /**
     * Stores the two-character slot at offsets 118 to 120 as read, without trimming.
     */
    private void setLicVer(String licVer) {
        this.licVer = licVer;
    }

    public String getLicVer() {
        return licVer;
    }

    /**
     * Stores the four-character slot at offsets 120 to 124 as read, without trimming.
     */
    private void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDeptCode() {
        return deptCode;
    }

    /**
     * Stores the single character at offset 124, the same position that CheckType and CheckTypeEx
     * inspect.
     */
    private void setLicType(String licType) {
        this.licType = licType;
    }

    public String getLicType() {
        return licType;
    }

    private void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }

    /**
     * Overload that turns the trimmed sex slot into text. A value equal to BOY_CODE gives 男, and
     * every other value, blank included, gives 女. A null argument would throw, but the decode path
     * always passes a substring.
     */
    private String getSex(String sex) {
        if (sex.equals(BOY_CODE)) return "男";
        else return "女";
    }

    /**
     * Slices an eight-character yyyyMMdd slot at 0-4, 4-6 and 6-8, so 19900102 becomes
     * 1990年01月02日. No digit check is made. Input shorter than 8 characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getBirthDay(String birthDay) {
        return birthDay.substring(0, 4) + "年" + birthDay.substring(4, 6) + "月" + birthDay.substring(6, 8) + "日";
    }

    /**
     * Builds a dotted date range from the 16-character slot. When the text contains 长期, only the
     * first 8 characters are read as the start date, giving for example 2015.03.04-长期. Otherwise
     * characters 0-8 and 8-16 are the start and end dates, so 2020010120300101 becomes
     * 2020.01.01-2030.01.01; that branch needs at least 16 characters.
     */
    private String getValidityTime(String validity) {
        if (validity.indexOf("长期") != -1) {
            return validity.substring(0, 4) + "." + validity.substring(4, 6) + "." + validity.substring(6, 8) + "-长期";
        } else {
            return validity.substring(0, 4) + "." + validity.substring(4, 6) + "." + validity.substring(6, 8) + "-" + validity.substring(8, 12) + "." + validity.substring(12, 14) + "."
                    + validity.substring(14, 16);
        }
    }

    /**
     * Slices the decoded text at fixed character offsets: English name 0-60, sex 60, id 61-76,
     * country code 76-79, Chinese name 79-94, validity 94-110, birth 110-118, version 118-120,
     * department code 120-124 and type 124. The declared exception comes only from the charset
     * names, and the Java platform must support both UTF-16LE and UTF-8.
     */
    private void decodeIdCardBaseInfo(byte[] content) throws UnsupportedEncodingException {
        // UTF-16LE uses two bytes per character here, so a 250-byte block gives the 125 characters
        // the layout needs.
        String unicodeStr = new String(content, "UTF-16LE");
        // Re-encodes to UTF-8 and decodes with the platform default charset. With a UTF-8 default,
        // as on Android, the characters come back unchanged, so the offsets below count characters
        // of the original block.
        String utf8str = new String(unicodeStr.getBytes("UTF-8"));
        // Shorter text would make the fixed substrings throw, so the method returns early and
        // every decoded field keeps its earlier value.
        if (utf8str.length() < 125) {
            return;
        }
        setEnName(utf8str.substring(0, 60));
        // The slot is trimmed so that surrounding spaces or zero chars do not block a match with
        // BOY_CODE.
        String sex = utf8str.substring(60, 61).trim();
        setSex(getSex(sex));
        setId(utf8str.substring(61, 76));
        // Assigned directly rather than through a setter. Trimming lets the lookup see CHN rather
        // than padded text.
        countryCode = utf8str.substring(76, 79).trim();
        setCountryByCountryCode(countryCode);
        setCnName(utf8str.substring(79, 94));
        // The 16-character slot holds start and end dates, or a start date followed by 长期; it is
        // formatted before storage.
        setValidityTime(getValidityTime(utf8str.substring(94, 110)));
        setBirth(getBirthDay(utf8str.substring(110, 118)));
        setLicVer(utf8str.substring(118, 120));
        setDeptCode(utf8str.substring(120, 124));
        setLicType(utf8str.substring(124, 125));
    }

    private int getContentLength() {
        return contentLength;
    }

    public int getPhotolength() {
        return photolength;
    }

    public int getFplength() {
        return fplength;
    }

    private byte[] getContent() {
        return content;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getFpdata() {
        return fpdata;
    }

    /**
     * Parses the 4-byte-header layout. Bytes 0-1 and 2-3 are big-endian lengths of the text and
     * photo blocks, which follow the header back to back. readLen is the count of valid bytes in
     * listData. Both readLen and the array length must cover the header plus both blocks, or
     * nothing is copied.
     */
    public void unPacket(byte[] listData, int readLen) {
        // Lengths are reset first so that every early return leaves them at zero.
        this.contentLength = 0;
        this.photolength = 0;
        this.fplength = 0;

        // Fewer than 4 valid bytes cannot hold both length fields.
        if (readLen < 4) {
            return;
        }
        int contentlen = 0;
        int photolen = 0;

        // Java bytes are signed, so the shift is masked to bits 8-15 and the low byte to 0-255.
        // Header bytes 0x80 0x10 give 0x8000 + 0x10 = 32784 rather than a negative value, so each
        // length lies in 0 to 65535.
        contentlen = ((listData[0] << 8) & 0xFF00);
        contentlen += listData[1] & 0xFF;

        photolen = ((listData[2] << 8) & 0xFF00);
        photolen += listData[3] & 0xFF;

        // With each length at most 65535, the sum cannot overflow an int. For example, a text
        // length of 256 and a photo length of 1024 need at least 1284 bytes in both readLen and
        // the array.
        if (4 + contentlen + photolen > readLen || 4 + contentlen + photolen > listData.length) {
            this.contentLength = 0;
            this.photolength = 0;
            return;
        }

        // Lengths are stored before copying, so they stay set even when the text later proves too
        // short to decode.
        this.contentLength = contentlen;
        this.photolength = photolen;

        if (contentlen > 0) {
            content = new byte[contentlen];
            // The text block starts right after the 4-byte header.
            System.arraycopy(listData, 0x04, content, 0, contentlen);
            try {
                // An encoding exception is only printed; the decoded fields then keep their
                // previous values.
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (photolen > 0) {
            photo = new byte[photolen];
            // The photo block starts at 4 + contentlen, for example offset 260 after a 256-byte
            // text block.
            System.arraycopy(listData, 0x04 + contentlen, photo, 0, photolen);
        }
    }

    /**
     * returnValue -1:参数错误(解码头失败) -2:参数错误(数据长度错误)
     * -3:参数错误(解码内容失败) 1:居民身份证 2：外国人永久居留身份证 3：港澳台居民居住证
     */
    public static int CheckType(byte[] listData, int readLen) {
        // Reads the same header as unPacket but keeps no state. It returns 1, 2 or 3 only when the
        // text block decodes to at least 125 characters; -1 means fewer than 4 valid bytes.
        if (readLen < 4) {// 确保区域数据正确
            return -1;
        }

        int contentlen = 0;
        int photolen = 0;

        // Same big-endian decoding as unPacket; header bytes 0x01 0x00 give a text length of 256.
        contentlen = ((listData[0] << 8) & 0xFF00);
        contentlen += listData[1] & 0xFF;

        photolen = ((listData[2] << 8) & 0xFF00);
        photolen += listData[3] & 0xFF;

        // Returns -2 when the header plus both blocks exceed readLen or the array, even though the
        // photo block is never read here.
        if (4 + contentlen + photolen > readLen || 4 + contentlen + photolen > listData.length) {// 确保数据正确
            return -2;
        }

        // Only the text block is copied, to reach the type letter; a text length of zero skips to
        // the final -3.
        if (contentlen > 0) {
            byte[] content = new byte[contentlen];
            System.arraycopy(listData, 0x04, content, 0, contentlen);
            String str;
            try {
                str = new String(content, "UTF-16LE");
                // Uses the same UTF-16LE, UTF-8 and default-charset round trip as
                // decodeIdCardBaseInfo, so offset 124 here is the character that unPacket stores
                // as licType.
                String text = new String(str.getBytes("UTF-8"));
                // Below 125 characters the type slot does not exist, so the result is -3.
                if (text.length() < 125)
                    return -3;
                String strtype = text.substring(124, 125);
                if (strtype.equals("I"))// 外国人永久居留身份证 = I
                    return 2;
                if (strtype.equals("J"))// 港澳台居民居住证 = J
                    return 3;

                return 1;// 居民身份证
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return -3;
            }
        }
        // Reached when the header gives a text length of zero.
        return -3;
    }

    /**
     * Handles the extended layout with a 6-byte header. Bytes 0-1, 2-3 and 4-5 are big-endian
     * lengths of the text, photo and fpdata blocks, stored back to back after the header. It uses
     * the same reset, bounds check and copy order as unPacket, with every offset shifted by two.
     */
    public void unPacketExt(byte[] listData, int readLen) {
        this.contentLength = 0;
        this.photolength = 0;
        this.fplength = 0;

        // Six valid bytes are needed to hold the three length fields.
        if (readLen < 6) {
            return;
        }

        int contentlen = 0;
        int photolen = 0;
        int fplen = 0;

        contentlen = ((listData[0] << 8) & 0xFF00);
        contentlen += listData[1] & 0xFF;

        photolen = ((listData[2] << 8) & 0xFF00);
        photolen += listData[3] & 0xFF;

        // The third length uses the same masking, so fplen is also 0 to 65535.
        fplen = ((listData[4] << 8) & 0xFF00);
        fplen += listData[5] & 0xFF;


        // Six plus three 16-bit lengths is at most 196611, so the sum cannot overflow. For
        // example, lengths 256, 1024 and 512 need 1798 valid bytes.
        if (6 + contentlen + photolen + fplen > readLen || 6 + contentlen + photolen + fplen > listData.length) {
            this.contentLength = 0;
            this.photolength = 0;
            this.fplength = 0;
            return;
        }

        // fplength becomes nonzero only after a header that passed the check above.
        this.contentLength = contentlen;
        this.photolength = photolen;
        this.fplength = fplen;

        if (contentlen > 0) {
            content = new byte[contentlen];
            // The text starts at offset 6 here, not 4, because of the longer header.
            System.arraycopy(listData, 6, content, 0, contentlen);
            try {
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (photolen > 0) {
            photo = new byte[photolen];
            // The photo block starts at 6 + contentlen, for example offset 262 after a 256-byte
            // text block.
            System.arraycopy(listData, 6 + contentlen , photo, 0,
                    photolen);
        }

        if (fplen > 0) {
            fpdata = new byte[fplen];
            // fpdata follows the photo block: with lengths 256 and 1024 it starts at 6 + 256 +
            // 1024 = 1286.
            System.arraycopy(listData, 6 + contentlen + photolen, fpdata, 0,
                    fplen);
        }
    }

    /**
     * Counterpart of CheckType for the 6-byte header, with the same return codes. It returns -1
     * below 6 valid bytes and -2 when 6 plus all three lengths exceeds readLen or the array. The
     * type letter is still read at character 124 of the text block.
     */
    public static int CheckTypeEx(byte[] listData, int readLen) {
        if (readLen < 6) {// 确保区域数据正确
            return -1;
        }

        int contentlen = 0;
        int photolen = 0;
        int fplen = 0;

        contentlen = ((listData[0] << 8) & 0xFF00);
        contentlen += listData[1] & 0xFF;

        photolen = ((listData[2] << 8) & 0xFF00);
        photolen += listData[3] & 0xFF;

        fplen = ((listData[4] << 8) & 0xFF00);
        fplen += listData[5] & 0xFF;

        // A third length that does not fit also gives -2, although fpdata itself is never read
        // here.
        if (6 + contentlen + photolen + fplen > readLen || 6 + contentlen + photolen + fplen > listData.length) {// 确保数据正确
            return -2;
        }

        if (contentlen > 0) {
            byte[] content = new byte[contentlen];
            // Copies the text block from offset 6, after the three length fields.
            System.arraycopy(listData, 6, content, 0, contentlen);
            String str;
            try {
                str = new String(content, "UTF-16LE");
                String text = new String(str.getBytes("UTF-8"));
                // Fewer than 125 decoded characters leave no type slot, so the result is -3.
                if (text.length() < 125)
                    return -3;
                String strtype = text.substring(124, 125);
                if (strtype.equals("I"))// 外国人永久居留身份证 = I
                    return 2;
                if (strtype.equals("J"))// 港澳台居民居住证 = J
                    return 3;

                return 1;// 居民身份证
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return -3;
            }
        }
        // Reached when the header gives a text length of zero.
        return -3;
    }
}
