/*
 * Holds an ErrorCollection and a result of type T in final fields that only the constructor sets,
 * with no null checks; each subclass fixes T.
 */
package com.draridor.android.apiclient.event;

import com.draridor.model.ErrorCollection;

public abstract class ApiClientResponseEvent<T> {
    private final ErrorCollection err;
    private final T result;

    public ApiClientResponseEvent(ErrorCollection err, T result) {
        this.err = err;
        this.result = result;
    }

    public ErrorCollection getErr() {
        return err;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ApiClientEvent [err=" + err + ", result=" + result + "]";
    }
}
