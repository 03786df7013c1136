/*
 * Parses a response body into an entity of the class given at construction, and keeps the latest
 * result.
 */
package com.talrivan.network.talrivan_network.http;

import com.util.app_utils.utils.Jsons;

import org.json.JSONObject;

public class BaseResponse<E> {
    private Class<E> mEntityClass;

    public BaseResponse(Class<E> entityType) {
        mEntityClass = entityType;
    }


    /**
     * The JSONObject is ignored, and the string is parsed again.
     */
    @Deprecated
    public boolean parserBody(
            String jsonString, JSONObject responseJson) {
        return parserBody(jsonString);
    }

    /**
     * The field takes whatever Jsons.parseJson returns. The method returns true only when that is
     * non-null.
     */
    public boolean parserBody(String jsonString) {
        resultEntity = Jsons.parseJson(jsonString, mEntityClass);
        return (resultEntity != null);
    }

    protected E resultEntity;

    public E getResultEntity() {
        return resultEntity;
    }

    public Class<E> getType() {
        return mEntityClass;
    }
}
