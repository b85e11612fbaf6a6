/*
 * Turns command-line arguments into a map from CsvOption to a typed value, looking each name up
 * through CsvOption and converting the text by the option's declared type. The first bad argument
 * stops parsing with an exception, and a repeated option keeps its last value.
 */
package com.dorralin.batch.processor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OptionsParsingUtil {

    public static Map<CsvOption, Object> parseOptions(String... arguments) {
        Map<CsvOption, Object> result = new HashMap<>();
        Map<String, CsvOption> mapping = CsvOption.getCsvOptionsMapping();
        for (String argument : arguments) {
            // only the leading "--" prefix is stripped, values may contain "--"
            String nameToValue = argument.startsWith("--") ? argument.substring(2) : argument;
            // split on the first '=' only so values may contain '='
            String[] splitted = nameToValue.split("=", 2);
            String name = splitted[0];
            // Arguments without "--" are accepted as given, so "input=a.csv" also parses; an
            // unknown name such as "--inputs" throws.
            if (!mapping.containsKey(name)) {
                throw new IllegalArgumentException("Unknown option=[" + name + "].");
            }
            CsvOption option = mapping.get(name);
            // Only Boolean options may omit the value or leave it empty, and then mean true, so
            // "--help" and "--help=" both give TRUE.
            String value = "true";
            if (splitted.length > 1 && !splitted[1].isEmpty()) {
                value = splitted[1];
            } else if (option.getType() != Boolean.class){
                throw new IllegalArgumentException("The parameter: " + argument + " can't be an empty string!");
            }
            result.put(option, convertStringToObject(value, option.getType()));
        }
        return result;
    }

    private static Object convertStringToObject(String value, Class<?> clazz) {
        if (clazz.equals(Boolean.class)) {
            // Any text other than "true", ignoring case, becomes false, so "--fail_fast=yes" turns
            // the option off.
            return Boolean.parseBoolean(value);
        } else if (clazz.equals(Integer.class)) {
            // A malformed number throws NumberFormatException out of parseOptions.
            return Integer.parseInt(value);
        } else if (clazz.equals(Long.class)) {
            return Long.parseLong(value);
        } else if (clazz.equals(Double.class)) {
            return Double.parseDouble(value);
        } else if (clazz.equals(Character.class)) {
            // Only the first character is kept, so "--delimiter=;;" yields ';'.
            return value.charAt(0);
        } else if (clazz.equals(String.class)) {
            return value;
        } else if (clazz.equals(Set.class)) {
            Set<String> set = new HashSet<>();
            if (value != null) {
                // String.split drops trailing empty entries, so "a,b," gives {a, b}, while "a,,b"
                // keeps an empty column name, and spaces around names are not trimmed.
                String[] columns = value.split(",");
                set.addAll(Arrays.asList(columns));
            }
            return set;
        }
        throw new UnsupportedOperationException("Could not parse to type=[" + clazz +"].");
    }
}
