package unnamed;

public final class DecimalUtil {
    /**
     * Holds 10^0 through 10^14, so any exponent or scale used to index it must stay within 0..14.
     */
    public static final long[] powersOfTen = {1, 10, 100, 1000, 10000, 100000,
        1000000, 10000000, 100000000, 1000000000, 10000000000l,
        100000000000l, 1000000000000l, 10000000000000l, 100000000000000l};

    private static boolean isFractional(int packed) {
        if ((packed & 0x80000000) != 0) {  // MSB set means the exponent is negative,
                 return true;              // i.e. the value has fractional digits.
            }
        else {
            return false;
        }
    }
    private static boolean isNegative(int packed) {
        if ((packed & 0x08000000) != 0) {  // bit 27 is sign part
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Bit 31 is masked off before the shift, so the result is always 0..7 and never sign-extended.
     */
    private static int exponentOf(int packed) {
        return (packed & 0x70000000) >> 28; // 30,29,28 bits are the exponent part.
    }
    private static int mantissaOf(int packed) {
        // The 27-bit mask keeps the mantissa non-negative, at most 134217727.
        return packed & 0x07FFFFFF;  // first 27 bits are the mantisa part
    }

    /** Converts a packed representation of a decimal to a long int scaled
     * by ten to the power of baseExponent.
     *
     * @param packed        The packed decimal value.
     * @param baseExponent  The desired number of fractional digits. Digits beyond
     *                      this number are truncated.
     * @return              The scaled value.
     */
    static public long toLongValue(int packed, int baseExponent){
        long value;
        if ((packed & 0x08000000) == 0) { // Is sign bit 1(-) or 0(+) ?
             value = (packed & 0x07FFFFFF); // + sign implies a positive value.
        }
        else {
             value = -(packed & 0x07FFFFFF);
        }
        int exponent;
        if ((packed & 0x80000000) == 0) {
             // Bit 31 clear means the packed exponent adds trailing zeros, so it raises the scale.
             exponent = baseExponent + ((packed & 0x70000000) >> 28);
        }
        else {
             exponent = baseExponent - ((packed & 0x70000000) >> 28);
            }
        // A positive exponent scales up and may overflow long for large mantissas; a zero or
        // negative one divides, truncating toward zero. For example, mantissa 12345 with
        // fractional exponent 2 and baseExponent 1 gives exponent -1, so 12345 / 10 = 1234.
        return (exponent>0)?
            value * powersOfTen[exponent]:
            value / powersOfTen[-exponent];
    }

    /**
     * Converts packed decimal to a presentaion either un-grouped fractional string OR
     * ungrouped fixed string.
     *
     * @param packed The packed decimal value.
     * @param buff A String Buffer to reuse, or null for a new one.
     * @return The buffer holding the text.
     */
    public static StringBuffer formatDecimal(int packed, StringBuffer buff){
        if(buff == null){
            buff = new StringBuffer();
        }
        buff.setLength(0);
        // Only the sign bit set with every other field zero is read as "no value"; the buffer is
        // returned empty.
        if(packed == Integer.MIN_VALUE) return buff;  // All as blanks.
        int exp = exponentOf(packed);
        int mantissa = mantissaOf(packed);

        if(isFractional(packed)){ // as fractional, exp indicates the position of the decimal point.
            if(isNegative(packed)){
                buff.append('-');
            }
            // Pads leading zeros so the mantissa has more digits than exp and at least one digit
            // stays left of the point.
            for(int i=exp;i>=0;i--){
                if(powersOfTen[i] > mantissa){
                    buff.append('0');
                }
            }
            // Appending mantissa*10 reserves one trailing cell that the shift loop below moves
            // digits into, turning the last-but-exp cell into the point. For example, mantissa 5
            // with exp 2 gives "00" + "50", then "0050" becomes "0.05".
            buff.append(mantissa * 10); // Avoids a decimal all on its own.
            int pos = buff.length()-1;
            while(exp > 0){
                buff.setCharAt(pos, buff.charAt(pos-1));
                pos--;
                exp--;
            }
            buff.setCharAt(pos, '.');
        } else { // as Fixed, if exp indicates pad with zeros.
            // Fixed values get exp trailing zeros; mantissa 12 with exp 3 prints "12000".
            buff.append(isNegative(packed)? -mantissa : mantissa);
            for(int i=0;i<exp;i++){
                buff.append('0');
            }
        }
        return buff;
    }

    /**
     * Formats a fixed point value (packed as value * 10 ^ exp). If expRequested is 0
     * no decimal point is written.
     *
     * @param value             The value.
     * @param exp               The exponent in powers of ten.
     * @param expRequested      The requested exponent in powers of ten.
     * @return                  The string representing the decimal value.
     */
    public static String formatFixed(long value, int exp, int expRequested){
        String s = "";
        // Integer division and remainder both truncate toward zero, so for a negative value either
        // part can be negative while the other is zero. The check below catches both cases and
        // strips the sign once.
        long left = value / powersOfTen[exp];
        long right = value % powersOfTen[exp];
        if(left < 0 || right < 0){
            left = -left;
            right = -right;
                 s+= "-";
        }
        if(exp > expRequested){                       //need to round
            // Adds half of the last kept digit so the truncation in zeroPad rounds half up. For
            // example, with exp 3 and expRequested 1, 50 is added to right.
            right += 5*powersOfTen[exp-expRequested-1];
        }
        // Rounding can carry into the integer part. For example, 1.96 rounded to one place makes
        // right 1010, which becomes left 2, right 10.
        if(right >= powersOfTen[exp]){
            left++;
            right -= powersOfTen[exp];
        }
        s+= String.valueOf(left);                    //The Integer part
        if(expRequested != 0) s+= ".";               //the part after the '.' isn't present for integer information
        return s + zeroPad(right, exp, expRequested);//the fractional digits, zero padded
    }

    /**
     * Generate the fractional digits of a fixed point value. The result contains
     * totalPlaces characters.
     *
     * @param value             The numerical value
     * @param exp               The exponent specified in powers of ten.
     * @param totalPlaces       The total number of places of result.
     * @return                  The digits, padded or cut to totalPlaces.
     */
    private static String zeroPad(long value, int exp, int totalPlaces){
        StringBuffer s = new StringBuffer();
        StringBuffer v = (new StringBuffer()).append(value);
        // Pads leading zeros so value fills exp digits; v.length() is computed once because v is
        // never changed.
        for(int i=0;i<exp-v.length();i++){
            s.append("0");
        }
        s.append(value);
        int padding = totalPlaces-s.length();
        for(int i=0;i<padding;i++){
            s.append("0");
        }
        // Trailing digits past totalPlaces are cut here, which is why the caller rounds first.
        return s.toString().substring(0, totalPlaces);
    }

    /**
     * Searches a sorted array for a value including one that deviates by the tolerance.
     * It returns the first value discovered.
     *
     * @param array             A sorted array of integers
     * @param start             The start, initially 0
     * @param stop              The stop, initially (array.length - 1)
     * @param searchFor         The search value.
     * @param tolerance         The tolerance value.
     * @return                  The matching index, -1 if there isn't one.
     */
    public static int searchWithTolerance(int array[], int start, int stop, int searchFor, int tolerance){
        // start > stop means the range is exhausted; empty arrays arrive here on the first call.
        if(start > stop){
            return -1;
        }
        int median = (start + stop)/2;
        // The array must be sorted ascending for the halving to find a value within tolerance;
        // with several candidates, whichever median is hit first is returned.
        if(searchFor == array[median] || Math.abs(searchFor - array[median]) <= tolerance){
            return median;
        }
        return (searchFor > array[median])?
            searchWithTolerance(array, median+1, stop, searchFor, tolerance):
            searchWithTolerance(array, start, median-1, searchFor, tolerance);
    }

    /**
     * Reads one line of two-byte characters into the string buffer.
     * This method writes into the buffer iteratively until:
     *     1. Line complete (LF or CR LF)
     *     2. bufferEnd is reached
     *
     * @param stringBuffer      The string buffer the string is written into.
     * @param buffer            A buffer to read the character data from.
     * @param pointer           The offset from the start of the buffer to begin the read.
     * @param bufferEnd         The buffer end
     * @return                  the pointer advanced by the number of bytes read.
     */
    public static final int readHexLine(StringBuffer stringBuffer, byte[] buffer, int pointer, int bufferEnd){
        char ch;
                 stringBuffer.setLength(0);      // Avoids allocating a new string buffer.
        int pos = pointer;
        while(pos < bufferEnd){
            // Characters are two-byte little-endian, so pos advances by 2 and bufferEnd should
            // line up with character boundaries.
            ch = (char)SaveFile.readIntLE(buffer, pos, 2);
            pos += 2; // sizeof Unicode
            switch(ch){
                case '\n':
                         return pos;
                case '\r':    //CR LF line ending.
                    // The character after CR is read only when it lies before bufferEnd. A CR
                    // not followed by LF is kept in the text together with the character after it.
                    if(pos >= bufferEnd){
                        stringBuffer.append('\r');
                        return pos;
                    }
                    char ch2 = (char)SaveFile.readIntLE(buffer, pos, 2);
                    pos += 2; // sizeof Unicode
                    if(ch2 == '\n') return pos;
                    stringBuffer.append('\r');
                    stringBuffer.append(ch2);
                    break;
                default:
                    stringBuffer.append(ch);
            }
        }
        //eof as no new line
        return pos;
    }
}
