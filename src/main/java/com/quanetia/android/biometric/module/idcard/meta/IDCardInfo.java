/*
 * Holds the fields read from an identity card and decodes them from the reader's raw reply.
 * unPacket or unPacketExt reads big-endian 16-bit lengths from a header and copies out the blocks
 * that follow: text, photo and, in the Ext form, fingerprint. The text block goes to
 * decodeIdCardBaseInfo, which cuts the UTF-16LE text into fixed-width fields and formats sex,
 * nation and dates. The free-text setters cut each field at its first zero byte. setCardType must
 * be called before unpacking, because the card type sets the required text length and which extra
 * fields are read.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.io.UnsupportedEncodingException;

public class IDCardInfo {
    private String name; // 姓名
    private String sex; // 性别
    private String nation; // 民族
    private String birth; // 生日
    private String address; // 地址
    private String id; // 身份证号
    private String depart; // 发证机关
    private String validityTime; // 有效期
    /**
     * Byte counts taken from the packet header; each unpack method resets them to 0 first and
     * leaves them 0 when the header is short or the declared sizes don't fit.
     */
    private int contentLength;
    private int photolength;
    private int fplength;
    /**
     * Raw blocks copied out by the unpack methods; an array is replaced only when its header
     * length is positive, so a packet with a zero length leaves the earlier array in place.
     */
    private byte[] content;
    private byte[] photo;
    private byte[] fpdata;
    // 性别代码
    private static final String BOY_CODE = "1";
    /**
     * passNum and visaTimes are filled only when cardType is 3.
     */
    private String passNum;
    private int visaTimes;
    /**
     * 1 is the default and the only type for which nation is decoded; 3 adds pass number and visa
     * count and needs 121 characters instead of 110; other values decode only the common fields.
     */
    private int cardType = 1;

    /**
     * Call before unPacket or unPacketExt, since decodeIdCardBaseInfo reads this value while
     * decoding.
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    // 民族代码
    private static final String NATION_ARRAY[] = {"", "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝",
            "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲",
            "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
            "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安",
            "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    private void setName(String name) {
        // Re-encodes with the platform default charset and cuts at the first zero byte; e.g. bytes
        // 41 42 00 20 give len 2 and "AB". If there is no zero byte, or the zero is the very first
        // byte, the string is trimmed instead.
        byte[] oldName = name.getBytes();
        int len = oldName.length;
        for (int i = 0; i < oldName.length; i++) {
            if (oldName[i] == 0x00) {
                len = i;
                break;
            }
        }
        if (len > 0 && len < oldName.length) {
            this.name = new String(oldName, 0, len);
        } else
            this.name = name.trim();
    }

    /**
     * @return the birth
     */
    public String getBirth() {
        return this.birth;
    }

    private void setBirth(String birth) {
        this.birth = birth;
    }

    /**
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @param id the id to set
     */
    private void setId(String id) {
        this.id = id;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * @param address the address to set
     */
    private void setAddress(String address) {
        // Same zero-byte cut as setName, falling back to trim.
        byte[] oldaddress = address.getBytes();
        int len = oldaddress.length;
        for (int i = 0; i < oldaddress.length; i++) {
            if (oldaddress[i] == 0x00) {
                len = i;
                break;
            }
        }
        if (len > 0 && len < oldaddress.length) {
            this.address = new String(oldaddress, 0, len);
        } else
            this.address = address.trim();
    }

    /**
     * @return the depart
     */
    public String getDepart() {
        return this.depart;
    }

    /**
     * @param depart the depart to set
     */
    private void setDepart(String depart) {
        // Same zero-byte cut as setName; the value arrives already trimmed from
        // decodeIdCardBaseInfo.
        byte[] oldDepart = depart.getBytes();
        int len = oldDepart.length;
        for (int i = 0; i < oldDepart.length; i++) {
            if (oldDepart[i] == 0x00) {
                len = i;
                break;
            }
        }
        if (len > 0 && len < oldDepart.length) {
            this.depart = new String(oldDepart, 0, len);
        } else
            this.depart = depart.trim();
    }

    /**
     * @return the sex
     */
    public String getSex() {
        return this.sex;
    }

    /**
     * @param sex the sex to set
     */
    private void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * @return the nation
     */
    public String getNation() {
        return this.nation;
    }

    /**
     * @param nation the nation to set
     */
    private void setNation(String nation) {
        this.nation = nation;
    }

    /**
     * @return the validityTime
     */
    public String getValidityTime() {
        return this.validityTime;
    }

    /**
     * True for CJK ideographs (base, compatibility, extensions A and B) and for the CJK,
     * full-width and general punctuation blocks.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    /**
     * @param validityTime the validityTime to set
     */
    private void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }

    /**
     * Code "1" gives 男; any other code, including a blank, gives 女.
     */
    private String getSex(String sexCode) {
        return sexCode.equals(BOY_CODE) ? "男" : "女";
    }

    /**
     * nationCode must parse as an integer, or Integer.parseInt throws NumberFormatException. Codes
     * 1..56 index NATION_ARRAY, so "01" gives 汉 and index 0 is never reached. Codes 97, 98 and 59
     * have fixed names, and anything else returns an empty string.
     */
    public static String getNation(String nationCode) {
        int code = Integer.parseInt(nationCode);
        if (code == 97) {
            return "其他";
        } else if (code == 98) {
            return "外籍人士";
        } else if (code == 59) {
            return "穿青人族";
        } else if ((code > 0) && (code <= 56)) {
            return NATION_ARRAY[code];
        } else {
            return "";
        }
    }

    /**
     * Expects yyyyMMdd in at least 8 characters: "19900102" becomes 1990年01月02日; shorter input
     * throws StringIndexOutOfBoundsException.
     */
    private String getBirthDay(String birthday) {
        String year = birthday.substring(0, 4);
        String month = birthday.substring(4, 6);
        String day = birthday.substring(6, 8);
        return year + "年" + month + "月" + day + "日";
    }

    /**
     * If the value contains 长期, only the start date is kept: "20200101长期" gives 2020.01.01-长期.
     * Otherwise 16 digits form a range: "2020010120300101" gives 2020.01.01-2030.01.01.
     */
    private String getValidityTime(String validityTime) {
        if (validityTime.indexOf("长期") != -1) {
            String year = validityTime.substring(0, 4);
            String month = validityTime.substring(4, 6);
            String day = validityTime.substring(6, 8);
            return year + "." + month + "." + day + "-长期";
        } else {
            String syear = validityTime.substring(0, 4);
            String smonth = validityTime.substring(4, 6);
            String sday = validityTime.substring(6, 8);

            String eyear = validityTime.substring(8, 12);
            String emonth = validityTime.substring(12, 14);
            String eday = validityTime.substring(14, 16);
            return syear + "." + smonth + "." + sday + "-" + eyear + "." + emonth + "." + eday;
        }
    }

    private void setPassNum(String passNum) {
        // Same zero-byte cut as setName.
        byte[] oldPassNum = passNum.getBytes();
        int len = oldPassNum.length;
        for (int i = 0; i < oldPassNum.length; i++) {
            if (oldPassNum[i] == 0x00) {
                len = i;
                break;
            }
        }

        if (len > 0 && len < oldPassNum.length)
            this.passNum = new String(oldPassNum, 0, len);
        else
            this.passNum = passNum.trim();
    }

    public String getPassNum() {
        return this.passNum;
    }

    /**
     * Two characters that are not digits, such as spaces, make Integer.parseInt throw
     * NumberFormatException.
     */
    private void setVisaTimes(String visaTimes) {
        this.visaTimes = Integer.parseInt(visaTimes);
    }

    public int getVisaTimes() {
        return this.visaTimes;
    }

    private void decodeIdCardBaseInfo(byte[] attachInfo)
            throws UnsupportedEncodingException {
        // The text is decoded as UTF-16LE, then re-encoded to UTF-8 and read back with the default
        // charset; the offsets below count characters of retInfo, not raw bytes.
        String str = new String(attachInfo, "UTF-16LE");
        String retInfo = new String(str.getBytes("UTF-8"));
        // Text shorter than the layout needs is skipped without error, leaving every field from an
        // earlier decode unchanged.
        int requiredLength = (3 == this.cardType) ? 121 : 110;
        if (retInfo.length() < requiredLength) {
            return;
        }
        // Character layout: name 0-15, sex 15, nation 16-18, birth 18-26, address 26-61, id 61-79,
        // issuing authority 79-94, validity 94-110, and for type 3 pass number 110-119 and visa
        // count 119-121.
        setName(retInfo.substring(0, 15));
        setSex(getSex(retInfo.substring(15, 16)));
        if (1 == this.cardType) {
            setNation(getNation(retInfo.substring(16, 18)));
        }
        setBirth(getBirthDay(retInfo.substring(18, 26)));
        setAddress(retInfo.substring(26, 61));
        setId(retInfo.substring(61, 79).trim());
        setDepart(retInfo.substring(79, 94).trim());
        setValidityTime(getValidityTime(retInfo.substring(94, 110)));
        if (3 == this.cardType) {
            setPassNum(retInfo.substring(110, 119).trim());
            setVisaTimes(retInfo.substring(119, 121));
        }
    }

    /**
     * @return the contentLength
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * @return the photolength
     */
    public int getPhotolength() {
        return photolength;
    }

    public int getFplength() {
        return fplength;
    }

    /**
     * @return the content
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * @return the photo
     */
    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getFpdata() {
        return fpdata;
    }

    /**
     * The header is two big-endian 16-bit lengths (bytes 0-1 text, 2-3 photo), and the blocks
     * follow from offset 4. E.g. 01 00 04 00 gives 256 and 1024, so both len and bts.length must
     * be at least 1284.
     */
    public void unPacket(byte[] bts, int len) {
        contentLength = 0;
        photolength = 0;
        this.fplength = 0;

        if (len < 4) {
            return;
        }

        // Masking with 0xFF00 and 0xFF stops sign extension of negative bytes, keeping each length
        // in 0..65535.
        contentLength = (bts[0] << 8) & 0xFF00;
        contentLength += bts[1] & 0xFF;

        photolength = (bts[2] << 8) & 0xFF00;
        photolength += bts[3] & 0xFF;

        // len and bts.length are checked separately, so a buffer larger than its valid byte count
        // is accepted as long as both cover the declared blocks.
        if (contentLength + photolength + 4 > len
                || contentLength + photolength + 4 > bts.length) {
            contentLength = 0;
            photolength = 0;
            return;
        }

        if (contentLength > 0) {
            content = new byte[contentLength];
            System.arraycopy(bts, 4, content, 0, contentLength);
            try {
                // A decode error is only printed, and the photo is still copied afterwards.
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (photolength > 0) {
            photo = new byte[photolength];
            System.arraycopy(bts, contentLength + 4, photo, 0, photolength);
        }
    }

    /**
     * Works like unPacket with a third length, for fingerprint data, in bytes 4-5; the blocks
     * start at offset 6 in the order text, photo, fingerprint.
     */
    public void unPacketExt(byte[] bts, int len) {
        contentLength = 0;
        photolength = 0;
        fplength = 0;

        if (len < 6) {
            return;
        }

        contentLength = (bts[0] << 8) & 0xFF00;
        contentLength += bts[1] & 0xFF;

        photolength = (bts[2] << 8) & 0xFF00;
        photolength += bts[3] & 0xFF;

        fplength = (bts[4] << 8) & 0xFF00;
        fplength += bts[5] & 0xFF;

        if (contentLength + photolength + fplength + 6 > len
                || contentLength + photolength + fplength + 6 > bts.length) {
            contentLength = 0;
            photolength = 0;
            fplength = 0;
            return;
        }

        if (contentLength > 0) {
            content = new byte[contentLength];
            System.arraycopy(bts, 6, content, 0, contentLength);
            try {
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (photolength > 0) {
            photo = new byte[photolength];
            System.arraycopy(bts, contentLength + 6, photo, 0, photolength);
        }

        if (fplength > 0) {
            fpdata = new byte[fplength];
            // The fingerprint starts after both earlier blocks, at 6 + contentLength +
            // photolength.
            System.arraycopy(bts, contentLength + 6 + photolength, fpdata, 0,
                    fplength);
        }
    }

}
