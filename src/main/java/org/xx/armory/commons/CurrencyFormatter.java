package org.xx.armory.commons;

import java.math.BigDecimal;

/**
 * 货币金额相关方法。
 */
public final class CurrencyFormatter {

    private CurrencyFormatter() {
        assert false;
    }

    // 货币金额中的数字汉字
    private static final String[] CURRENCY_DIGIT_HZ = { // digit-hanzi
            "\u96F6",       // 零
            "\u58F9",       // 壹
            "\u8D30",       // 贰
            "\u53C1",       // 叁
            "\u8086",       // 肆
            "\u4F0D",       // 伍
            "\u9646",       // 陆
            "\u67D2",       // 柒
            "\u634C",       // 捌
            "\u7396"        // 玖
    };
    // 货币单位
    private static final String CURRENCY_HZ_YI   = "\u4ebf";    // 亿
    private static final String CURRENCY_HZ_WAN  = "\u4e07";    // 万
    private static final String CURRENCY_HZ_QIAN = "\u4edf";    // 仟
    private static final String CURRENCY_HZ_BAI  = "\u4f70";    // 佰
    private static final String CURRENCY_HZ_SHI  = "\u62fe";    // 拾
    private static final String CURRENCY_HZ_YUAN = "\u5143";    // 元
    private static final String CURRENCY_HZ_WHOLE= "\u6574";    // 整
    private static final String CURRENCY_HZ_JIAO = "\u89d2";    // 角
    private static final String CURRENCY_HZ_FEN  = "\u5206";    // 分

    private static final String[] CURRENCY_DIGIT_HZ_UNIT = { // digit-unit
            CURRENCY_HZ_YUAN,  // 10^0
            CURRENCY_HZ_SHI,   // 10^1
            CURRENCY_HZ_BAI,   // 10^2
            CURRENCY_HZ_QIAN,  // 10^3
            CURRENCY_HZ_WAN,   // 10^4
            CURRENCY_HZ_SHI,   // 10^5
            CURRENCY_HZ_BAI,   // 10^6
            CURRENCY_HZ_QIAN,  // 10^7
            CURRENCY_HZ_YI,    // 10^8
            CURRENCY_HZ_SHI,   // 10^9
            CURRENCY_HZ_BAI,   // 10^10
            CURRENCY_HZ_QIAN,  // 10^11
            CURRENCY_HZ_WAN,   // 10^12
            CURRENCY_HZ_SHI,   // 10^13
            CURRENCY_HZ_BAI,   // 10^14
            CURRENCY_HZ_QIAN   // 10^15
    };

    /**
     * 转换成汉字的货币金额(人民币简体)。
     *
     * @param  amount 需要转换的数字。
     * @return 转换后的中文货币(元精确到分)。
     */
    public static String toHz(BigDecimal amount) {

        if ( amount == null ) {
            return "";
        }
        // Zero must be handled here because the integer loop writes nothing for 0.
        if ( amount.compareTo(BigDecimal.ZERO) == 0 ) {
            return CURRENCY_DIGIT_HZ[0] + CURRENCY_DIGIT_HZ_UNIT[0];
        }

        StringBuilder sb = new StringBuilder();

        // 整数部分
        // ----------
        final int BUFFER_SIZE = 32;
        int[] buffer = new int[BUFFER_SIZE];
        // Only the integer part is spelled out; longValue drops the fraction and keeps the low 64
        // bits, so very large amounts wrap.
        long l = amount.longValue();
        // The sign is dropped and no negative marker is written; Long.MIN_VALUE stays negative
        // after negation.
        if ( l < 0L) {
            l = -l;
        }
        if ( l != 0L ) {
            // split every digit to buffer
            int i = 0;
            // Digits go in least-significant first, so buffer[i] holds the digit for 10^i; e.g.
            // 1205 gives buffer = {5,0,2,1}, i = 3.
            for(; l >= 10L; l /= 10L) {
                buffer[i++] = (int) (l % 10L);
            }
            buffer[i] = (int) l;

            // merge digits
            boolean prev_zero = false;
            // Only 16 units exist, so an integer part of 17 or more digits indexes past
            // CURRENCY_DIGIT_HZ_UNIT.
            for( ; i >= 0; --i) {
                int d = buffer[i];
                if ( d == 0 ) {
                    // Group units (元, 万, 亿, 万) sit at positions divisible by 4 and are written
                    // even when their digit is zero, so 100000 reads 壹拾万元; a 万 group that is all
                    // zeros gets none (100000000 reads 壹亿元), while 元 and 亿 are always written.
                    if ((i % 4) == 0 && (i == 0 || i == 8 || buffer[i + 1] + buffer[i + 2] + buffer[i + 3] != 0)) {
                        sb.append(CURRENCY_DIGIT_HZ_UNIT[i]);
                    }
                    prev_zero = true;
                } else {
                    // A run of zeros collapses into a single 零 before the next nonzero digit; 1005
                    // gives 壹仟零伍元.
                    if (prev_zero) {
                        sb.append(CURRENCY_DIGIT_HZ[0]);
                    }
                    sb.append(CURRENCY_DIGIT_HZ[d]);
                    sb.append(CURRENCY_DIGIT_HZ_UNIT[i]);
                    prev_zero = false;
                }
            }
        }

        // 角分部分
        // ----------
        long p1 = amount.longValue() * 100L;
        // movePointRight(2) truncates past the fen, so 12.349 gives p2 = 1234 and p1 = 1200,
        // leaving mi = 34 (叁角肆分).
        long p2 = amount.movePointRight(2).longValue();
        // Taking the absolute difference makes negative amounts yield positive 角/分 digits.
        int mi = (int) (p2 > p1 ? (p2-p1) : (p1-p2) );   // 角分部分(次要部分)
        if ( mi != 0 ) {
            int jiao = mi / 10;
            int fen  = mi % 10;

            // 角(jiao)
            if( jiao != 0 ) {
                sb.append(CURRENCY_DIGIT_HZ[jiao]);
                sb.append(CURRENCY_HZ_JIAO);  // 角
            }
            // 分(fen)
            if( fen != 0 ) {
                sb.append(CURRENCY_DIGIT_HZ[fen]);
                sb.append(CURRENCY_HZ_FEN);   // 分
            }
        } else {
            sb.append(CURRENCY_HZ_WHOLE);     // 整
        }

        return sb.toString();
    }

}
