/*
 * Converts one column of a string record into a number or a normalized string, using a conversion
 * read from a parameter stream. readParameters must run before process, because it fills the input
 * and output indexes, the conversion id, the format argument and the destination. process picks a
 * converter by id: even ids write a double into out_d, and odd *_STRING ids write text into out_s.
 * The static converters return NaN for null or unparseable input. convertDate is the exception: it
 * returns NaN only for null-like values and throws IllegalArgumentException for other dates it
 * cannot parse.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.PythonCalendar;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.drmatrix.DoubleArray;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataConversion extends AbstractDRTask {

    /**
     * Date formats that hold only a time of day.
     */
    public static final Pattern TIME_ONLY_PATTERN = Pattern.compile("^[Hhm:]+[ms:]s?( a)?$");

    /**
     * Currency symbols removed before parsing a number.
     */
    public static final Pattern CURRENCY_PATTERN = Pattern.compile("[\\\\$\\u00A3\\uFFE1\\u20AC\\u00A5\\uFFE5]|(EUR)");
    // 0
    static final short CONVERT_PERCENTAGE = 0;
    // 1
    static final short CONVERT_PERCENTAGE_STRING = 1;
    // 2
    static final short CONVERT_CURRENCY = 2;
    // 3
    static final short CONVERT_CURRENCY_STRING = 3;
    // 4
    static final short CONVERT_CURRENCY_NO_CENTS = 4;
    // 5
    static final short CONVERT_CURRENCY_NO_CENTS_STRING = 5;
    // 6
    static final short CONVERT_CURRENCY_CENTS_PERIOD = 6;
    // 7
    static final short CONVERT_CURRENCY_CENTS_PERIOD_STRING = 7;
    // 8
    static final short CONVERT_CURRENCY_CENTS_COMMA = 8;
    // 9
    static final short CONVERT_CURRENCY_CENTS_COMMA_STRING = 9;
    // 10
    static final short CONVERT_NONSTANDARD_NA = 10;
    // 11
    static final short CONVERT_NONSTANDARD_NA_STRING = 11;
    // 12
    static final short CONVERT_LENGTH = 12;
    // 13
    static final short CONVERT_LENGTH_STRING = 13;
    // 14
    static final short CONVERT_DATE = 14;
    // 15
    static final short CONVERT_DATE_STRING = 15;
    /**
     * A date that equals one of these after trimming, including the empty string, makes
     * convertDate return NaN without trying to parse it.
     */
    private static final String[] NULL_VALUES = new String[]{
            "null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF", "inf", "-inf", "-Inf", "-INF",
            "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN", "#N/A N/A", "NA", "#NA", "NULL", "NaN",
            "nan", "", "None",
    };
    /**
     * Lookup is exact and case-sensitive, so "null" and "NULL" match but "Null" does not.
     */
    private static final Set<String> NULL_VALUES_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(NULL_VALUES)));
    /**
     * Position in the input string array that process reads.
     */
    private int inIdx;
    /**
     * Position written in out_d or in out_s, depending on whether the id is numeric or a *_STRING
     * id.
     */
    private int outIdx;
    /**
     * Code compared with the CONVERT_* constants in process; an unknown code makes process write
     * nothing.
     */
    private short id;
    /**
     * Regex removed once by the three currency-format conversions, or the date format for the date
     * conversions; the other conversions ignore it.
     */
    private String fmt;
    /**
     * Read by DataConvertor to send numeric results either to its spare array or to the record's
     * doubles.
     */
    private DataConvertor.Destination destination;


    @Override
    public void readParameters(final DRDataInputStream dis) throws Exception {
        // The fields after the version check must be read in this order to match the stream
        // layout.
        validatedSerialVersionUID(1L, dis);
        // idx
        this.inIdx = dis.readInt();
        this.outIdx = dis.readInt();
        // id
        this.id = dis.readShort();
        // format argument for the currency and date conversions
        this.fmt = dis.readString();
        // Unknown destination text becomes NON_IMPLEMENTED instead of failing.
        this.destination = DataConvertor.Destination.fromString(dis.readString());
    }

    public int getInIdx() {
        return inIdx;
    }

    public int getOutIdx() {
        return outIdx;
    }

    public short getId() {
        return id;
    }

    public DataConvertor.Destination getDestination() {
        return destination;
    }

    /**
     * The caller decides which double array out_d is; the *_STRING cases ignore out_d and always
     * write to out_s.
     */
    public void process(String[] in_s, DoubleArray out_d, String[] out_s) {
        switch (this.id) {
            case CONVERT_PERCENTAGE:
                out_d.set(outIdx, DataConversion.convertPercentage(in_s[inIdx]));
                break;
            case CONVERT_PERCENTAGE_STRING:
                out_s[outIdx] = convertPercentageString(in_s[inIdx]);
                break;
            case CONVERT_CURRENCY:
                out_d.set(outIdx, DataConversion.convertCurrency(in_s[inIdx]));
                break;
            case CONVERT_CURRENCY_STRING:
                out_s[outIdx] = convertCurrencyString(in_s[inIdx]);
                break;
            case CONVERT_CURRENCY_NO_CENTS:
                out_d.set(outIdx, DataConversion.convertCurrencyNoCents(in_s[inIdx], fmt));
                break;
            case CONVERT_CURRENCY_NO_CENTS_STRING:
                out_s[outIdx] = convertCurrencyNoCentsString(in_s[inIdx], fmt);
                break;
            case CONVERT_CURRENCY_CENTS_PERIOD:
                out_d.set(outIdx, DataConversion.convertCurrencyCentsPeriod(in_s[inIdx], fmt));
                break;
            case CONVERT_CURRENCY_CENTS_PERIOD_STRING:
                out_s[outIdx] = convertCurrencyCentsPeriodString(in_s[inIdx], fmt);
                break;
            case CONVERT_CURRENCY_CENTS_COMMA:
                out_d.set(outIdx, DataConversion.convertCurrencyCentsComma(in_s[inIdx], fmt));
                break;
            case CONVERT_CURRENCY_CENTS_COMMA_STRING:
                out_s[outIdx] = convertCurrencyCentsCommaString(in_s[inIdx], fmt);
                break;
            case CONVERT_NONSTANDARD_NA:
                out_d.set(outIdx, DataConversion.convertNonstandardNa(in_s[inIdx]));
                break;
            case CONVERT_NONSTANDARD_NA_STRING:
                out_s[outIdx] = convertNonstandardNaString(in_s[inIdx]);
                break;
            case CONVERT_LENGTH:
                out_d.set(outIdx, DataConversion.convertLength(in_s[inIdx]));
                break;
            case CONVERT_LENGTH_STRING:
                out_s[outIdx] = convertLengthString(in_s[inIdx]);
                break;
            case CONVERT_DATE:
                out_d.set(outIdx, DataConversion.convertDate(in_s[inIdx], fmt));
                break;
            case CONVERT_DATE_STRING:
                out_s[outIdx] = convertDateString(in_s[inIdx], fmt);
                break;
            default:
                break;
        }
    }

    /**
     * Convert percentage
     *
     * @param x - input value
     * @return x without %
     */
    public static double convertPercentage(String x) {
        try {
            // Only '%' signs are removed, so "12.5%" gives 12.5, not 0.125; null or unparseable
            // text ends in the catch and gives NaN.
            return Double.parseDouble(x.replace("%", "").intern());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    public String convertPercentageString(String x) {
        // Uses Java's text for a double, so a failed conversion reads "NaN".
        return String.valueOf(convertPercentage(x));
    }

    /**
     * Convert currency
     *
     * @param x - input value
     * @return x without currency symbol
     */
    public static double convertCurrency(String x) {
        try {
            Matcher m = CURRENCY_PATTERN.matcher(x);
            // Symbols and "EUR" are stripped first, then commas, so "$1,234.50" becomes "1234.50"
            // and gives 1234.5; leftover spaces are trimmed by parseDouble.
            return Double.parseDouble(m.replaceAll("").replace(",", "").intern());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    public String convertCurrencyString(String x) {
        return String.valueOf(convertCurrency(x));
    }

    /**
     * Convert Currency, No Cents
     * <p>
     * Removes the first match of `arg`, then all spaces, commas and periods,
     * and parses the rest.
     *
     * @param x   - input value, without cents
     * @param arg - pattern removed once before parsing
     * @return Currency x, No Cents
     */
    public static double convertCurrencyNoCents(String x, String arg) {
        // Called before the try, so anything it throws propagates instead of becoming NaN.
        VertexHelper.validateCurrency(x);
        try {
            // replaceFirst(arg,""), remove first appearance
            String s = x.replaceFirst(arg, "").intern();
            s = s.replace(" ", "").intern();
            s = s.replace(",", "").intern();
            s = s.replace(".", "").intern();
            // Periods count as thousands marks here: with arg "USD", "USD 1.234" becomes "1234"
            // and gives 1234.0.
            return Double.parseDouble(s);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    public String convertCurrencyNoCentsString(String x, String arg) {
        return String.valueOf(convertCurrencyNoCents(x, arg));
    }

    /**
     * Convert Currency, Cents with Period
     * <p>
     * Removes the first match of `arg`, then all spaces and commas,
     * and parses the rest with the period as decimal separator.
     *
     * @param x   - input value
     * @param arg - pattern removed once before parsing
     * @return Currency x, Cents with Period
     */
    public static double convertCurrencyCentsPeriod(String x, String arg) {
        VertexHelper.validateCurrency(x);
        try {
            String s = x.replaceFirst(arg, "").intern();
            s = s.replace(" ", "").intern();
            s = s.replace(",", "").intern();
            // With arg "USD", "USD 1,234.56" loses the prefix, the space and the comma, and gives
            // 1234.56.
            return Double.parseDouble(s);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    public String convertCurrencyCentsPeriodString(String x, String arg) {
        return String.valueOf(convertCurrencyCentsPeriod(x, arg));
    }

    /**
     * Convert Currency, Cents with Comma
     * <p>
     * Removes the first match of `arg`, then all spaces and periods,
     * turns the comma into a decimal point and parses the rest.
     *
     * @param x   - input value
     * @param arg - pattern removed once before parsing
     * @return Currency x, Cents with Comma
     */
    public static double convertCurrencyCentsComma(String x, String arg) {
        VertexHelper.validateCurrency(x);
        try {
            String s = x.replaceFirst(arg, "").intern();
            s = s.replace(" ", "").intern();
            // Periods must be removed before the comma becomes '.', or the new decimal point would
            // be removed too; with arg "EUR", "1.234,56 EUR" gives 1234.56.
            s = s.replace(".", "").intern();
            s = s.replace(",", ".").intern();
            return Double.parseDouble(s);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private String convertCurrencyCentsCommaString(String x, String arg) {
        return String.valueOf(convertCurrencyCentsComma(x, arg));
    }

    /**
     * Convert Non Standard NA
     * <p>
     * "true" gives 1, "false" gives 0, numbers are parsed,
     * anything else and infinite values give NaN.
     *
     * @param s - input value
     * @return Non Standard NA
     */
    public static double convertNonstandardNa(String s) {
        // Boolean.parseBoolean accepts "true" in any case; null gives false there and then throws
        // at equalsIgnoreCase, so it ends as NaN in the catch.
        try {

            // correct converting from boolean to double
            if (Boolean.parseBoolean(s)) {
                return 1.0;
            } else if (s.equalsIgnoreCase("false")) {
                return 0.0;
            }

            // infinite values become NaN
            double d = Double.parseDouble(s);
            // Text such as "Infinity" or "1e400" parses to an infinite double and becomes NaN,
            // while "NaN" parses to NaN directly.
            if (!Double.isInfinite(d)) {
                return d;
            }
            return Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private String convertNonstandardNaString(String x) {
        double d = DataConversion.convertNonstandardNa(x);
        // NaN is written as lowercase "nan" here, while the other string variants write "NaN".
        if (Double.isNaN(d)) {
            return "nan";
        } else {
            return String.valueOf(d);
        }
    }

    /**
     * Convert Length
     *
     * @param x - input value
     * @return Length
     */
    public static double convertLength(String x) {
        try {
            // With both marks, 5'11" splits on the apostrophe into 5 feet and 11 inches and gives
            // 71; with no apostrophe, 10" or plain 10 gives 10; an apostrophe alone, as in 6',
            // gives 72.
            if ((x.contains("\"")) && (x.contains("'"))) {
                String[] sp = x.split("'");
                String sp1 = sp[1].replace("\"", "");
                double feet = Double.parseDouble(sp[0]);
                double inches = Double.parseDouble(sp1);
                if (!Double.isNaN(feet) && !Double.isNaN(inches)) {
                    return feet * 12 + inches;
                }
                return Double.NaN;
            } else {
                if (!x.contains("'")) {
                    double inches = Double.parseDouble(x.replace("\"", "").intern());
                    if (!Double.isNaN(inches)) {
                        return inches;
                    }
                    return inches;
                } else {
                    double feet = Double.parseDouble(x.replace("'", "").intern());
                    if (!Double.isNaN(feet)) {
                        return feet * 12;
                    }
                    return feet;
                }
            }
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private String convertLengthString(String x) {
        return String.valueOf(convertLength(x));
    }

    /**
     * Convert Date
     *
     * @param date   - input value
     * @param format - date format
     */
    public static double convertDate(String date, String format) {
        // This check is outside the try, so null-like values give NaN while any other bad date
        // throws.
        if ((date == null) || (NULL_VALUES_SET.contains(date.trim()))) {
            return Double.NaN;
        }

        try {
            // The fraction is forced to three digits so that the S field reads it as milliseconds:
            // "12:30:45.5" becomes "12:30:45.500" and "12:30:45.123456" becomes "12:30:45.123".
            if (format.contains(".S")) {
                // to support fraction of a second:
                // - find the digits after the last '.'
                // - pad or truncate them to exactly 3 digits

                final char[] dateChars = date.toCharArray();
                int startMilliseconds = -1;
                int endMilliseconds = -1;
                // characters containing milliseconds
                int charIndex = date.lastIndexOf('.');
                // If the date has no '.', the scan from 0 never sets startMilliseconds and the
                // digit copy reads index -1, so the catch rethrows as IllegalArgumentException.
                if (charIndex < 0) {
                    charIndex = 0;
                }
                // The first non-digit after the last '.' ends the fraction, and later text such as
                // " PM" is kept by the rebuild.
                for (; charIndex < dateChars.length; charIndex++) {
                    char currentChar = dateChars[charIndex];
                    if (currentChar == '.' || startMilliseconds >= 0) {
                        if (currentChar == '.' && startMilliseconds < 0) {
                            startMilliseconds = charIndex + 1;
                            continue;
                        } else if (Character.isDigit(currentChar)) {
                            continue;
                        }

                        endMilliseconds = charIndex;
                        break;
                    }
                }
                if (endMilliseconds < 0) {
                    endMilliseconds = dateChars.length;
                }
                // read not more than 3 symbols
                int length = endMilliseconds - startMilliseconds;
                char[] msDigits = new char[3];
                // Missing digits are filled with '0'; digits after the third are dropped because
                // the rebuilt string resumes at endMilliseconds.
                for (int digitIndex = 0; digitIndex < 3; digitIndex++) {
                    char value = '0';
                    if (digitIndex < length) {
                        value = dateChars[startMilliseconds + digitIndex];
                    }
                    msDigits[digitIndex] = value;
                }

                date = date.substring(0, startMilliseconds) + new String(msDigits) + date.substring(endMilliseconds, dateChars.length);
            }

            // Cloned so that the set and setTime calls below change a private copy.
            Calendar utcEnUsCal = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
            SimpleDateFormat parser = VertexHelper.get_date_parser(utcEnUsCal, format, date);
            Date d = parser.parse(date);

            // Formats such as "HH:mm:ss" or "hh:mm a" match; "yyyy-MM-dd HH:mm" does not, because
            // the pattern is anchored at both ends.
            if (TIME_ONLY_PATTERN.matcher(format).find()) {
                // 1900-01-01, time 00:00:00
                utcEnUsCal.set(1900, 0, 1, 0, 0, 0);
                // If "01:30:00" parses as 1970-01-01 01:30 UTC, diff is 5400000 ms and the result
                // is the 1900-01-01 midnight value in seconds plus 5400.
                long base = utcEnUsCal.getTimeInMillis();
                // 1970-01-01, time 00:00:00
                utcEnUsCal.set(1970, 0, 1, 0, 0, 0);
                long epoch = utcEnUsCal.getTimeInMillis();
                // 1. extract pure time_in_milliseconds: d - 1970-01-01, time 00:00:00
                long diff = d.getTime() - epoch;
                // 2. add base time: diff +  1900-01-01, time 00:00:00
                base += diff;
                // 3. get timestamp_in_utc for time like 00:00:00
                return Math.round(base * 0.001);
            }

            utcEnUsCal.setTime(d);

            long m = utcEnUsCal.getTimeInMillis();
            // The unit follows the format: any 'S' gives milliseconds, otherwise a lowercase 'm'
            // gives seconds, otherwise a day ordinal; "yyyy-MM-dd HH:mm" returns seconds and
            // "yyyy-MM-dd" returns days.
            if (format.contains("S")) {
                return m;
            } else if (format.contains("m")) {
                // seconds
                return Math.round(m * 0.001);
            } else {
                // day ordinal, with 0001-01-01 as day 1
                return Math.round((m - -62135596800000L) * 1.1574074074074074e-08) + 1L;
            }
        } catch (Exception e) {
            // The message shows the date after the fraction rewrite, so it can differ from the
            // input text.
            throw new IllegalArgumentException(String.format("Can not convert date %s by formatter \"%s\"", date, format));
        }

    }

    private String convertDateString(String date, String format) {
        double d = convertDate(date, format);
        // NaN only comes from null-like input and becomes an empty string; other values print as
        // whole numbers with no fraction.
        if (Double.isNaN(d)) {
            return "";
        } else {
            return String.format("%d", (long) d);
        }
    }
}
