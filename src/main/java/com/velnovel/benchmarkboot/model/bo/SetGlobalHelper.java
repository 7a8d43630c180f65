/*
 * Turns a SetGlobalReq into statements to run: each field marked with SetVarQuery adds its query
 * when the field is true.
 */
package com.velnovel.benchmarkboot.model.bo;

import com.velnovel.benchmarkboot.model.dto.req.SetGlobalReq;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SetGlobalHelper {

    private static final List<Field> globalVarFields;

    static {
        // Annotated fields are found once at class load and made accessible, so buildStmt can read
        // private fields.
        globalVarFields = new ArrayList<>();
        Field[] fields = SetGlobalReq.class.getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(SetVarQuery.class)) {
                field.setAccessible(true);
                globalVarFields.add(field);
            }
        }
    }

    private SetGlobalHelper() {}

    public static List<String> buildStmt(SetGlobalReq req) {
        List<String> resList = new ArrayList<>();
        try {
            for (Field field : globalVarFields) {
                // getBoolean throws IllegalArgumentException for an annotated field that is not
                // boolean.
                if (field.getBoolean(req)) {
                    // Output order follows getDeclaredFields, which the JVM does not guarantee.
                    resList.add(field.getAnnotation(SetVarQuery.class).query());
                }
            }
            return resList;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
