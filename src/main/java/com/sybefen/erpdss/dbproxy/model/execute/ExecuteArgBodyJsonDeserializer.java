/*
 * Reads a JSON object into a hutool Dict, then walks it and every nested map to add date
 * companions for values that look like dates. For each such key k it puts k__d, the parsed
 * DateTime, and k__d0, the start of that day. Long, Integer and Date values get this only when the
 * key ends in Time, Date, DateTime or timestamp, while strings are tried under any key.
 */
package com.sybefen.erpdss.dbproxy.model.execute;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.ReUtil;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

public class ExecuteArgBodyJsonDeserializer extends JsonDeserializer<Dict> {

    @Override
    public Dict deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        Dict dict = jsonParser.getCodec().readValue(jsonParser, Dict.class);

        parseExtraField(dict);

        return dict;
    }

    private static void parseExtraField(final Map<String, Object> dict){
        // Loops over a copy of the keys because setTypeVal adds keys to the same map during the
        // loop; the added keys are not visited.
        HashSet<String> keys = CollUtil.newHashSet(dict.keySet());

        for (String k : keys) {
            Object v = dict.get(k);

            if (v instanceof Map){
                parseExtraField((Map) v);
            }

            // Case-insensitive suffix match, e.g. createTime or UPDATE_TIMESTAMP; a Long
            // 1700000000000 under createTime is read as epoch milliseconds.
            if (ReUtil.isMatch("(?i).*?(Time|Date|DateTime|timestamp)$", k)){
                try {
                    if (v instanceof Long){
                        DateTime parse = DateUtil.date((Long) v);
                        setTypeVal(dict, k, parse);
                    }

                    // An Integer is also taken as milliseconds, widened to long.
                    if (v instanceof Integer){
                        DateTime parse = DateUtil.date((Integer) v);
                        setTypeVal(dict, k, parse);
                    }

                    if (v instanceof Date){
                        DateTime parse = DateUtil.date((Date) v);
                        setTypeVal(dict, k, parse);
                    }
                } catch (Exception e) {
                }
            }

            // Any string that DateUtil can parse gains companions whatever its key; a failed parse
            // leaves the map unchanged.
            if (v instanceof String){
                try {
                    DateTime parse = DateUtil.parse((String) v);
                    setTypeVal(dict, k, parse);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    private static void setTypeVal(Map<String, Object> dict, String k, DateTime v) {
        dict.put(k + "__d", v);
        dict.put(k + "__d0", DateUtil.beginOfDay(v));
    }
}
