/*
 * Turns validated game and channel identifiers into a premium SMS payment order, using a text
 * config read from the classpath resource dcn.bin. createOrder checks its inputs, then
 * resolveSmsCode rereads the config, picks billing group 1 or 2 and one entry within that group,
 * and builds the destination and message. When that destination is a long number, resolveFreeCode
 * adds a second, free destination and code. Each config value is found line by line with
 * findConfigValue, and code and destination values are decoded with unshiftChars before use. The
 * class keeps no state between calls, so every order reads the resource again.
 */
package payment.codes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PaymentCodes {

    /**
     * Returns {destination, code}. Any failure becomes the same IllegalArgumentException, such as
     * a missing key (null reaching unshiftChars) or a code without '|'. The code is the text
     * before '|', then the four ids, then the text after '|', then '-' and the price, e.g. "AB|CD"
     * gives "AB"+ids+"CD-10".
     */
    private static String[] resolveFreeCode(final String channelId, final String gameId, final String actionId, final String machineId, final String priceString) {
        try {
            final String configText = PaymentCodes.readConfig();
            // 计费代码
            String freeCode = PaymentCodes.findConfigValue(configText, "DJFreeCode");
            // 手机号码
            String freeDest = PaymentCodes.findConfigValue(configText, "DJFreeDest");
            freeCode = PaymentCodes.unshiftChars(freeCode);
            freeDest = PaymentCodes.unshiftChars(freeDest);
            // 免费计费代码和手机号码   存在多组的情况.
            if (freeCode.indexOf(';') > 0) {
                final String[] codes = PaymentCodes.split(freeCode, ";");
                final String[] dests = PaymentCodes.split(freeDest, ";");
                // The current time modulo the group count picks the entry, e.g. 3 groups at millis
                // 1000 gives index 1.
                final int idx = (int) (System.currentTimeMillis() % codes.length);
                freeCode = codes[idx];
                freeDest = dests[idx];
            }
            //计算最终的计费代码
            final int idx = freeCode.indexOf('|');
            freeCode = freeCode.substring(0, idx) +
                    channelId +  //渠道id
                    gameId +     //游戏id
                    actionId +   //动作id
                    machineId +  //机型id
                    freeCode.substring(idx + 1) + '-' +   //基本计费代码
                    priceString;

            return new String[]{freeDest, freeCode};
        } catch (final Exception e) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    /**
     * Returns five strings {destination, code, group "1" or "2", description, "true" or "false"
     * for long SMS}. Only IOException is caught and turned into the final exception; parsing
     * failures such as a missing '|' propagate unchanged.
     */
    private static String[] resolveSmsCode(final String channelId, final String gameId, final String actionId, final String machineId) {
        try {
            final String configText = PaymentCodes.readConfig();
            // 计费代码
            String smsCode1 = PaymentCodes.findConfigValue(configText, "DJSMSCode1");
            String smsCode2 = PaymentCodes.findConfigValue(configText, "DJSMSCode2");
            if ((smsCode1 == null || smsCode1.length() == 0) && (smsCode2 == null || smsCode2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            // 两个产品   根据7成概率模型来进行计算.
            if ((smsCode2 != null && smsCode2.length() > 0 && (System.currentTimeMillis() % 10) < 7) || smsCode1 == null || smsCode1.length() == 0) { // 使用计费代码2
                // 计费代码
                smsCode2 = PaymentCodes.unshiftChars(smsCode2);
                String smsDest2 = PaymentCodes.unshiftChars(PaymentCodes.findConfigValue(configText, "DJSMSDest2"));
                String smsDesc2 = PaymentCodes.findConfigValue(configText, "DJSMSDesc2");
                final String smsShortCode2 = PaymentCodes.findConfigValue(configText, "DJSMSShortCode2");
                // A single "1" flag applies to the whole group unless the group list below carries
                // its own per-entry flags.
                boolean isShortCode2 = "1".equals(smsShortCode2);
                // 存在多组的情况  按时间戳选取其中一组
                String[] shortcodes_ = null;
                if (smsCode2.indexOf(';') > 0) {
                    final String[] codes = PaymentCodes.split(smsCode2, ";");
                    final String[] dests = PaymentCodes.split(smsDest2, ";");
                    final String[] descs = PaymentCodes.split(smsDesc2, ";");
                    // The short-code flags are split only when present, and are then indexed like
                    // the codes, so the list needs an entry for each code.
                    if (smsShortCode2 != null && smsShortCode2.length() > 0) {
                        shortcodes_ = PaymentCodes.split(smsShortCode2, ";");
                    }
                    final int idx = (int) (System.currentTimeMillis() % codes.length);
                    if (shortcodes_ != null) {
                        isShortCode2 = "1".equals(shortcodes_[idx]);
                    }
                    smsCode2 = codes[idx];
                    smsDesc2 = descs[idx];
                    smsDest2 = dests[idx];
                }
                // 计费手机号码 X开头代表长号码，去掉X就是号码本身.
                final boolean isLongSms = smsDest2.toUpperCase().startsWith("X");
                //确定是否需要拼接短代码.(这里区分长短，通过号码上的前缀确定)
                String code = null;
                // Long numbers send only the part before '|'. Short-code entries append a base-62
                // token built from channel, game and the part after '|'. All other entries insert
                // the four ids between the two parts.
                if (isLongSms) {
                    final int idx = smsCode2.indexOf('|');
                    code = smsCode2.substring(0, idx);  //最终的计费代码
                } else if (isShortCode2) {
                    final int idx = smsCode2.indexOf('|');
                    code = smsCode2.substring(0, idx) +
                            "" +
                            PaymentCodes.buildCode(channelId, gameId, smsCode2.substring(idx + 1));
                } else {
                    final int idx = smsCode2.indexOf('|');
                    code = smsCode2.substring(0, idx) +
                            channelId +  //渠道id
                            gameId +     //游戏id
                            actionId +   //动作id
                            machineId +  //机型id
                            smsCode2.substring(idx + 1);
                }
                return new String[]{
                        isLongSms ? smsDest2.substring(1) : smsDest2, //目的地
                        code,                                       //短信代码
                        "2",                                        // 计费类型   计费方式.
                        smsDesc2,                                   //计费点描述
                        (isLongSms ? "true" : "false"),             //是否长短信
                };
            } else {        // 使用计费代码1
                // 计费代码
                smsCode1 = PaymentCodes.unshiftChars(smsCode1);
                String smsDest1 = PaymentCodes.unshiftChars(PaymentCodes.findConfigValue(configText, "DJSMSDest1"));
                String smsDesc1 = PaymentCodes.findConfigValue(configText, "DJSMSDesc1");
                final String smsShortCode1 = PaymentCodes.findConfigValue(configText, "DJSMSShortCode1");
                boolean isShortCode1 = "1".equals(smsShortCode1);
                // 存在多组的情况 按时间戳选取其中一组
                String[] shortcodes_ = null;
                if (smsCode1.indexOf(';') > 0) {
                    final String[] codes = PaymentCodes.split(smsCode1, ";");
                    final String[] dests = PaymentCodes.split(smsDest1, ";");
                    final String[] descs = PaymentCodes.split(smsDesc1, ";");
                    if (smsShortCode1 != null && smsShortCode1.length() > 0) {
                        shortcodes_ = PaymentCodes.split(smsShortCode1, ";");
                    }
                    final int idx = (int) (System.currentTimeMillis() % codes.length);
                    if (shortcodes_ != null) {
                        isShortCode1 = "1".equals(shortcodes_[idx]);
                    }
                    smsCode1 = codes[idx];
                    smsDest1 = dests[idx];
                    smsDesc1 = descs[idx];
                }

                // Same destination, code and short-code rules as group 2, with group number "1".
                final boolean isLongSms = smsDest1.toUpperCase().startsWith("X");
                final String code;
                final int i = smsCode1.indexOf('|');
                if (isLongSms) {
                    code = smsCode1.substring(0, i);
                } else if (isShortCode1) {
                    final int idx = smsCode1.indexOf('|');
                    code = smsCode1.substring(0, idx) +
                            PaymentCodes.buildCode(channelId, gameId, smsCode1.substring(idx + 1));
                } else {
                    final int idx = smsCode1.indexOf('|');
                    code = smsCode1.substring(0, idx) +
                            channelId +//渠道id
                            gameId +
                            actionId +
                            machineId +
                            smsCode1.substring(idx + 1);
                }

                return new String[]{
                        isLongSms ? smsDest1.substring(1) : smsDest1,       //目的地
                        code,
                        "1",                                                //计费类型
                        smsDesc1,
                        (isLongSms ? "true" : "false"),
                };
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        throw new IllegalArgumentException("未找到收费代码！");
    }

    /**
     * Channel and game must be three parseable digits. Action (two) and model (three) are checked
     * only when non-null. The price must be at most two characters and even. The free code is
     * fetched only when the SMS destination is a long number.
     */
    public static PaymentOrder createOrder(final String channelId, final String gameId, final String actionId, final String modelId, final String priceString) throws IllegalArgumentException {
        if (channelId == null || gameId == null || gameId.length() != 3 || channelId.length() != 3 || !PaymentCodes.isNumeric(gameId) || !PaymentCodes.isNumeric(channelId)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if (actionId != null && (actionId.length() != 2 || !PaymentCodes.isNumeric(actionId))) {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if (modelId != null && (modelId.length() != 3 || !PaymentCodes.isNumeric(modelId))) {
            throw new IllegalArgumentException("无效机型ID！");
        }
        if (priceString == null || priceString.length() > 2 || !PaymentCodes.isNumeric(priceString)) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        final int originalPrice = Integer.parseInt(priceString);
        if ((originalPrice % 2) != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        final PaymentOrder order = new PaymentOrder();
        final int price = Integer.parseInt(priceString);
        // 计费代码
        final String[] prices = PaymentCodes.resolveSmsCode(channelId, gameId, actionId, modelId);// 短信信息
        // The group number doubles as the divisor for the price, e.g. "10" with group 2 gives
        // price 5, and with group 1 gives 10.
        final int count = Integer.parseInt(prices[2]);// 计费代码组号
        order.smsType = count;// 1或2

        order.destination = prices[0];        //目的地
        order.message = prices[1];

        order.price = price / count;
        order.description = prices[3];// 计费点描述

        if (prices[4].equals("true")) {
            // 免费代码
            final String[] frees = PaymentCodes.resolveFreeCode(channelId, gameId, actionId, modelId, priceString);// 免费信息
            order.freeDestination = frees[0];
            order.freeCode = frees[1];
        }
        return order;
    }

    /**
     * Accepts anything Integer.parseInt accepts, including a leading sign; callers check the
     * length separately.
     */
    private static boolean isNumeric(final String target) {
        try {
            Integer.parseInt(target);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * 读入dcn.bin
     */
    private static String readConfig() throws IOException {
        // Each 512-byte chunk is decoded as UTF-8 on its own before it is appended.
        final StringBuffer szBuffer = new StringBuffer();
        InputStream input = null;
        try {
            input = PaymentCodes.class.getResourceAsStream("/dcn.bin");
            final byte[] b = new byte[512];
            int len = 0;
            while ((len = input.read(b)) > 0) {
                szBuffer.append(new String(b, 0, len, "UTF-8"));
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }

        // 处理换行
        return szBuffer.toString().replace('\r', ' ');
    }

    /**
     * 获取配置
     */
    private static String findConfigValue(final String cfg, final String header) {
        // Returns the text after the first ':' of the first trimmed line that starts with header,
        // or null if none does. Only lines ending in '\n' are scanned. If no ':' is present,
        // indexOf gives -1 and the whole line is returned.
        String szRet = null;

        int i = 0;
        int j = cfg.indexOf("\n");
        // A '\n' at position 0 gives j == 0 and ends the scan before any line is checked.
        while (j > 0) {
            final String s = cfg.substring(i, j).trim();
            if (s.startsWith(header)) {
                final int n = s.indexOf(":");
                szRet = s.substring(n + 1);
                break;
            }
            i = j + 1;
            j = cfg.indexOf("\n", i);
        }
        return szRet;
    }

    /**
     * 拆分
     */
    private static String[] split(final String src, final String regex) {
        // Splits on the literal separator, not a regex, and keeps empty fields, e.g. "a;;b" gives
        // ["a","","b"] and "a;" gives ["a",""].
        final Vector v = new Vector();
        int last = 0;
        int next = 0;
        final int szRegex = regex.length();
        while (true) {
            // indexOf is below last only when it returns -1, that is, when no separator is left.
            if (src.indexOf(regex, last) < last) {
                break;
            }
            next = src.indexOf(regex, last);
            if (next == last) {
                v.addElement("");
            } else {
                v.addElement(src.substring(last, next));
            }
            last = next + szRegex;
        }

        // The remainder after the last separator is always added, as "" when the text ends with
        // the separator.
        if (last < src.length()) {
            v.addElement(src.substring(last));
        } else {
            v.addElement("");
        }

        final String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    // 去掉末位字符，并将数字和大写字母移回原位
    private static String unshiftChars(final String src) {
        // Drops the last character, then shifts digits and uppercase letters back within their
        // ranges. Digits 0-2 move up 7 and 3-9 move down 3, e.g. '0'→'7' and '5'→'2'. Letters A-C
        // move up 23 and D-Z move down 3, e.g. 'A'→'X' and 'D'→'A'. Other bytes pass through. A
        // null or empty input throws.
        final String rc = src.substring(0, src.length() - 1);
        final byte[] bakChar = rc.getBytes();
        final byte[] szOut = new byte[bakChar.length];
        for (int i = 0; i < bakChar.length; i++) {
            byte b = bakChar[i];
            if (b >= '0' && b <= '9') {
                b += (b <= '2' ? 7 : -3);
            } else if (b >= 'A' && b <= 'Z') {
                b += (b <= 'C' ? 23 : -3);
            }
            szOut[i] = b;
        }
        return new String(szOut);
    }

    /**
     * 构建代码
     */
    private static String buildCode(final String channelId, final String gameId, final String actionId) {
        // The concatenated digits are written in base 62 with digits 0-9, A-Z and a-z, left-padded
        // with '0' to five characters.
        final String source = channelId + gameId + actionId;
        int limit = Integer.parseInt(source);
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits, so the result
        // never exceeds five characters.
        if (limit > 916132831) {
            throw new IllegalArgumentException("cpId:" +  channelId + "gameId:" +  gameId + "channelId:" + actionId + ", too large! unsupports!@_@");
        }
        final int BUFFER_SIZE = 200;
        final byte[] buffer = new byte[BUFFER_SIZE];
        int idxBuffer = 0;
        while (true) {
            // Digits come out least-significant first, e.g. 125 gives '1' then '2' ((125-1)/62 =
            // 2), which reverses to "21" and pads to "00021".
            final int idx = limit % 62;
            byte b = 0;
            if (idx >= 10 && idx < 36) {
                // 加大写字母
                b = (byte) ('A' + (idx - 10));
            } else if (idx >= 36 && idx < 62) {
                // 加小写字母
                b = (byte) ('a' + (idx - 36));
            } else {
                // 加0-9
                b = (byte) ('0' + idx);
            }
            buffer[idxBuffer] = b;
            idxBuffer++;
            // Zero still writes one '0' digit before the loop ends.
            if (limit < 62) {
                break;
            }
            limit = (limit - idx) / 62;
        }

        final String computed = new String(PaymentCodes.reverseNonZero(buffer));// 逆序，并去掉未使用的0字节
        final int additional = 5 - computed.length();
        if (additional == 0) {
            return computed;
        }
        final StringBuffer fmt = new StringBuffer();
        for (int i = 0; i < additional; i++) {
            fmt.append('0');// 不足5位前加零
        }
        fmt.append(computed);

        return fmt.toString();
    }

    /**
     * Reverses the whole buffer and keeps its last `kept` bytes. Because the written digits are
     * all positive ASCII and sit at the start of the buffer, with zeros after, they land exactly
     * in that tail.
     */
    private static byte[] reverseNonZero(final byte[] b) {
        final byte[] prefixes = new byte[b.length];
        int kept = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] > 0) {
                kept++;
            }
            prefixes[b.length - i - 1] = b[i];
        }
        final byte[] ret = new byte[kept];
        for (int j = 0; j < kept; j++) {
            ret[j] = prefixes[(prefixes.length - kept) + j];
        }
        return ret;
    }

}
