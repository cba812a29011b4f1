package com.json.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonSerializer {

    /**
     * Plain JSON text: an object that stands in several places is written out each time, not as
     * a $ref.
     */
    public static String serialize(Object payload) {
        return JSON.toJSONString(payload, SerializerFeature.DisableCircularReferenceDetect);
    }
}
