/*
 * Turns nested lists and maps into one flat string, and parses such strings into Lists, HashMaps
 * and Strings. An encoded list is 'L' followed by items that each end in '#'; an encoded map is
 * 'M' followed by entries that each end in '|'. The encoders call each other for nested values.
 * The decoders split on those separators and recurse when a piece starts with 'M' or 'L'.
 */
package com.quarinix.tool.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NestedDataCodec {

    // 对List集合编码
    public static String encodeList(List<?> list) {
        StringBuffer strBuffer = new StringBuffer();
        // A null or empty list encodes as just "L"; null items write nothing, not even a
        // separator.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size();i++) {
                if (list.get(i) == null || list.get(i) == "") continue;
                if (list.get(i) instanceof List) {// 如果是list继续递归
                    // A nested list is written inline and then closed with '#', so [[x], y] gives
                    // "LLx##y#".
                    strBuffer.append(encodeList((List<?>) list.get(i)));
                    strBuffer.append("#");
                } else if (list.get(i) instanceof Map) {// 如果是map调用map编码函数
                    strBuffer.append(encodeMap((Map<?, ?>) list.get(i)));
                    strBuffer.append("#");
                } else {// 其他值直接转为字符串
                    // Other values go through toString, so the number 1 and the string "1" encode
                    // the same.
                    strBuffer.append(list.get(i).toString());
                    strBuffer.append("#");
                }
            }
        }
        return "L" + strBuffer.toString();
    }

    // 对map进行编码
    public static String encodeMap(Map<?, ?> map) {
        StringBuffer strBuffer = new StringBuffer();
        // Null keys and null values are skipped. Plain values are written "key=value|", nested
        // ones "key#" followed by their own encoding. Example: {a=1} gives "Ma=1|".
        Iterator<?> iterator = map.keySet().iterator();
        Object obj;
        while (iterator.hasNext()) {
            obj = iterator.next();// map通过迭代器拿出来的key
            // Entries with a null key or a null value are left out.
            if (obj == null || map.get(obj) == null) {
                continue;
            } else {
                Object value = map.get(obj);// map进行取value
                if (value instanceof List) {
                    strBuffer.append(obj.toString() + "#" + encodeList((List<?>) value));
                    strBuffer.append("|");
                } else if (value instanceof Map) {
                    strBuffer.append(obj.toString() + "#" + encodeMap((Map<?, ?>) value));
                    strBuffer.append("|");
                } else {
                    strBuffer.append(obj.toString() + "=" + value.toString());
                    strBuffer.append("|");
                }
            }
        }
        return "M" + strBuffer.toString();
    }

    // 对List进行解码
    public static List<Object> decodeList(String strings) {
        // Null or empty input returns null, not an empty list; the leading type letter is dropped
        // without being checked.
        if (strings == null || strings.equals("")) return null;
        strings = strings.substring(1);
        List<Object> list = new ArrayList<Object>();
        // String.split drops trailing empty strings, so the final "#" adds no item: "La#5#"
        // decodes to ["a", "5"], and plain values come back as Strings. Empty pieces, as in an
        // encoded empty list "L", add no item either.
        String[] stArray = strings.split("#");
        for (String itemString : stArray) {
            if (itemString.isEmpty()) continue;
            // Pieces are classified by first character only: "LLx##y#" splits into "Lx", "" and
            // "y", and "Lx" is decoded again, giving [[x], y].
            if (itemString.charAt(0) == 'M') {
                list.add(decodeMap(itemString));
            } else if (itemString.charAt(0) == 'L') {
                list.add(decodeList(itemString));
            } else {
                list.add(itemString);
            }
        }
        return list;
    }

    // 对Map解码 返回hashmap
    public static Map<String, Object> decodeMap(String strings) {
        if (strings == null || strings.equals("")) return null;
        strings = strings.substring(1);
        Map<String, Object> map = new HashMap<String, Object>();
        // The bar is escaped because split takes a regex; "Ma=1|b=2|" splits into "a=1" and "b=2",
        // giving {a=1, b=2}.
        String[] stArray = strings.split("\\|");
        for (String itemString : stArray) {
            String[] itemStringArray = itemString.split("=");
            // A piece without '=' gives a one-element array and is ignored; only the first two
            // pieces are used.
            if (itemStringArray.length >= 2) {
                String key = itemStringArray[0];
                String value = itemStringArray[1];
                if (value.charAt(0) == 'M') {
                    map.put(key, decodeMap(value));
                } else if (value.charAt(0) == 'L') {
                    map.put(key, decodeList(value));
                } else {
                    map.put(key, value);
                }
            }
        }
        return map;
    }
}
